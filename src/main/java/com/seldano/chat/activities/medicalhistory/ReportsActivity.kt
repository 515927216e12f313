/*
 * Shows the user's medical reports and opens a report's PDF when its row is tapped. onCreate
 * installs a title bar with its add button hidden, sets the layout and builds the adapter. refresh
 * is run from onReady and fetches reports from the shared repository on an IO thread. On the main
 * thread it unpacks the list from the response and switches between the empty layout and the list.
 */
package com.seldano.chat.activities.medicalhistory

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import com.seldano.chat.R
import com.seldano.chat.activities.base.BaseActivity
import com.seldano.chat.activities.base.TitleBarBaseActivity
import com.seldano.chat.adapters.ReportsAdapter
import com.seldano.chat.data.Repository
import com.seldano.chat.helpers.FileUtils
import com.seldano.chat.views.MedicalHistoryListTitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReportsActivity : TitleBarBaseActivity() {

    private var loading: Boolean = false
    /**
     * Assigned in onCreate; refresh replaces its reports property when a non-empty result arrives.
     */
    private lateinit var reportsAdapter: ReportsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this

        MedicalHistoryListTitleBar(this, getString(R.string.seldano_medical_history_reports)).let {
            // The add button is hidden on the bar before the bar is installed.
            it.hideAddButton()
            setTitleBar(it)
        }

        setContentView(R.layout.mediquo_activity_reports)

        reportsAdapter = ReportsAdapter(context)

        findViewById<ListView>(R.id.listview)?.let {
            it.adapter = reportsAdapter
        }

        findViewById<ListView>(R.id.listview)?.let {
            it.setOnItemClickListener { _, _, position, _ ->
                val report = reportsAdapter.getItem(position)!!
                // The report's pdf_url is handed to FileUtils.openFile with the fixed name
                // "report.pdf".
                FileUtils.openFile(context, report.pdf_url, "report.pdf")
            }
        }

        findViewById<ImageView>(R.id.add_button)?.let {
            it.setOnClickListener {
                BaseActivity.launchNewAllergy(this)
            }
        }
        findViewById<AppCompatButton>(R.id.add_button_empty)?.let {
            it.setOnClickListener {
                BaseActivity.launchNewAllergy(this)
            }
        }
    }

    public override fun onReady() {
        super.onReady()
        // Every onReady call starts a new fetch.
        refresh()
    }

    private fun refresh() {

        loading = true
        var medicalHistoryRepository = Repository.instance?.medicalHistoryRepository
        // A null repository instance or medicalHistoryRepository ends the safe-call chain, so no
        // fetch happens and loading stays true.
        medicalHistoryRepository?.getReports()?.let {
            it.subscribeOn(Schedulers.io())?.let {
                // Results are delivered on the main thread because the success branch changes
                // views.
                it.observeOn(AndroidSchedulers.mainThread())?.let {
                    it.subscribe({ response ->
                        val (reports) = response
                        loading = false
                        // Example: an empty list shows the empty layout and hides the separator
                        // and list; three reports show the list and pass all three to the adapter.
                        if(reports.isEmpty()) {
                            //STATE: EMPTY
                            findViewById<RelativeLayout>(R.id.empty_layout)?.visibility = View.VISIBLE
                            findViewById<View>(R.id.separator)?.visibility = View.GONE
                            findViewById<ListView>(R.id.listview)?.visibility = View.GONE
                        } else {
                            //STATE: NON-EMPTY
                            findViewById<View>(R.id.separator)?.visibility = View.VISIBLE
                            findViewById<ListView>(R.id.listview)?.visibility = View.VISIBLE
                            findViewById<RelativeLayout>(R.id.empty_layout)?.visibility = View.GONE
                            reportsAdapter.reports = reports
                        }
                    }, { error ->
                        loading = false
                        // On failure, only the stack trace is printed and the views stay as they
                        // were.
                        error?.printStackTrace()
                    })
                }
            }
        }
    }
}
