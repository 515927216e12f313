/*
 * Lists the sections of the medical history as plain text rows and opens the matching screen on
 * tap. The parts list pairs each label's string resource with the activity class to start. Its
 * order sets both the row order and the position used on click, so a new section needs only a new
 * pair.
 */
package com.seldano.chat.activities.medicalhistory

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.seldano.chat.R
import com.seldano.chat.activities.base.LocaleManagerActivity

/**
 * The parts of the medical history, each opening its own list.
 */
class MedicalHistoryActivity : LocaleManagerActivity() {

    private val parts = listOf(
        R.string.seldano_medical_history_medications to MedicationsActivity::class.java,
        R.string.seldano_medical_history_reports to ReportsActivity::class.java,
        R.string.seldano_medical_history_referrals to ReferralsActivity::class.java
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.seldano_medical_history)
        setContentView(R.layout.seldano_activity_medical_history)

        findViewById<ListView>(R.id.listview).let {
            it.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, parts.map { part -> getString(part.first) })
            // position indexes parts directly, which holds because the adapter was built from
            // parts in the same order.
            it.setOnItemClickListener { _, _, position, _ ->
                startActivity(Intent(this, parts[position].second))
            }
        }
    }
}
