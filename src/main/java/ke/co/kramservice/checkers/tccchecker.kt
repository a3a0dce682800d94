/*
 * Posts the typed TCC number with the logged-in PIN and token to the TCC checker URL, then fills a
 * result table with the PIN, name and expiry date from the reply. Each verify click hides the
 * table and shows the prompt line until the asynchronous callback replaces them. A parsed record
 * makes the table visible, hides the prompt line and dismisses the soft keyboard.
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
 * A simple [Fragment] subclass.
 */
class tccchecker : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tccchecker, container, false)

        // The table is hidden while each request is pending and shown only once a record is
        // parsed.
        val  TabTCCChecker = view.findViewById<TableLayout>(R.id.tabTCCChecker)
        var tcc = view.findViewById<EditText>(R.id.editTcc)

        view.findViewById<Button>(R.id.btnVerify).setOnClickListener(View.OnClickListener {
            // Blank input gets an inline error, and no request is sent.
            if(tcc.text.toString()==""){
                tcc.error=getString(R.string.enterValidTCC)
                tcc.isFocused
            }
            else if (tcc != null) {
                val jsonObject = JSONObject()
                // The body pairs the login PIN and token with the TCC text.
                jsonObject.put("pin", login_pin)
                jsonObject.put("tcc", tcc.text)
                jsonObject.put("ishara", login_ishara)

                 ////Progress/////////
                getView()!!.findViewById<ProgressBar>(R.id.progressBariT1).visibility = View.VISIBLE
                // The callback receives the reply string; null is treated as a connection failure
                // and shown in the prompt line.
                val task = HttpTask1(
                        { s ->
                            // A reply that arrives after the screen was left is dropped.
                            if (getView() == null) return@HttpTask1
                            /////Progress
                             getView()!!.findViewById<ProgressBar>(R.id.progressBariT1).visibility = View.INVISIBLE
                            if (s != null) {
                                // Only a reply starting with "[" is parsed; other text leaves the
                                // table hidden and the prompt visible.
                                if (s.startsWith("[")) {
                                    val jsonArray = JSONArray(s)
                                    // Each element overwrites the same table cells, so the last
                                    // entry wins; an empty array leaves the table hidden.
                                    for (i in 0 until jsonArray.length()) {
                                        val jsonObjectS = jsonArray.getJSONObject(i)
                                        // getString throws JSONException if a key is missing,
                                        // which ends the callback before the table is shown.
                                        val pinS = jsonObjectS.getString("pin_no")
                                        val  nameS = jsonObjectS.getString("tax_payer_name")
                                        val  expiryS = jsonObjectS.getString("expiry_dt")

                                    val text =
                                        "${getString(R.string.pin)} ${pinS}\n" +
                                        "${getString(R.string.Name)} ${nameS}\n" +
                                        "${getString(R.string.expirydate)} ${expiryS}\n" +
                                                "${getString(R.string.tccNumber)} ${tcc.text}"
                                        view.findViewById<TextView>(R.id.txtpin).text = pinS
                                        view.findViewById<TextView>(R.id.txtName).text = nameS
                                        view.findViewById<TextView>(R.id.txttccNumber).text = tcc.text.toString()
                                        view.findViewById<TextView>(R.id.txtPRNExpiryDate).text = expiryS
                                        TabTCCChecker.visibility=View.VISIBLE
                                        (getView()!!.findViewById<TextView>(R.id.txtresponse1)).visibility=View.INVISIBLE
                            /////hide keyboard
                        var view1:View?  =activity?.getCurrentFocus()
                        if(view1!=null){
                            var imn=activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imn.hideSoftInputFromWindow(view1.getWindowToken(),0)

                            }

                                    }
                                }
                                println(s)
                            } else {
                                getView()!!.findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.connectionEror)
                            }
                        })
                // execute returns at once, so the lines after it reset the screen before any reply
                // arrives.
                task.execute("POST", kra_Url_tcc_Checker, jsonObject.toString())
                getView()!!.findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.enterValidTCC)
                    // This hides the previous result so that a stale record is not shown beside a
                    // new request.
                    TabTCCChecker.visibility=View.INVISIBLE
                (getView()!!.findViewById<TextView>(R.id.txtresponse1)).visibility=View.VISIBLE
            }

        })

        return view
    }

}
