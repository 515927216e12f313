/*
 * Shows a list of medications in a list view, one row per item with its name and posology. Callers
 * pass a full list to setMedications, which replaces the adapter's own copy and asks the view to
 * redraw. getView then reuses recycled rows through a holder kept in each row's tag.
 */
package com.seldano.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.seldano.chat.R
import com.seldano.chat.domain.entities.Medication

class MedicationsAdapter(
        private val context: Context
) : BaseAdapter() {

    /**
     * Owned by the adapter and only changed by setMedications, which empties it and then refills
     * it.
     */
    private val medications = ArrayList<Medication>()

    fun setMedications(medications: List<Medication>) {
        this.medications.clear()
        this.medications.addAll(medications)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Medication = medications[position]

    /**
     * The row position is used as the id, so an id follows the position rather than the
     * medication.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = medications.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: MedicationViewHolder

        if (convertView == null) {
            holder = MedicationViewHolder()
            view = LayoutInflater
                .from(context)
                .inflate(R.layout.mediquo_item_medical_history_medication, parent, false)

            holder.name = view.findViewById(R.id.name)
            holder.posology = view.findViewById(R.id.posology)

            // Keeping the holder in the tag lets a recycled row skip the findViewById lookups on
            // later calls.
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as MedicationViewHolder
        }

        val medication = this.getItem(position)

        holder.name!!.text = medication.name
        holder.posology!!.text = medication.posology

        return view
    }

    inner class MedicationViewHolder {
        var name: TextView? = null
        var posology: TextView? = null
    }
}
