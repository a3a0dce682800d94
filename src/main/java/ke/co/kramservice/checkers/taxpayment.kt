/*
 * Reads a PRN typed by the user, posts it with a hash to the PRN checker URL, and shows the
 * taxpayer PIN, name and amount from the reply. The reply fields and the login account values are
 * gathered into one Bundle that both click handlers share. The pay button appears only after a
 * lookup whose reply parses as an array. It then hands that Bundle as arguments to a Lipa
 * fragment, which replaces the nav host content. A verify click must therefore complete
 * successfully before pay has any data to pass on.
 */
package ke.co.kramservice.checkers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.Kifuli
import ke.co.kramservice.settings.Lipa
import ke.co.kramservice.settings.keys
import ke.co.kramservice.settings.kra_Url_prn_Checker
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_mobile
import ke.co.kramservice.settings.login_name
import ke.co.kramservice.settings.login_pin
import org.json.JSONArray
import org.json.JSONObject

class taxpayment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(getString(R.string.payTaxWithPRN))

        val view = inflater.inflate(R.layout.fragment_taxpayment, container, false)
        // Both listeners capture this Bundle, so values written by the lookup callback reach the
        // pay click; it stays empty until a reply array is parsed.
        var bundlePrn=Bundle()

        val  inputPrn = view.findViewById<EditText>(R.id.editPrn)
        
        val  btnSend = view.findViewById<Button>(R.id.btnVerify)
        btnSend.setOnClickListener(View.OnClickListener {
            // Blank input stops here with an inline error, and no request is sent.
            if(inputPrn.text.toString()=="") {
                inputPrn.error = getString(R.string.enterValidPRNDetails)
                inputPrn.requestFocus()
            }else if (inputPrn != null) {
                val jsonObject = JSONObject()
                // The request body carries the PRN text under "prn" and the hash of keys under
                // "ishara".
                jsonObject.put("prn", inputPrn.text)
                jsonObject.put("ishara", Kifuli().getHASH2(keys))
                ////Progress/////////
                getView()!!.findViewById<ProgressBar>(R.id.progressBariT1).visibility = View.VISIBLE
                // The callback receives the server's reply string; a null reply is shown as a
                // connection error.
                val task = HttpTask1(
                        { s ->
                            // A reply that arrives after the screen was left is dropped.
                            if (getView() == null) return@HttpTask1
                            /////Progress
                             getView()!!.findViewById<ProgressBar>(R.id.progressBariT1).visibility = View.INVISIBLE
                            if (s != null) {
                                // Only a reply starting with "[" is parsed as a JSON array; any
                                // other text leaves the prompt set after execute on screen.
                                if (s.startsWith("[")) {
                                    val jsonArray = JSONArray(s)
                                    // Each element overwrites the same text view and bundle keys,
                                    // so with several entries the last one wins; an empty array
                                    // changes nothing.
                                    for (i in 0 until jsonArray.length()) {
                                        val jsonObjectS = jsonArray.getJSONObject(i)
                                        // getString throws JSONException when a key is absent, so
                                        // a reply element lacking any of these fields ends the
                                        // callback before the screen is updated.
                                        val pinS = jsonObjectS.getString("pin_no")
                                        val  nameS = jsonObjectS.getString("tax_payer_name")
                                        jsonObjectS.getString("is_prn_active")
                                        val  paymentAmountS = jsonObjectS.getString("total_amount")
                                        val  prnS = jsonObjectS.getString("payment_reg_no")
                                        val  expiryS = jsonObjectS.getString("payment_expiry_dt")
                                        val  paymentDtS = jsonObjectS.getString("payment_dt")
                                    val text =
                                            "${getString(R.string.pin)}$pinS\n" +
                                                    "${getString(R.string.Name)}$nameS\n" +
                                                    "${getString(R.string.paymentAmount)}$paymentAmountS\n"

                                        getView()!!.findViewById<TextView>(R.id.txtresponse1).text = text
                                  ///set account details from the login
                                        bundlePrn.putString("input_AccountNumber", login_pin)
                                        bundlePrn.putString("input_AccontName", login_name)
                                        bundlePrn.putString("input_Tokens", login_ishara)
                                                /////From kra//////////////////
                                        bundlePrn.putString("input_pin", pinS.toString())
                                        bundlePrn.putString("input_name", nameS.toString())
                                        bundlePrn.putString("input_amount", paymentAmountS.toString())
                                        bundlePrn.putString("input_prn", prnS.toString())
                                        bundlePrn.putString("input_expiry", expiryS.toString())
                                        bundlePrn.putString("input_payment_dt", paymentDtS.toString())
                                        bundlePrn.putString("input_AccontMobile", login_mobile)

                                        getView()!!.findViewById<TextView>(R.id.txtresponse1).text = text
                                        // Once a record is loaded, pay appears and verify hides.
                                        getView()!!.findViewById<Button>(R.id.pay).visibility=View.VISIBLE
                                        btnSend.visibility=View.INVISIBLE

                                    }
                                }
                                println(s)
                            } else {
                                getView()!!.findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.connectionEror)
                            }
                        })
                // The request runs asynchronously, so the line after it runs first and its prompt
                // stays until the callback replaces it.
                task.execute("POST", kra_Url_prn_Checker, jsonObject.toString())
                getView()!!.findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.enterValidPRNDetails)
            }
        })



        val btnSend2 = view.findViewById<Button>(R.id.pay)
        btnSend2.setOnClickListener(View.OnClickListener {
            val frag= Lipa()
            // The bundle is passed as it stands at click time, holding the values from the most
            // recent parsed reply.
            frag.setArguments(bundlePrn)
            val fragmentmanager = fragmentManager
            val fragmentTransaction=fragmentmanager!!.beginTransaction()
            fragmentTransaction.replace(R.id.nav_host_fragment, frag)
            // Adding to the back stack lets Back return to this lookup screen.
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()

        })
        return view
    }

}
