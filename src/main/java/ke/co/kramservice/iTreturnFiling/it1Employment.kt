/*
 * Lets the user pick a return year, posts that year with the logged-in pin and ishara as JSON
 * through HttpTask1, and shows the reply. A reply ending in "]}" is read as a return: its
 * top-level summary fields and each DETAILS entry are copied into bundle_prn, and the entries
 * become rows in the RecyclerView. Any other reply's "M-Service" text is shown in a text view and
 * in a non-cancelable alert whose OK leads to the returns screen. bundle_prn is filled only by
 * that callback and is read when the file button is tapped, so a year must be picked and answered
 * before filing carries data.
 */
package ke.co.kramservice.iTreturnFiling

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText

import java.util.ArrayList
import java.util.Calendar

import ke.co.kramservice.R
import ke.co.kramservice.iTreturnFiling.data.CompanyListAdapter
import ke.co.kramservice.iTreturnFiling.model.values
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_it1_return
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_pin

import org.json.JSONArray
import org.json.JSONObject

class it1Employment : Fragment() {
    private lateinit var progressBest : ProgressBar

    /**
     * Rebuilt on every successful reply; the adapter holds this same list, so rows added later
     * appear after notifyDataSetChanged.
     */
    private var companyList: ArrayList<values>? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var adapter: CompanyListAdapter? = null
    /**
     * Shared between the HTTP callback, which writes it, and the file button, which passes it on;
     * putString replaces a key's value, so keys from an earlier year stay until a later reply
     * overwrites them.
     */
    var bundle_prn: Bundle = bundleOf()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        var vl = inflater.inflate(R.layout.fragment_it1_employment, container, false)

        val btnFileIt1Return = vl.findViewById<Button>(R.id.btn_fileiT1Return)
        val edtAdvancePeriod = vl.findViewById<EditText>(R.id.edtAdvancePeriod)
        // progressBest is lateinit and assigned only here, so iT1ReturnBest and responses must not
        // run before the view is created.
        progressBest = vl.findViewById<View>(R.id.progressBariT1) as ProgressBar
        edtAdvancePeriod.setOnClickListener {
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            // The picker opens on the previous year, so the default choice is last year's return.
            val dpd: DatePickerDialog = DatePickerDialog(
                    context!!,
                android.R.style.Theme_Holo_Dialog,
                DatePickerDialog.OnDateSetListener { _, selectedYear, _, _ ->
                    edtAdvancePeriod.setText("" + selectedYear)
                    // Clears any message from an earlier request before the new one starts.
                    val txtResponse = view!!.findViewById<TextView>(R.id.txtresponse1)
                    txtResponse.text =""
                   // Picking a year sends the request at once; there is no separate submit step.
                   iT1ReturnBest()
                },
                year - 1,
                month,
                day
            )

            // Only the year is picked; hide the day and month spinners
            val dayId = dpd.datePicker.findViewById<View>(resources.getIdentifier("day", "id", "android"))
            dayId.visibility = View.GONE
            val monthId = dpd.datePicker.findViewById<View>(resources.getIdentifier("month", "id", "android"))
            monthId.visibility = View.GONE
            // Stops the picker from offering a year later than the current one.
            dpd.datePicker.maxDate = System.currentTimeMillis()

            dpd.show()
        }

        // Sends whatever bundle_prn holds at the moment of the tap.
        btnFileIt1Return.setOnClickListener {
            it.findNavController()
                .navigate(R.id.action_nav_it1Employment_to_nav_tabOneIt1
                    ,bundle_prn )
        }


