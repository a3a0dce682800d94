/*
 * Runs a PIN registration form for taxpayers of type NKE. It checks the entered ID, date of birth,
 * email, mobile and obligation answer, then posts them as JSON to kra_Url_pin_Reg through
 * HttpTask1. A JSON array reply fills pin, message and pin_details for each record and opens
 * dialogAction, whose sign-up button posts the PIN to kra_Url_user_verify and opens register for
 * each returned record. A JSON object reply has its M-Service text shown in txtresponse1 and in
 * jsonErrorMessage. Those fields are shared between the request callbacks and the dialogs, so they
 * must be set before either dialog method runs.
 */
package ke.co.kramservice.newPin

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.Calendar
import java.util.Locale

import ke.co.kramservice.R
import ke.co.kramservice.landing.landing
import ke.co.kramservice.landing.register
import ke.co.kramservice.landing.user_pin
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.Kifuli
import ke.co.kramservice.settings.keys
import ke.co.kramservice.settings.kra_Url_pin_Reg
import ke.co.kramservice.settings.kra_Url_user_verify
import ke.co.kramservice.settings.versions

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Activity holding the form. The response fields below carry data from the network callbacks into
 * the dialogs, so the callbacks always assign them before calling a dialog method.
 */
class alian : AppCompatActivity() {

    /**
     * pin, message and pin_details are lateinit, so reading them before a reply has set them
     * throws UninitializedPropertyAccessException.
     */
    lateinit var pin: String
    lateinit var message: String
    /**
     * Text shown both in the sign-up dialog and in txtresponse1, built as message, then pin, then
     * a localized suffix.
     */
    lateinit var pin_details: String
    /**
     * Holds "" until the radio group reports a checked change, then "yes" or "no". The submit path
     * requires a checked radio, so it sends this as RequestForTOT only after a choice.
     */
    var  Radio_value:String =""
    /**
     * One Kifuli instance serves every request: it supplies the ishara value from keys and the
     * random token used by the verify call.
     */
    val kifuli= Kifuli()
    /**
     * Language code sent as "lugha" in every request: "0" for English, "1" for Kiswahili, as set
     * by setLocate.
     */
    var lugha = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView so the layout is inflated with the saved locale;
        // recreate() after a language change comes back through here.
        loadLocate()
        setContentView(R.layout.activity_alian)

        val txtlang=findViewById<TextView>(R.id.txtlang)
        txtlang.setOnClickListener {

            showChangeLanguageDialog()
        }

        var txtDOB = findViewById<EditText>(R.id.DOB)
        var effDate= findViewById<EditText>(R.id.editEffectiveDate)


        // Read once in onCreate, so both date pickers open on the date the screen was created, not
        // the date of the click.
        val c1 = Calendar.getInstance()
        val year1 = c1.get(Calendar.YEAR)
        val month1 = c1.get(Calendar.MONTH)
        val day1 = c1.get(Calendar.DAY_OF_MONTH)

