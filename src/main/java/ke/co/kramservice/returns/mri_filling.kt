/*
 * Lets the user file a monthly MRI return by picking a month and year, entering a property count
 * and monthly sales, confirming, and posting the values as JSON through HttpTask1. The date picker
 * fills the period field and two hidden text views, and the submit step reads the month and year
 * from those hidden views. The reply decides the outcome. A JSON array fills the result table and
 * moves to the payment screen with the payment reference and amount. Any other reply is read as an
 * object whose "M-Service" message is shown in a dialog.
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
import android.widget.Button
import android.widget.TableLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_pay_mrireturn
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_mobile
import ke.co.kramservice.settings.login_name
import ke.co.kramservice.settings.login_pin
import kotlinx.android.synthetic.main.fragment_mri_filling.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

class mri_filling : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        /* Dialog Box variable for date pickers on click*/

        val calendar = Calendar.getInstance()
        // These values are read once each time the view is created. They set the picker's starting
        // position and build todaysdate below, so they do not change while the screen stays open.
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)


        val view = inflater.inflate(R.layout.fragment_mri_filling, container, false)
        // This field holds the period only as "MM/yyyy" text for display and for the Proceed
        // checks. The month and year sent to the server come from txtPeriod and txtYear.
        val myEditText : TextView = view.findViewById(R.id.edtMriPeriod)


        // The result table is shown only after an array reply is parsed, and it is hidden again
        // when a message reply arrives.
        val tableChecker = view.findViewById<TableLayout>(R.id.tabMRIFiling)

        myEditText.setOnClickListener( object : View.OnClickListener {
            override fun onClick(clicked: View) {
                // These lambda parameters shadow the outer year, month and day. month is
                // zero-based, as Calendar uses.
                val dateSetListener = DatePickerDialog.OnDateSetListener { datePicker, year : Int, month : Int, day : Int ->

                    val txtPeriod = view.findViewById<TextView>(R.id.txtPeriod)
                    val txtYear = view.findViewById<TextView>(R.id.txtYear)
                    var months = "${month + 1}"

                    // For September, month is 8 and 8 + 1 + 1 = 10, so the text is padded to "09".
                    // For October, month is 9, the sum is 11, and the text stays "10". Only months
                    // 1 to 9 gain a leading zero.
                    if (month + 1 + 1 <= 10) {
                        months = "0${month + 1}"
                    }

                    // This writes the same "MM/yyyy" shape as todaysdate, so the equality check on
                    // Proceed can match it.
                    myEditText.setText(months + "/" + "$year")
                    txtPeriod.setText(months)
                    txtYear.setText(year.toString())


                }
                // The picker opens one month before the current month, in the current year and on
                // the current day.
                val dialog = DatePickerDialog(context!!,android.R.style.Theme_Holo_Dialog, dateSetListener, year,month - 1,day)

                // Hide the day column so only month and year can be picked
                val v = dialog.datePicker.findViewById<View>(resources.getIdentifier("day","id","android"))
                v.visibility = View.GONE
                // Capping the picker at the current time stops later months from being chosen. The
                // Proceed check then also rejects the current month.
                dialog.datePicker.maxDate = System.currentTimeMillis()
                dialog.show()

            }
        })



        //todays date

        var month1 = (month + 1).toString()
        // In March, month is 2, so month1 becomes "03" and todaysdate is "03/" followed by the
        // year.
        if (month + 1 < 10) {month1 = "0${month + 1}"}
        var todaysdate =  "$month1" + "/" + "$year"

        /* Checks before filing:
            First check if the field is blank then check if input is similar to todays date
        */

        view.findViewById<Button>(R.id.btn_mriProceed).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clicked: View) {
                println("Todays date$todaysdate")
                // The checks run in this order and stop at the first one that fails. Period errors
                // appear both on the field and in txtresponse1, while property and amount errors
                // appear only on their own fields.
                if (edtMriPeriod.text.toString() == "") {
                    edtMriPeriod.error = getString(R.string.enterSalesPeriod)
                    txtresponse1.text = getString(R.string.enterSalesPeriod)
                    edtMriPeriod.isFocused
                } else if (edtMriPeriod.text.toString() == todaysdate.toString()) {
                    edtMriPeriod.error = getString(R.string.cantFileMRICurrentMnth)
                    txtresponse1.text = getString(R.string.cantFileMRICurrentMnth)
                    edtMriPeriod.isFocused

                }else if (edtPropertyNo.text.toString() == "") {
                    edtPropertyNo.error = getString(R.string.noOfProperty)
                    edtPropertyNo.isFocused
                }
                else if (editAmount.text.toString() == "") {
                    editAmount.error = getString(R.string.enterMonthlySales)
                    editAmount.isFocused
                }
                else {
                    // This confirmation dialog repeats the property count, sales and period, and
                    // nothing is sent until Proceed is pressed. It cannot be dismissed by tapping
                    // outside it.
                    val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
                    builder.setMessage(getString(R.string.File_MRI_Return) + " " + edtPropertyNo.text.toString() + "\n" + getString(R.string.Monthly_Sales) + " :" + editAmount.text.toString() + "\n" +
                            getString(R.string.Sales_period) + " :" + edtMriPeriod.text + "\n")
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.proceed), object : DialogInterface.OnClickListener {

                                override fun onClick(di: DialogInterface, i: Int) {
                                    di.dismiss()

                                    // Both values are read when the user confirms, not when the
                                    // button was first pressed.
                                    val turnover = editAmount.getText().toString()
                                    val noproperty = edtPropertyNo.getText().toString()

                                    if (turnover != null) {
                                        // The request body carries the taxpayer PIN, month, year,
                                        // property count, turnover and the ishara value, all taken
                                        // from the login values in the settings package.
                                        val params = JSONObject()
                                        params.put("TaxpayerPIN", login_pin)
                                        var txtPeriod = view.findViewById<TextView>(R.id.txtPeriod)
                                        // txtPeriod holds the zero-padded month that the picker
                                        // wrote, and txtYear holds the four-digit year.
                                        params.put("Month", txtPeriod.text.toString())
                                        var txtYear = view.findViewById<TextView>(R.id.txtYear)
                                        params.put("Year", txtYear.text.toString())

                                        params.put("TotalNumberofProperty", noproperty)
                                        params.put("TotalTurnover", turnover)

                                        params.put("ishara", login_ishara)
                                        // The progress bar stays visible until the callback runs.
                                        progressBariT1.setVisibility(View.VISIBLE);
                                        val mTask: HttpTask1 = HttpTask1() { taskResult ->
                                            // A reply that arrives after the screen was left is dropped.
                                            if (getView() == null) return@HttpTask1
                                            progressBariT1.setVisibility(View.INVISIBLE);

                                                // A null result is treated as a failed connection,
                                                // and no parsing is tried.
                                                if (taskResult == null) {
                                                    txtresponse1.text = "connection error"
                                                } else {

                                                    // The reply's first character selects the branch: a
                                                    // JSON array is a filing result, anything else is
                                                    // parsed as an object carrying an "M-Service"
                                                    // message. A missing key makes getString throw
                                                    // JSONException in the array; an object that
                                                    // cannot be read is shown as a connection error.
                                                    if (taskResult.startsWith("[")) {
                                                        val jsonarray = JSONArray(taskResult)

                                                        // The raw reply is shown first and hidden once an
                                                        // element is shown. For an empty array such as "[]",
                                                        // the raw text stays visible and the table stays
                                                        // hidden.
                                                        txtresponse1.text = taskResult.toString()
                                                        for (i in 0 until jsonarray.length()) {
                                                            val jsonobject = jsonarray.getJSONObject(i)

                                                            val prns: String = jsonobject.getString("PRN")
                                                            val ack: String = jsonobject.getString("AckNumber")
                                                            val computed: String = jsonobject.getString("ComputedTax")
                                                            val utilized: String = jsonobject.getString("UtilizedCredit")
                                                            val taxpayable: String = jsonobject.getString("TaxPayable")
                                                            val message: String = jsonobject.getString("Message")
                                                            val amount: String = taxpayable.toDouble().toInt().toString()

                                                            prns.toString()
                                                            login_name.toString()
                                                            ack.toString()
                                                            computed.toString()
                                                            taxpayable.toString()
                                                            utilized.toString()
                                                            message.toString()
                                                            tableChecker.visibility = View.VISIBLE;
                                                            txtresponse1.visibility = View.INVISIBLE
                                                            // Here view is the layout inflated in onCreateView,
                                                            // held by the closure. It is not the fragment's
                                                            // getView().
                                                            view!!.findViewById<TextView>(R.id.txtPRN).setText(prns.toString())
                                                            view!!.findViewById<TextView>(R.id.txtmriName).setText(login_name.toString())
                                                            view!!.findViewById<TextView>(R.id.txtAcknowlegeNumber).setText(ack.toString())
                                                            view!!.findViewById<TextView>(R.id.txtComputedTaxAmount).setText(computed.toString())
                                                            view!!.findViewById<TextView>(R.id.txtAmount).setText(taxpayable.toString())
                                                            view!!.findViewById<TextView>(R.id.txtUtilizedCreditAmount).setText(utilized.toString())
                                                            view!!.findViewById<TextView>(R.id.txtMessage).setText(message.toString())

                                                            // These arguments pass the login values, the
                                                            // truncated amount and the PRN to the payment
                                                            // destination.
                                                            val args = Bundle()

                                                            args.putString("input_AccountNumber", login_pin);
                                                            args.putString("input_AccontName", login_name);
                                                            args.putString("input_AccontMobile", login_mobile);
                                                            args.putString("input_Tokens", login_ishara);
                                                            args.putString("input_amount",amount);
                                                            args.putString("input_prn",prns);


                                                            val navController = findNavController()

                                                            // Navigation happens only while this screen is the
                                                            // current destination. After the first element
                                                            // navigates, later elements in the same array fail
                                                            // this test and do not navigate again.
                                                            if (navController.currentDestination?.id == R.id.nav_mri_filling) {

                                                                findNavController().navigate(R.id.action_nav_mri_filling_to_nav_lipa, args)

                                                            }
                                                            // Hide the keyboard if a view has focus
                                                            val view = activity?.currentFocus
                                                            if (view != null) {
                                                                val imm: InputMethodManager = activity?.getSystemService(
                                                                        Context.INPUT_METHOD_SERVICE
                                                                ) as InputMethodManager
                                                                imm.hideSoftInputFromWindow(view.windowToken, 0)
                                                            }
                                                        }
                                                    } else {
                                                        val response_Message: String = try { JSONObject(taskResult).getString("M-Service") } catch (e: JSONException) {
                                                            txtresponse1.text = "connection error"
                                                            return@HttpTask1
                                                        }

                                                        // A message reply reverses the array branch: the
                                                        // table is hidden and the message text is shown.
                                                        tableChecker.visibility = View.INVISIBLE;
                                                        txtresponse1.visibility = View.VISIBLE;
                                                        txtresponse1.text = response_Message
                                                        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
                                                        println(response_Message)
                                                        builder.setMessage(response_Message)
                                                                .setCancelable(false)
                                                                .setPositiveButton(getString(R.string.Ok), object : DialogInterface.OnClickListener {
                                                                    override fun onClick(di: DialogInterface, i: Int) {
                                                                        di.dismiss()

                                                                    }
                                                                })

                                                        // The message dialog uses the same title and icon as
                                                        // the confirmation dialog. Pressing OK only closes
                                                        // it.
                                                        val alert: AlertDialog = builder.create()
                                                        //Setting the title manually
                                                        alert.setTitle(getString(R.string.mserviceTitle))
                                                        alert.setIcon(R.drawable.images)
                                                        alert.show()
                                                    }
                                                    println(taskResult)
                                                }
                                            }
                                            // The request is started only after the callback is
                                            // built. The body is the JSON object as a single
                                            // string, sent with the method "POST" to
                                            // kra_Url_pay_mrireturn.
                                            mTask.execute("POST", kra_Url_pay_mrireturn, params.toString())


                                        }
                                    }
                                }).setNeutralButton(getString(R.string.CANCEL), object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, i: Int) {
                                    di.cancel()
                                }
                            })

                    // Cancel closes the confirmation dialog and sends nothing, so the form keeps
                    // its values.
                    val alert: AlertDialog = builder.create()
                    //Setting the title manually
                    alert.setTitle(getString(R.string.mserviceTitle))
                    alert.setIcon(R.drawable.images)
                    alert.show()

                }

            }
        })



        return view
    }
}
