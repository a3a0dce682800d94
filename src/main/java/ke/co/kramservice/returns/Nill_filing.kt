/*
 * Lets a taxpayer file a nil return: a spinner picks the tax obligation, a date dialog picks the
 * period, and a proceed button confirms and posts the filing. The spinner listener, the period
 * field's click listener and the proceed listener share the captured obligation and obligationCode
 * variables. A choice in the spinner therefore decides both which date dialog opens and which code
 * is sent. The date dialogs write the period into three views: the visible nillperiod field, plus
 * txtPeriod and txtYear, which the post later reads back as Month and Year. The server reply
 * arrives in a callback that shows its messages in dialogs and in txtresponse1.
 */
package ke.co.kramservice.returns

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_nill_return
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_pin
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject


/**
 * Top-level values, set once when the file's top-level class is first loaded and not refreshed
 * afterwards, so a screen opened later still sees that moment's date. monthlyDatePicker and the
 * month string below read them, while YearlyDatePicker reads a fresh Calendar of its own.
 */
val c: Calendar = Calendar.getInstance()

var mYear = c.get(Calendar.YEAR)

var mMonth = c.get(Calendar.MONTH)

var mDay = c.get(Calendar.DAY_OF_MONTH)


/**
 * Nil-return screen whose working state lives only in locals captured by the listeners built in
 * onCreateView, so each newly created view starts with no obligation chosen.
 */
