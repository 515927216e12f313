/*
 * Tests the medical history end to end under Robolectric against the chat stub server, whose
 * medical data is reset before each test. openPart runs MainActivity until openChat("HISTORIAL")
 * starts SeldaNoChat, then follows it to MedicalHistoryActivity and clicks a part by position: 0
 * for medications, 1 for reports and 2 for referrals. next checks the class of each started
 * activity and builds it through setup. Items a professional would add are posted through admin
 * endpoints, and items the user adds go through the app's forms and are read back from the server.
 */
package com.seldano.chat.medicalhistory

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seldano.chat.R
import com.seldano.chat.activities.medicalhistory.MedicalHistoryActivity
import com.seldano.chat.activities.medicalhistory.MedicationActivity
import com.seldano.chat.activities.medicalhistory.MedicationsActivity
import com.seldano.chat.activities.medicalhistory.NewAllergyActivity
import com.seldano.chat.activities.medicalhistory.NewMedicationActivity
import com.seldano.chat.activities.medicalhistory.ReferralsActivity
import com.seldano.chat.activities.medicalhistory.ReportsActivity
import com.seldano.chat.adapters.ReferralsAdapter
import com.seldano.chat.domain.entities.Referral
import com.seldano.chat.domain.entities.ReferralType
import hna.es.hnaapp.MainActivity
import hna.es.hnaapp.SeldaNoChat
import hna.es.hnaapp.Stubs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The medical history as a user reaches it: MainActivity, SeldaNoChat in HISTORIAL mode, then the
 * screens it starts, against the chat server of stubs/, which the tests fill as the professional.
 */
@RunWith(RobolectricTestRunner::class)
class MedicalHistoryTest {

    @Before
    fun reset() {
        admin("POST", "/admin/medical/reset", null)
    }

