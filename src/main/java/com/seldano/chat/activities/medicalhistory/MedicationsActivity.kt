/*
 * Shows the user's medication list and keeps it in step with the repository. onCreate sets the
 * title bar and layout, then builds the adapter. It wires a row tap to open that medication by id,
 * and both add buttons to the new-medication screen. Data is loaded only when the base class calls
 * onReady, which runs refresh. refresh fetches medications on an IO thread and handles the result
 * on the main thread, switching between an empty layout and the list.
 */
package com.seldano.chat.activities.medicalhistory

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.widget.AppCompatButton
import com.seldano.chat.R
import com.seldano.chat.activities.base.BaseActivity
import com.seldano.chat.activities.base.TitleBarBaseActivity
import com.seldano.chat.adapters.MedicationsAdapter
import com.seldano.chat.data.Repository
import com.seldano.chat.views.MedicalHistoryListTitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MedicationsActivity : TitleBarBaseActivity() {

    /**
     * Built in onCreate before any refresh can run, since the success branch of refresh writes the
     * fetched list into it.
     */
    lateinit var medicationsAdapter: MedicationsAdapter
    /**
     * Set true when a fetch starts and false on either success or error.
     */
    private var loading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this

        setTitleBar(MedicalHistoryListTitleBar(this, getString(R.string.seldano_medical_history_medications)))
        setContentView(R.layout.mediquo_activity_medications)

        medicationsAdapter = MedicationsAdapter(context)

        findViewById<ListView>(R.id.listview)?.let {
            it.adapter = medicationsAdapter
        }
        findViewById<ListView>(R.id.listview)?.let {
            // The row position indexes the adapter, so the tapped row's medication id is passed to
            // the detail screen.
            it.setOnItemClickListener { _, _, position, _ ->
                val medication = medicationsAdapter.getItem(position)!!
                BaseActivity.launchMedication(context, medication.id)
            }
        }
        findViewById<ImageView>(R.id.add_button)?.let {
            it.setOnClickListener {
                // The title-bar add button and the empty-state button both open the same
                // new-medication screen.
                BaseActivity.launchNewMedication(this)
            }
        }
        findViewById<AppCompatButton>(R.id.add_button_empty)?.let {
            it.setOnClickListener {
                BaseActivity.launchNewMedication(this)
            }
        }
    }

    public override fun onReady() {
        super.onReady()
        // Loading starts here, not in onCreate, so every onReady call fetches the list again.
        refresh()
    }

    private fun refresh() {

        loading = true
        // If the repository instance or its medicalHistoryRepository is null, the safe-call chain
        // stops and nothing is fetched, leaving loading true.
        var medicalHistoryRepository = Repository.instance?.medicalHistoryRepository
        medicalHistoryRepository?.getMedications()?.let {
            // The fetch runs on the IO scheduler and results come back on the main thread, which
            // the callbacks need because they change views.
            it.subscribeOn(Schedulers.io())?.let {
                it.observeOn(AndroidSchedulers.mainThread())?.let {
                    it.subscribe({ response ->
                        loading = false
                        // A null response is ignored, so the views keep their current state.
                        response?.let {
                            // With zero medications, the empty layout shows and the separator and
                            // list hide. With one or more, the list shows and the adapter gets the
                            // new items.
                            if(it.isEmpty()) {
                                //STATE: EMPTY
                                findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
                                findViewById<View>(R.id.separator).visibility = View.GONE
                                findViewById<ListView>(R.id.listview)?.visibility = View.GONE
                            } else {
                                //STATE: NON-EMPTY
                                findViewById<View>(R.id.separator).visibility = View.VISIBLE
                                findViewById<ListView>(R.id.listview)?.visibility = View.VISIBLE
                                findViewById<View>(R.id.empty_layout).visibility = View.GONE
                                medicationsAdapter.setMedications(it)
                            }
                        }
                    }, { error ->
                        loading = false
                        // On failure, only the stack trace is printed and no view is changed.
                        error?.printStackTrace()
                    })
                }
            }
        }
    }

}
