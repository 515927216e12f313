package com.seldano.chat.views

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.seldano.chat.R

/**
 * Title bar of the medical history lists: the title and an add button, which the screen finds
 * by its id add_button.
 */
class MedicalHistoryListTitleBar(activity: Activity, title: String) : FrameLayout(activity) {

    init {
        View.inflate(activity, R.layout.seldano_medical_history_list_title_bar, this)
        findViewById<TextView>(R.id.title_bar_title).text = title
    }

    fun hideAddButton() {
        findViewById<View>(R.id.add_button).visibility = View.GONE
    }
}