    @Test
    fun medicationsGoFromEmptyToListedThroughTheFormAndOpenOne() {
        val medications = openPart(0, MedicationsActivity::class.java)
        // A new user has no medications, so the empty layout shows and the list is hidden.
        Stubs.await { medications.get().findViewById<View>(R.id.empty_layout).visibility == View.VISIBLE }
        assertEquals(View.GONE, medications.get().findViewById<View>(R.id.listview).visibility)

        // The add button of the empty layout opens the medication form.
        medications.get().findViewById<View>(R.id.add_button_empty).performClick()
        val form = next(medications.get(), NewMedicationActivity::class.java).get()
        form.findViewById<EditText>(R.id.medication_name).setText("Ibuprofeno")
        form.findViewById<EditText>(R.id.medication_posology).setText("600 mg cada 8 horas")
        form.findViewById<View>(R.id.save_button).performClick()
        // The wait ends when the form finishes itself after the save.
        Stubs.await { form.isFinishing }

        // The test relies on the screen loading its list again on resume, which now holds one
        // entry and hides the empty layout.
        medications.pause().resume()
        val list = medications.get().findViewById<ListView>(R.id.listview)
        Stubs.await { list.visibility == View.VISIBLE && list.adapter.count == 1 }
        assertEquals(View.GONE, medications.get().findViewById<View>(R.id.empty_layout).visibility)

        list.performItemClick(null, 0, 0)
        val medication = next(medications.get(), MedicationActivity::class.java).get()
        // The detail screen fills in asynchronously, and its name and posology must match what was
        // typed.
        Stubs.await { medication.findViewById<TextView>(R.id.posology).text.toString() == "600 mg cada 8 horas" }
        assertEquals("Ibuprofeno", medication.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun reportsGoFromEmptyToListedAndOpenTheirPdf() {
        val reports = openPart(1, ReportsActivity::class.java)
        Stubs.await { reports.get().findViewById<View>(R.id.empty_layout).visibility == View.VISIBLE }

        // The report is added on the server directly, as the professional would, and the open list
        // picks it up on resume.
        addAsProfessional("reports", JSONObject().put("title", "Analítica de sangre"))
        reports.pause().resume()
        val list = reports.get().findViewById<ListView>(R.id.listview)
        Stubs.await { list.visibility == View.VISIBLE && list.adapter.count == 1 }

        list.performItemClick(null, 0, 0)
        val viewer = shadowOf(reports.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // A report opens in another app as a PDF, through ACTION_VIEW.
        assertEquals("application/pdf", viewer.type)
    }

    @Test
    fun referralsShowTheirTypeLabelAndDay() {
        // The first referral has a known type, a professional and a +0100 time. The second has
        // type teleconsultation, which shows as undefined, and no professional.
        addAsProfessional("referrals", JSONObject().put("type", "diagnostic_procedures")
            .put("friendly_name", "Resonancia de rodilla").put("professional_name", "Dra. Ruiz")
            .put("created_at", "2024-03-07T12:15:00+0100"))
        addAsProfessional("referrals", JSONObject().put("type", "teleconsultation")
            .put("friendly_name", "Consulta").put("created_at", "2024-11-20T12:00:00+0000"))
        val referrals = openPart(2, ReferralsActivity::class.java).get()
        val list = referrals.findViewById<RecyclerView>(R.id.referrals_list)
        Stubs.await { list.childCount == 2 }

        val text = { row: Int, id: Int -> list.getChildAt(row).findViewById<TextView>(id).text.toString() }
        assertEquals(referrals.getString(R.string.seldano_medical_history_referral_type_diagnostic_procedures),
            text(0, R.id.document_item_category))
        // 12:15 at +0100 is still 7 March, shown day first as 07-03-2024.
        assertEquals("07-03-2024", text(0, R.id.document_item_date))
        assertEquals("Dra. Ruiz", text(0, R.id.document_item_professional_name))
        assertEquals(referrals.getString(R.string.seldano_medical_history_referral_type_undefined),
            text(1, R.id.document_item_category))
        // A referral without professional_name shows an empty name.
        assertEquals("", text(1, R.id.document_item_professional_name))
    }

    @Test
    fun anAllergyIsAddedFromTheEmptyReportsButton() {
        // The add button of the empty reports screen opens NewAllergyActivity.
        val reports = openPart(1, ReportsActivity::class.java)
        Stubs.await { reports.get().findViewById<View>(R.id.empty_layout).visibility == View.VISIBLE }

        reports.get().findViewById<View>(R.id.add_button_empty).performClick()
        val form = next(reports.get(), NewAllergyActivity::class.java).get()
        form.findViewById<EditText>(R.id.allergy_name).setText("Penicilina")
        form.findViewById<View>(R.id.save_button).performClick()
        Stubs.await { form.isFinishing }

        // The allergy is read back from the user's history on the server: exactly one, with the
        // typed name.
        val allergies = JSONObject(admin("GET", "/admin/medical/history?user=$USER", null)).getJSONArray("allergies")
        assertEquals(1, allergies.length())
        assertEquals("Penicilina", allergies.getJSONObject(0).getString("name"))
    }

    @Test
    fun everyReferralTypeHasItsLabelAndNoTypeReadsAsUndefined() {
        // A plain activity serves only as the context for the rows and the label strings.
        val context = Robolectric.buildActivity(Activity::class.java).setup().get()
        val labels = mapOf(ReferralType.interconsultation to R.string.seldano_medical_history_referral_type_interconsultation,
            ReferralType.diagnostic_procedures to R.string.seldano_medical_history_referral_type_diagnostic_procedures,
            ReferralType.therapeutic_procedures to R.string.seldano_medical_history_referral_type_therapeutical_procedures,
            ReferralType.undefined to R.string.seldano_medical_history_referral_type_undefined,
            null to R.string.seldano_medical_history_referral_type_undefined)
        val adapter = ReferralsAdapter()
        // One referral per key, in the map's insertion order, so position n gets the label of the
        // n-th entry; ids 0 to 4 share one date.
        adapter.submitList(labels.keys.mapIndexed { id, type -> Referral(id.toLong(), null, type, null, "2024-03-07T12:15:00+0100") })
        labels.values.forEachIndexed { position, label ->
            val row = adapter.createViewHolder(FrameLayout(context), 0).also { adapter.bindViewHolder(it, position) }
            assertEquals(context.getString(label), row.itemView.findViewById<TextView>(R.id.document_item_category).text.toString())
        }
    }

    /** Starts the app, opens the medical history as the web page does, and then its part at [position]. */
    private fun <T : Activity> openPart(position: Int, part: Class<T>): ActivityController<T> {
        // Starts the app as ChatTest does; the HISTORIAL entry makes SeldaNoChat start
        // MedicalHistoryActivity, whose list position picks the part.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stubs.await { shadowOf(main.findViewById<WebView>(hna.es.hnaapp.R.id.webview)).lastLoadedUrl != null }
        main.userLogin(USER)
        main.openChat("HISTORIAL")
        val chat = next(main, SeldaNoChat::class.java).get()
        val history = next(chat, MedicalHistoryActivity::class.java).get()
        history.findViewById<ListView>(R.id.listview).performItemClick(null, position, 0)
        return next(history, part)
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        val intent: Intent = shadowOf(from).nextStartedActivity
        // Fails the test if the last started activity is not the expected screen; setup() then
        // takes it through to resumed.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun addAsProfessional(kind: String, item: JSONObject) {
        // Stores the item for USER, as the professional side would.
        admin("POST", "/admin/medical/$kind", item.put("user", USER))
    }

    /**
     * Unlike ChatTest's helper, this one does not add the user: callers put it in the body or in
     * the query.
     */
    private fun admin(method: String, path: String, body: JSONObject?) = Stubs.call(method, Stubs.CHAT + path, body?.toString())

    companion object {
        // The same token is given to userLogin in openPart, so the server's data and the app's
        // session belong to one user.
        const val USER = "user-token-1"
    }
}
