package com.seldano.chat.adapters

import androidx.recyclerview.widget.DiffUtil
import com.seldano.chat.domain.entities.Referral

/**
 * Referrals are the same item when their ids match, and unchanged when every field matches.
 */
class ReferralDiffUtilCallback : DiffUtil.ItemCallback<Referral>() {

    override fun areItemsTheSame(oldItem: Referral, newItem: Referral): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Referral, newItem: Referral): Boolean = oldItem == newItem
}
