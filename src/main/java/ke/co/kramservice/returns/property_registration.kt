/*
 * Builds the property form and fills the county spinner from the local location database. On
 * submit the fields are checked in order, and only the first gap is reported. A complete form
 * becomes a JSON body carrying the logged-in PIN and the ishara value. It is posted through
 * HttpTask1, with the progress bar shown until the callback runs. The reply may be a JSON array or
 * one object, and each message found is written to the response text and shown in a dialog.
 */
package ke.co.kramservice.returns

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import ke.co.kramservice.R
import ke.co.kramservice.settings.DatabaseHandler
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_pay_mriproperty
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_pin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers a rental property for MRI: its LR or plot number, county and monthly rent are posted
 * to kra_Url_pay_mriproperty and the server's message is shown.
 */
class property_registration : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_property_registration, container, false)
        val lrNumber = v.findViewById<TextInputEditText>(R.id.edtLRNumber)
        val spinnerCounty = v.findViewById<Spinner>(R.id.spinner_conty)
        val monthlyRent = v.findViewById<TextInputEditText>(R.id.edtMonthlyRent)
        val txtresponse1 = v.findViewById<TextView>(R.id.txtresponse1)
        val progressBar = v.findViewById<ProgressBar>(R.id.progressBar4)

        val db = DatabaseHandler(getContext())
        // The spinner holds only names; the id is looked up again by name at submit, and
        // searchCountyId takes the first matching row. The database is closed once the names are
        // read into the list.
        spinnerCounty.setAdapter(ArrayAdapter<String>(getActivity()!!, android.R.layout.simple_spinner_item, db.getAllCounties()))
        db.close()

        v.findViewById<Button>(R.id.btn_submit).setOnClickListener {
            // A field holding only spaces passes these checks. An empty county list leaves
            // getSelectedItem null, which stops the submit at the county check.
            if (lrNumber.text.toString() == "") {
                lrNumber.error = getString(R.string.enterLRNumber)
            } else if (spinnerCounty.getSelectedItem() == null) {
                txtresponse1.text = getString(R.string.countynotEmpty)
            } else if (monthlyRent.text.toString() == "") {
                monthlyRent.error = getString(R.string.enterMonthlyRent)
            } else {
                // The county is sent as its id, looked up by the name shown in the spinner.
                val dbCounty = DatabaseHandler(getActivity()!!.getApplicationContext())
                val county = dbCounty.searchCountyId(spinnerCounty.getSelectedItem().toString())
                dbCounty.close()

                val json = JSONObject()
                json.put("TaxpayerPIN", login_pin)
                json.put("LRNumber", lrNumber.text.toString())
                json.put("County", county)
                // The rent is sent as the typed text; no numeric check is made here.
                json.put("MonthlyRent", monthlyRent.text.toString())
                json.put("ishara", login_ishara)
                progressBar.visibility = View.VISIBLE

                // The callback hides the progress bar in every case; a null result is reported as
                // a connection error.
                HttpTask1 { result ->
                    progressBar.visibility = View.INVISIBLE
                    if (result == null) {
                        txtresponse1.text = getString(R.string.connectionEror)
                    } else if (result.startsWith("[")) {
                        val jsonArray = JSONArray(result)
                        for (i in 0 until jsonArray.length()) {
                            showMessage(txtresponse1, jsonArray.getJSONObject(i).getString("Message"))
                        }
                    } else {
                        // Any other reply is read as a single object, and its M-Service field is
                        // the message.
                        showMessage(txtresponse1, JSONObject(result).optString("M-Service"))
                    }
                }.execute("POST", kra_Url_pay_mriproperty, json.toString())
            }
        }
        return v
    }

    /**
     * Writes the message inline and also shows it in a dialog that cannot be cancelled, so only OK
     * closes it.
     */
    private fun showMessage(txtresponse1: TextView, message: String) {
        txtresponse1.text = message
        // activity!! requires the fragment to still be attached when the reply arrives.
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.Ok)) { dialog, id ->
                dialog.dismiss()
            }
        val alert = builder.create()
        alert.setTitle(getString(R.string.mserviceTitle))
        alert.setIcon(R.drawable.images)
        alert.show()
    }
}
