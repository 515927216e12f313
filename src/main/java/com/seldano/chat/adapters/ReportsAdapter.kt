/*
 * Adapts a list of reports to a classic list view, one recycled row per report. Assigning reports
 * replaces the whole list and makes the view redraw.
 */
package com.seldano.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.seldano.chat.R
import com.seldano.chat.domain.entities.Report
import com.seldano.chat.presentation.entitiesextensions.formatDate

/**
 * Rows show each report's title and the day it was made; setting reports redraws the list.
 */
class ReportsAdapter(
        private val context: Context
) : BaseAdapter() {

    var reports: List<Report> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItem(position: Int): Report = reports[position]

    /**
     * Ids are only positions, so the same report can get a different id after a new list is
     * assigned.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = reports.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater
            .from(context)
            .inflate(R.layout.mediquo_item_medical_history_report, parent, false)

        val report = getItem(position)
        view.findViewById<TextView>(R.id.title).text = report.title
        // createdAt is read as a timestamp with a time and a zone offset and is written as
        // day-month-year in the device zone. A string that does not parse is shown unchanged.
        view.findViewById<TextView>(R.id.date).text =
            formatDate(report.createdAt, "yyyy-MM-dd'T'HH:mm:ssZZ", "dd-MM-yyyy")

        return view
    }
}
