/*
 * Runs one chat conversation. onCreate wires the message list, the send and attach buttons, and
 * one ChatSocket whose listeners move each event onto the UI thread through a runnable. All rows
 * live in messages, which MessageAdapter reads, and each method that changes the list also
 * notifies the adapter of the rows it touched. Rows carry a type code: 0 and 1 text, 4 and 5
 * image, 6 and 7 file, with the even number for the user's own; 2 is a date row and 3 the typing
 * indicator. Images and files are uploaded through SeldaNoClient.request, and their URL is then
 * announced on the socket.
 */
package com.seldano.chat.activities

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seldano.chat.R
import com.seldano.chat.SeldaNoClient
import com.seldano.chat.activities.base.BaseActivity
import com.seldano.chat.adapters.MessageAdapter
import com.seldano.chat.data.ChatSocket
import com.seldano.chat.data.Message
import com.seldano.chat.domain.entitesextensions.DoctorUtils
import com.seldano.chat.domain.entities.Doctor
import com.seldano.chat.helpers.FileUtils
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

private const val TAG = "ChatActivity"

/**
 * The chat with one professional (EXTRA_DOCTOR). The socket connects while the screen is started;
 * its events reach the runnables of this package on the UI thread.
 */
class ChatActivity : BaseActivity() {

    /**
     * Read from EXTRA_DOCTOR in onCreate, and the cast fails if the extra is absent.
     * OnDoctorListListener overwrites its status, and its hash selects this chat's entry in doctor
     * lists and incoming messages.
     */
    lateinit var doctor: Doctor
    var chatSocket: ChatSocket? = null

    // The rows MessageAdapter shows, oldest first
    val messages: MutableList<Message> = ArrayList()

    // Text typed before the socket was ready, sent once the room's history is in
    var outgoingMessage: String? = null

    // A message of this professional handed in with EXTRA_INCOMING_MESSAGE, shown after the history
    var incomingMessage: JSONObject? = null
    var offlineAlertShown = false

    // The camera's picture waiting to be sent
    var photo: File? = null
    /**
     * Carries picker and camera results as PickFileResultRunnable, and onDestroy clears it so none
     * of them runs after the screen is gone.
     */
    val filePickerHandler = Handler(Looper.getMainLooper())