        return vl
    }
    @SuppressLint("SetTextI18n")
    fun iT1ReturnBest() {
        // Shows the table layout and resets the progress bar before the request begins.
        responses()

        val edtAdvancePeriod = view!!.findViewById<TextInputEditText>(R.id.edtAdvancePeriod)

        if (edtAdvancePeriod != null) {
            // Request body keys: pin, returnYear (the year text) and ishara.
            val returnYear = JSONObject()
            returnYear.put("pin", login_pin)
            returnYear.put("returnYear", edtAdvancePeriod.text.toString())
            returnYear.put("ishara", login_ishara)
            // The callback hides this again in the null, return and message branches.
            progressBest.visibility  = View.VISIBLE
            HttpTask1 { response: String? ->

                        if(response == null){
                            progressBest.visibility  = View.INVISIBLE
                        }else {
                            // A reply that ends with an array closing its object is treated as a
                            // return with DETAILS last; anything else is handled as a service
                            // message.
                            if (response.endsWith("]}")) {
                                val obj = JSONObject(response)
                                val responseArray: JSONArray? = obj.optJSONArray("DETAILS")

                                // A new list, layout manager and adapter replace the previous
                                // year's rows instead of appending to them.
                                companyList = ArrayList()
                                layoutManager = LinearLayoutManager(context)
                                adapter = CompanyListAdapter(this@it1Employment.companyList!!, this@it1Employment)
                                val recycleIt1Return = view!!.findViewById<RecyclerView>(R.id.RecyclerIT1Tax)
                                recycleIt1Return.layoutManager = layoutManager
                                recycleIt1Return.adapter = adapter

                                println("kamulu")
                                // Runs once per top-level key of obj, but every pass reads the
                                // same fields, so the result matches a single pass; an object with
                                // ten keys writes the same ten values ten times. getString throws
                                // if a field is absent.
                                for (i in 0 until (obj.length())) {
                                    val responseCode = obj.getString("ResponseCode")
                                    val tmessage = obj.getString("Message")
                                    val status = obj.getString("Status")
                                    val employeePin = obj.getString("employeePin")
                                    val totalTaxPayable  = obj.getString("totalTaxPayable")
                                    val  totalPAYEDeducted = obj.getString("totalPAYEDeducted")
                                    val amountPayableOrRefuindable = obj.getString("amountPayableOrRefuindable")
                                   val personalRelief = obj.getString("personalRelief")

                                    val details=obj.optJSONArray("DETAILS")
                                    // DETAILS is stored as JSON text so the next screen can parse
                                    // it again.
                                    bundle_prn.putString("details", details.toString())

                                    println(response)

                                    // The year is read back from the field instead of the request
                                    // body.
                                    bundle_prn.putString("returnYear",  view!!.findViewById<TextInputEditText>(R.id.edtAdvancePeriod).text.toString())
                                    bundle_prn.putString("tResponseCode",  responseCode.toString())
                                    bundle_prn.putString("tMessage",  tmessage.toString())
                                    bundle_prn.putString("tStatus",  status.toString())
                                    bundle_prn.putString("temployeePin",  employeePin.toString())
                                    bundle_prn.putString("ttotalTaxPayable",  totalTaxPayable.toString())
                                    bundle_prn.putString("ttotalPAYEDeducted",  totalPAYEDeducted.toString())
                                    bundle_prn.putString("tamountPayableOrRefuindable",  amountPayableOrRefuindable.toString())
                                    bundle_prn.putString("tpersonalRelief",  personalRelief.toString())
                                }

                                // Each DETAILS entry becomes one values row; every listed field
                                // must be present or getString throws.
                                for (i in 0 until (responseArray!!.length())) {
                                    val details = responseArray.getJSONObject(i)
                                    val employerPin = details.getString("employerPin")
                                    val employerName = details.getString("employerName")
                                    val grossPay = details.getString("grossPay")
                                    val pension = details.getString("pension")
                                    val taxablePay = details.getString("taxablePay")
                                    val taxPayableOnTaxablePay  = details.getString("taxPayableOnTaxablePay")
                                    val  PAYEDeducted = details.getString("PAYEDeducted")

                                    // The file button is shown only once some entry has a
                                    // non-empty employerPin.
                                    if (employerPin.length >0){
                                        val btnFileIt1Return = view!!.findViewById<Button>(R.id.btn_fileiT1Return)
                                        btnFileIt1Return.visibility  = View.VISIBLE
                                    }

                                    // These keys are overwritten on every pass, so with two
                                    // employers the bundle keeps the second one's gross and
                                    // taxable pay.
                                    bundle_prn.putString("tgrossPay", grossPay.toString())
                                    bundle_prn.putString("ttaxablePay", taxablePay.toString())
                                    println("kidula")
                                    val values =values()
                                    values.EmployerPin = employerPin
                                    values.EmployerName = employerName
                                    values.GrossPay = grossPay
                                    values.Pension = pension
                                    values.TaxablePay = taxablePay
                                    values.TaxOnTaxablePay = taxPayableOnTaxablePay
                                    values.PAYEDeducted = PAYEDeducted
                                    companyList?.add(values)
                                }
                                progressBest.visibility  = View.INVISIBLE
                                // Called once, after every row has been added to the list the
                                // adapter shares.
                                adapter!!.notifyDataSetChanged()


                                println("ok  wah")
                            } else {
                                progressBest.visibility  = View.INVISIBLE
                                val obj = JSONObject(response)
                                // optString returns an empty string when the key is missing, so
                                // the dialog still opens.
                                val mService = obj.optString("M-Service")


                                val tvResponse1 = view!!.findViewById<TextView>(R.id.txtresponse1)

                                tvResponse1.text =""+mService.toString()
                                // Not cancelable, so the user can only leave through OK, which
                                // dismisses the alert and moves to the returns screen.
                                val builder = AlertDialog.Builder(activity!!)
                                println(mService)
                                //Setting message manually and performing action on button click
                                builder.setMessage(mService.toString())
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.Ok)) { dialog, _ ->

                                        dialog.dismiss()
                                        findNavController().navigate(R.id.action_nav_it1Employment_to_nav_returns)

                                    }


                                val alert: AlertDialog = builder.create()
                                //Setting the title manually
                                alert.setTitle( getString(R.string.mserviceTitle))
                                alert.setIcon(R.drawable.images)
                                alert.show()
                            }
                        }
                        println(response)

                }.execute("POST", kra_Url_it1_return, returnYear.toString())
        }
    }

    /**
     * Readies the screen for a new result by stopping the spinner and showing the table container.
     */
    private fun responses(){

        progressBest.visibility = View.INVISIBLE
        val loutTable1 = view!!.findViewById<LinearLayout>(R.id.layerTable)
        loutTable1.visibility = View.VISIBLE


    }

}
