/*
 * Shows a summary of an IT1 tax return built from this fragment's string arguments and posts it as
 * JSON when the file button is pressed. onCreateView fills the text views, parses the money values
 * as doubles and derives the amount payable or refundable. The click listener adds the login_pin
 * and login_ishara values from settings to the JSON body and hands it to HttpTask1. The callback
 * given to HttpTask1 hides the progress bar and then shows the reply as text and in alert dialogs.
 * Every numeric argument must parse as a double, or the view is never created.
 */
package ke.co.kramservice.iTreturnFiling

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_it1r_file
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_pin
import org.json.JSONArray
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Use the [tabTwoIt1.newInstance] factory method to
 * create an instance of this fragment.
 */
class tabTwoIt1 : Fragment() {

    /**
     * Filled in onCreate from the arguments bundle; they stay null when the fragment has no
     * arguments.
     */
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Copies the two values that newInstance stores; a missing key leaves that field null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?):View?  {

        // Inflate the layout for this fragment
        val view =inflater.inflate(R.layout.fragment_tab_two_it1, container, false)

        // Each value is read as a nullable string; a key absent from the bundle yields null, and
        // the code below relies on these values for both display and the request body.
        var  details =arguments?.getString("details")

        var  returnYear =arguments?.getString("returnYear")
        var  tResponseCode =arguments?.getString("tResponseCode")
        var  tMessage =arguments?.getString("tMessage")
        var   tStatus =arguments?.getString("tStatus")
        var    temployeePin =arguments?.getString("temployeePin")
        var    ttotalTaxPayable =arguments?.getString("ttotalTaxPayable")
        var    ttotalPAYEDeducted =arguments?.getString("ttotalPAYEDeducted")
        var    tamountPayableOrRefuindable =arguments?.getString("tamountPayableOrRefuindable")
        var    tpersonalRelief =arguments?.getString("tpersonalRelief")
        var    it1pension =arguments?.getString("it1Pension")
        var    it1personalRelief =arguments?.getString("it1PersonalRelief")
        var    tgrossPay =arguments?.getString("tgrossPay")
        var    ttaxablePay =arguments?.getString("ttaxablePay")

        // A null value here simply shows empty text, unlike the parsing steps below, which fail on
        // null.
        view.findViewById<TextView>(R.id.txttaxpayerPin).text =temployeePin
        view.findViewById<TextView>(R.id.txtPension).text =it1pension
        view.findViewById<TextView>(R.id.txtRelief).text =it1personalRelief
        var txttotalTaxPayable =view.findViewById<TextView>(R.id.txttotalTaxPayable)
        view.findViewById<TextView>(R.id.txttotalPAYEDeducted).setText(ttotalPAYEDeducted)

        // Parsed only to validate the values; a non-numeric value throws here
        var grossPay =tgrossPay.toString().toDouble()
        // A null argument becomes the text "null" through toString(), and parsing it throws
        // NumberFormatException, so pension and personal relief must be present and numeric.
        var pension =it1pension.toString().toDouble()
        var personalRelief =it1personalRelief.toString().toDouble()

        var txttamountPayableOrRefundable =view.findViewById<TextView>(R.id.txttamountPayableOrRefundable)
        // The sum goes through Double.toString, so totalTaxPayable "12000" and totalPAYEDeducted
        // "3000" give "15000.0". This string is both displayed and sent unchanged in the request
        // body.
        var amountPayableOrRefundable = (ttotalTaxPayable.toString().toDouble() + ttotalPAYEDeducted.toString().toDouble()).toString()

        // Round-tripping through Double normalizes the display, so "500" is shown as "500.0"; the
        // raw string is still what gets sent.
        txttotalTaxPayable.setText(ttotalTaxPayable.toString().toDouble().toString())
        txttamountPayableOrRefundable.setText(amountPayableOrRefundable)

        val fileit1Button = view.findViewById<Button>(R.id.btn_fileiT1Return)

        println(amountPayableOrRefundable)
        // Each click builds and sends a new request; nothing here prevents a second request while
        // one is still pending.
        fileit1Button.setOnClickListener(

            object :View.OnClickListener{
                override fun onClick(view: View?) {
                    if(txttamountPayableOrRefundable !=null ){
                        // Values other than returnYear are converted with toString(), so a missing
                        // one is sent as the text "null". With org.json on Android, putting a null
                        // returnYear removes that key from the body.
                        val registration  = JSONObject()
                        registration.put("pin",login_pin)
                        registration.put("returnYear",returnYear)
                        registration.put("totalTaxPayable", ttotalTaxPayable.toString())
                        registration.put("totalPAYEDeducted", ttotalPAYEDeducted.toString())
                        registration.put("amountPayableOrRefundable",amountPayableOrRefundable)
                        registration.put("personalRelief", it1personalRelief.toString())
                        registration.put("pension", it1pension.toString())
                        registration.put("ishara",  login_ishara)
                        registration.put("details", details.toString())
                        println(details.toString())
                                // The bar is made visible before the request starts, and the first
                                // thing the callback does is hide it again, whatever the outcome.
                                val bar =this@tabTwoIt1.view!!.findViewById<ProgressBar>(R.id.progressBariT1)
                                bar.setVisibility(View.VISIBLE);
                                // The lambda labelled result receives the reply text, or null when
                                // no response arrived; the return@result below exits only this
                                // lambda.
                                val myAsyncTasks = HttpTask1(
                                result@{
                                    result -> this@tabTwoIt1.view!!.findViewById<ProgressBar>(R.id.progressBariT1).setVisibility(View.INVISIBLE)
                                    // A null result means no response came back. The connection
                                    // error is shown and the callback returns early, so the
                                    // raw-text write is skipped.
                                    if(result ==null){
                                        var connectErr =this@tabTwoIt1.view!!.findViewById<TextView>(R.id.txtresponse1)
                                        connectErr.text =getString(R.string.connectionEror)
                                        return@result

                                    }else{
                                       // The raw response text shows first; the parsed message
                                       // then takes its place in txtresponse1.
                                       var txt=this@tabTwoIt1.view!!.findViewById<TextView>(R.id.txtresponse1)
                                       txt.setText(result)
                                       // A reply starting with "[" is read as an array. Each
                                       // element's "Message" gets its own dialog and overwrites
                                       // txtresponse1, so with two elements two dialogs open and
                                       // the text ends on the second message. An element without
                                       // "Message" makes getString throw JSONException.
                                       if (result.startsWith("[")){
                                           val insideObj = JSONArray(result)
                                           val size: Int = insideObj.length()
                                           for (i in 0 until size) {
                                               val json_data: JSONObject = insideObj.getJSONObject(i)
                                               val detailshtml =json_data.getString("Message")
                                               val builder =AlertDialog.Builder(activity!!)
                                               builder.setMessage(detailshtml)
                                                   .setCancelable(false)
                                                   .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which -> // Handle the OK button action here
                                                       dialog.dismiss()
                                                   })
                                               val alert: AlertDialog =builder.create()
                                               alert.setTitle(getString(R.string.mserviceTitle))
                                               alert.setIcon(R.drawable.images)
                                               alert.show()
                                               // Hides the soft keyboard if a view in the activity
                                               // holds focus, so it does not cover the dialog.
                                               var focusedView: View? =activity?.currentFocus
                                               if (focusedView != null) {
                                                   val inputMethodManager: InputMethodManager =activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                                   inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0)
                                               }
                                              var MService =this@tabTwoIt1.view!!.findViewById<TextView>(R.id.txtresponse1)
                                               MService.setText(detailshtml.toString())
                                           }

                                           println(result)
                                       }else{
                                           // Any other reply must be a valid JSON object, or this
                                           // constructor throws JSONException. optString returns
                                           // an empty string when "M-Service" is absent, so the
                                           // dialog then opens with no message.
                                           val response = JSONObject(result)

                                           val detailshtml =response.optString("M-Service")
                                           txt.setText(detailshtml.toString())

                                           // activity!! throws if the fragment has been detached
                                           // by the time the reply arrives.
                                           var builder =AlertDialog.Builder(activity!!)
                                           println(detailshtml)
                                           builder.setMessage(detailshtml.toString())
                                               .setCancelable(false)
                                               .setPositiveButton(getString(R.string.Ok), DialogInterface.OnClickListener {
                                                       dialog, id -> // Handle the OK button action here
                                                   dialog.dismiss()
                                               })
                                           // Create the AlertDialog object and show it
                                           var  alert=builder.create()
                                           alert.setTitle(getString(R.string.mserviceTitle))
                                           alert.setIcon(R.drawable.images)
                                           alert.show()
                                       }

                                    }
                                    // Reached for every non-null reply; a null reply returned
                                    // early above.
                                    println(result)

                                })
                                // The arguments are the HTTP method, the target URL and the
                                // serialized JSON body, in that order; the reply arrives through
                                // the callback defined above.
                                myAsyncTasks.execute("POST", kra_Url_it1r_file,registration.toString())

                    }

                }
            }
        )

        return view
    }



    /**
     * The factory stores only the two values under "param1" and "param2", the keys that onCreate
     * reads back.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment tabTwoIt1.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            tabTwoIt1().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
