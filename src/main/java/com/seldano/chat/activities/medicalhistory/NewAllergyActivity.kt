/*
 * Collects an allergy name and saves it through the medical history repository. The save button is
 * disabled while the request runs, so a second tap cannot send the allergy again. Success closes
 * the screen; failure re-enables the button and shows an error toast so the user can retry. The
 * request runs on the io scheduler, and its result comes back on the main thread.
 */
package com.seldano.chat.activities.medicalhistory

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.seldano.chat.R
import com.seldano.chat.activities.base.LocaleManagerActivity
import com.seldano.chat.data.Repository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Form that adds an allergy; the screen closes once the server has saved it.
 */
class NewAllergyActivity : LocaleManagerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.seldano_medical_history_new_allergy)
        setContentView(R.layout.seldano_activity_new_allergy)

        findViewById<Button>(R.id.save_button).setOnClickListener { button ->
            val name = findViewById<EditText>(R.id.allergy_name).text.toString()
            button.isEnabled = false
            Repository.instance?.medicalHistoryRepository
                ?.addAllergy(name)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({
                    finish()
                }, { error ->
                    error.printStackTrace()
                    // The button is enabled again only on failure; on success the screen is
                    // finishing anyway.
                    button.isEnabled = true
                    Toast.makeText(this, R.string.seldano_medical_history_save_error, Toast.LENGTH_LONG).show()
                })
        }
    }
}