class nill_filing : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast and the two !! require the fragment to be hosted by an AppCompatActivity that
        // has a support action bar; otherwise this throws before the layout is inflated.
        val activity = activity as AppCompatActivity?
        activity!!.supportActionBar!!.setTitle(getString(R.string.menu_NilFiling))

        val root = inflater.inflate(R.layout.fragment_nill_filing, container, false)

        // The same nillperiod view is fetched here as a TextView and later as a TextInputEditText;
        // it shows the chosen period and is the field the proceed button checks for emptiness.
        val filingperiod = root.findViewById<TextView>(R.id.nillperiod)
        // txtPeriod and txtYear hold the month and year separately; only the date dialogs write
        // them, and the request body reads them.
        val mpperiod = root.findViewById<TextView>(R.id.txtPeriod)
        val year = root.findViewById<TextView>(R.id.txtYear)

        val spinner = root.findViewById<Spinner>(R.id.taxes_spinner)
        // The !! requires the fragment to be attached to a context while its view is being
        // created.
        val context1 = context!!
        var obligation = ""
        var obligationCode = ""
        // The names array fills the spinner, while the codes array is only ever indexed by
        // position, so both resources must list their entries in the same order and have the same
        // length.
        var obligationArrayadapter = ArrayAdapter.createFromResource(
            context1, R.array.taxes_array, android.R.layout.simple_spinner_item
        )
        var obligationArrayadapterCode = ArrayAdapter.createFromResource(
            context1, R.array.taxes_codes_array, android.R.layout.simple_spinner_item
        )
        obligationArrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Without the spinner no listener is attached, and obligation and obligationCode keep
        // their empty start values.
        if (spinner != null) {
            spinner.adapter = obligationArrayadapter
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {

                    // Clears the shown period, so the proceed check finds it empty until a new
                    // date is picked for the newly selected obligation.
                    filingperiod.text = ""
                    // Both values come from the same position: picking position 3 takes the fourth
                    // name and the fourth code.
                    obligationCode = "${obligationArrayadapterCode.getItem(pos)}"
                    obligation = "${obligationArrayadapter.getItem(pos)}"

                    // Each of the eight known obligation names reveals the period field and the
                    // proceed button. The entry matching R.string.empty hides them and clears the
                    // response. A name matching none of these leaves visibility as it was.
                    when {
                        obligation.toString() == getString(R.string.Oit1r) -> {
                            imageVisibility()
                        }
                        obligation.toString() == getString(R.string.Oit1nr) -> {
                            imageVisibility()
                        }
                        obligation.toString() == getString(R.string.Oitp) -> {
                            imageVisibility()
                        }
                        obligation.toString() == getString(R.string.Oit2c) -> {
                            imageVisibility()
                        }
                        obligation.toString() == getString(R.string.Ovat) -> {
                            imageVisibility()
                        }
                        obligation.toString() == getString(R.string.Opaye) -> {
                            imageVisibility()
                        }
                        obligation.toString() == getString(R.string.Oexcise) -> {
                            imageVisibility()
                        }
                        obligation.toString() == getString(R.string.Omri) -> {
                            imageVisibility()
                        }
                        obligation.toString() == getString(R.string.empty) -> {
                            val nillperiod =
                                requireView().findViewById<TextInputEditText>(R.id.nillperiod)
                            nillperiod.visibility = View.GONE
                            val proceed = requireView().findViewById<Button>(R.id.btn_nillProceed)
                            proceed.visibility = View.GONE
                            val response1 = requireView().findViewById<TextView>(R.id.txtresponse1)
                            response1.text = ""
                        }
                    }
                }

                // Nothing is reset here: the last obligation and code stay in place.
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        // Tapping the period field opens the dialog that fits the obligation. Oit1r, Oit1nr, Oitp
        // and Oit2c get a year-only picker, while Ovat, Opaye, Oexcise and Omri get a
        // month-and-year picker. Any other value asks the user to pick a correct obligation.
        filingperiod?.setOnClickListener {
            when {
                obligation.toString() == getString(R.string.Oit1r) -> {
                    YearlyDatePicker()
                }
                obligation.toString() == getString(R.string.Oit1nr) -> {
                    YearlyDatePicker()
                }
                obligation.toString() == getString(R.string.Oitp) -> {
                    YearlyDatePicker()
                }
                obligation.toString() == getString(R.string.Oit2c) -> {
                    YearlyDatePicker()
                }
                obligation.toString() == getString(R.string.Ovat) -> {
                    monthlyDatePicker()
                }
                obligation.toString() == getString(R.string.Opaye) -> {
                    monthlyDatePicker()
                }
                obligation.toString() == getString(R.string.Oexcise) -> {
                    monthlyDatePicker()
                }
                obligation.toString() == getString(R.string.Omri) -> {
                    monthlyDatePicker()
                }
                else -> {
                    val response1 = requireView().findViewById<TextView>(R.id.txtresponse1)
                    response1.text = getString(R.string.pleaseCorrectObligation)
                }
            }
        }

        var monthstring = ""
        if ((mMonth + 1) + 1 < 10) {
            monthstring = "0" + (mMonth + 1)
        } else {
            monthstring = "" + (mMonth + 1)
        }
        var yearstring = "" + mYear

        val btn_proceed = root.findViewById<Button>(R.id.btn_nillProceed)
        btn_proceed.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty period blocks the request: the field shows an error, txtresponse1
                // repeats the message, and nothing is posted.
                if (filingperiod.text.toString() == "") {
                    filingperiod.error = getString(R.string.enterFilingPeriod)

                    val response1 = requireView().findViewById<TextView>(R.id.txtresponse1)
                    response1.text = getString(R.string.enterFilingPeriod)

                    filingperiod.isFocused
                } else {
                    // Asks for confirmation first, joining the File and nil_Return_for_Period
                    // strings with the obligation name and the period text; only the proceed
                    // button goes on to send, and the neutral button just cancels.
                    val builder = AlertDialog.Builder(this@nill_filing.activity!!)
                    builder.setMessage(
                        getString(R.string.File) + " " + obligation + " " +
                                getString(R.string.nil_Return_for_Period) + " " + requireView().findViewById<TextInputEditText>(
                            R.id.nillperiod
                        ).text + "\n"
                    ).setCancelable(false)
                        .setPositiveButton(
                            getString(R.string.proceed)
                        ) { dialog, id ->
                            try {
                                // The confirmation dialog closes before the request is built, so
                                // the progress bar shown below is the only sign that work is under
                                // way.
                                dialog.dismiss()
                                val eltaxMonthlyfilingPeriod = requireView().findViewById<TextInputEditText>(R.id.nillperiod)
                                if (eltaxMonthlyfilingPeriod != null) {
                                    // Builds the body from TaxpayerPIN and ishara of the logged-in
                                    // session, the obligation code, and Month and Year taken from
                                    // txtPeriod and txtYear. A yearly pick of 2023 sends Month ""
                                    // and Year "2023"; a monthly pick of March 2024 sends Month
                                    // "03" and Year "2024".
                                    val jsonObj1 = JSONObject()
                                    jsonObj1.put("TaxpayerPIN", login_pin)
                                    jsonObj1.put("ObligationCode", obligationCode)
                                    val txtPeriod1 = requireView().findViewById<TextView>(R.id.txtPeriod)
                                    jsonObj1.put("Month", txtPeriod1.text.toString())
                                    val txtYear1 = requireView().findViewById<TextView>(R.id.txtYear)
                                    jsonObj1.put("Year", txtYear1.text.toString())
                                    jsonObj1.put("ishara", login_ishara)

                                    val progressBar =
                                        requireView().findViewById<ProgressBar>(R.id.progressBariT1)
                                    // Shown here and hidden again at the start of the callback,
                                    // whatever the reply turns out to be.
                                    progressBar.visibility = View.VISIBLE

                                    // The callback receives the reply text or null, and the
                                    // reply's shape picks the branch: a leading "[" means a list
                                    // of messages, null means a connection failure, and anything
                                    // else is parsed as one JSON object.
                                    val postTask = HttpTask1 { v1 ->
                                        val progressBar =
                                            requireView().findViewById<ProgressBar>(R.id.progressBariT1)
                                        progressBar.visibility = View.INVISIBLE

                                        if (v1 != null && v1.startsWith("[")) {
                                            val jsonError = JSONArray(v1)
                                            val n = jsonError.length()
                                            // One dialog is shown per array entry, and each entry
                                            // needs a Message key, since getString throws
                                            // JSONException when it is missing. txtresponse1 ends
                                            // up holding the last entry's message.
                                            for (i in 0 until n) {
                                                val entry: JSONObject = jsonError.getJSONObject(i)
                                                val jmsg =
                                                    entry.getString("Message") //Get message from server
                                                val builder =
                                                    AlertDialog.Builder(this@nill_filing.activity!!)
                                                builder.setMessage(jmsg)
                                                    .setCancelable(false)
                                                    .setPositiveButton("Ok",
                                                        object : DialogInterface.OnClickListener {
                                                            override fun onClick(
                                                                dialog: DialogInterface,
                                                                which: Int
                                                            ) {
                                                                dialog.dismiss()
                                                            }
                                                        })
                                                val alert =
                                                    builder.create()
                                                alert.setTitle(getString(R.string.mserviceTitle))
                                                alert.setIcon(R.drawable.images)
                                                alert.show()

                                                // Hide keyboard
                                                val view: View? =
                                                    this@nill_filing.activity?.currentFocus
                                                // With no focused view there is no window token to
                                                // pass, so hiding the keyboard is skipped.
                                                if (view != null) {
                                                    val imm: InputMethodManager =
                                                        this@nill_filing.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                                    imm.hideSoftInputFromWindow(
                                                        view.windowToken,
                                                        0
                                                    )
                                                }

                                                val response1 =
                                                    requireView().findViewById<TextView>(R.id.txtresponse1)
                                                response1.text =
                                                    jmsg.toString()
                                            }
                                            println(v1)

                                        } else if (v1 == null) {
                                            val response1 =
                                                requireView().findViewById<TextView>(R.id.txtresponse1)
                                            response1.text = getString(R.string.connectionEror)
                                            // Returns before the trailing println, so a null reply
                                            // only sets the connection message.
                                            return@HttpTask1
                                        } else {
                                            // Here the reply must parse as a JSON object. The
                                            // message under M-Service goes both to txtresponse1
                                            // and to a dialog, and optString yields an empty
                                            // message when that key is absent.
                                            val jsonresult = JSONObject(v1)
                                            val jmsg =
                                                jsonresult.optString("M-Service")

                                            val response1 =
                                                requireView().findViewById<TextView>(R.id.txtresponse1)
                                            response1.text =
                                                jmsg.toString()

                                            val builder =
                                                AlertDialog.Builder(this@nill_filing.activity!!)
                                            println(jmsg)
                                            builder.setMessage(jmsg)
                                                .setCancelable(false)
                                                .setPositiveButton(
                                                    getString(R.string.Ok),
                                                    object : DialogInterface.OnClickListener {
                                                        override fun onClick(
                                                            dialog: DialogInterface,
                                                            which: Int
                                                        ) {
                                                            dialog.dismiss()
                                                        }
                                                    })
                                            val alert =
                                                builder.create()
                                            alert.setTitle(getString(R.string.mserviceTitle))
                                            alert.setIcon(R.drawable.images)
                                            alert.show()
                                        }
                                        println(v1)
                                    }
                                    postTask.execute(
                                        "POST", kra_Url_nill_return, jsonObj1.toString()
                                    )
                                }
                            } finally {
                            }
                        }
                        .setNeutralButton(
                            getString(R.string.CANCEL)
                        ) { dialog: DialogInterface, id: Int -> dialog.cancel() }
                    val alert = builder.create()
                    alert.setTitle(getString(R.string.mserviceTitle))
                    alert.setIcon(R.drawable.images)
                    alert.show()
                }
            }
        })
        return root
    }


    // Reveals the period field and the proceed button and clears the last response; it runs for
    // each of the eight recognised obligations.
    private fun imageVisibility() {
        val nillperiod = requireView().findViewById<TextInputEditText>(R.id.nillperiod)
        nillperiod.visibility = View.VISIBLE
        val proceed = requireView().findViewById<Button>(R.id.btn_nillProceed)
        proceed.visibility = View.VISIBLE
        val response1 = requireView().findViewById<TextView>(R.id.txtresponse1)
        response1.text = ""
    }

    // Opens a date dialog reduced to its year column. The dialog starts on last year and cannot go
    // past today. A pick fills nillperiod and txtYear with the year and empties txtPeriod, so the
    // request then carries an empty Month.
    private fun YearlyDatePicker() {
        // These locals hide the top-level date values, so this dialog is based on the current
        // moment rather than on the file's load time.
        val c = Calendar.getInstance()
        val mYear = c.get(Calendar.YEAR) // current year
        val mMonth = c.get(Calendar.MONTH) // current month
        val mDay = c.get(Calendar.DAY_OF_MONTH) // current day

        val datePickerDialog = DatePickerDialog(
            this.context!!, android.R.style.Theme_Holo_Dialog,
            DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                // show the selected year

                val eltaxnil = requireView().findViewById<TextInputEditText>(R.id.nillperiod)
                eltaxnil.setText("$year");
                val txtPeriod = requireView().findViewById<TextView>(R.id.txtPeriod)
                txtPeriod.text = ""
                val txtYear = requireView().findViewById<TextView>(R.id.txtYear)
                txtYear.text = "" + year.toString()
                val response1 = requireView().findViewById<TextView>(R.id.txtresponse1)
                response1.text = ""
            }, mYear-1, mMonth, mDay
        )
        // The day and month columns are found by their platform resource names in the android
        // package and hidden, leaving only the year to choose.
        datePickerDialog.datePicker.findViewById<View>(resources.getIdentifier("day", "id", "android")).visibility =
            View.GONE
        datePickerDialog.datePicker.findViewById<View>(resources.getIdentifier("month", "id", "android")).visibility =
            View.GONE
        // With maxDate set to now, the user can choose the current year or any earlier one, but no
        // future year.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    // Opens a month-and-year dialog whose starting month is one before the top-level mMonth and
    // which cannot go past today. The pick is written as MM/yyyy into nillperiod and is also split
    // into txtPeriod and txtYear.
    private fun monthlyDatePicker() {
        val datePickerDialog = DatePickerDialog(
            this.context!!, android.R.style.Theme_Holo_Dialog,
            DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                var oneBasedMonth = month + 1
                var monthNo = ""
                // Pads single-digit months: month index 2 gives oneBasedMonth 3 and "03", while index 9
                // gives 10 and "10". The sent Month is therefore always two characters.
                if ((oneBasedMonth + 1) <= 10) {
                    monthNo = "0" + oneBasedMonth
                } else {
                    monthNo = "" + oneBasedMonth
                }
                val response1 = requireView().findViewById<TextView>(R.id.txtresponse1)
                response1.text = ""
                // show the selected month and year
                val eltaxnil = requireView().findViewById<TextInputEditText>(R.id.nillperiod)
                // For example, month index 10 of 2023 becomes 11/2023, with txtPeriod set to 11
                // and txtYear set to 2023.
                eltaxnil.setText(monthNo + "/" + year.toString());
                val txtPeriod = requireView().findViewById<TextView>(R.id.txtPeriod)
                txtPeriod.text = monthNo.toString()
                val txtYear = requireView().findViewById<TextView>(R.id.txtYear)
                txtYear.text = year.toString()
            }, mYear, mMonth - 1, mDay
        )
        // Only the day column is hidden, so both month and year remain selectable.
        datePickerDialog.datePicker.findViewById<View>(resources.getIdentifier("day", "id", "android")).visibility =
            View.GONE
        //Disable future dates
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }
}
