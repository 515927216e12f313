/*
 * Holds static helpers that open the chat module's screens and route a pushed message into an open
 * chat. BaseActivity itself adds nothing to LocaleManagerActivity. Each launcher builds an
 * explicit Intent with the extra key its target screen reads, such as
 * ImageViewerActivity.EXTRA_URL or MedicationActivity.EXTRA_ID.
 */
package com.seldano.chat.activities.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.seldano.chat.activities.ChatActivity
import com.seldano.chat.activities.ImageViewerActivity
import com.seldano.chat.activities.medicalhistory.MedicationActivity
import com.seldano.chat.activities.medicalhistory.NewAllergyActivity
import com.seldano.chat.activities.medicalhistory.NewMedicationActivity
import org.json.JSONArray
import org.json.JSONObject

open class BaseActivity : LocaleManagerActivity() {

    companion object {

        /**
         * A message of the professional with this hash (for example the one whose notification
         * opened the chat) joins the chat shown for that professional, unless it is already there.
         */
        fun receiveMessage(activity: Activity, hash: String, message: JSONObject?) {
            // Any other activity, a different professional or a null message is ignored.
            // syncMessages replaces the row with a matching messageId, so a message that is
            // already shown is not duplicated.
            if (activity is ChatActivity && activity.doctor.hash == hash && message != null) {
                activity.syncMessages(JSONArray().put(message))
            }
        }

        fun launchImageViewer(context: Context, url: String) {
            context.startActivity(
                Intent(context, ImageViewerActivity::class.java).putExtra(ImageViewerActivity.EXTRA_URL, url)
            )
        }

        fun launchMedication(context: Context, id: Long) {
            // The id becomes the Long extra that MedicationActivity reads in onReady, where an
            // absent extra reads as 0.
            context.startActivity(Intent(context, MedicationActivity::class.java).putExtra(MedicationActivity.EXTRA_ID, id))
        }

        fun launchNewMedication(activity: Activity) {
            activity.startActivity(Intent(activity, NewMedicationActivity::class.java))
        }

        fun launchNewAllergy(activity: Activity) {
            activity.startActivity(Intent(activity, NewAllergyActivity::class.java))
        }
    }
}