        // Uses the one-second click guard so a double tap does not open two pickers.
        txtDOB.setOnSingleClickListener {
            val dpd = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    val mnth = (monthOfYear + 1)

                    // The month is padded when mnth + 1 <= 10, which means months 1 to 9. For 5
                    // March 1990, monthOfYear 2 gives mnth 3, so m1 is "03" and the field reads
                    // "05-03-1990". October gives mnth 10, so m1 is "10". The day is padded by the
                    // same rule.
                    val m1 = if (mnth + 1 <= 10) "0$mnth" else "" + mnth
                    val day = if (dayOfMonth + 1 <= 10) "0$dayOfMonth" else "" + dayOfMonth
                    // Display selected date
                    txtDOB.setText("$day" + "-" + "$m1" + "-" + year.toString())
                },
                year1,
                month1,
                day1
            )
            dpd.show()
        }

        // Same picker and dd-MM-yyyy formatting as the date of birth, applied to the effective
        // date field.
        effDate.setOnSingleClickListener {
            val dpd = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    val mnth = (monthOfYear + 1)

                    val m1 = if (mnth + 1 <= 10) "0$mnth" else "" + mnth
                    val day = if (dayOfMonth + 1 <= 10) "0$dayOfMonth" else "" + dayOfMonth
                    // Display selected date
                    effDate.setText("$day" + "-" + "$m1" + "-" + year.toString())
                },
                year1,
                month1,
                day1
            )
            dpd.show()
        }


        val businessRegNumberLayout= findViewById<TextInputLayout>(R.id.layer6)
        val effectiveDateLayout= findViewById<TextInputLayout>(R.id.layer7)
          val grp_Radio = findViewById<RadioGroup>(R.id.Group_Radio)
        // Safe-call on the group, but the verify handler below reads the same id without it, so
        // the layout is expected to contain it.
        grp_Radio?.setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
            // Remember which obligation answer is checked
            Radio_value = if (R.id.radioBtnYes == checkedId) "yes" else "no"
        }

        val radioButtonYes = findViewById<RadioButton>(R.id.radioBtnYes)
        // Choosing yes clears any earlier "select obligation" message and reveals the business
        // registration number and effective date inputs that the yes branch requires.
        radioButtonYes.setOnClickListener {
            val response1= findViewById<TextView>(R.id.txtresponse1)
            response1.text = ""
            businessRegNumberLayout.visibility = View.VISIBLE
            findViewById<TextInputEditText>(R.id.editBusinessRegNo).visibility = View.VISIBLE
            effectiveDateLayout.visibility = View.VISIBLE
            findViewById<TextInputEditText>(R.id.editEffectiveDate).visibility = View.VISIBLE
        }
        val radioButtonNo = findViewById<RadioButton>(R.id.radioBtnNo)
        // Choosing no hides both extra inputs. Only the registration number text is cleared; the
        // no branch sends empty BusinessRegNumber and EffectiveDate regardless.
        radioButtonNo.setOnClickListener {
            businessRegNumberLayout.visibility = View.GONE
            findViewById<TextInputEditText>(R.id.editBusinessRegNo).visibility = View.GONE
            effectiveDateLayout.visibility = View.GONE
            findViewById<TextInputEditText>(R.id.editEffectiveDate).visibility = View.GONE

            findViewById<TextInputEditText>(R.id.editBusinessRegNo).setText("")
        }

        ///VERIFY BUTTON CLICK///
        val btnVerify= findViewById<Button>(R.id.btnVerify)

            // Checks run in a fixed order, and only the first failing field gets an error and
            // focus per click. The order is ID, date of birth, email presence, email pattern,
            // mobile presence, mobile length of at least 8, then a checked obligation radio.
            btnVerify.setOnClickListener {

            if ("${findViewById<TextInputEditText>(R.id.identificationNo).text}" == "") {

                findViewById<TextInputEditText>(R.id.identificationNo).error =
                    getString(R.string.enterValidAlienID)
                findViewById<TextInputEditText>(R.id.identificationNo).requestFocus()
            } else if ("${findViewById<TextInputEditText>(R.id.DOB).text}" == "") {

                findViewById<TextInputEditText>(R.id.DOB).error = getString(R.string.enterValidDOB)
                findViewById<TextInputEditText>(R.id.DOB).requestFocus()
            } else if ("${findViewById<TextInputEditText>(R.id.email).text}" == "") {

                findViewById<TextInputEditText>(R.id.email).error =
                    getString(R.string.enterValidEmail)
                findViewById<TextInputEditText>(R.id.email).requestFocus()
            } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(
                    findViewById<TextInputEditText>(R.id.email).text
                ).matches()
            ) {

                findViewById<TextInputEditText>(R.id.email).error =
                    getString(R.string.invalidEmail)
                findViewById<TextInputEditText>(R.id.email).requestFocus()
            } else if ("${findViewById<TextInputEditText>(R.id.editMobile).text}" == "") {

                findViewById<TextInputEditText>(R.id.editMobile).error =
                    getString(R.string.enterValidMobile)
                findViewById<TextInputEditText>(R.id.editMobile).requestFocus()
            }  else if (findViewById<TextInputEditText>(R.id.editMobile).getText()!!.length < 8) {
                findViewById<TextInputEditText>(R.id.editMobile).error =
                    getString(R.string.enterCorrectChars)
                findViewById<TextInputEditText>(R.id.editMobile).requestFocus()
            }
            else if (findViewById<RadioGroup>(R.id.Group_Radio).checkedRadioButtonId == -1) {

                // The radio group has no error property, so the prompt goes to the shared response
                // TextView instead.
                findViewById<TextView>(R.id.txtresponse1).text =
                    getString(R.string.selectObligationDetails)
                findViewById<RadioGroup>(R.id.Group_Radio).requestFocus()
            }
            else if (radioButtonYes.isChecked) {


                // By now the outer checks have already passed for ID and mobile. In this yes
                // branch only the registration number and effective date can stop the request.
                if ("${findViewById<TextInputEditText>(R.id.identificationNo).text}" == "") {

                    findViewById<TextInputEditText>(R.id.identificationNo).error =  getString(R.string.enterValidKenyanID)
                    findViewById<TextInputEditText>(R.id.identificationNo).requestFocus()
                } else if ("${findViewById<TextInputEditText>(R.id.editMobile).text}" == "") {

                    findViewById<TextInputEditText>(R.id.editMobile).error =
                        getString(R.string.enterValidMobile)
                    findViewById<TextInputEditText>(R.id.editMobile).requestFocus()
                }
                else if ("${findViewById<TextInputEditText>(R.id.editBusinessRegNo).text}" == "") {

                    // Shown only after choosing yes, so these two fields are required only in this
                    // branch.
                    findViewById<TextInputEditText>(R.id.editBusinessRegNo).error =
                        getString(R.string.enterValidBRN)
                    findViewById<TextInputEditText>(R.id.editBusinessRegNo).requestFocus()
                }
                else if ("${findViewById<TextInputEditText>(R.id.editEffectiveDate).text}" == "") {

                    findViewById<TextInputEditText>(R.id.editEffectiveDate).error = getString(R.string.effectiveDate)
                    findViewById<TextInputEditText>(R.id.editEffectiveDate).requestFocus()
                }


                else {


                    if (findViewById<TextInputEditText>(R.id.identificationNo) != null) {


                        // Request body for the yes case, including the business registration
                        // number and effective date typed in the revealed fields.
                        val json = JSONObject()
                        json.put("TaxpayerType", "NKE")
                        json.put("IdentificationNumber", "${findViewById<TextInputEditText>(R.id.identificationNo).text}")
                        json.put("DateOfBirth", "${findViewById<TextInputEditText>(R.id.DOB).text}")
                        json.put("MobileNumber", "${findViewById<TextInputEditText>(R.id.editMobile).text}")
                        json.put("EmailAddress", "${findViewById<TextInputEditText>(R.id.email).text}")
                        json.put("RequestForTOT", Radio_value)
                        json.put("BusinessRegNumber", "${findViewById<TextInputEditText>(R.id.editBusinessRegNo).text}")
                        json.put("EffectiveDate", "${findViewById<TextInputEditText>(R.id.editEffectiveDate).text}")
                        // Every request carries the ishara value from kifuli, plus versions and
                        // the current lugha, alongside the form data.
                        json.put("ishara", kifuli.getHASH2(keys))
                        json.put("version", versions)
                        json.put("lugha", lugha)

                        /// progress bar /////
                     val progressBariT1 = findViewById<ProgressBar>(R.id.progressBariT1)
                        // The spinner is shown before the asynchronous call, and the callback
                        // hides it again whatever the outcome.
                        progressBariT1.visibility = View.VISIBLE

                        // Callback receives the raw reply string, or null when no reply was
                        // obtained. A null reply only sets the connection error text.
                        val c1 = HttpTask1 { result ->

                          val progressBariT1 = findViewById<ProgressBar>(R.id.progressBariT1)
                            progressBariT1.visibility = View.INVISIBLE

                            if (result == null) {
                               val response1 = findViewById<TextView>(R.id.txtresponse1)
                                response1.text = getString(R.string.connectionEror)
                            } else {

                                // The reply shape chooses the path: a leading "[" is parsed as an
                                // array of PIN records, anything else as an object carrying an
                                // M-Service message.
                                if (result.startsWith("[")){

                                    val ja = JSONArray(result)

                                    for (i in 0 until ja.length()) {
                                        val jo = ja.getJSONObject(i)

                                        // Each record overwrites pin, message and pin_details
                                        // before dialogAction reads them. With several records,
                                        // one dialog opens per record, and the later records'
                                        // values are left in the fields.
                                        pin = jo.getString("PIN")
                                        message = jo.getString("Message")
                                        // No separator is added here, so message and pin run
                                        // together, unlike the no branch, which inserts a space.
                                        pin_details= "$message$pin${getString(R.string.pinRegistered)}"
                                        dialogAction()
                                    }
                                }

                                else {
                                    // The object form is read only for its M-Service key. That
                                    // text is stored in message first because jsonErrorMessage
                                    // reads the field, not a parameter.
                                    val jObject = JSONObject(result)
                                    message = jObject.getString("M-Service")
                                    val response1 = findViewById<TextView>(R.id.txtresponse1)
                                    response1.text = message
                                    jsonErrorMessage()
                                }
                                println(result)
                            }
                        }

                        // Both branches post to the same registration URL; they differ only in the
                        // registration number, effective date and suffix text.
                        c1.execute("POST", kra_Url_pin_Reg, json.toString())

                    }
                }

            }
            else {
               // Reached when the no radio is checked. Only ID, date of birth and mobile are
               // rechecked here; email and mobile length were checked above.
               if ("${findViewById<TextInputEditText>(R.id.identificationNo).text}" == "") {

                    findViewById<TextInputEditText>(R.id.identificationNo).error = getString(R.string.enterValidKenyanID)
                    findViewById<TextInputEditText>(R.id.identificationNo).requestFocus()
                } else if ("${findViewById<TextInputEditText>(R.id.DOB).text}" == "") {

                    findViewById<TextInputEditText>(R.id.DOB).error = getString(R.string.enterValidDOB)
                    findViewById<TextInputEditText>(R.id.DOB).requestFocus()
                }
                else if ("${findViewById<TextInputEditText>(R.id.editMobile).text}" == "") {

                    findViewById<TextInputEditText>(R.id.editMobile).error = getString(R.string.enterValidMobile)
                    findViewById<TextInputEditText>(R.id.editMobile).requestFocus()
                }
                else {


                    if (findViewById<TextInputEditText>(R.id.identificationNo) != null) {


                        val json = JSONObject()

                        json.put("TaxpayerType", "NKE")
                        json.put("IdentificationNumber", "${findViewById<TextInputEditText>(R.id.identificationNo).text}")
                        json.put("DateOfBirth", "${findViewById<TextInputEditText>(R.id.DOB).text}")
                        json.put("MobileNumber", "${findViewById<TextInputEditText>(R.id.editMobile).text}")
                        json.put("EmailAddress", "${findViewById<TextInputEditText>(R.id.email).text}")
                        json.put("RequestForTOT", Radio_value)
                        // In the no case the business fields are always sent empty, whatever the
                        // hidden inputs still hold.
                        json.put("BusinessRegNumber", "")
                        json.put("EffectiveDate", "")
                        json.put("ishara", kifuli.getHASH2(keys))
                        json.put("version", versions)
                        json.put("lugha", lugha)
                        println("NKE")

                        val identificationNo= "${findViewById<TextInputEditText>(R.id.identificationNo).text}"
                        println(identificationNo)
                        val dob= "${findViewById<TextInputEditText>(R.id.DOB).text}"
                        println(dob)
                        val email= "${findViewById<TextInputEditText>(R.id.email).text}"
                        println(email)
                        val businessRegNo= "${findViewById<TextInputEditText>(R.id.editBusinessRegNo).text}"
                        println(businessRegNo)

                        /// progress bar /////
                        val progressBariT1 = findViewById<ProgressBar>(R.id.progressBariT1)
                        progressBariT1.visibility = View.VISIBLE

                        // Same reply handling as the yes branch, except pin_details uses the
                        // pinNotRegistered suffix and a space between message and pin.
                        val c1 = HttpTask1 { result ->
                          val progressBariT1 = findViewById<ProgressBar>(R.id.progressBariT1)
                            progressBariT1.visibility = View.INVISIBLE

                            if (result == null) {
                               val response1 = findViewById<TextView>(R.id.txtresponse1)
                                response1.text = getString(R.string.connectionEror)
                            } else {

                                if (result.startsWith("[")){

                                    val ja = JSONArray(result)

                                    for (i in 0 until ja.length()) {
                                        val jo = ja.getJSONObject(i)

                                        pin = jo.getString("PIN")
                                        message = jo.getString("Message")
                                        // Example: message "Ok" and pin "A1" give "Ok A1" followed
                                        // by the localized pinNotRegistered text.
                                        pin_details = "$message $pin${getString(R.string.pinNotRegistered)}"
                                        dialogAction()
                                    }
                                }
                                else {

                                    val jObject = JSONObject(result)
                                    message = jObject.getString("M-Service")
                                    val response1 = findViewById<TextView>(R.id.txtresponse1)
                                    response1.text = message
                                    jsonErrorMessage()
                                }
                                println(result)
                            }
                        }

                        // Same URL and method as the yes branch.
                        c1.execute("POST", kra_Url_pin_Reg, json.toString())

                    }
                }

            }
        }

    }

    /**
     * Shows whatever is in message, so callers assign it first. Cancelable is off, so only the OK
     * button closes the dialog.
     */
    fun jsonErrorMessage() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.Ok)) { dialogInterface, _ -> dialogInterface.dismiss() }

        val alert = builder.create()
        alert.setTitle(getString(R.string.mserviceTitle))
        alert.setIcon(R.drawable.images)
        alert.show()
    }

    /**
     * Reads pin_details and pin, so it runs only after a PIN reply has set them. The cancel button
     * just closes the dialog, and sign-up starts the account verification request.
     */
    fun dialogAction() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(pin_details).setCancelable(false)
            .setPositiveButton(getString(R.string.signup)) { dialog, _ ->

                dialog.dismiss()

                // A fresh token from kifuli.random is sent with the PIN on each sign-up press.
                val genRan = kifuli.random.toString()

                val json1 = JSONObject()
                json1.put("pin", pin)
                json1.put("token", genRan)
                json1.put("ishara", kifuli.getHASH2(keys))
                json1.put("version", versions)
                json1.put("lugha", lugha)
                ///  progress bar ///
                 val progressBariT1 = findViewById<ProgressBar>(R.id.progressBariT1)
                progressBariT1.visibility = View.VISIBLE
                val c1 = HttpTask1 { result ->

                val progressBariT1 = findViewById<ProgressBar>(R.id.progressBariT1)
                  progressBariT1.visibility = View.INVISIBLE
                    // With no reply, the PIN/ID prompt text is shown here rather than the
                    // connection error used by the registration calls.
                    if (result == null) {
                        val response1 = findViewById<TextView>(R.id.txtresponse1)
                        response1.text = getString(R.string.enterValidPINID)
                    } else try {
                        // Any reply but an array of records is shown as a connection error.
                        val ja = JSONArray(result)

                        for (i in 0 until ja.length()) {
                            val jo = ja.getJSONObject(i)

                            // user_pin is the variable imported from landing, so this assignment
                            // is visible outside this activity. Each record's login and user
                            // values, plus pin, email and mobile, go to register as extras.
                            user_pin = jo.getString("login")
                            val useraccount = jo.getString("user")

                            val xintent = Bundle()
                            xintent.putString("input_AccountNumber", user_pin)
                            xintent.putString("input_AccontName", useraccount)
                            xintent.putString("input_userInput", pin)
                            xintent.putString("input_email", "${findViewById<TextInputEditText>(R.id.email).text}")
                            xintent.putString("input_phone", "${findViewById<TextInputEditText>(R.id.editMobile).text}")

                            // Extras use the keys input_AccountNumber, input_AccontName,
                            // input_userInput, input_email and input_phone exactly as spelled;
                            // register must read the same names.
                            val intentput =  Intent(this, register::class.java)
                            intentput.putExtra("input_AccountNumber", user_pin)
                            intentput.putExtra("input_AccontName", useraccount)
                            intentput.putExtra("input_userInput", pin)
                            intentput.putExtra("input_email", "${findViewById<TextInputEditText>(R.id.email).text}")
                            intentput.putExtra("input_phone", "${findViewById<TextInputEditText>(R.id.editMobile).text}")

                            startActivity(intentput)
                            // finish() removes this form, so going back from register does not
                            // return to it.
                            finish()
                        }
                          // Runs after the loop in every case, so an empty array leaves the user
                          // here with the PIN/ID prompt and no navigation.
                          val response1 = findViewById<TextView>(R.id.txtresponse1)
                        response1.text = getString(R.string.enterValidPINID)
                        println(result)
                    } catch (e: JSONException) {
                        findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.connectionEror)
                    }
                }

                c1.execute("POST", kra_Url_user_verify, json1.toString())
            }

            .setNeutralButton(getString(R.string.CANCEL)) { dialog, _ -> dialog.cancel() }
        // Built and shown after both button handlers are attached. Cancelable is off, so the
        // dialog closes only through its buttons.
        val alert = builder.create()
        alert.setTitle(getString(R.string.mserviceTitle))
        alert.setIcon(R.drawable.images)
        alert.show()
        // The PIN text is also left on the form, so it stays visible after the dialog is
        // dismissed.
        val response1 = findViewById<TextView>(R.id.txtresponse1)
        response1.text = pin_details
    }

    /**
     * Every touch hides the soft keyboard when a view has focus, before normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        // The touch is still passed on, so tapping another field both hides the keyboard and
        // focuses that field.
        return super.dispatchTouchEvent(ev)
    }

///DOUBLE CLICK///
    class OnSingleClickListener(private val block: () -> Unit) : View.OnClickListener {
        /**
         * Kept per listener instance, so each view's guard is independent. Starting at 0 lets the
         * first click through.
         */
        private  var lastClickTime: Long = 0
        override fun onClick(v: View) {
            // Clicks within 1000 ms of the last accepted click are dropped. Example: accepted at
            // 5000 ms, then a click at 5600 ms is ignored and one at 6000 ms runs.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
            lastClickTime = SystemClock.elapsedRealtime()
            block()
        }
    }

    /**
     * Extension used only by the two date fields to attach the guard above.
     */
    fun View.setOnSingleClickListener(block: () -> Unit) {
        setOnClickListener(OnSingleClickListener(block))
    }

    /**
     * Back always opens landing and finishes this screen instead of returning to whatever screen
     * came before it.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, landing::class.java))
        finish()
    }

    private fun showChangeLanguageDialog() {

        // The list order matters: index 0 maps to "sw" and index 1 to "en" in the handler below.
        val listItems = arrayOf<CharSequence>("Kiswahili", "English")
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setTitle(getString(R.string.chooseLanguage))
        // Passing -1 shows no item preselected, so a choice is always an explicit tap.
        mBuilder.setSingleChoiceItems(listItems, -1) { dialog, which ->

            if (which == 0) {

                setLocate("sw")
                // recreate() rebuilds the activity so the layout is inflated again with the new
                // locale's strings. The form contents are re-created with it.
                recreate()
            }
            else if (which == 1) {

                setLocate("en")
                recreate()
            }

            dialog.dismiss()
        }
        val mDialog = mBuilder.create()
        mDialog.setTitle(getString(R.string.mserviceTitle))
        mDialog.setIcon(R.drawable.images)
        mDialog.show()
    }


    /**
     * Applies the locale to the base context resources, keeps lugha in step with it, and saves the
     * code so loadLocate can restore it on the next onCreate.
     */
    private fun setLocate(Lang: String) {

        val locale = Locale(Lang)
        Locale.setDefault(locale)
        val config = Configuration()
        // Only "sw" and "en" change lugha; any other saved code leaves it at its current value.
        if (Lang == "sw"){
            lugha = "1"
            println("lugha sw")
            println(lugha)
        }else if (Lang == "en"){
            lugha = "0"
            println("lugha en")
            println(lugha)

        }
        config.locale = locale
        // Updates the base context's resources in place, which is why onCreate calls this before
        // inflating the layout.
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        // apply() writes asynchronously, and the stored "My_Lang" value is what loadLocate reads
        // back.
        val editor = getSharedPreferences("Settings", MODE_PRIVATE).edit()
        editor.putString("My_Lang", Lang)
        editor.apply()
    }

    // load language saved in shared Preferences
    private fun loadLocate() {
        // Reads the same "Settings" file and "My_Lang" key that setLocate writes.
        val sharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE)
        // When nothing has been saved, the device's language stays and lugha keeps its initial
        // "0".
        val language = sharedPreferences.getString("My_Lang", "")
        if (!language.isNullOrEmpty()) {
            setLocate(language)
        }
    }

}