    private lateinit var messageAdapter: MessageAdapter
    private lateinit var messageList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mediquo_activity_chat)
        doctor = intent.getSerializableExtra(EXTRA_DOCTOR) as Doctor
        incomingMessage = intent.getStringExtra(EXTRA_INCOMING_MESSAGE)?.let { JSONObject(it) }
        title = doctor.name

        messageAdapter = MessageAdapter(this, messages)
        messageList = findViewById(R.id.message_list)
        // stackFromEnd keeps a short history at the bottom, next to the input.
        messageList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messageList.adapter = messageAdapter

        val input = findViewById<EditText>(R.id.message_input)
        findViewById<TextView>(R.id.send_button).setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                input.setText("")
                // Until the socket is ready, the text waits in outgoingMessage. Only one text is
                // kept there, so a second message typed meanwhile replaces the first.
                if (chatSocket?.isReady() == true) {
                    sendMessage(text)
                } else {
                    outgoingMessage = text
                }
            }
        }
        findViewById<ImageView>(R.id.attachment_button).setOnClickListener {
            AlertDialog.Builder(this)
                .setItems(arrayOf(getString(R.string.seldano_chat_attach_camera), getString(R.string.seldano_chat_attach_file))) { _, which ->
                    if (which == 0) {
                        takePhoto()
                    } else {
                        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                        startActivityForResult(pick, REQUEST_FILE)
                    }
                }
                .show()
        }
        // The subtitle reads "connecting" until the connect event arrives.
        setStatus(false)

        // The client must already exist when this screen opens. Its session token is passed as it
        // stands, even when it is still null.
        val client = SeldaNoClient.instance!!
        // Listeners are registered here once, and the socket connects only in onStart, so no event
        // arrives before its handler exists.
        chatSocket = ChatSocket(client.baseUrl, client.apiKey, client.sessionToken).apply {
            on(Socket.EVENT_CONNECT, OnConnectListener(this@ChatActivity))
            on(Socket.EVENT_DISCONNECT, OnDisconnectListener(this@ChatActivity))
            on(ChatSocket.EVENT_DOCTOR_LIST, OnDoctorListListener(this@ChatActivity))
            on(ChatSocket.EVENT_ENTER_ROOM, OnEnterRoomListener(this@ChatActivity))
            on(ChatSocket.EVENT_MESSAGE_LIST, OnMessageListListener(this@ChatActivity))
            on(ChatSocket.EVENT_MESSAGE, OnMessageListener(this@ChatActivity))
            on(ChatSocket.EVENT_MESSAGE_STATUS, OnMessageStatusListener(this@ChatActivity))
            on(ChatSocket.EVENT_TYPING, OnTypingListener(this@ChatActivity))
            on(ChatSocket.EVENT_STOP_TYPING, OnStopTypingListener(this@ChatActivity))
        }
    }

    override fun onStart() {
        super.onStart()
        // connect and disconnect follow onStart and onStop, so the chat is live only while the
        // screen is started. The listeners stay registered across these calls until onDestroy
        // calls off.
        chatSocket?.connect()
    }

    override fun onStop() {
        chatSocket?.disconnect()
        super.onStop()
    }

    override fun onDestroy() {
        filePickerHandler.removeCallbacksAndMessages(null)
        chatSocket?.off()
        super.onDestroy()
    }

    /**
     * Connected: the professional's status; otherwise that the chat is connecting.
     */
    fun setStatus(connected: Boolean) {
        supportActionBar?.subtitle = getString(
            when {
                !connected -> R.string.seldano_chat_status_connecting
                // Only the exact value "online" shows online. For example, a connected chat with
                // status "busy" falls to the else branch and shows offline.
                doctor.status == "online" -> R.string.seldano_chat_status_online
                else -> R.string.seldano_chat_status_offline
            }
        )
    }

    /**
     * Merges messages of the server into the rows: a known id replaces its row, the rest are
     * added; rows stay in time order, typing last, with a date row before each day's first.
     */
    fun syncMessages(list: JSONArray) {
        // In the first pass, a server message whose messageId matches a row replaces that row,
        // including a row drawn locally under the same id. Unknown messages are appended unsorted.
        for (i in 0 until list.length()) {
            val json = list.getJSONObject(i)
            val index = messages.indexOfFirst { it.id == json.getString("messageId") }
            if (index >= 0) {
                messages[index] = toMessage(json)
            } else {
                addMessage(json, false)
            }
        }
        // The second pass rebuilds the list from scratch: old date rows are dropped and addRow
        // inserts fresh ones. The typing row has no time and sorts as Long.MAX_VALUE. For example,
        // rows at 10:00 Monday, typing and 09:00 Monday come out as a date row, 09:00, 10:00,
        // typing.
        val rows = messages.filter { it.type != 2 }.sortedBy { it.time ?: Long.MAX_VALUE }
        messages.clear()
        rows.forEach { addRow(it) }
        // The whole order may have changed, so the adapter gets a full refresh rather than a
        // range.
        messageAdapter.notifyDataSetChanged()
        messageList.scrollToPosition(messages.size - 1)
    }

    /**
     * Adds a message of the server; with refresh, the list shows it at once.
     */
    fun addMessage(message: JSONObject, refresh: Boolean) {
        // Without refresh, the row is added unseen, unsorted and without a date row; syncMessages
        // relies on this and redraws everything afterwards.
        if (refresh) {
            drawMessage(toMessage(message))
        } else {
            messages.add(toMessage(message))
        }
    }

    fun drawMessage(message: Message) {
        // first is the old size. The inserted range is 1 row, or 2 when addRow also puts a date
        // row before the message.
        val first = messages.size
        addRow(message)
        messageAdapter.notifyItemRangeInserted(first, messages.size - first)
        messageList.scrollToPosition(messages.size - 1)
    }

    // A row of another day than the last dated row comes after a date row (type 2) of its day
    private fun addRow(message: Message) {
        // The comparison uses the last row that has a time, so the typing row is passed over. For
        // example, if the last dated row is at 23:50 on the 3rd and the new message is at 00:10 on
        // the 4th, the days differ and a date row goes in first. A message without a time gets no
        // date row.
        val last = messages.lastOrNull { it.time != null }?.time
        if (message.time != null && (last == null || day(last) != day(message.time))) {
            messages.add(Message.Builder().type(2).time(message.time).build())
        }
        messages.add(message)
    }

    /**
     * Days are compared as yyyyMMdd strings in the device's default time zone, so two times share
     * a day only when their local calendar dates match.
     */
    private fun day(time: Long) = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(time)

    fun sendMessage(text: String) {
        // The id is created here and sent with the message, so the server's later status updates
        // and list entries for it find this row by messageId.
        val messageId = UUID.randomUUID().toString()
        // The row is drawn at once with status 0 and the local time, before the server answers.
        drawMessage(Message.Builder().id(messageId).type(0).status(0).time(System.currentTimeMillis()).string(text).build())
        chatSocket?.sendMessage(
            JSONObject().put("roomId", DoctorUtils.getRoomId(doctor)).put("messageId", messageId)
                .put("type", "text").put("string", text)
        )
    }

    /**
     * Status and time from the server; the other values only replace the row's when given.
     */
    fun updateMessage(
        messageId: String, status: Int, time: Long?, thumbUrl: String?, imageUrl: String?,
        imageWidth: Long?, imageHeight: Long?, fileUrl: String?, fileName: String?, fileSize: Long?
    ) {
        val index = messages.indexOfFirst { it.id == messageId }
        // A status for a messageId that has no row is ignored.
        if (index < 0) {
            return
        }
        val message = messages[index]
        // Status always replaces the old value. Every other field is replaced only when the new
        // value is non-null, so a status-only update keeps the local image path or file name.
        messages[index] = message.copy(
            status = status,
            time = time ?: message.time,
            thumbUrl = thumbUrl ?: message.thumbUrl,
            imageUrl = imageUrl ?: message.imageUrl,
            imageWidth = imageWidth ?: message.imageWidth,
            imageHeight = imageHeight ?: message.imageHeight,
            fileUrl = fileUrl ?: message.fileUrl,
            fileName = fileName ?: message.fileName,
            fileSize = fileSize ?: message.fileSize
        )
        messageAdapter.notifyItemChanged(index)
    }

    fun addTyping() {
        // At most one typing row exists, so repeated typing events do not stack.
        if (messages.none { it.type == 3 }) {
            drawMessage(Message.Builder().type(3).build())
        }
    }

    fun removeTyping() {
        val index = messages.indexOfFirst { it.type == 3 }
        if (index >= 0) {
            messages.removeAt(index)
            messageAdapter.notifyItemRemoved(index)
        }
    }

    /**
     * Runs off the UI thread: shows the image from its file, uploads it and sends its URL. The
     * camera's picture is our own file, deleted once uploaded.
     */
    fun sendImage(path: String, uri: Uri, camera: Boolean) {
        val file = File(path)
        // inJustDecodeBounds reads only the image size, without decoding pixels. An unreadable
        // file leaves the size at -1, which maxOf turns into 0.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val width = maxOf(bounds.outWidth, 0).toLong()
        val height = maxOf(bounds.outHeight, 0).toLong()
        val messageId = UUID.randomUUID().toString()
        // The row is drawn on the UI thread with the local path as both thumbnail and image, so
        // the picture shows before the upload ends.
        runOnUiThread {
            drawMessage(
                Message.Builder().id(messageId).type(4).status(0).time(System.currentTimeMillis())
                    .thumbUrl(path).imageUrl(path).imageWidth(width).imageHeight(height).build()
            )
        }
        try {
            // This call blocks on the network. The content type comes from the uri, and image/jpeg
            // is used when it cannot be told.
            val url = upload(file.readBytes(), file.name, FileUtils.getMimeType(this, uri) ?: "image/jpeg")
            chatSocket?.sendMessage(
                JSONObject().put("roomId", DoctorUtils.getRoomId(doctor)).put("messageId", messageId)
                    .put("type", "image").put("imageUrl", url).put("imageWidth", width).put("imageHeight", height)
            )
            // The camera file is deleted only after a successful upload and send. Otherwise it
            // stays on disk, photo keeps pointing at it, and the row remains at status 0.
            if (camera) {
                file.delete()
                photo = null
            }
        } catch (e: IOException) {
            // Only IOException is caught here; it is logged, and the drawn row is left unchanged.
            Log.e(TAG, "Image not sent", e)
        }
    }

    /**
     * Runs off the UI thread: shows the file's name and size, uploads it and sends its URL.
     */
    fun sendFile(uri: Uri) {
        val name = fileName(uri)
        val messageId = UUID.randomUUID().toString()
        try {
            // The whole file is read into memory first, so its size is known for the row and the
            // same bytes are uploaded.
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            runOnUiThread {
                drawMessage(
                    Message.Builder().id(messageId).type(6).status(0).time(System.currentTimeMillis())
                        .fileName(name).fileSize(bytes.size.toLong()).build()
                )
            }
            val url = upload(bytes, name, FileUtils.getMimeType(this, uri) ?: "application/octet-stream")
            chatSocket?.sendMessage(
                JSONObject().put("roomId", DoctorUtils.getRoomId(doctor)).put("messageId", messageId)
                    .put("type", "file").put("fileUrl", url).put("fileName", name).put("fileSize", bytes.size)
            )
        } catch (e: IOException) {
            Log.e(TAG, "File not sent", e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            return
        }
        if (requestCode == REQUEST_FILE && data?.data != null) {
            // The picked uri goes to the runnable through the main handler.
            filePickerHandler.post(PickFileResultRunnable(this, data.data))
        } else if (requestCode == REQUEST_PHOTO) {
            // Without an output file the camera hands back its picture as the "data" extra
            val bitmap = data?.extras?.get("data") as? Bitmap ?: return
            // The bitmap is written as a JPEG at quality 90 under a time-stamped name in the cache
            // directory and kept in photo. The runnable is posted with no uri for this case.
            val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            photo = file
            filePickerHandler.post(PickFileResultRunnable(this, null))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The camera is tried again once permission is granted; a denial does nothing.
        if (requestCode == REQUEST_PHOTO && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        }
    }

    private fun takePhoto() {
        // Without the camera permission, the capture intent is not started. The permission is
        // requested instead, and onRequestPermissionsResult continues from there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_PHOTO)
        }
    }

    // Returns the URL the server serves the uploaded bytes at
    private fun upload(bytes: ByteArray, name: String, contentType: String): String {
        // The room id scopes the upload, and the name is URL-encoded, so "my report.pdf" becomes
        // "my+report.pdf".
        val path = "v1/rooms/${DoctorUtils.getRoomId(doctor)}/files?name=" + URLEncoder.encode(name, "UTF-8")
        // request sends the current session token by default and throws IOException on a status
        // outside 200 to 299. The reply's "url" field is the value returned.
        return JSONObject(SeldaNoClient.instance!!.request("POST", path, contentType, bytes)).getString("url")
    }

    private fun fileName(uri: Uri): String {
        // Content uris are asked for their display name. Other schemes, or a query that returns no
        // row, fall back to the last path segment and then to "file".
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getString(0)
                }
            }
        }
        return uri.lastPathSegment ?: "file"
    }

    /**
     * A message of the server as a row: text, image or file, mine when the user sent it.
     */
    private fun toMessage(json: JSONObject): Message {
        // fromUser picks the even (own) or odd (received) type code, and only the user's own
        // messages carry a status. Any type other than image or file is read as text, and a
        // missing field makes the org.json getter throw JSONException.
        val mine = json.getBoolean("fromUser")
        val builder = Message.Builder().id(json.getString("messageId")).time(json.getLong("time"))
            .status(if (mine) json.getInt("status") else null)
        when (json.getString("type")) {
            "image" -> builder.type(if (mine) 4 else 5).thumbUrl(json.getString("thumbUrl"))
                .imageUrl(json.getString("imageUrl")).imageWidth(json.getLong("imageWidth"))
                .imageHeight(json.getLong("imageHeight"))
            "file" -> builder.type(if (mine) 6 else 7).fileName(json.getString("fileName"))
                .fileUrl(json.getString("fileUrl")).fileSize(json.getLong("fileSize"))
            else -> builder.type(if (mine) 0 else 1).string(json.getString("string"))
        }
        return builder.build()
    }

    class OnConnectListener(val activity: ChatActivity) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            activity.runOnUiThread(ConnectRunnable(this))
        }
    }

    class OnDisconnectListener(val activity: ChatActivity) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            activity.runOnUiThread(DisconnectRunnable(this))
        }
    }

    // The list carries every professional's status; this one's is kept for setStatus
    class OnDoctorListListener(val activity: ChatActivity) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            // args[0] must be a JSONArray of objects that each hold a hash and a status.
            val list = args[0] as JSONArray
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                if (item.getString("hash") == activity.doctor.hash) {
                    // The status is written before the hop to the UI thread, so the runnable and
                    // setStatus see the new value.
                    activity.doctor.status = item.getString("status")
                }
            }
            activity.runOnUiThread(DoctorListRunnable(this))
        }
    }

    class OnEnterRoomListener(val activity: ChatActivity) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            // The event's first argument is a number, which is converted to Int for the runnable.
            activity.runOnUiThread(EnterRoomRunnable(this, (args[0] as Number).toInt()))
        }
    }

    class OnMessageListListener(val activity: ChatActivity) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            activity.runOnUiThread(MessageListRunnable(this, args[0] as JSONArray))
        }
    }

    class OnMessageListener(val activity: ChatActivity) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            activity.runOnUiThread(MessageRunnable(this, args[0] as JSONObject))
        }
    }

    class OnMessageStatusListener(val activity: ChatActivity) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            activity.runOnUiThread(MessageStatusRunnable(this, args[0] as JSONObject))
        }
    }

    class OnTypingListener(val activity: ChatActivity) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            activity.runOnUiThread(TypingRunnable(this, (args[0] as Number).toInt()))
        }
    }

    class OnStopTypingListener(val activity: ChatActivity) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            activity.runOnUiThread(StopTypingRunnable(this, (args[0] as Number).toInt()))
        }
    }

    companion object {
        const val EXTRA_DOCTOR = "doctor"
        const val EXTRA_INCOMING_MESSAGE = "incoming_message"
        /**
         * The request codes let onActivityResult tell the picker's result from the camera's, and
         * REQUEST_PHOTO also tags the camera permission request.
         */
        private const val REQUEST_FILE = 1
        private const val REQUEST_PHOTO = 2
    }
}
