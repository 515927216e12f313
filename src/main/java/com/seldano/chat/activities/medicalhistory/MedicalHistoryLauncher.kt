package com.seldano.chat.activities.medicalhistory

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Opens the medical history screens that show or add one item.
 */
object MedicalHistoryLauncher {

    fun launchMedication(context: Context, id: Long) {
        context.startActivity(Intent(context, MedicationActivity::class.java).putExtra(MedicationActivity.EXTRA_ID, id))
    }

    fun launchNewMedication(activity: Activity) {
        activity.startActivity(Intent(activity, NewMedicationActivity::class.java))
    }

    fun launchNewAllergy(activity: Activity) {
        activity.startActivity(Intent(activity, NewAllergyActivity::class.java))
    }
}
