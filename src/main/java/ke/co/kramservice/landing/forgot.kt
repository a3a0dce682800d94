/*
 * Recovers an account: it checks the username, email and mobile fields, then sends two chained
 * POST requests built with JSONObject. The first goes to kra_Url_user_verify_mobile with the pin
 * from the launching intent and the typed mobile. When its reply is a JSON array, each element
 * sends a second request to kra_Url_user_reset carrying the email, the mobile and two
 * kifuli.random values. A reply that is not an array is read as an object with an "M-Service"
 * message and shown in a dialog that leads to mobileChange or emailChange, while success dialogs
 * lead back to landing. The language picked in a dialog is saved in the "Settings" preferences,
 * applied in onCreate before the layout is inflated, and copied into lugha, which both requests
 * send.
 */
package ke.co.kramservice.landing

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.Kifuli
import ke.co.kramservice.settings.keys
import ke.co.kramservice.settings.versions
import ke.co.kramservice.settings.kra_Url_user_reset
import ke.co.kramservice.settings.kra_Url_user_verify_mobile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class forgot : AppCompatActivity() {
    /**
     * Used by both requests and by the mobileChange hand-off: getHASH2(keys) fills each "ishara"
     * value and random fills "ishara1" and "ishara2".
     */
    val kifuli: Kifuli = Kifuli()
    /**
     * Language code sent as "lugha" in both requests and passed to mobileChange: setLocate sets
     * "1" for Swahili and "0" for English, so it stays "0" unless a saved "sw" is loaded.
     */
    var lugha: String = "0";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the layout is inflated under the saved locale, and so
        // lugha is set before any request is built.
        loadLocate() //call Locate method
        setContentView(R.layout.activity_forgot)

        // Sent as "pin" in both requests and passed to mobileChange; if the extra is absent this
        // is null, and JSONObject.put with a null value leaves the "pin" key out of the body.
        val accountNumber = intent.getStringExtra("input_AccountNumber")
        // Read from the "input_AccontName" extra exactly as spelled and sent only as "username" in
        // the reset request.
        val accountName = intent.getStringExtra("input_AccontName")
        // Fills the read-only username view, appears in the result text and is passed to
        // emailChange; a missing extra leaves the view empty, so the first check below fails.
        val userInput = intent.getStringExtra("input_userInput")
        val newEmail= intent.getStringExtra("input_email")
        val phone= intent.getStringExtra("input_phone")

        val username: TextView = findViewById(R.id.editusername)
        username.text = userInput

        // These two fields are read again inside the reply callbacks, so the reset request and the
        // mobileChange hand-off use whatever they hold when the reply arrives, not what they held
        // at the click.
        val email: EditText = findViewById(R.id.editemail)
        val phone1: EditText = findViewById(R.id.editphone)

        // Initialize the lang
        val txtlang: TextView = findViewById(R.id.txtlang)

        // Label onClick
        txtlang.setOnClickListener {
            // Picking a language saves it and recreates this activity, as shown in
            // showChangeLanguageDialog.
            showChangeLanguageDialog()//call change Lang method
        }

        //btnverify


        val btnverify: Button = findViewById(R.id.btnVerify)
        // Label onClick
        btnverify.setOnClickListener(object : View.OnClickListener {
            // Checks run in order and stop at the first failure, so each click shows at most one
            // error and sends a request only when all pass. Example: a valid email with phone
            // "0712345" (7 characters) stops at the length check, while "07123456" passes it.
            override fun onClick(v: View?) {
                //validate input
                if (username.text.toString() == "") {
                    username.error = getString(R.string.enterValidUserName)
                    username.isFocused
                } else if (email.text.toString() == "") {
                    email.error = getString(R.string.enterValidEmail)
                    email.isFocused
                } else if (Patterns.EMAIL_ADDRESS.matcher(email.text).matches() == false) {
                    email.error = getString(R.string.invalidEmail)
                    email.isFocused
                }else if (phone1.text.toString() == "") {
                    phone1.error = getString(R.string.enterValidMobile)
                    phone1.isFocused
                } else if (phone1.text.length < 8) {
                    phone1.error = getString(R.string.enterCorrectChars)
                    phone1.isFocused
                } else if (username != null) {

                    //reset code by phone
                    val jsonObjectuserTask1 = JSONObject()

                    //insert detais
                      jsonObjectuserTask1.put("pin", accountNumber)
                    // The verify request carries only the pin and the typed mobile plus the shared
                    // "ishara", "version" and "lugha" values, which the reset request repeats.
                    jsonObjectuserTask1.put("mobile", phone1.text.toString())
                    jsonObjectuserTask1.put("ishara", kifuli.getHASH2(keys))
                    jsonObjectuserTask1.put("version", versions)
                    jsonObjectuserTask1.put("lugha", lugha)

                    // The progress bar is shown for the verify request, hidden first thing in its
                    // callback, then shown again for each reset request.
                    val pDialog = findViewById<ProgressBar>(R.id.progressBar4)
                    pDialog.setVisibility(View.VISIBLE)
                    // The callback receives the reply as a string; null is shown as a connection
                    // error, and return@HttpTask1 leaves only this lambda, not onClick.
                    HttpTask1({ result: String? ->
                        val pDialog = findViewById<ProgressBar>(R.id.progressBar4)
                        pDialog.setVisibility(View.INVISIBLE)
                        if (result == null) {
                            findViewById<TextView>(R.id.txtresponse1).text =
                                getString(R.string.connectionEror)
                            return@HttpTask1
                        }
                        // Only a reply starting with "[" counts as success; anything else goes to
                        // the else branch below, which expects an object holding an "M-Service"
                        // message.
                        if (result.startsWith("[")) {
                            //RESULTS FOUND
                            val rsh = JSONArray(result)

                            // Each element overwrites txtresponse1 and sends its own reset
                            // request, so an array of two objects sends two reset requests and
                            // leaves the second element's text showing until their replies arrive.
                            val toCatch1: Int = rsh.length()
                            for (i in 0 until toCatch1) {
                                // Extract JSON object
                                val j = rsh.getJSONObject(i)
                                val msg = j.getString("pin")

                                val rs = j.getString("mobile")
                                // Example: with "pin" P1, userInput u and "mobile" R the text is
                                // the pin label, P1, newline, the inputID label, u, newline, the
                                // messageTxt label, R, a blank line, then sentTxt.
                                val res =
                                    getString(R.string.pin) + msg + "\n" + getString(R.string.inputID) + userInput + "\n" + getString(
                                        R.string.messageTxt
                                    ) + rs + "\n\n" + getString(R.string.sentTxt)

                                val txt = findViewById<TextView>(R.id.txtresponse1)
                                txt.text = res

                                if (username != null) {

                                    //reset code by email
                                    val jsonObjectuserTask =
                                        JSONObject() //pass details to server
                                    // Two separate draws from kifuli.random, sent as "ishara1" and
                                    // "ishara2" with the reset request.
                                    val ishara1 = kifuli.random
                                    val ishara2 = kifuli.random
                                    //insert details
                                    println("login_pin")
                                    jsonObjectuserTask.put("pin", accountNumber)
                                    println("login_name")
                                    jsonObjectuserTask.put("username", accountName)
                                    // Email and mobile are read from the fields now, when the
                                    // verify reply arrives, so edits made while waiting are what
                                    // get sent.
                                    jsonObjectuserTask.put("email", email.text.toString())
                                    println(email.text.toString())
                                    jsonObjectuserTask.put("mobile", phone1.text.toString())
                                    println(phone1.text.toString())
                                    jsonObjectuserTask.put("ishara1", ishara1)
                                    println(ishara1)
                                    jsonObjectuserTask.put("ishara2", ishara2)
                                    println(ishara2)
                                    jsonObjectuserTask.put("ishara", kifuli.getHASH2(keys))
                                    jsonObjectuserTask.put("version", versions)
                                    jsonObjectuserTask.put("lugha", lugha)
                                    val pDialog =
                                        findViewById<ProgressBar>(R.id.progressBar4)
                                    pDialog.setVisibility(View.VISIBLE)
                                    HttpTask1({ result: String? ->
                                        val pDialog =
                                            findViewById<ProgressBar>(R.id.progressBar4)
                                        pDialog.setVisibility(View.INVISIBLE)
                                        if (result == null) {
                                            findViewById<TextView>(R.id.txtresponse1).text =
                                                getString(R.string.connectionEror)
                                            return@HttpTask1
                                        }
                                        // Success is again an array, but each object here must
                                        // hold upper-case "PIN" and "Message" keys, unlike the
                                        // lower-case keys of the verify reply.
                                        if (result.startsWith("[")) {
                                            //RESULTS FOUND
                                            val jsonResA = JSONArray(result)
                                            // Extract number of objects return
                                            val toCatch: Int = jsonResA.length()
                                            // Extracting the message and count
                                            // Accordingly
                                            for (i in 0 until toCatch) {
                                                // Extract JSON object
                                                val jsonObj = jsonResA.getJSONObject(i)
                                                // PIN
                                                val msg =
                                                    jsonObj.getString("PIN")
                                                // Message
                                                val rs =
                                                    jsonObj.getString("Message")
                                                // Same layout as the verify text, with the reset
                                                // reply's PIN and Message in place of the verify
                                                // reply's pin and mobile.
                                                val res = getString(R.string.pin) + msg + "\n" + getString(
                                                    R.string.inputID
                                                ) + userInput + "\n" + getString(R.string.messageTxt) + rs + "\n\n" + getString(
                                                    R.string.sentTxt
                                                )
                                                val txt =
                                                    findViewById<TextView>(R.id.txtresponse1)
                                                txt.text = res
                                                //open dialig to procees
                                                val dialog =
                                                    AlertDialog.Builder(this@forgot)

                                                println(res)
                                                // The dialog cannot be cancelled, so OK is the only
                                                // way out; it opens landing and finishes this
                                                // screen. One such dialog is shown for each array
                                                // element.
                                                dialog.setMessage(res)
                                                    .setCancelable(false)
                                                    .setPositiveButton(
                                                        getString(R.string.Ok),
                                                        DialogInterface.OnClickListener { dialog, id ->
                                                            dialog.dismiss()
                                                            //nxt activity
                                                            val intent = Intent(
                                                                this@forgot,
                                                                landing::class.java
                                                            )
                                                            startActivity(intent)
                                                            finish()
                                                        })


                                                //Creating dialog box
                                                val alert =
                                                    dialog.create()
                                                //Setting the title manually
                                                alert.setTitle(getString(R.string.mserviceTitle))
                                                alert.setIcon(R.drawable.images)
                                                alert.show()
                                            }
                                        } else {
                                            println(result)
                                            // Extract error object; a reply that is not one is
                                            // shown as a connection error
                                            val res = try { JSONObject(result).getString("M-Service") } catch (e: JSONException) {
                                                // Any text that does not parse as an object with
                                                // "M-Service" ends the callback with the connection
                                                // error.
                                                findViewById<TextView>(R.id.txtresponse1).text =
                                                    getString(R.string.connectionEror)
                                                return@HttpTask1
                                            }

                                            val txt =
                                                findViewById<TextView>(R.id.txtresponse1)
                                            txt.text = res
                                            //open dialig to procees
                                            val dialog =
                                                AlertDialog.Builder(this@forgot)

                                            println(res)
                                            // This OK button is replaced by the setPositiveButton
                                            // call further down, because AlertDialog.Builder keeps
                                            // a single positive button.
                                            dialog.setMessage(res)
                                                .setCancelable(false)
                                                .setPositiveButton(
                                                    getString(R.string.Ok),
                                                    DialogInterface.OnClickListener { dialog, id ->
                                                        dialog.dismiss()

                                                    })
                                            //update email
                                             val listener: DialogInterface.OnClickListener =

                                                DialogInterface.OnClickListener { dialog, which -> // process according to button clicked
                                                    when (which) {
                                                        // Only the mailchange button acts; cancelchange
                                                        // matches no case, so it just closes the dialog and
                                                        // this screen stays open.
                                                        DialogInterface.BUTTON_POSITIVE -> {
                                                            //goto changeemail
                                                            val intent =  Intent(this@forgot,emailChange::class.java)
                                                            // msg and rs here are the "pin" and "mobile" of the
                                                            // verify reply element, because the reset reply's
                                                            // msg and rs exist only inside the success loop.
                                                            intent.putExtra("input_AccountNumber", msg)
                                                            intent.putExtra("input_userInput", userInput)
                                                            intent.putExtra("input_phone", rs)
                                                            startActivity(intent)
                                                            finish()
                                                        }
                                                    }
                                                }
                                            // Both buttons share one listener, which tells them
                                            // apart by the which value.
                                            dialog.setPositiveButton(getString(R.string.mailchange), listener)
                                            dialog.setNegativeButton(getString(R.string.cancelchange), listener)
                                            //Creating dialog box
                                            val alert =
                                                dialog.create()
                                            //Setting the title manually
                                            alert.setTitle(getString(R.string.mserviceTitle))
                                            alert.setIcon(R.drawable.images)
                                            alert.show()
                                        }
                                        // Logs the reset reply after either branch unless a
                                        // return@HttpTask1 above left the callback first.
                                        println(result)
                                    }).execute(
                                        "POST",
                                        kra_Url_user_reset,
                                        jsonObjectuserTask.toString()
                                    )
                                }
                            }
                        } else {
                            //ERROR; a reply that is not an error object is shown as a connection error
                            val res = try { JSONObject(result).getString("M-Service") } catch (e: JSONException) {
                                findViewById<TextView>(R.id.txtresponse1).text =
                                    getString(R.string.connectionEror)
                                return@HttpTask1
                            }
                            val txt = findViewById<TextView>(R.id.txtresponse1)
                            txt.text = res
                            //open dialig to procees
                            val dialog = android.app.AlertDialog.Builder(this@forgot)

                            println(res)
                            // On a verify failure the server message is shown with two ways out:
                            // mobileChange or back to landing. setCancelable(false) blocks back
                            // and outside taps, so one of the buttons must be pressed.
                            dialog.setMessage(res)
                                .setCancelable(false)
                                .setPositiveButton(
                                    getString(R.string.mobileNumberChange),
                                    DialogInterface.OnClickListener { dialog, id ->
                                        dialog.dismiss()
                                        //get n nxt activity
                                        val intent =
                                            Intent(this@forgot, mobileChange::class.java)
                                        // mobileChange receives the pin, the email typed at this
                                        // moment, lugha and a fresh getHASH2 value under these
                                        // extra names, which it must read with the same spelling.
                                        intent.putExtra(
                                            "input_login_pin",
                                            accountNumber
                                        ) //get pin
                                        intent.putExtra(
                                            "input_new_email",
                                            email.text.toString()
                                        ) //new email
                                        intent.putExtra("input_luhgas", lugha) //lugha
                                        intent.putExtra("input_ishara", kifuli.getHASH2(keys))
                                        startActivity(intent)
                                        finish()
                                    })
                                .setNegativeButton(getString(R.string.cancel),
                                    DialogInterface.OnClickListener { dialog, id ->
                                        dialog.cancel()

                                        // Cancel does not keep this screen: it opens landing and
                                        // finishes here.
                                        val intent =
                                            Intent(this@forgot, landing::class.java)
                                        startActivity(intent)
                                        finish()
                                    })
                            //Creating dialog box
                            val alert = dialog.create()
                            //Setting the title manually
                            alert.setTitle(getString(R.string.mserviceTitle))
                            alert.setIcon(R.drawable.images)
                            alert.show()
                        }
                        // Logs the verify reply after either branch unless an early
                        // return@HttpTask1 ran.
                        println(result)
                    }).execute("POST", kra_Url_user_verify_mobile, jsonObjectuserTask1.toString())
                }
            }
        })
    }

    //to implement automatic soft input hiding on receiving anything apart from the edit Text
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Any touch while some view has focus hides the soft keyboard, whatever view it lands on;
        // the event is still passed to super, so the touched view handles it as usual.
        if (currentFocus != null) {
            // hide soft input
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                currentFocus!!.windowToken,
                0
            )
        }

        // propagate touch event to any other views if needed
        return super.dispatchTouchEvent(ev)
    }


    private fun showChangeLanguageDialog() {
        // Index 0 maps to "sw" and index 1 to "en" in the listener; the checked item -1 means no
        // entry starts selected.
        val listItems = arrayOf<CharSequence>("Kiswahili", "English")
        val builder =
            android.app.AlertDialog.Builder(this@forgot)
        builder.setTitle(getString(R.string.chooseLanguage))
        builder.setSingleChoiceItems(
            listItems,
            -1,
            DialogInterface.OnClickListener { dialogInterface, i ->
                if (i == 0) {
                    //Swahili
                    setLocate("sw")
                    // recreate() rebuilds the activity, so onCreate runs loadLocate again and
                    // inflates the layout under the locale just saved.
                    recreate()
                } else if (i == 1) {
                    //English
                    setLocate("en")
                    recreate()
                }
                // Dismissed after either choice; recreate() has only been requested at this point
                // and takes effect afterwards.
                dialogInterface.dismiss()
            })
        val mDialog = builder.create()
        mDialog.show()
    }

    /**
     * Applies the locale, updates lugha and saves the code. Codes other than "sw" and "en" leave
     * lugha at its current value but are still applied and saved.
     */
    private fun setLocate(Lang: String) {
        val locale = Locale(Lang)
        // Locale.setDefault changes the default locale for the whole process, not only this
        // screen.
        Locale.setDefault(locale)
        val config = Configuration()
        if (Lang.equals("sw")) {
            lugha = "1"
            println("lugha sw")
            println(lugha)
        } else if (Lang.equals("en")) {
            lugha = "0"
            println("lugha en")
            println(lugha)
        }
        config.locale = locale
        // Applies the locale to the base context's resources, so later getString calls return text
        // in the chosen language.
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        //save data to view on recreate
        val editor = getSharedPreferences("Settings", MODE_PRIVATE).edit()
        // Saved under "My_Lang" in the private "Settings" file that loadLocate reads; apply()
        // writes it in the background.
        editor.putString("My_Lang", Lang)
        editor.apply()
    }

    //load language saved
    private fun loadLocate() {
        val sharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE)
        // When nothing has been saved yet the default "" is returned; the device's language then
        // stays and lugha keeps "0".
        val language = sharedPreferences.getString("My_Lang", "")
        // isNullOrEmpty also covers a null from getString, so only a stored, non-empty code is
        // applied.
        if (!language.isNullOrEmpty()) {
            setLocate(language)
        }
    }

    /**
     * Back always starts a new landing screen and finishes this one, rather than returning to
     * whatever screen opened it.
     */
    override fun onBackPressed() {
        val intent = Intent(this@forgot, landing::class.java)
        startActivity(intent)
        finish()
    }

}
