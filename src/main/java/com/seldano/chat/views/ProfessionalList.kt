/*
 * A list view of the user's professionals, each row showing the online status and unread count.
 * The constructor hooks loading onto the client's whenAuthenticated callback. The fetch and parse
 * run on a background thread, and the result is swapped into the shared professionals list on the
 * main thread, where the adapter and the click handler read it. After each successful load the
 * listener gets the summed unread count and then onListLoaded.
 */
package com.seldano.chat.views

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.seldano.chat.R
import com.seldano.chat.SeldaNoClient
import com.seldano.chat.activities.ChatActivity
import com.seldano.chat.domain.entities.AppRole
import com.seldano.chat.domain.entities.Doctor
import org.json.JSONObject
import kotlin.concurrent.thread

private const val TAG = "ProfessionalList"

/**
 * The user's professionals, loaded from the chat server once the client is authenticated. A click
 * opens the chat with the professional when the listener answers true (or when there is none).
 */
class ProfessionalList(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    interface ProfessionalListListener {
        fun onUnreadMessageCountChange(unreadMessages: Long)

        fun onProfessionalClick(id: Long, name: String, enabledVideo: Boolean, enabledPhone: Boolean): Boolean

        fun onListLoaded()
    }

    var professionalListListener: ProfessionalListListener? = null

    private val professionals = ArrayList<Doctor>()
    private val professionalAdapter = ProfessionalAdapter()

    init {
        adapter = professionalAdapter
        setOnItemClickListener { _, _, position, _ ->
            val doctor = professionals[position]
            val open = professionalListListener?.onProfessionalClick(doctor.id, doctor.name, doctor.video, doctor.phone)
            // Comparing with != false treats the null from a missing listener like true, so only
            // an explicit false keeps the chat closed.
            if (open != false) {
                context.startActivity(Intent(context, ChatActivity::class.java).putExtra(ChatActivity.EXTRA_DOCTOR, doctor))
            }
        }
        // When SeldaNoClient.instance is null at construction, no load is ever scheduled from
        // here.
        SeldaNoClient.instance?.whenAuthenticated { load() }
    }

    private fun load() {
        val client = SeldaNoClient.instance ?: return
        // The handler is bound to the main looper, so the post below changes the adapter's data on
        // the UI thread, as ListView requires.
        val mainHandler = Handler(Looper.getMainLooper())
        thread {
            try {
                // Any failure here, from the request or from a missing field, is only logged. The
                // list keeps its old rows and no listener is called.
                val array = JSONObject(client.request("GET", "v1/professionals", null, null)).getJSONArray("professionals")
                val loaded = (0 until array.length()).map { toDoctor(array.getJSONObject(it)) }
                mainHandler.post {
                    // The list is refilled in place rather than replaced, because the adapter
                    // reads this same ArrayList and sees the new rows once notified.
                    professionals.clear()
                    professionals.addAll(loaded)
                    professionalAdapter.notifyDataSetChanged()
                    // Sums unread over every professional, so counts of 2, 0 and 5 report 7.
                    professionalListListener?.onUnreadMessageCountChange(loaded.sumOf { it.unread })
                    professionalListListener?.onListLoaded()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Professionals not loaded", e)
            }
        }
    }

    /**
     * Every field but app_role must be present, since each get call throws on a missing key, and
     * that throw fails the whole load.
     */
    private fun toDoctor(json: JSONObject) = Doctor(
        json.getLong("id"),
        json.getString("hash"),
        json.getString("name"),
        json.getString("status"),
        json.optJSONObject("app_role")?.let { AppRole(it.getInt("id")) },
        json.getBoolean("video"),
        json.getBoolean("phone"),
        json.getInt("room_id"),
        json.getLong("unread")
    )

    private inner class ProfessionalAdapter : BaseAdapter() {

        override fun getCount(): Int = professionals.size

        override fun getItem(position: Int): Doctor = professionals[position]

        // Row ids are the professional ids, so a row stays tied to the same person across reloads.
        override fun getItemId(position: Int): Long = professionals[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.mediquo_professional_item, parent, false)
            val doctor = getItem(position)
            view.findViewById<TextView>(R.id.professional_name).text = doctor.name
            // Any status other than exactly "online", null included, shows as offline.
            view.findViewById<TextView>(R.id.professional_status).text = context.getString(
                if (doctor.status == "online") R.string.seldano_chat_status_online else R.string.seldano_chat_status_offline
            )
            view.findViewById<TextView>(R.id.professional_unread).let {
                it.text = doctor.unread.toString()
                // The badge is hidden at zero unread and shows the count otherwise.
                it.visibility = if (doctor.unread > 0) View.VISIBLE else View.GONE
            }
            return view
        }
    }
}
