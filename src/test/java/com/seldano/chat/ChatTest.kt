/*
 * Drives the chat end to end under Robolectric, through its real screens, against the chat stub
 * server reached through Stubs, which acts as the professional. Each test starts from a reset
 * server. startChatList launches MainActivity, waits for the page load, logs the user in and
 * builds SeldaNoChat from the intent that openChat starts; openChat then clicks a professional and
 * returns a ChatActivity controller, which the test advances itself. Tests act through views and
 * admin calls, wait for asynchronous results with Stubs.await, and read back the server's copy of
 * a room through room().
 */
package com.seldano.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.seldano.chat.activities.ChatActivity
import com.seldano.chat.activities.ImageViewerActivity
import com.seldano.chat.adapters.MessageAdapter
import com.seldano.chat.data.Repository
import com.seldano.chat.domain.entities.Doctor
import com.seldano.chat.views.ProfessionalList
import com.seldano.mdsecure.sharedpref.OnResetDataListener
import hna.es.hnaapp.MainActivity
import hna.es.hnaapp.SeldaNoChat
import hna.es.hnaapp.Stubs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/**
 * Every admin call names this token as the user, so the server state read back belongs to the same
 * user the app logged in with.
 */
private const val USER = "user-token-1"
private const val GP = "gp-ana-lopez"          // online, app_role 3, room 1, 3 messages of two days (1 unread)
private const val NURSE = "nurse-jordi-vidal"  // offline, room 2, 1 unread message of yesterday

