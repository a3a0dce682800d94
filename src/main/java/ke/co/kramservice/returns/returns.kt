/*
 * Acts as the returns hub, with four cards whose taps start the different filing paths. The MRI
 * and nil-filing cards navigate straight to their screens, and the employment card shows a
 * coming-soon dialog. The TOT card instead posts the logged-in PIN and ishara to a checker URL. A
 * list reply then moves to the TOT screen with the returned taxpayer details in a bundle, while
 * other replies are reported in txtresponse6 or in a dialog. The request body and the bundle both
 * draw on the login_* values held in settings.
 */
package ke.co.kramservice.returns

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_tot_Checker
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_mobile
import ke.co.kramservice.settings.login_name
import ke.co.kramservice.settings.login_pin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class returns : Fragment(){
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_returns, container, false)
        // The TOT card does not navigate directly; totCode asks the server first and moves on only
        // when the reply is a list.
        rootView.findViewById<CardView>(R.id.totcardId).setOnClickListener{
            totCode()
        }
        rootView.findViewById<CardView>(R.id.mricardId).setOnClickListener{
            it.findNavController().navigate(R.id.action_nav_returns_to_nav_mri)
        }
        rootView.findViewById<CardView>(R.id.cardnill).setOnClickListener{
            it.findNavController().navigate(R.id.action_nav_returns_to_nav_nill_filing)
        }
        rootView.findViewById<CardView>(R.id.iT1EmplymentCardId).setOnClickListener{
            // Shows a fixed coming-soon dialog; this card leads to no other screen.
            val builder = AlertDialog.Builder(activity!!)
            builder.setMessage(this.getString(R.string.comingSoon))
                    .setCancelable(false)
                    .setPositiveButton(this.getString(R.string.Ok)) { dialog, id ->
                        dialog.dismiss()
                    }
            val alert = builder.create()
            alert.setTitle(this.getString(R.string.mserviceTitle))
            alert.setIcon(R.drawable.images)
            alert.show()
        }
        return rootView
    }

    /**
     * Posts pin, amount "0" and ishara to kra_Url_tot_Checker. When login_pin is null it does
     * nothing at all, not even show the progress bar.
     */
    private fun totCode(){
        if (login_pin != null) {
            //Constructing  Json object
            val json = JSONObject()
            json.put("pin", login_pin)
            System.out.println(login_pin)
            json.put("amount", "0")

            json.put("ishara", login_ishara)

            // Shown before the post; the callback hides it unless the view is already gone, in
            // which case the whole reply is dropped.
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility= View.VISIBLE

            HttpTask1 handler@{
                output ->
                // A reply that arrives after the screen was left is dropped.
                if (getView() == null) return@handler
                //Hide progress
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility= View.INVISIBLE

                // A null reply is treated as a connection failure, reported in txtresponse6, and
                // handled no further.
                if (output == null){
                    val txtresponse6 = requireView().findViewById<TextView>(R.id.txtresponse6)
                    txtresponse6.text = this.getString(R.string.connectionEror)
                    return@handler
                }else if (output.startsWith("[")){
                    // Each entry must carry PIN, TAXPAYER, ACTIVE, EFFECTIVE and TAXRATE, since
                    // getString throws JSONException on a missing key. An empty array leaves the
                    // screen as it is, with the progress bar hidden.
                    val jsonArray = JSONArray(output)
                    val size = jsonArray.length()
                    for (i in 0 until size) {
                        val details = jsonArray.getJSONObject(i)
                        val PIN: String = details.getString("PIN")
                        val TAXPAYER: String = details.getString("TAXPAYER")
                        val ACTIVE: String = details.getString("ACTIVE")
                        val EFFECTIVE: String = details.getString("EFFECTIVE")
                        val TAXRATE: String = details.getString("TAXRATE")

                        //send data to next form
                        val bundle = Bundle().apply {
                            putString("input_AccountNumber",login_pin)
                            putString("input_AccontName",login_name)
                            putString("input_AccontMobile",login_mobile)
                            putString("input_Tokens",login_ishara)
                            putString("input_PIN",PIN)
                            putString("input_TAXPAYER",TAXPAYER)
                            putString("input_ACTIVE",ACTIVE)
                            putString("input_EFFECTIVE",EFFECTIVE)
                            putString("input_taxRate",TAXRATE)
                        }
                        //Prevent Nav Crash
                        when (findNavController().currentDestination?.id) {
                            R.id.nav_returns->findNavController().navigate(R.id.action_nav_returns_to_nav_tot, bundle)
                        }
                    }
                }else{
                    // The key is the text of mserviceTitle. optString gives "" when it is absent,
                    // or when the reply is not JSON, leaving only the KRA-office suffix.
                    var msg = (try { JSONObject(output) } catch (e: JSONException) { JSONObject() }).optString(this.getString(R.string.mserviceTitle))+this.getString(R.string.visitKRAOfficeForTOT)
                    // The message built above is shown in a dialog only; txtresponse6 is left
                    // unchanged in this branch.
                    val builder = AlertDialog.Builder(activity!!)
                    builder.setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(this.getString(R.string.Ok)) { dialog, id ->
                                dialog.dismiss()
                            }
                    val alert = builder.create()
                    alert.setTitle(this.getString(R.string.mserviceTitle))
                    alert.setIcon(R.drawable.images)
                    alert.show()
                }
                System.out.println(output)
            }.execute("POST", kra_Url_tot_Checker , json.toString())
        }

    }
}
