/*
 * Lets the user check a PIN. The button handler checks the field, then posts a JSON body with
 * login_pin, the entered value and login_ishara to kra_Url_Pin_Checker through HttpTask1, and puts
 * the screen into a pending state. The callback hides the progress bar. For a null reply it shows
 * a connection error. For a reply starting with "[" it fills the result table from each record and
 * hides the keyboard. Views are looked up from rootView or requireView each time they are used.
 */
package ke.co.kramservice.checkers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_Pin_Checker
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_pin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class pinchecker : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.fragment_pinchecker, container, false)
        // Captured by the click handler and its callback. It is hidden while a request is pending
        // and shown once a record has been written into it.
        val tabpinchecker: TableLayout = rootView.findViewById(R.id.tabPINChecker)

        val editPin: TextInputEditText = rootView.findViewById(R.id.editPin)

        val btnVerify: Button = rootView.findViewById(R.id.btnVerify)

        btnVerify.setOnClickListener(){
            var editable_pin = editPin.text.toString()

            when {
                // Only an exactly empty field is refused, with an error set on the input and no
                // request sent; a value of spaces such as "  " passes and is posted as typed.
                editable_pin == "" -> {
                    editPin.setError(getString(R.string.enterValidPINDetails))
                    editPin.isFocused

                }
                editPin!=null ->{
                    val jsonpinCheckerTosend = JSONObject()
                    // JSON keys are case-sensitive, so "pin" holding login_pin and "PIN" holding
                    // the entered value are two separate fields.
                    jsonpinCheckerTosend.put("pin", login_pin)
                    jsonpinCheckerTosend.put("PIN", editPin.getText())
                    jsonpinCheckerTosend.put("ishara", login_ishara)
                    // Shown before the request starts and hidden in the callback, whatever the
                    // reply, as long as the view still exists.
                    val progressBar: ProgressBar = requireView().findViewById(R.id.progressBariT1)
                    progressBar.visibility = View.VISIBLE
                    HttpTask1 {
                        // A reply that arrives after the screen was left is dropped.
                        if (getView() == null) return@HttpTask1
                        requireView().findViewById<ProgressBar>(R.id.progressBariT1).visibility = View.INVISIBLE

                        // A null reply becomes the connection-error text, and the pending state
                        // set after execute otherwise stays as it is.
                        if (it == null) {
                            val txtresponse: TextView = requireView().findViewById(R.id.txtresponse1)
                            txtresponse.text  = getString(R.string.connectionEror)
                        }else{
                            // Only a reply whose text starts with "[" is parsed; any other text
                            // leaves the pending prompt on screen and is only printed.
                            if (it.startsWith("[")) try { // Checking if JSON array.
                                // Handle JSON Array
                                fun hideSoftInput() {

                                    //Hide the keyboard
                                    val view: View? = activity?.currentFocus
                                    // With no focused view there is no window token to pass, so
                                    // the keyboard is left as it is.
                                    if (view != null) {
                                        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                                            view.windowToken,
                                            0
                                        )
                                    }
                                }
                                // A malformed array, or a record that lacks a field, is shown as a
                                // connection error.
                                val jsonArray = JSONArray(it)
                                // Loop through the JSON array
                                for (i in 0 until jsonArray.length()) {
                                    // A numeric value comes back as its string form.
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    // Access individual fields
                                    val pincheckr_pinNo = jsonObject.getString("pin_no")
                                    val pincheckr_tax_payer_name = jsonObject.getString("tax_payer_name")
                                    val pincheckr_reg_status = jsonObject.getString("reg_status")
                                    val pincheckr_ipage_processed = jsonObject.getString("ipage_processed")
                                    val pincheckr_created_dt = jsonObject.getString("created_dt")
                                    val pincheckr_updated_dt = jsonObject.getString("updated_dt")
                                    getString(R.string.pin)
                                    pincheckr_pinNo.toString()
                                    getString(R.string.Name)
                                    pincheckr_tax_payer_name.toString()
                                    getString(R.string.Status)
                                    pincheckr_reg_status.toString()
                                    getString(R.string.ipageUpdated)
                                    // Each record writes into the same six text views, so for a
                                    // reply like [{A},{B}] the screen ends up showing B; an empty
                                    // array "[]" runs no iteration and leaves the table hidden.
                                    rootView.findViewById<TextView>(R.id.txtpin).text = pincheckr_pinNo.toString()
                                    rootView.findViewById<TextView>(R.id.txtName).text = pincheckr_tax_payer_name.toString()
                                    rootView.findViewById<TextView>(R.id.txtStatus).text = pincheckr_reg_status.toString()
                                    rootView.findViewById<TextView>(R.id.txtipageUpdated).text = pincheckr_ipage_processed.toString()
                                    rootView.findViewById<TextView>(R.id.txtcreatedDate).text = pincheckr_created_dt.toString()
                                    rootView.findViewById<TextView>(R.id.txtupdateDate).text = pincheckr_updated_dt.toString()
                                    // Showing the table and hiding the response line reverses the
                                    // pending state set right after execute.
                                    tabpinchecker.visibility = View.VISIBLE
                                    requireView().findViewById<TextView>(R.id.txtresponse1).visibility = View.INVISIBLE
                                    hideSoftInput();
                                }

                            } catch (e: JSONException) {
                                // Replaces the pending prompt with the connection-error text, the
                                // same message used for a null reply.
                                requireView().findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.connectionEror)
                            }
                            // Every non-null reply, parsed or not, is written to standard output.
                            println(it)
                        }


                    }.execute("POST", kra_Url_Pin_Checker, jsonpinCheckerTosend.toString())
                    // Pending state: a table left from an earlier check is hidden, and the
                    // response line is shown with the prompt text until the callback's success
                    // path hides it again.
                    requireView().findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.enterValidPINDetails)
                    tabpinchecker.visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.txtresponse1).visibility = View.VISIBLE

                }
            }

        }

        return rootView
    }

}
