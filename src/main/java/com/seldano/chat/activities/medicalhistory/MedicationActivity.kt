/*
 * Shows one medication's name and posology. onCreate builds a title bar without an add button and
 * registers it before setContentView, as TitleBarBaseActivity requires. Loading waits for onReady,
 * which runs on each resume once the client is authenticated, so the data is fetched again every
 * time the screen returns.
 */
package com.seldano.chat.activities.medicalhistory

import android.os.Bundle
import android.widget.TextView
import com.seldano.chat.R
import com.seldano.chat.activities.base.TitleBarBaseActivity
import com.seldano.chat.data.Repository
import com.seldano.chat.views.MedicalHistoryListTitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * One medication, read from the server by the id the intent carries.
 */
class MedicationActivity : TitleBarBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setTitleBar must come before setContentView, or the content is laid out without the bar.
        MedicalHistoryListTitleBar(this, getString(R.string.seldano_medical_history_medication)).let {
            it.hideAddButton()
            setTitleBar(it)
        }
        setContentView(R.layout.seldano_activity_medication)
    }

    public override fun onReady() {
        super.onReady()
        // The lookup runs on the io scheduler and fills the views on the main thread. If there is
        // no repository, nothing loads. An absent extra requests id 0, and errors are only
        // printed, leaving the fields unfilled.
        Repository.instance?.medicalHistoryRepository
            ?.getMedication(intent.getLongExtra(EXTRA_ID, 0))
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ medication ->
                findViewById<TextView>(R.id.name).text = medication.name
                findViewById<TextView>(R.id.posology).text = medication.posology
            }, { error ->
                error.printStackTrace()
            })
    }

    companion object {
        const val EXTRA_ID = "medication_id"
    }
}