/**
 * The chat as a user reaches it: MainActivity, SeldaNoChat as openChat starts it, the professional
 * list and the chat screen, against stubs/chat-server.js acting as the professional.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    @Before
    fun reset() {
        // Resets the server so the seeded rooms described by GP and NURSE start as documented in
        // every test.
        admin("POST", "/admin/reset")
    }

    @Test
    fun authenticatesAndListsProfessionalsWithTheirUnreadCount() {
        val chatList = startChatList()
        // The list loads asynchronously after authentication, so the test waits until all three
        // professionals are there.
        Stubs.await { chatList.findViewById<ProfessionalList>(R.id.professional_list).adapter.count == 3 }
        // Another list made once authenticated loads at once and tells its listener
        val list = ProfessionalList(chatList, null)
        var unread = -1L
        var loaded = false
        list.professionalListListener = object : ProfessionalList.ProfessionalListListener {
            override fun onUnreadMessageCountChange(unreadMessages: Long) { unread = unreadMessages }
            override fun onProfessionalClick(id: Long, name: String, enabledVideo: Boolean, enabledPhone: Boolean) = false
            override fun onListLoaded() { loaded = true }
        }
        Stubs.await { loaded }
        // 2 is the GP's one unread message plus the nurse's one.
        assertEquals(2L, unread)

        var error: Throwable? = null
        // Authenticating with a token the server does not know must end in onAuthenticationError;
        // the wait below ends only once that callback has run.
        SeldaNoClient.instance!!.authenticate("unknown-token", object : SeldaNoClient.AuthenticationListener {
            override fun onAuthenticated() {}
            override fun onAuthenticationError(throwable: Throwable) { error = throwable }
        })
        Stubs.await { error != null }
    }

    @Test
    fun opensAChatWithItsHistoryByDayStatusStylingAndTheOfflineAlertOnce() {
        val gp = openChat(GP).setup().get()
        // A date row, of its day, before each day's first message
        Stubs.await { gp.messages.size == 5 }
        // The GP's five rows are a date row (2), a type 0 and a type 1 message, then the next
        // day's date row and a type 1 message.
        assertEquals(listOf(2, 0, 1, 2, 1), gp.messages.map { it.type })
        // Each date row carries the time of the first message of its day.
        assertEquals(listOf(gp.messages[1].time, gp.messages[4].time), listOf(gp.messages[0].time, gp.messages[3].time))
        assertEquals("En línea", gp.supportActionBar!!.subtitle)
        // The send button's colour and the attach icon are checked for an online professional.
        assertEquals(gp.getColor(R.color.seldano_black), gp.findViewById<TextView>(R.id.send_button).currentTextColor)
        assertEquals(R.drawable.mediquo_attach_icon,
            shadowOf(gp.findViewById<ImageView>(R.id.attachment_button).drawable).createdFromResId)

        val nurse = openChat(NURSE).setup()
        // The offline nurse's room ends with a second date row and then the offline alert, type 8.
        Stubs.await { nurse.get().messages.map { it.type } == listOf(2, 1, 2, 8) }
        assertEquals("Desconectado", nurse.get().supportActionBar!!.subtitle)

        // Back from the background: the room is entered again and a page asked for, anchored at the first
        // row, a date with no id: the latest page
        nurse.pause().stop()
        // Waiting for the stopped-screen colour makes sure the stop has been handled before the
        // restart.
        Stubs.await { nurse.get().findViewById<TextView>(R.id.send_button).currentTextColor == nurse.get().getColor(R.color.seldano_dark_gray) }
        nurse.restart().resume()
        val requests = { room(NURSE).getJSONArray("listRequests") }
        Stubs.await { requests().length() == 2 }
        // The first request came with the first resume and the second with the restart; the second
        // names room 2 and the null id of its anchoring date row.
        assertEquals(JSONArray("[2,100,null,1]").toString(), requests().getJSONArray(1).toString())
        // The professional goes online (the event comes after that page): no second alert
        admin("POST", "/admin/professionals/$NURSE/status", JSONObject().put("status", "online"))
        Stubs.await { nurse.get().supportActionBar!!.subtitle == "En línea" }
        // The rows are unchanged: the alert already drawn is not added again and no row is
        // removed.
        assertEquals(listOf(2, 1, 2, 8), nurse.get().messages.map { it.type })
    }

    @Test
    fun sendsATextTypedBeforeTheSocketIsReadyAndAnotherOneAndFollowsTheirTicks() {
        // Only created, so the text is typed before the socket is ready and is held in
        // outgoingMessage.
        val controller = openChat(GP).create()
        val chat = controller.get()
        send(chat, "Tengo 38,5")
        assertEquals("Tengo 38,5", chat.outgoingMessage)
        controller.start().resume().visible()
        // Once resumed, the held text is sent, outgoingMessage is cleared and the message reaches
        // status 2.
        Stubs.await { chat.outgoingMessage == null && chat.messages.any { it.string == "Tengo 38,5" && it.status == 2 } }
        send(chat, "Tomo paracetamol")
        Stubs.await { chat.messages.any { it.string == "Tomo paracetamol" && it.status == 2 } }

        // After the professional reads the room, every type 0 message reaches status 3.
        admin("POST", "/admin/professionals/$GP/read", JSONObject())
        Stubs.await { chat.messages.filter { it.type == 0 }.all { it.status == 3 } }
        val sent = room(GP).getJSONArray("messages")
        // The server received both texts as its last two messages, in the order they were typed.
        assertEquals("Tomo paracetamol", sent.getJSONObject(sent.length() - 1).getString("string"))
        assertEquals("Tengo 38,5", sent.getJSONObject(sent.length() - 2).getString("string"))
    }

    @Test
    fun receivesMessagesAndTypingAndAsksForARatingAfterThe17thMessage() {
        val chat = openChat(GP).setup().get()
        Stubs.await { chat.chatSocket!!.isReady() && chat.messages.size == 5 }
        var ratings = 0
        SeldaNoClient.instance!!.ratingRequestListener = object : SeldaNoClient.RatingRequestListener {
            override fun onPassiveRatingRequest() { ratings++ }
        }
        // Starting the count at 15, the first new message makes 16 and asks for nothing, and the
        // second makes 17 and asks for a rating once, after which the counter reads 0.
        Repository.instance!!.messageFromDoctorCounter = 15

        admin("POST", "/admin/professionals/$GP/typing", JSONObject())
        // A typing event appends a type 3 row at the end, and stop-typing removes every such row.
        Stubs.await { chat.messages.last().type == 3 }
        admin("POST", "/admin/professionals/$GP/stop-typing", JSONObject())
        Stubs.await { chat.messages.none { it.type == 3 } }

        admin("POST", "/admin/professionals/$GP/messages", JSONObject().put("string", "¿Sigue con fiebre?"))
        Stubs.await { chat.messages.last().string == "¿Sigue con fiebre?" }
        assertEquals(0, ratings)
        admin("POST", "/admin/professionals/$GP/messages", JSONObject().put("string", "Descanse."))
        Stubs.await { ratings == 1 }
        // Today's first message comes after today's date row, the next one without another
        assertEquals(listOf(2, 0, 1, 2, 1, 2, 1, 1), chat.messages.map { it.type })
        assertEquals(0L, Repository.instance!!.messageFromDoctorCounter)
    }

    @Test
    fun sendsAPickedImageAPickedFileAndAPhotoThenOpensThem() {
        val controller = openChat(GP).create()
        val chat = controller.get()
        // Picked before the socket is ready: sent once it is
        val image = File(chat.cacheDir, "rash.png")
        // A 40 by 30 PNG written to the cache, to be sent as an image.
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Choice 1 is the file picker; its result carries the picked file's uri.
        attach(chat, 1, Intent().setData(Uri.fromFile(image)))
        controller.start().resume().visible()
        Stubs.await { sentTypes() == listOf("image") }

        val report = File(chat.cacheDir, "analisis.txt").apply { writeText("Glucosa 92 mg/dL") }
        attach(chat, 1, Intent().setData(Uri.fromFile(report)))
        Stubs.await { sentTypes() == listOf("image", "file") }
        // CAMERA is granted before the camera is chosen, and the camera's result carries the photo
        // as a bitmap in the "data" extra.
        shadowOf(chat.application).grantPermissions(Manifest.permission.CAMERA)
        attach(chat, 0, Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)))
        Stubs.await { sentTypes() == listOf("image", "file", "image") }
        // Types 4 to 6 are the attachment rows; each must end at status 2 with an http URL.
        Stubs.await { chat.messages.filter { it.type in 4..6 }.all { it.status == 2 && (it.imageUrl ?: it.fileUrl)!!.startsWith("http") } }
        assertNull(chat.photo)

        val file = chat.messages.first { it.type == 6 }
        // The file's URL serves the same text that was picked.
        assertEquals("Glucosa 92 mg/dL", URL(file.fileUrl).readText())
        // Tapping the whole file row must open its URL with ACTION_VIEW.
        tap(chat, chat.messages.indexOf(file), null)
        val view = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(file.fileUrl), view.data)

        // Tapping an image row's image view opens ImageViewerActivity, which is then built from
        // that intent to check it starts.
        tap(chat, chat.messages.indexOfFirst { it.type == 4 }, R.id.image)
        val viewer = shadowOf(chat).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, viewer.component!!.className)
        Robolectric.buildActivity(ImageViewerActivity::class.java, viewer).setup()
    }

    @Test
    fun deauthenticateClearsTheSessionAndTellsTheListener() {
        startChatList()
        val client = SeldaNoClient.instance!!
        // Waits for authentication to finish, so there is a session to clear.
        Stubs.await { client.sessionToken != null }
        Repository.instance!!.messageFromDoctorCounter = 9
        var reset = false
        client.deauthenticate(object : OnResetDataListener {
            override fun dataResetSuccessFul() { reset = true }
            override fun dataResetError(e: Exception) { throw e }
        })
        // The session token is gone as soon as deauthenticate returns, before the reset callback
        // that is waited for next.
        assertNull(client.sessionToken)
        Stubs.await { reset }
        assertEquals(0L, Repository.instance!!.messageFromDoctorCounter)
        // The server no longer holds a session for any user.
        assertEquals(0, JSONObject(admin("GET", "/admin/sessions")).getJSONArray("users").length())
    }

    /** Starts the app, then SeldaNoChat as the web page's chatAction does. */
    private fun startChatList(): SeldaNoChat {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity loads the page only after it has created the chat client, so once a URL is
        // loaded the client exists.
        Stubs.await { shadowOf(main.findViewById<WebView>(hna.es.hnaapp.R.id.webview)).lastLoadedUrl != null }
        // userLogin stores the token that openChat then passes to SeldaNoChat.
        main.userLogin(USER)
        main.openChat("CHAT")
        // Builds SeldaNoChat from the very intent openChat started, carrying the token, the API
        // key and "CHAT".
        return Robolectric.buildActivity(SeldaNoChat::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Clicks the professional in the loaded list; SeldaNoChat answers true and the chat starts. */
    private fun openChat(hash: String): ActivityController<ChatActivity> {
        val chatList = startChatList()
        val list = chatList.findViewById<ProfessionalList>(R.id.professional_list)
        Stubs.await { list.adapter.count == 3 }
        // The position is looked up by hash instead of assuming the server's order.
        val position = (0 until 3).first { (list.adapter.getItem(it) as Doctor).hash == hash }
        list.performItemClick(null, position, 0)
        return Robolectric.buildActivity(ChatActivity::class.java, shadowOf(chatList).nextStartedActivity)
    }

    private fun send(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.message_input).setText(text)
        chat.findViewById<TextView>(R.id.send_button).performClick()
    }

    /** Attach: camera (0) or file (1), whose screen answers with [result]. */
    private fun attach(chat: ChatActivity, choice: Int, result: Intent) {
        chat.findViewById<ImageView>(R.id.attachment_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choice, 0)
        // Answers the activity started for a result with RESULT_OK and the given data, as the
        // picker or the camera would.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    private fun tap(chat: ChatActivity, position: Int, id: Int?) {
        val list = chat.findViewById<RecyclerView>(R.id.message_list)
        val adapter = list.adapter as MessageAdapter
        // A standalone holder is created and bound for the row, so the click reaches the adapter's
        // listeners without laying the list out; a null id clicks the whole row.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        (if (id == null) holder.itemView else holder.itemView.findViewById(id)).performClick()
    }

    private fun sentTypes(): List<String> {
        val messages = room(GP).getJSONArray("messages")
        // Keeps the user's own messages, skips the seeded ones whose id starts with "seed", and
        // returns their type names in order.
        return (0 until messages.length()).map { messages.getJSONObject(it) }.filter { it.getBoolean("fromUser") && !it.getString("messageId").startsWith("seed") }.map { it.getString("type") }
    }

    /**
     * The room as the server holds it for USER, with its messages and its list requests.
     */
    private fun room(hash: String) = JSONObject(admin("GET", "/admin/professionals/$hash/room?user=$USER"))

    /**
     * USER is added to any body; bodiless calls such as the reset and the GETs send none.
     */
    private fun admin(method: String, path: String, body: JSONObject? = null) =
        Stubs.call(method, Stubs.CHAT + path, body?.put("user", USER)?.toString())
}
