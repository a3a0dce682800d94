/*
 * Sends a tax compliance certificate request built from the user's reason and the stored login PIN
 * and ishara value, then shows the server's reply. A click on the apply button checks the reason
 * field, shows the progress bar and starts HttpTask1 with a JSON POST to the TCC application URL.
 * The callback hides the bar and picks a branch by the reply's shape: a JSON array gives one
 * dialog per element from its "Message" field, and anything else is read as an object whose
 * "M-Service" field is shown. A null reply writes the connection error string into the response
 * text view instead.
 */
package ke.co.kramservice.certificate

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_tcc_application
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_pin

import org.json.JSONArray
import org.json.JSONObject

class ApplyTcc : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_apply_tcc, container, false)

        val btn=v.findViewById<Button>(R.id.btnApply)

        val textreason=v.findViewById<EditText>(R.id.editReason)


        btn.setOnClickListener{
            // Only an exactly empty string is rejected here, so a reason made only of spaces still
            // gets sent.
            if (textreason.getText().toString() == "") {
                textreason.setError(getString(R.string.enterReason))
                textreason.isFocused
                return@setOnClickListener
            }
            if (textreason!=null){
                val json = JSONObject()
                json.put("TaxpayerPIN", login_pin)
                json.put("ReasonForTCC", textreason.getText())
                json.put("ishara", login_ishara)
                System.out.println(ke.co.kramservice.settings.login_pin)
                System.out.println(textreason.getText())

                // The progress bar is looked up at click time through requireView(), which is the
                // same view that was inflated above.
                val myProg = requireView().findViewById<View>(R.id.progressBariT1) as ProgressBar
                myProg.visibility = View.VISIBLE

                // A reply that arrives after the screen was left is dropped.
                HttpTask1({ r ->
                    if (getView() == null) return@HttpTask1
                    // requireView() throws IllegalStateException when the fragment has no view,
                    // which is why the getView() check above must come first.
                    val myProg = requireView().findViewById<View>(R.id.progressBariT1) as ProgressBar
                    myProg.visibility = View.INVISIBLE

                    // A null reply is treated as a failed connection, and the progress bar has
                    // already been hidden by this point.
                    if (r == null) {
                        requireView().findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.connectionEror)
                        return@HttpTask1
                    }

                    // The branch depends only on the first character. For example,
                    // [{"Message":"Done"}] goes down the array path, while {"M-Service":"Done"}
                    // goes down the object path.
                    if (r.startsWith("[")) {

                        System.out.println(r)
                        val jsonArrayMessage = JSONArray(r)

                        // Each element opens its own dialog, so a two-element reply stacks two
                        // dialogs. The response text view keeps only the last message.
                        for (i in 0 until jsonArrayMessage.length()) {

                            //getting the corresponding msg object from the json array

                            val msgObject = jsonArrayMessage.getJSONObject(i)


                            //getting the server message from the corresponding object
                            val mservice = msgObject.getString("Message")


                            System.out.println(mservice);


                            // The dialog is not cancelable, so only its OK button dismisses it.
                            val builder = AlertDialog.Builder(activity!!)
                            builder.setMessage(mservice).setCancelable(false)
                                .setPositiveButton(
                                    getString(R.string.Ok), { dialog, id ->
                                        dialog.dismiss()
                                    })
                            val alert = builder.create()
                            alert.setTitle(getString(R.string.mserviceTitle))
                            alert.setIcon(R.drawable.images)
                            alert.show()
                            // The keyboard is closed from whichever view holds focus, so the
                            // dialog and the response text are not covered by it.
                            val view = activity?.currentFocus
                            if (view != null) {
                                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(view.windowToken, 0)
                            }

                            requireView().findViewById<TextView>(R.id.txtresponse1).text = mservice

                        }
                    } else {

                        val responseJSONObject = JSONObject(r)

                        // optString gives an empty string when the key is missing, so the user
                        // sees a blank message. The array path instead uses getString, which
                        // throws JSONException when the key is missing.
                        val mservice = responseJSONObject.optString("M-Service")

                        requireView().findViewById<TextView>(R.id.txtresponse1).text = mservice

                        // This path builds the platform android.app.AlertDialog, while the array
                        // path builds the appcompat one imported at the top.
                        val builder = android.app.AlertDialog.Builder(activity!!)
                        System.out.println(mservice);
                        builder.setMessage(mservice).setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.Ok), { dialog, id ->
                                    dialog.dismiss()
                                })
                        val alert = builder.create()
                        alert.setTitle(getString(R.string.mserviceTitle))
                        alert.setIcon(R.drawable.images)
                        alert.show()

                    }

                    System.out.println(r)

                }).execute("POST", kra_Url_tcc_application, json.toString())

            }

        }

        return v
    }

}
