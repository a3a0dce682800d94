/*
 * Lets a user set a new email for a PIN. The form is checked field by field, and a valid form is
 * posted to kra_Url_user_email_change with the account number and mobile from the starting intent.
 * Validation stops at the first failing field, sets its error and moves focus there, so each tap
 * raises at most one error. A null reply shows a connection error, a JSON array counts as success
 * and leads back to landing, and anything else is read as an object with an "M-Service" message.
 * The language is saved in the "Settings" preferences and mirrored in lugha, which the request
 * sends.
 */
package ke.co.kramservice.landing

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.Locale

import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.Kifuli
import ke.co.kramservice.settings.keys
import ke.co.kramservice.settings.versions
import ke.co.kramservice.settings.kra_Url_user_email_change

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class emailChange : AppCompatActivity() {
    val kifuli = Kifuli()
    /**
     * Language code sent as "lugha": "1" after sw, and "0" after en or when nothing is saved.
     */
    var lugha = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, so the layout inflates in the saved locale and lugha is
        // set before any request.
        loadLocate()
        setContentView(R.layout.activity_email_change)

        // getStringExtra returns null for an extra the starting intent did not set. The account
        // number and phone are sent as they arrive; input_userInput is only used to prefill the
        // PIN field.
        val input_AccountNumber = intent.getStringExtra("input_AccountNumber")
        val input_userInput = intent.getStringExtra("input_userInput")
        val input_phone = intent.getStringExtra("input_phone")

        val enterPin = findViewById<EditText>(R.id.enterpin)
        // The prefilled PIN is only checked for emptiness; the request's pin comes from
        // input_AccountNumber.
        enterPin.setText(input_userInput)
        val editmail = findViewById<EditText>(R.id.editmail)
        val confirmemail = findViewById<EditText>(R.id.confirmmail)
        val btnsubmit = findViewById<Button>(R.id.btnSubmit)

        btnsubmit.setOnClickListener {
            //check empty entries
            if (enterPin.getText().toString() == "") {
                enterPin.setError(getString(R.string.enterValidPin))
                enterPin.requestFocus()
            } else {
                if (editmail.getText().toString() == "") {
                    editmail.setError(getString(R.string.enterValidEmail))
                    editmail.requestFocus()
                } else {
                    if (!Patterns.EMAIL_ADDRESS.matcher(editmail.getText()).matches()) {
                        editmail.setError(getString(R.string.invalidEmail))
                        editmail.requestFocus()
                    } else {
                        if (confirmemail.getText().toString() == "") {
                            confirmemail.setError(getString(R.string.confirmMail))
                            confirmemail.requestFocus()
                        } else {
                            // The comparison is exact, so any difference in case or spacing counts
                            // as a mismatch.
                            if (editmail.getText().toString() != confirmemail.getText().toString()) {
                                confirmemail.setError(getString(R.string.enterMatchingMail))
                                confirmemail.requestFocus()
                            } else {
                                if (enterPin != null) {

                                    //prepare json object
                                    val jsonObject = JSONObject()
                                    // pin comes from the intent extra, not from the enterPin
                                    // field.
                                    jsonObject.put("pin", input_AccountNumber)
                                    jsonObject.put("email", editmail.getText().toString())
                                    jsonObject.put("mobile", input_phone)
                                    jsonObject.put("ishara", kifuli.getHASH2(keys))
                                    jsonObject.put("version", versions)
                                    jsonObject.put("lugha", lugha)

                                    val progressBar1 = findViewById<ProgressBar>(R.id.progressBar4)
                                    // Shown before the request and hidden first thing in the
                                    // callback, so it clears on every reply shape.
                                    progressBar1.visibility = View.VISIBLE

                                    val emailChangeTask = HttpTask1 { s ->

                                        val progressBar12 = findViewById<ProgressBar>(R.id.progressBar4)
                                        progressBar12.visibility = View.INVISIBLE

                                        if (s == null) {
                                            val txtresponse1 = findViewById<TextView>(R.id.txtresponse1)
                                            txtresponse1.setText(getString(R.string.connectionEror))
                                            // Leaves the lambda only, so System.out.println(s) is
                                            // skipped on this path.
                                            return@HttpTask1
                                        } else {
                                            // A JSON array carries the PIN and message of a successful change
                                            if (s.startsWith("[")) {
                                                val jsonArray = JSONArray(s)

                                                val len = jsonArray.length()
                                                // 0..len - 1 is empty when len is 0, so an empty
                                                // array shows nothing further. With len 2, i takes 0
                                                // and 1, and each element gets its own dialog.
                                                for (i in 0..len - 1) {

                                                    val jsnobject = jsonArray.getJSONObject(i)
                                                    val pin = jsnobject.getString("PIN")
                                                    val msg = jsnobject.getString("Message")
                                                    // For PIN "A1" and Message "Done", page is the pin
                                                    // label + "A1", a newline, the message label +
                                                    // "Done", a blank line, then proceedToLogin and a
                                                    // final newline.
                                                    val page = getString(R.string.pin) + pin + "\n" + getString(R.string.messageTxt) + msg + "\n\n" + getString(R.string.proceedToLogin) + "\n"


                                                    val txtresponse12 = findViewById<TextView>(R.id.txtresponse1)
                                                    txtresponse12.setText(page)

                                                    val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this@emailChange)
                                                    System.out.println(page)
                                                    // The dialog cannot be cancelled, so only OK closes
                                                    // it. OK opens landing and finishes this screen.
                                                    alertDialogBuilder.setMessage(page)
                                                            .setCancelable(false)
                                                            .setPositiveButton(getString(R.string.Ok)) { dialog, which ->
                                                                dialog.dismiss()
                                                                //User dismissed the dialog. We can redirect to landing

                                                                val move = Intent(this@emailChange, landing::class.java)
                                                                startActivity(move)
                                                                finish()
                                                            }
                                                    val alertDialog = alertDialogBuilder.create()

                                                    alertDialog.setTitle(getString(R.string.mserviceTitle))
                                                    alertDialog.setIcon(R.drawable.images)
                                                    alertDialog.show()
                                                }

                                            } else {
                                                // Any reply not starting with "[" must be an object
                                                // with an "M-Service" key; anything else is shown as
                                                // a connection error.
                                                val str_message = try { JSONObject(s).getString("M-Service") } catch (e: JSONException) {
                                                    findViewById<TextView>(R.id.txtresponse1).setText(getString(R.string.connectionEror))
                                                    return@HttpTask1
                                                }


                                                val txtresponse12 = findViewById<TextView>(R.id.txtresponse1)
                                                // An error reply is shown both in txtresponse1 and
                                                // in a dialog, and the user stays on the form to try
                                                // again.
                                                txtresponse12.setText(str_message)

                                                val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this@emailChange)
                                                System.out.println(str_message)
                                                alertDialogBuilder.setMessage(str_message)
                                                        .setCancelable(false)
                                                        .setPositiveButton(getString(R.string.Ok)) { dialog, which -> dialog.dismiss() }
                                                val alertDialog = alertDialogBuilder.create()
                                                alertDialog.setTitle(getString(R.string.mserviceTitle))
                                                alertDialog.setIcon(R.drawable.images)
                                                alertDialog.show()

                                            }

                                        }
                                        System.out.println(s)
                                    }
                                    emailChangeTask.execute("POST", kra_Url_user_email_change, jsonObject.toString())
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Index 0 saves sw and index 1 saves en. recreate() then rebuilds the screen, so onCreate
     * reapplies the saved language.
     */
    private fun showChangeLanguageDialog() {
        val listItems = arrayOf<CharSequence>("Kiswahili", "English")
        val mBuilder = AlertDialog.Builder(this@emailChange)
        mBuilder.setTitle(getString(R.string.chooseLanguage))
        mBuilder.setSingleChoiceItems(listItems, -1) { dialogInterface, i ->
            if (i == 0) {
                setLocate("sw")
                recreate()
            } else if (i == 1) {
                setLocate("en")
                recreate()
            }
            dialogInterface.dismiss()
        }
        val mDialog = mBuilder.create()
        mDialog.setTitle(getString(R.string.mserviceTitle))
        mDialog.setIcon(R.drawable.images)
        mDialog.show()
    }

    /**
     * A code other than sw or en leaves lugha unchanged, but it is still applied and saved.
     */
    private fun setLocate(Lang: String) {
        // Sets the process default locale and the base context resources, then saves the code
        // under My_Lang so loadLocate can restore it.
        val locale = Locale(Lang)
        Locale.setDefault(locale)
        val config = Configuration()
        if (Lang == "sw") {
            lugha = "1"
            System.out.println("lugha sw")
            System.out.println(lugha)
        } else if (Lang == "en") {
            lugha = "0"
            System.out.println("lugha en")
            System.out.println(lugha)
        }
        config.locale = locale
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        val editor = getSharedPreferences("Settings", MODE_PRIVATE).edit()
        editor.putString("My_Lang", Lang)
        // apply() updates the in-memory preferences at once, so a recreate() straight after
        // already reads the new code.
        editor.apply()
    }

    /**
     * A missing or empty My_Lang leaves the system locale in place and lugha at "0".
     */
    private fun loadLocate() {
        val sharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE)
        val language = sharedPreferences.getString("My_Lang", "")
        if (!language.isNullOrEmpty()) {
            setLocate(language)
        }
    }

}
