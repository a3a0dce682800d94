/*
 * Collects a turnover tax return for one sales month, posts it as JSON, and passes the payment
 * reference and amount from the reply to the next navigation destination. The taxpayer values come
 * from the fragment arguments. The radio group and the month picker fill a local variable and two
 * hidden text views, and the Proceed handler reads them later. Proceed checks the month and the
 * amount, asks for confirmation in a dialog, and only then starts the request with a progress bar
 * showing. The reply is either a JSON array of assessment records, which drives the display and
 * navigation, or a JSON object whose "M-Service" text is shown in a dialog.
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
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import java.util.Calendar
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_tot_Pay
import kotlinx.android.synthetic.main.tot_fragment.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All the work happens in onCreateView. Its listeners close over the argument values and
 * Radio_value, so none of this input is kept in fields, and it is rebuilt each time the view is
 * created.
 */
class tot : Fragment() {
    /**
     * Assigned in onActivityCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: TotViewModel
    companion object {
        /**
         * Returns a fragment with no arguments bundle. Every login value read in onCreateView is
         * then null, and the matching keys are left out of the request body, because Android's
         * JSONObject.put removes a key whose value is null.
         */
        fun newInstance(): tot = tot()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {



        (activity as AppCompatActivity?)!!.supportActionBar!!.title = getString(R.string.turnOverTax)
        // login_pin and login_ishara go into the request body. All four of these values are put
        // into the bundle for the next destination, and login_name is also shown in the result
        // summary.
        val login_pin = arguments?.getString("input_AccountNumber")
        val login_name =  arguments?.getString("input_AccontName")
        val login_mobile = arguments?.getString("input_AccontMobile")
        val login_ishara = arguments?.getString("input_Tokens")

        val login_pin_value = arguments?.getString("input_PIN")
        val login_taxpayer_value = arguments?.getString("input_TAXPAYER")
        val login_active_value = arguments?.getString("input_ACTIVE")
        val login_effective_value = arguments?.getString("input_EFFECTIVE")
        val login_taxrate_value = arguments?.getString("input_taxRate")

        // Inflated without attaching. The click handlers use the synthetic accessors such as
        // editAmount and progressBariT1, which look up views through the fragment's view, so they
        // only work once this root view has been returned and set as that view.
        val rootView = inflater.inflate(R.layout.tot_fragment, container, false)



        // Shared by the radio listener and both confirmation callbacks. It changes only when the
        // checked button changes, so it holds "D" or "M" only after the user has made a selection
        // in the group.
        var Radio_value = ""
        /* Take the values of the Radio and check which Button was Clicked */
        val radio = rootView.findViewById<View>(R.id.tot_types) as RadioGroup?
        radio?.setOnCheckedChangeListener { group, checkedId ->
            if (R.id.radioBtnDaily== checkedId)
            {
                Radio_value="D"

            } else{
                // Any checked id other than radioBtnDaily maps to "M", including the -1 that
                // RadioGroup reports when the check is cleared.
                Radio_value="M"
            }

        }

        // Tapping the period field opens a month picker. The field shows the month and year
        // together as MM/YYYY, while txtPeriod and txtYear receive the two parts, which the
        // request sends as separate fields.
        val edtTotPeriod = rootView.findViewById<View>(R.id.edtTotPeriod) as TextView
        edtTotPeriod.setOnClickListener {
            // The picker opens on today's date; the listener's own year parameter shadows this
            // year value inside the callback.
            val c = Calendar.getInstance()
            val year: Int = c.get(Calendar.YEAR)
            val month: Int = c.get(Calendar.MONTH)
            val day: Int = c.get(Calendar.DAY_OF_MONTH)


            // date picker dialog
            val datePickerDialog = DatePickerDialog(context!!, android.R.style.Theme_Holo_Dialog,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    val txtPeriod = rootView.findViewById<View>(R.id.txtPeriod) as TextView
                    var txtYear = rootView.findViewById<View>(R.id.txtYear) as TextView

                    // months before October get a leading zero
                    var month = (monthOfYear + 1)
                    // Worked example: picking March gives monthOfYear 2 and month 3, and 3 + 1 = 4
                    // ≤ 10, so the field reads "03/" plus the year. October gives month 10, and 11
                    // > 10, so it reads "10/" plus the year, with txtPeriod set to "10".
                    if (month + 1 <= 10) {
                        val period = "0" + month;
                        edtTotPeriod.setText(period + "/" + year);
                        txtPeriod.setText(period)
                    } else {
                        edtTotPeriod.setText(month.toString() + "/" + year);
                        txtPeriod.setText(month.toString())
                    }
                    txtYear.setText(year.toString())
                }, year, month, day
            )
            // only month and year are picked, so the day spinner is hidden
            val daySpinnerId = resources.getIdentifier("day", "id", "android")
            val dayPicker = datePickerDialog.datePicker.findViewById<View>(daySpinnerId)
            dayPicker.visibility = View.GONE


            // Caps the picker at the current moment, so no future month can be chosen.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        }

        val btnProceed = rootView.findViewById<View>(R.id.btn_totProceed) as Button
        val radioBtnD = rootView.findViewById<View>(R.id.radioBtnDaily) as RadioButton
        val radioBtnM = rootView.findViewById<View>(R.id.radioBtnMonthly) as RadioButton


        // The same view that the reply handlers reach as txtresponse1. It receives the
        // missing-type notice, the raw replies, the result summaries and the connection error
        // text.
        val txtview1 = rootView.findViewById<View>(R.id.txtresponse1) as TextView


        btnProceed.setOnClickListener(View.OnClickListener {
            // RadioGroup reports -1 when no button in the group is checked.
            val checkedTot = tot_types.checkedRadioButtonId

            // This notice does not end the handler. The checks below still run, and with no button
            // checked neither confirmation branch matches, so no dialog opens.
            if (checkedTot == -1) {
                txtview1.setText(getString(R.string.selectTOTType))

            }
            // The checks run in the order period, amount, then type, so only the first empty field
            // gets an error and focus. The amount is only checked for being non-empty, not for
            // being a number.
            if (edtTotPeriod.text.toString()=="") {
                edtTotPeriod!!.error = getString(R.string.enterSalesPeriod)
                edtTotPeriod!!.requestFocus()
            }
            else if (editAmount.text.toString()=="") {
                editAmount!!.error = getString(R.string.enterMonthlySales)
                editAmount!!.requestFocus()
            }
            else if(radioBtnD.isChecked){


                // activity!! requires the fragment to still be attached when Proceed is pressed.
                val builder1 = AlertDialog.Builder(activity!!)
                builder1.setMessage(getString(R.string.makeTodaysPayment) + " " + editAmount.text.toString() +" " + getString(R.string.salesPeriod) +"  " + edtTotPeriod.text)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.proceed), DialogInterface.OnClickListener {
                            dialog, id ->
                        dialog.dismiss()

                        // Read again when the dialog is confirmed and sent exactly as typed in
                        // GrossTurnover, without parsing.
                        val inputTotamount = editAmount.text.toString()

                        if (inputTotamount != null) {

                            // Month and Year come from the hidden views that only the picker
                            // fills; picking March sends Month "03" with the picked year.
                            // TypeOfReturn is whatever Radio_value holds at this moment.
                            val postData = JSONObject()
                            postData.put("TypeOfReturn", Radio_value)
                            postData.put("TaxpayerPIN", login_pin)
                            postData.put("Month", txtPeriod.getText().toString())
                            postData.put("Year", txtYear.getText().toString())
                            postData.put("GrossTurnover", inputTotamount)
                            postData.put("ishara", login_ishara)

                            System.out.println(Radio_value)
                            System.out.println(login_pin)
                            System.out.println(txtPeriod.getText().toString())
                            System.out.println(txtYear.getText().toString())
                            System.out.println(inputTotamount)

                            val yearCal = Calendar.getInstance()
                            var year = yearCal.get(Calendar.YEAR)

                            System.out.println(year)



                            // Shown before the request starts, and hidden again only when a reply
                            // arrives while the view still exists.
                            progressBariT1.visibility = View.VISIBLE

                            // The callback gets the reply body as a nullable string. The request
                            // is a POST of postData's string form to kra_Url_tot_Pay, as passed to
                            // execute below.
                            HttpTask1 { result ->
                                // A reply that arrives after the screen was left is dropped.
                                if (getView() == null) return@HttpTask1
                                progressBariT1.visibility = View.INVISIBLE

                                // A null result is reported as a connection error, and the rest of
                                // the callback is skipped.
                                if (result == null) {

                                    txtresponse1.setText(getString(R.string.connectionEror))
                                    return@HttpTask1
                                }

                                else if (result.startsWith("[")) try {
                                    // A body that starts with "[" is parsed as an array. The raw
                                    // text is shown first and then replaced by each element's
                                    // summary, so the last element processed is the one left on
                                    // screen.
                                    var jsonRarray: JSONArray
                                    jsonRarray = JSONArray(result)
                                    txtresponse1.setText(result)
                                    var i = 0
                                    while (i < jsonRarray.length()) {
                                        val jsonobject = jsonRarray.getJSONObject(i)
                                        // getString throws JSONException when a key is missing,
                                        // and getJSONObject throws it when an element is not an
                                        // object; the catch below turns both into the connection
                                        // error text.
                                        val kraprn = jsonobject.getString("PRN")
                                        val krapaym = jsonobject.getString("ComputedTax")
                                        val kramessage = jsonobject.getString("Message")

                                        // ComputedTax is parsed as a Double and truncated toward
                                        // zero, so "1234.75" becomes "1234". A non-numeric value
                                        // is shown as a connection error.
                                        var amtt = ""+krapaym.toDouble().toInt()




                                        // Both the computed tax line and the amount line show the
                                        // raw ComputedTax string, while the bundle carries the
                                        // truncated amtt.
                                        val datanarationdisply = getString(R.string.PRN) + kraprn + "\n"+getString(R.string.Name) + login_name + "\n" + getString(R.string.computedTax) +krapaym +"\n"+getString(R.string.amount) +krapaym + "\n"+ getString(R.string.messgeText) + kramessage+""


                                        txtresponse1.setText(datanarationdisply)


                                        // The keys match those read from the arguments, so the
                                        // next destination gets the same login values plus
                                        // input_amount and input_prn.
                                        val profileData = Bundle()
                                        profileData.putString("input_AccountNumber", login_pin)
                                        profileData.putString("input_AccontName", login_name)
                                        profileData.putString("input_AccontMobile", login_mobile)
                                        profileData.putString("input_Tokens", login_ishara)
                                        profileData.putString("input_amount", amtt)
                                        profileData.putString("input_prn", kraprn)

                                        // Navigation runs only while nav_tot is the current
                                        // destination. After the first element navigates, the
                                        // destination changes, so later elements of the same array
                                        // do not navigate again, and navigate is never called with
                                        // an action the current destination lacks, which would
                                        // throw.
                                        if (findNavController().currentDestination?.id == R.id.nav_tot) {
                                            findNavController().navigate(R.id.action_nav_tot_to_nav_lipa, profileData)
                                        }

                                        // Hides the soft keyboard using the focused view's window
                                        // token; nothing happens when no view has focus.
                                        val vi = activity?.currentFocus
                                        if (vi != null) {
                                            val imm: InputMethodManager =
                                                activity?.getSystemService(
                                                    Context.INPUT_METHOD_SERVICE
                                                ) as InputMethodManager
                                            imm.hideSoftInputFromWindow(vi.windowToken, 0)
                                        }


                                        i += 1
                                    }
                                } catch (e: JSONException) {
                                    txtresponse1.setText(getString(R.string.connectionEror))
                                } catch (e: NumberFormatException) {
                                    txtresponse1.setText(getString(R.string.connectionEror))
                                }

                                else {
                                    // The non-array body must be a JSON object with an "M-Service"
                                    // string; anything else is shown as a connection error, as is
                                    // an array that cannot be read or whose amount is no number.
                                    val innerObj1 = try { JSONObject(result).getString("M-Service") } catch (e: JSONException) {
                                        txtresponse1.setText(getString(R.string.connectionEror))
                                        return@HttpTask1
                                    }
                                    txtresponse1.setText(innerObj1.toString())
                                    System.out.println(innerObj1.toString())

                                    // The M-Service text is shown both in txtresponse1 and in a
                                    // non-cancelable dialog that only its OK button closes.
                                    val dialogBuilder = AlertDialog.Builder(activity!!)
                                    dialogBuilder.setMessage(innerObj1.toString())
                                        // if the dialog is cancelable
                                        .setCancelable(false)
                                        // positive button text and action
                                        .setPositiveButton(getString(R.string.Ok), DialogInterface.OnClickListener { dialog, id ->
                                            dialog.dismiss()
                                        })
                                    // create dialog box
                                    val alert = dialogBuilder.create()
                                    // set title for alert dialog box
                                    alert.setTitle(getString(R.string.mserviceTitle))
                                    // set icon for  alert dialog box
                                    alert.setIcon(R.drawable.images)

                                    // show alert dialog
                                    alert.show()
                                }


                                // Reached after every outcome except the early returns for a null
                                // reply, a detached view and an unreadable object.
                                System.out.println(result)
                            }.execute(
                                "POST",
                                kra_Url_tot_Pay, // The Url
                                postData.toString() // The JSONObject can submit content with POST method
                            )
                        }
                    })
                    .setNeutralButton(getString(R.string.CANCEL), DialogInterface.OnClickListener {
                            dialog, id -> dialog.cancel()

                    })
                // create dialog box
                val alert = builder1.create()
                // set title for alert dialog box
                alert.setTitle(getString(R.string.mserviceTitle))
                // set icon for  alert dialog box
                alert.setIcon(R.drawable.images)
                // show alert dialog
                alert.show()
            }
            else if(radioBtnM.isChecked){

                // Same flow as the daily branch. The prompt uses readyToFileTOT, and the reply
                // handling reads the monthly fields.
                val builder1 = AlertDialog.Builder(activity!!)
                builder1.setMessage(getString(R.string.readyToFileTOT) + " " + editAmount.text.toString() +" " + getString(R.string.salesPeriod) +" " + edtTotPeriod.text.toString())


                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.proceed), DialogInterface.OnClickListener {
                            dialog, id ->
                        dialog.dismiss()

                        val inputTotamount = editAmount.text.toString()

                        if (inputTotamount != null) {

                            // The same body as in the daily branch, so the two returns differ on
                            // the wire only through Radio_value.
                            val postData = JSONObject()
                            postData.put("TypeOfReturn", Radio_value)
                            postData.put("TaxpayerPIN", login_pin)
                            postData.put("Month", txtPeriod.getText().toString())
                            postData.put("Year", txtYear.getText().toString())
                            postData.put("GrossTurnover", inputTotamount)
                            postData.put("ishara", login_ishara)

                            System.out.println(Radio_value)
                            System.out.println(login_pin)
                            System.out.println(txtPeriod.getText().toString())
                            System.out.println(txtYear.getText().toString())
                            System.out.println(inputTotamount)

                            val yearCal = Calendar.getInstance()
                            var year = yearCal.get(Calendar.YEAR)

                            System.out.println(year)


                            progressBariT1.visibility = View.VISIBLE

                            // The same view check, progress handling and null handling as the
                            // daily callback.
                            HttpTask1 { result ->
                                // A reply that arrives after the screen was left is dropped.
                                if (getView() == null) return@HttpTask1
                                progressBariT1.visibility = View.INVISIBLE

                                if (result == null) {

                                    txtresponse1.setText(getString(R.string.connectionEror))
                                    return@HttpTask1
                                }

                                else if (result.startsWith("[")) try {
                                    var jsonRarray: JSONArray
                                    jsonRarray = JSONArray(result)
                                    txtresponse1.setText(result)
                                    var i = 0
                                    while (i < jsonRarray.length()) {
                                        val jsonobject = jsonRarray.getJSONObject(i)
                                        val kraprn = jsonobject.getString("PRN")
                                        // Monthly array elements must also carry AckNumber,
                                        // UtilizedCredit and TaxPayable; a reply without them is
                                        // shown as a connection error.
                                        val kraacknumber = jsonobject.getString("AckNumber")
                                        val krapaycomputedtax = jsonobject.getString("ComputedTax")
                                        val krautilizedcredit = jsonobject.getString("UtilizedCredit")
                                        val krataxpayable = jsonobject.getString("TaxPayable")
                                        val kramessage = jsonobject.getString("Message")


                                        // Unlike the daily branch, the amount passed on comes from
                                        // TaxPayable rather than ComputedTax. "2500.9" becomes
                                        // amtt "2500", and a TaxPayable that is not a number ends
                                        // in the NumberFormatException catch.
                                        var amtt = ""+krataxpayable.toDouble().toInt()



                                        // Shows the ACK number, the computed tax, TaxPayable as
                                        // the amount, and the utilized credit, each as received.
                                        val datanarationdisply = getString(R.string.PRN) + kraprn + "\n"+getString(R.string.Name) + login_name + "\n"+getString(R.string.ACKNumber) +kraacknumber +"\n"+getString(R.string.computedTax) +krapaycomputedtax +"\n"+getString(R.string.amount) +krataxpayable + "\n"+getString(R.string.utilizedCredit) +krautilizedcredit + "\n"+ getString(R.string.messgeText) + kramessage+"\n"


                                        txtresponse1.setText(datanarationdisply)

                                        val profileData = Bundle()
                                        profileData.putString("input_AccountNumber", login_pin)
                                        profileData.putString("input_AccontName", login_name)
                                        profileData.putString("input_AccontMobile", login_mobile)
                                        profileData.putString("input_Tokens", login_ishara)
                                        profileData.putString("input_amount", amtt)
                                        profileData.putString("input_prn", kraprn)

                                        // The same single-navigation guard as in the daily branch,
                                        // so a multi-element reply moves on only once.
                                        if (findNavController().currentDestination?.id == R.id.nav_tot) {
                                            findNavController().navigate(R.id.action_nav_tot_to_nav_lipa, profileData)
                                        }

                                        val vi = activity?.currentFocus
                                        if (vi != null) {
                                            val imm: InputMethodManager =
                                                activity?.getSystemService(
                                                    Context.INPUT_METHOD_SERVICE
                                                ) as InputMethodManager
                                            imm.hideSoftInputFromWindow(vi.windowToken, 0)
                                        }


                                        i += 1
                                    }
                                } catch (e: JSONException) {
                                    txtresponse1.setText(getString(R.string.connectionEror))
                                } catch (e: NumberFormatException) {
                                    txtresponse1.setText(getString(R.string.connectionEror))
                                }

                                else {
                                    // The same object handling as in the daily branch: a body that
                                    // is not an object, or one without an "M-Service" string,
                                    // shows the connection error.
                                    val innerObj1 = try { JSONObject(result).getString("M-Service") } catch (e: JSONException) {
                                        txtresponse1.setText(getString(R.string.connectionEror))
                                        return@HttpTask1
                                    }
                                    txtresponse1.setText(innerObj1.toString())
                                    System.out.println(innerObj1.toString())

                                    val dialogBuilder = AlertDialog.Builder(activity!!)
                                    dialogBuilder.setMessage(innerObj1.toString())
                                        // if the dialog is cancelable
                                        .setCancelable(false)
                                        // positive button text and action
                                        .setPositiveButton(getString(R.string.Ok), DialogInterface.OnClickListener { dialog, id ->
                                            dialog.dismiss()
                                        })
                                    // create dialog box
                                    val alert = dialogBuilder.create()
                                    // set title for alert dialog box
                                    alert.setTitle(getString(R.string.mserviceTitle))
                                    // set icon for  alert dialog box
                                    alert.setIcon(R.drawable.images)

                                    // show alert dialog
                                    alert.show()
                                }

                                System.out.println(result)
                            }.execute(
                                "POST",
                                kra_Url_tot_Pay, // The Url
                                postData.toString() // The JSONObject can submit content with POST method
                            )
                        }
                    })
                    .setNeutralButton(getString(R.string.CANCEL), DialogInterface.OnClickListener {
                            dialog, id -> dialog.cancel()

                    })

                // create dialog box
                val alert = builder1.create()
                // set title for alert dialog box
                alert.setTitle(getString(R.string.mserviceTitle))
                // set icon for  alert dialog box
                alert.setIcon(R.drawable.images)
                // show alert dialog
                alert.show()
            }
        })

        return rootView
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ViewModel is scoped to this fragment, so the provider returns the same instance for
        // it across configuration changes.
        viewModel = ViewModelProviders.of(this).get(TotViewModel::class.java)
    }

}
