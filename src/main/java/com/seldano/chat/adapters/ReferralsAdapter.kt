/*
 * Shows referrals in a RecyclerView through ListAdapter, which works out item changes with
 * ReferralDiffUtilCallback. Each holder inflates its own row layout. bindView fills the
 * professional's name, a localized type label, a title, a reformatted creation date and a fixed
 * icon. Any text view missing from the layout is skipped, and missing values show as empty text.
 */
package com.seldano.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.seldano.chat.R
import com.seldano.chat.domain.entities.Referral
import com.seldano.chat.domain.entities.ReferralType
import com.seldano.chat.presentation.entitiesextensions.formatDate
import com.seldano.chat.presentation.entitiesextensions.parseDate

class ReferralsAdapter : ListAdapter<Referral, ReferralsAdapter.ReferralViewHolder>(ReferralDiffUtilCallback()) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReferralViewHolder {
        return ReferralViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ReferralViewHolder, position: Int) {
        val item = getItem(position)
        val context = holder.itemView.context
        holder.bindView(item, context)
    }

    /**
     * Gives callers access to ListAdapter's protected getItem. It fails for positions outside the
     * current list.
     */
    fun getItemAt(position: Int): Referral {
        return getItem(position)
    }

    /**
     * The holder inflates the row itself from the parent's context, so onCreateViewHolder only
     * passes the parent along.
     */
    inner class ReferralViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.seldano_referral_item, parent, false)) {

        fun bindView(document: Referral, context: Context) {
            // A missing professional or name clears the text, so a recycled row never keeps the
            // previous referral's name.
            this.itemView.findViewById<TextView>(R.id.document_item_professional_name)?.let { textView ->
                document.professional?.let { professional ->
                    textView.text = professional.name ?: ""
                } ?: run { textView.text = "" }
            }

            this.itemView.findViewById<TextView>(R.id.document_item_category)?.let { textView ->
                textView.text = bindReferralTypeToUI(context, document.type)
            }

            this.itemView.findViewById<TextView>(R.id.document_item_title)?.let { textView ->
                textView.text = document.friendlyName ?: ""
            }

            this.itemView.findViewById<TextView>(R.id.document_item_date)?.let { textView ->
                textView.text = getParseDate(document.createdAt, context)
            }

            this.itemView.findViewById<ImageView>(R.id.document_item_icon)?.let { imageView ->
                imageView.setImageResource(R.drawable.mediquo_ic_medical_history_referral)
            }
        }

        /**
         * A null type falls to the else branch and gets the same "undefined" label as
         * ReferralType.undefined.
         */
        private fun bindReferralTypeToUI(context: Context, referralType: ReferralType?): String {
            return when (referralType) {
                ReferralType.interconsultation -> context.getString(R.string.seldano_medical_history_referral_type_interconsultation)
                ReferralType.diagnostic_procedures -> context.getString(R.string.seldano_medical_history_referral_type_diagnostic_procedures)
                ReferralType.therapeutic_procedures -> context.getString(R.string.seldano_medical_history_referral_type_therapeutical_procedures)
                ReferralType.undefined -> context.getString(R.string.seldano_medical_history_referral_type_undefined)
                else -> context.getString(R.string.seldano_medical_history_referral_type_undefined)
            }
        }

        /**
         * The creation date is formatted with the zoned ISO-style pattern as the source and
         * day-month-year as the target.
         */
        private fun getParseDate(date: String, context: Context): String {
            parseDate(date, DATE_FORMAT_DD_MM_YYYY)
            return formatDate(date, "yyyy-MM-dd'T'HH:mm:ssZZ", DATE_FORMAT_DD_MM_YYYY)
        }
    }
}

/**
 * Kept file-private and shared by both date calls, so the two always use the same day-month-year
 * pattern.
 */
private const val DATE_FORMAT_DD_MM_YYYY = "dd-MM-yyyy"
