/*
 * Unit-tests three rules of the chat screen under Robolectric, each on a fresh ChatActivity built
 * by chat() with no server. The first test binds one row per message through MessageAdapter and
 * checks the layout chosen by type and the status icon chosen by status. The second feeds JSON
 * updates to MessageStatusRunnable and checks which fields of the last message change. The third
 * checks that typing and stop-typing events act only on the screen's own room, 7.
 */
package com.seldano.chat

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seldano.chat.activities.ChatActivity
import com.seldano.chat.activities.MessageStatusRunnable
import com.seldano.chat.activities.StopTypingRunnable
import com.seldano.chat.activities.TypingRunnable
import com.seldano.chat.adapters.MessageAdapter
import com.seldano.chat.data.Message
import com.seldano.chat.domain.entities.AppRole
import com.seldano.chat.domain.entities.Doctor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The rules the chat screen rests on: MessageAdapter's rows, MessageStatusRunnable's optional
 * fields, typing events of other rooms.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {

    /** A chat screen with a professional whose room is 7, not connected. */
    private fun chat(): ChatActivity {
        val app = RuntimeEnvironment.getApplication()
        SeldaNoClient(app, "hna-api-key")
        // The typing test depends only on the room, 7, here; it sends events for rooms 8 and 7.
        val doctor = Doctor(11, "gp-ana-lopez", "Ana López", "online", AppRole(3), true, false, 7, 0)
        val intent = Intent(app, ChatActivity::class.java).putExtra(ChatActivity.EXTRA_DOCTOR, doctor)
        // Left at create(), so the later lifecycle steps never run and chat.messages starts empty,
        // which the typing test relies on.
        return Robolectric.buildActivity(ChatActivity::class.java, intent).create().get()
    }

    @Test
    fun messageAdapterPicksTheLayoutByTypeAndTheIconByStatus() {
        val chat = chat()
        // Builds a message of the given type and status with time 1 and text "Hola"; a null status
        // leaves the status unset.
        val text = { type: Int, status: Int? -> Message.Builder().type(type).status(status).time(1L).string("Hola").build() }
        // Positions 0 to 3 are type 0 with statuses 0 to 3, 4 is type 0 with no status, 5 is type
        // 1, 6 is a type 6 file of 2048 bytes, 7 is type 8, 8 is the unknown type 42, and 9 is a
        // date row of type 2.
        val messages = mutableListOf(
            text(0, 0), text(0, 1), text(0, 2), text(0, 3), text(0, null), text(1, null),
            Message.Builder().type(6).status(1).fileName("a.pdf").fileSize(2048).build(),
            text(8, null), text(42, null), Message.Builder().type(2).time(1709812800000L).build()
        )
        val adapter = MessageAdapter(chat, messages)
        val parent = RecyclerView(chat).apply { layoutManager = LinearLayoutManager(chat) }
        // Creates and binds one holder per position with the adapter's own view type, as
        // RecyclerView would, without laying the list out.
        val rows = messages.indices.map {
            adapter.createViewHolder(parent, adapter.getItemViewType(it)).also { holder -> adapter.bindViewHolder(holder, it) }.itemView
        }
        val status = { row: View -> row.findViewById<ImageView>(R.id.message_status) }
        // The drawable resource the status icon was created from, read through its Robolectric
        // shadow.
        val icon = { row: View -> shadowOf(status(row).drawable).createdFromResId }

        // Status 0 shows the loading view and hides the icon, 1 is a single check, 2 and 3 are
        // double checks, and no status hides the icon.
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.loading).visibility)
        assertEquals(View.GONE, status(rows[0]).visibility)
        assertEquals(R.drawable.mediquo_check, icon(rows[1]))
        assertEquals(R.drawable.mediquo_check_double, icon(rows[2]))
        assertEquals(R.drawable.mediquo_check_double, icon(rows[3]))
        assertEquals(View.GONE, status(rows[4]).visibility)
        // Their messages have no status; files reuse the text rows; any unknown type is an alert
        assertNull(status(rows[5]))
        // The file row shows the name followed by the size, so 2048 bytes read as "(2.0 KB)".
        assertEquals("a.pdf (2.0 KB) ", rows[6].findViewById<android.widget.TextView>(R.id.message).text.toString())
        assertEquals(R.drawable.mediquo_check, icon(rows[6]))
        assertNull(rows[7].findViewById(R.id.message_time))
        assertNull(rows[8].findViewById(R.id.message_time))
        // The date row shows the day of its time, 1709812800000 ms, in the form "7 March, 2024".
        assertEquals("7 March, 2024", rows[9].findViewById<android.widget.TextView>(R.id.message).text.toString())
    }

    @Test
    fun messageStatusNeedsIdAndStatusAndChangesOnlyTheFieldsItCarries() {
        val chat = chat()
        chat.drawMessage(Message.Builder().id("m1").type(4).status(0).time(5L).thumbUrl("/photo.jpg")
            .imageUrl("/photo.jpg").imageWidth(40L).imageHeight(30L).build())
        val listener = ChatActivity.OnMessageStatusListener(chat)
        // Runs the runnable synchronously and returns the last message, which is the one drawn
        // above.
        val update = { json: String -> MessageStatusRunnable(listener, JSONObject(json)).run(); chat.messages.last() }

        // Without a status the update is dropped, and the status stays 0.
        assertEquals(0, update("""{"messageId":"m1"}""").status)
        // With only a status, all other fields stay as drawn: the whole message equals the
        // original with status 1.
        val sent = update("""{"messageId":"m1","status":1}""")
        assertEquals(Message.Builder().id("m1").type(4).status(1).time(5L).thumbUrl("/photo.jpg")
            .imageUrl("/photo.jpg").imageWidth(40L).imageHeight(30L).build(), sent)
        // Every optional field the update carries replaces the stored one; time, width and height
        // are stored as Longs.
        val stored = update("""{"messageId":"m1","status":2,"time":9,"thumbUrl":"http://t","imageUrl":"http://i","imageWidth":80,"imageHeight":60}""")
        assertEquals(listOf<Any?>(2, 9L, "http://t", "http://i", 80L, 60L),
            listOf(stored.status, stored.time, stored.thumbUrl, stored.imageUrl, stored.imageWidth, stored.imageHeight))
        // A field of the wrong type drops the whole update
        assertEquals(2, update("""{"messageId":"m1","status":3,"imageWidth":"wide"}""").status)
    }

    @Test
    fun typingAndStopTypingOfAnotherRoomAreIgnored() {
        val chat = chat()
        // Room 8 is not this chat's room, so nothing is added; room 7 then appends one typing row
        // of type 3.
        TypingRunnable(ChatActivity.OnTypingListener(chat), 8).run()
        assertEquals(0, chat.messages.size)
        TypingRunnable(ChatActivity.OnTypingListener(chat), 7).run()
        assertEquals(listOf(3), chat.messages.map { it.type })
        // A stop from room 8 leaves the typing row in place; only room 7's stop removes it.
        StopTypingRunnable(ChatActivity.OnStopTypingListener(chat), 8).run()
        assertEquals(listOf(3), chat.messages.map { it.type })
        StopTypingRunnable(ChatActivity.OnStopTypingListener(chat), 7).run()
        assertEquals(0, chat.messages.size)
    }
}
