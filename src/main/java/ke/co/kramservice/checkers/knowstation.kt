/*
 * Looks up a tax compliance certificate. The entered number, with the logged-in pin and ishara
 * values, is posted as JSON through HttpTask1 to kra_Url_tcc_Checker. On click the result table is
 * hidden and txtresponse1 shows the enterValidTCC prompt. When the reply is a JSON array, the
 * callback fills the table's text views from each record, shows the table and hides that label. A
 * null reply shows the connection error text, and any other reply is only printed.
 */
package ke.co.kramservice.checkers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_tcc_Checker
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_pin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no fields. The listener and reply callback share the captured tcc input, the table and the
 * inflated view.
 */
class knowstation : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_knowstation, container, false)
        val tcc = view.findViewById(R.id.editTcc) as EditText?
        val button = view.findViewById(R.id.btnVerify) as Button
        val tab = view.findViewById(R.id.tabTCCChecker) as TableLayout
        button.setOnClickListener {
            val tccVar = tcc!!.text
            // Only an exactly empty string is rejected, and any other text is sent as entered.
            if (tccVar.toString() == "") {
                tcc!!.error = getString(R.string.enterValidTCC)
                tcc!!.isFocused
            } else {
                when (tcc) {
                    null -> {}
                    else -> {
                        val request =
                            JSONObject()
                        request.put("pin", login_pin)
                        request.put("tcc", tcc!!.text)
                        request.put("ishara", login_ishara)
                        // Shown before the request starts and hidden first thing in the reply
                        // callback, whatever the reply is.
                        val progressBar = requireView().findViewById(R.id.progressBariT1) as ProgressBar
                        progressBar.visibility = View.VISIBLE
                        HttpTask1 { result: String? ->
                            // A reply that arrives after the screen was left is dropped.
                            if (getView() == null) return@HttpTask1
                            val progressBar2 =
                                requireView().findViewById(R.id.progressBariT1) as ProgressBar
                            progressBar2.visibility = View.INVISIBLE
                            if (result == null) {
                                val responseLabel2 =
                                    requireView().findViewById(R.id.txtresponse1) as TextView
                                responseLabel2.text = getString(R.string.connectionEror)
                                return@HttpTask1
                            }
                            // An array holds the certificate details; other replies only get logged
                            if (result.startsWith("[")) {
                                val roots = JSONArray(result)
                                // Each record must carry pin_no, tax_payer_name and expiry_dt, or
                                // getString throws JSONException. Every record writes to the same
                                // views, so with several matches only the last stays shown. An
                                // empty array changes nothing, leaving the table hidden and the
                                // prompt visible.
                                for (i in 0 until roots.length()) {
                                    val root = roots.getJSONObject(i)
                                    val pin = root.getString("pin_no")
                                    val Name = root.getString("tax_payer_name")
                                    val ExpiryDate = root.getString("expiry_dt")
                                    val builder = StringBuilder()
                                    val builder2 = StringBuilder()
                                    builder2.append(getString(R.string.pin)).append(" ").append(pin.toString()).toString()
                                    builder.append(getString(R.string.Name)).append(" ").append(Name.toString()).toString()
                                    builder2.append(getString(R.string.expirydate)).append(" ").append(ExpiryDate.toString()).toString()
                                    builder.append(getString(R.string.tccNumber)).append(" ").append(tcc!!.text.toString()).toString()
                                    // These lookups use the view inflated in onCreateView and
                                    // captured by the lambda. The local named view further down
                                    // shadows it only from its own line on.
                                    val pinLabel =
                                        view.findViewById(R.id.txtpin) as TextView
                                    pinLabel.text = pin.toString()
                                    val nameLabel =
                                        view.findViewById(R.id.txtName) as TextView
                                    nameLabel.text = Name.toString()
                                    val paymentAmount =
                                        view.findViewById(R.id.txtis_prn_active) as TextView
                                    val tccNumber = view.findViewById(R.id.txtpaymentAmount) as TextView
                                    val tccnumberEntered = view.findViewById(R.id.txttccNumber) as TextView
                                    // The certificate number shown is read from the input when the
                                    // reply arrives, not from the record, so an edit made
                                    // meanwhile appears here.
                                    tccnumberEntered.text = tcc!!.text.toString()
                                    val prnExpired = view.findViewById(R.id.txtPRNExpiryDate) as TextView
                                    prnExpired.text = ExpiryDate.toString()
                                    // Showing the table and hiding the label reverses what the
                                    // click handler set up after calling execute.
                                    tab.visibility = View.VISIBLE
                                    val responseLabel = requireView().findViewById(R.id.txtresponse1) as TextView
                                    responseLabel.visibility = View.INVISIBLE
                                    val view = activity?.currentFocus
                                    if (view != null) {
                                        val imm = activity
                                            ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                        imm.hideSoftInputFromWindow(view.windowToken, 0)
                                    }

                                }
                            }
                            // Every non-null reply is printed, including those that matched no
                            // branch above.
                            println(result)

                        }
                            .execute("POST", kra_Url_tcc_Checker, request.toString())
                        // Runs on the click once execute returns, so the table is hidden and the
                        // prompt shown until the array branch of the callback reverses both.
                        val responseLabel = requireView().findViewById(R.id.txtresponse1) as TextView
                        responseLabel.text = getString(R.string.enterValidTCC)
                        tab.visibility = View.INVISIBLE
                        responseLabel.visibility = View.VISIBLE
                    }
                }


            }


        }

        return view
    }





}
