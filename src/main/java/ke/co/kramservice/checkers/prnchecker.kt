/*
 * Lets the user check a PRN and then go on to payment. The verify handler posts login_pin, the
 * entered value and login_ishara to kra_Url_prn_Checker through HttpTask1. A reply that is a JSON
 * array fills the result table and copies the record and login details into a shared Bundle. It
 * also shows the pay button and hides the verify button. The pay button navigates with that
 * Bundle, and onCreate registers a back-press callback with an empty body, so back presses on this
 * screen do nothing.
 */
package ke.co.kramservice.checkers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_prn_Checker
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_mobile
import ke.co.kramservice.settings.login_name
import ke.co.kramservice.settings.login_pin
import org.json.JSONArray
import org.json.JSONObject

class prnchecker : Fragment() {



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {



        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.fragment_prnchecker, container, false)
        val tabPRNChecker: TableLayout = rootView.findViewById(R.id.tabPRNChecker)

        // Created once per view and shared by the verify callback, which fills it, and the pay
        // handler, which passes it on; if pay is tapped before any record was read, it carries no
        // keys.
        val bundle = Bundle()
        val editPRN: EditText = rootView.findViewById(R.id.editPrn)
        val btnVerify: Button = rootView.findViewById(R.id.btnVerify)

        btnVerify.setOnClickListener(){
            var editable_prn = editPRN.text.toString()

            when {
                // An exactly empty field only gets an error message and sends nothing; any other
                // text, spaces included, is posted as typed.
                editable_prn == "" -> {
                    editPRN.setError(getString(R.string.enterValidPRNDetails))
                    editPRN.isFocused

                }
                editPRN!=null ->{
                    val jsonprnCheckerTosend = JSONObject()
                    jsonprnCheckerTosend.put("pin", login_pin)
                    // Sent under "prn" beside "pin", which holds login_pin rather than the entered
                    // value.
                    jsonprnCheckerTosend.put("prn", editPRN.getText())
                    jsonprnCheckerTosend.put("ishara", login_ishara)
                    val progressBari1: ProgressBar = requireView().findViewById(R.id.progressBariT1)
                    progressBari1.visibility = View.VISIBLE
                    HttpTask1 {
                        // A reply that arrives after the screen was left is dropped.
                        if (getView() == null) return@HttpTask1
                        requireView().findViewById<ProgressBar>(R.id.progressBariT1).visibility = View.INVISIBLE

                        // A null reply becomes the connection-error text, and the pending state
                        // set after execute otherwise stays.
                        if (it == null) {
                            val txtResponse: TextView = requireView().findViewById(R.id.txtresponse1)
                            txtResponse.text  = getString(R.string.connectionEror)
                        }else{
                            // Only a reply starting with "[" is read as records; any other text
                            // changes nothing on screen and is only printed below.
                            if (it.startsWith("[")) { // Checking if JSON array.
                                // Handle JSON Array
                                val jsonArray = JSONArray(it)
                                // Loop through the JSON array
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    // Access individual fields
                                    val prnchckr_pinNo = jsonObject.getString("pin_no")
                                    val prnchckr_tax_payer_name = jsonObject.getString("tax_payer_name")
                                    val prnchckr_is_prn_active = jsonObject.getString("is_prn_active")
                                    val prnchckr_total_amount = jsonObject.getString("total_amount")
                                    val prnchckr_payment_reg_no = jsonObject.getString("payment_reg_no")
                                    val prnchckr_payment_expiry_dt = jsonObject.getString("payment_expiry_dt")
                                    // payment_dt is never shown on screen; it is read only so it
                                    // can travel in the Bundle as input_payment_dt.
                                    val prnchckr_payment_dt = jsonObject.getString("payment_dt")
                                    getString(R.string.pin)
                                    prnchckr_pinNo.toString()
                                    getString(R.string.Name)
                                    prnchckr_tax_payer_name.toString()
                                    getString(R.string.paymentAmount)
                                    prnchckr_total_amount.toString()
                                    getString(R.string.PRNExpiryDate)
                                    prnchckr_payment_expiry_dt.toString()
                                    // All records write into the same views and Bundle keys, so
                                    // with two records the second one's values are what the screen
                                    // shows and pay sends; "[]" leaves everything as it was.
                                    rootView.findViewById<TextView>(R.id.txtpin).text = prnchckr_pinNo.toString()
                                    rootView.findViewById<TextView>(R.id.txtName).text = prnchckr_tax_payer_name.toString()
                                    rootView.findViewById<TextView>(R.id.txtis_prn_active).text = prnchckr_is_prn_active.toString()
                                    rootView.findViewById<TextView>(R.id.txtpaymentAmount).text = prnchckr_total_amount.toString()
                                    rootView.findViewById<TextView>(R.id.txtprn).text = prnchckr_payment_reg_no.toString()
                                    rootView.findViewById<TextView>(R.id.txtPRNExpiryDate).text = prnchckr_payment_expiry_dt.toString()
                                    tabPRNChecker.visibility = View.VISIBLE
                                    requireView().findViewById<TextView>(R.id.txtresponse1).visibility = View.INVISIBLE
                                    // Login details and the record are copied under these exact
                                    // keys, spelling included, as in input_AccontName; the same
                                    // keys are written again for each record.
                                    bundle.putString("input_AccountNumber", login_pin)
                                    bundle.putString("input_AccontName", login_name)
                                    bundle.putString("input_Tokens", login_ishara)
                                    bundle.putString("input_pin", prnchckr_pinNo)
                                    bundle.putString("input_name", prnchckr_tax_payer_name)
                                    bundle.putString("input_amount", prnchckr_total_amount)
                                    bundle.putString("input_prn", prnchckr_payment_reg_no)
                                    bundle.putString("input_expiry", prnchckr_payment_expiry_dt)
                                    bundle.putString("input_payment_dt", prnchckr_payment_dt)
                                    bundle.putString("input_AccontMobile", login_mobile)
                                    // Swapping the buttons ends checking on this view: verify
                                    // can't be pressed again until the fragment's view is created
                                    // again, and pay becomes the way forward.
                                    requireView().findViewById<Button>(R.id.pay).setVisibility(View.VISIBLE);
                                    btnVerify.setVisibility(View.INVISIBLE);

                                }

                            }
                            println(it)
                        }


                    }.execute("POST", kra_Url_prn_Checker, jsonprnCheckerTosend.toString())
                    // Pending state: the result table is hidden and the response line shows the
                    // prompt text; a successful parse hides the line again and shows the table.
                    requireView().findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.enterValidPRNDetails)
                    tabPRNChecker.visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.txtresponse1).visibility = View.VISIBLE

                }
            }

        }

        // Navigates along action_nav_prnchecker_to_nav_lipa with the Bundle filled by the last
        // successful check; the Bundle is read at tap time, not when this listener is set.
        rootView.findViewById<Button>(R.id.pay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                v.findNavController().navigate(R.id.action_nav_prnchecker_to_nav_lipa,bundle)
            }
        })


        return rootView
    }




    /**
     * The callback added here has an empty body and is bound to this fragment's lifecycle. It is
     * enabled while the fragment is at least started and is removed when the fragment is
     * destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enabled callback that swallows back presses on this screen
        val callback = requireActivity().onBackPressedDispatcher.addCallback(this) {}
    }

}
