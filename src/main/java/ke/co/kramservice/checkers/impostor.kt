/*
 * Lets a user check whether someone claiming to be staff is on record. The entered ID and phone
 * number, with the logged-in pin and ishara values, are posted as JSON through HttpTask1 to
 * kra_Url_imposter. When the reply is a JSON array, the callback writes a staff description into
 * txtresponse1. When it is an object with an "M-Service" key, the callback opens a dialog that
 * offers to dial one of two numbers or cancel, and every choice clears the label and both inputs.
 * Views are looked up again through requireView inside the callbacks, after the getView guard.
 */
package ke.co.kramservice.checkers

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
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
import ke.co.kramservice.settings.kra_Url_imposter
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_pin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps no fields, so the click listener and the reply callback share state only through the
 * captured EditText references and the fragment's view tree.
 */
class impostor : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_impostor, container, false)
        val idNumber = view.findViewById(R.id.staffID) as EditText?
        val phoneNumber = view.findViewById(R.id.editphone) as EditText?
        val button = view.findViewById(R.id.btnVerify) as Button
        button.setOnClickListener {
            val idvar = idNumber!!.text
            // Only an exactly empty string is rejected: whitespace-only input is sent as entered,
            // and the phone number is not checked.
            if (idvar.toString() == "") {
                idNumber!!.error = getString(R.string.idNotBlank)
                idNumber!!.isFocused
            } else {
                when (idNumber) {
                    null -> {}
                    else -> {
                        // pin and ishara come from the settings values, idType is always "ID" and
                        // channel always "mobile". For example, ID 12345678 gives a body whose
                        // idNumber is "12345678", next to the phone text as typed.
                        val request =
                            JSONObject()
                        request.put("pin", login_pin)
                        request.put("idNumber", idNumber!!.text.toString())
                        request.put("phonenumber", phoneNumber!!.text.toString())
                        request.put("idType", "ID")
                        request.put("channel", "mobile")
                        request.put("ishara", login_ishara)
                        // The bar is made visible before the request starts and hidden as the
                        // first step of the reply callback, whether the reply then turns out null,
                        // an array or an object.
                        val progressBar = requireView().findViewById(R.id.progressBar4) as ProgressBar
                        progressBar.visibility = View.VISIBLE
                        HttpTask1 { result: String? ->
                            // A reply that arrives after the screen was left is dropped.
                            if (getView() == null) return@HttpTask1
                            val progressBar2 =
                                requireView().findViewById(R.id.progressBar4) as ProgressBar
                            progressBar2.visibility = View.INVISIBLE
                            // A null result counts as a failed connection, so the label shows the
                            // connection error text and nothing is parsed.
                            if (result == null) {
                                val responseLabel2 =
                                    requireView().findViewById(R.id.txtresponse1) as TextView
                                responseLabel2.text = getString(R.string.connectionEror)
                                return@HttpTask1
                            }
                            // An array holds the matching staff records; anything else is an error object
                            if (result.startsWith("[")) {
                                val roots = JSONArray(result)
                                // A new check never shows the previous one's officer.
                                (requireView().findViewById(R.id.txtresponse1) as TextView).text = ""
                                for (i in 0 until roots.length()) {
                                    // Each record must carry all six keys, because getString
                                    // throws JSONException when a key is missing.
                                    val root = roots.getJSONObject(i)
                                    val id = root.getString("IDNUMBER")
                                    val secondName = root.getString("SURNAME")
                                    val firstName = root.getString("OTHERNAMES")
                                    val KRARegion = root.getString("REGIONNAME")
                                    val Department = root.getString("DEPTNAME")
                                    root.getString("STATUS")
                                    val builder = StringBuilder()
                                    // For a record with surname S, other names O, ID 123,
                                    // department D and region R, the text is the "valid" line and
                                    // then S, O, the withID text, 123, the KRAStaff text, D, the
                                    // dept text, R and the regionNumber text, joined by single
                                    // spaces.
                                    builder.append(getString(R.string.valid)).append("\n")

                                        .append(secondName.toString()).append(" ")
                                        .append(firstName.toString()).append(" ")
                                        .append(getString(R.string.withID)).append(" ")
                                        .append(id.toString()).append(" ")
                                        .append(getString(R.string.KRAStaff)).append(" ")
                                        .append(Department.toString()).append(" ")
                                        .append(getString(R.string.dept)).append(" ")
                                        .append(KRARegion.toString()).append(" ")
                                        .append(getString(R.string.regionNumber))
                                    val resLabel = builder.toString()

                                    // Hides the soft keyboard from whichever view in the activity
                                    // holds focus. With no focused view, nothing is done.
                                    val view = activity?.currentFocus
                                    if (view != null) {
                                        val imm = activity
                                            ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                        imm.hideSoftInputFromWindow(view.windowToken, 0)
                                    }
                                    val responseLabel =
                                        requireView().findViewById(R.id.txtresponse1) as TextView
                                    // Each record overwrites the label. With several matches only
                                    // the last one stays visible, and an empty array leaves the
                                    // label empty.
                                    responseLabel.text = resLabel
                                }
                            } else {
                                // A non-array reply must be an object containing "M-Service";
                                // anything else is shown as a connection error. Its value is not
                                // used.
                                try { JSONObject(result).getString("M-Service") } catch (e: JSONException) {
                                    (requireView().findViewById(R.id.txtresponse1) as TextView).text = getString(R.string.connectionEror)
                                    return@HttpTask1
                                }
                                // Reached only when the object has an "M-Service" key. The message
                                // puts the entered ID between two localized fragments. Because
                                // setCancelable(false) is set, back and outside taps don't close
                                // the dialog, so one of the three buttons must be chosen.
                                val builder =
                                    AlertDialog.Builder(activity!!)
                                builder.setMessage(getString(R.string.beforeIDImposter)+" "+idNumber!!.text.toString()+
                                " "+getString(R.string.afterIDImposter)
                                )
                                    .setCancelable(false)
                                    .setPositiveButton(getString( R.string.callKRA)) { dialog: DialogInterface, _: Int ->
                                        dialog.dismiss()
                                        val responseLabel =
                                            requireView().findViewById(R.id.txtresponse1) as TextView
                                        responseLabel.text = ""
                                        idNumber!!.setText("")
                                        phoneNumber?.setText("")
                                        val intent =
                                            Intent(Intent.ACTION_DIAL)
                                        intent.data = Uri.parse(getString( R.string.tel) + "0711099999") // KRA
                                        startActivity(intent)
                                    }
                                    .setNegativeButton(getString( R.string.callPolice)) { dialog: DialogInterface, _: Int ->
                                        dialog.dismiss()
                                        val responseLabel =
                                            requireView().findViewById(R.id.txtresponse1) as TextView
                                        responseLabel.text = ""
                                        idNumber!!.setText("")
                                        phoneNumber?.setText("")
                                        val intent =
                                            Intent(Intent.ACTION_DIAL)
                                        intent.data = Uri.parse(getString( R.string.tel) + "020341411") // Police
                                        startActivity(intent)
                                    }
                                    .setNeutralButton(getString(R.string.CANCEL)) { dialog: DialogInterface, _: Int ->
                                        dialog.dismiss()
                                        val responseLabel =
                                            requireView().findViewById(R.id.txtresponse1) as TextView
                                        responseLabel.text = ""
                                        idNumber!!.setText("")
                                        phoneNumber?.setText("")
                                    }
                                // The title and icon are set on the created dialog, before show.
                                val alert = builder.create()
                                alert.setTitle(getString(R.string.mserviceTitle))
                                //Setting the title manually
                                alert.setIcon(R.drawable.images)
                                alert.show()
                            }
                            // The raw reply is printed to standard output for each reply that got
                            // past the early returns.
                            println(result)

                        }
                            .execute("POST", kra_Url_imposter, request.toString())
                    }
                }


            }


        }

        return view
    }
}
