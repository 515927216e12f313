/*
 * Shows the user's referrals as a vertical list under a title bar with its add button hidden.
 * onCreate builds the bar, sets the layout and attaches an empty adapter. onReady fetches the list
 * off the main thread and hands it to that adapter on the main thread. referralsAdapter is
 * lateinit, so onReady must not run before onCreate has set it.
 */
package com.seldano.chat.activities.medicalhistory

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seldano.chat.R
import com.seldano.chat.activities.base.TitleBarBaseActivity
import com.seldano.chat.adapters.ReferralsAdapter
import com.seldano.chat.data.Repository
import com.seldano.chat.views.MedicalHistoryListTitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Referral list screen; the list is requested again each time onReady() runs.
 */
class ReferralsActivity : TitleBarBaseActivity() {

    private lateinit var referralsAdapter: ReferralsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MedicalHistoryListTitleBar(this, getString(R.string.seldano_medical_history_referrals)).let {
            it.hideAddButton()
            setTitleBar(it)
        }
        setContentView(R.layout.seldano_activity_referrals)

        referralsAdapter = ReferralsAdapter()
        findViewById<RecyclerView>(R.id.referrals_list).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = referralsAdapter
        }
    }

    public override fun onReady() {
        super.onReady()
        // When Repository.instance is null, the safe calls skip the request and the list stays
        // empty. A failed request only prints its stack trace, so the rows already shown stay.
        Repository.instance?.medicalHistoryRepository
            ?.getReferrals()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ referrals ->
                referralsAdapter.submitList(referrals)
            }, { error ->
                error.printStackTrace()
            })
    }
}
