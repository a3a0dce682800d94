/*
 * Collects a Kenyan taxpayer's ID number, date of birth, email, mobile number and a yes/no choice,
 * plus a business registration number and effective date when the choice is yes. It checks them in
 * a fixed order and posts them as JSON to kra_Url_pin_Reg through HttpTask1. A JSON array reply
 * fills the pin, message and pin_details fields and opens a dialog whose Signup button calls
 * registerUser, which posts that PIN with a random token to kra_Url_user_verify and starts the
 * register activity for each returned account. A JSON object reply is shown through its
 * "M-Service" text. The chosen language is saved in shared preferences, reloaded before the layout
 * inflates, and sent as lugha with every request.
 */
package ke.co.kramservice.newPin

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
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
import androidx.core.os.bundleOf

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.Calendar
import java.util.Locale

import ke.co.kramservice.R
import ke.co.kramservice.landing.user_pin
import ke.co.kramservice.landing.landing
import ke.co.kramservice.landing.register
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
 * Holds the state shared by the submit handler, the two reply dialogs and registerUser. The
 * lateinit fields are assigned only inside HttpTask1 callbacks, so dialogAction, jsonErrorMessage
 * and registerUser may only run after a reply has filled the field they read.
 */
class kenyan : AppCompatActivity() {
    /**
     * Set from the "PIN" of each element of an array reply; registerUser sends it and passes it on
     * as input_userInput, so with several elements it holds the last one.
     */
    lateinit var pin: String
    /**
     * Holds either the "Message" of an array element or the "M-Service" text of an object reply;
     * jsonErrorMessage shows whichever was stored last.
     */
    lateinit var message: String
    /**
     * Text shown by dialogAction, built from message and pin plus the pinRegistered string on the
     * Yes path or the pinNotRegistered string on the No path.
     */
    lateinit var pin_details: String
    /**
     * Written only by the RadioGroup listener as "yes" or "no" and sent as RequestForTOT; it stays
     * empty until a button is checked, and submission does not go on while none is.
     */
    var Radio_value: String = ""
    /**
     * Supplies the ishara value through getHASH2(keys) for every request and the random token in
     * registerUser.
     */
    val kifuli = Kifuli()

    /**
     * Language code sent as "lugha" in each request; setLocate makes it "1" for "sw" and "0" for
     * "en".
     */
    var lugha: String = "0"

    // Calander instance
    val c: Calendar = Calendar.getInstance()

    // Get current year, month and day.
    val year: Int = c.get(Calendar.YEAR)
    /**
     * Calendar months start at 0, so January is 0; DatePickerDialog takes the same zero-based
     * month, so the value is passed to it unchanged.
     */
    val month: Int = c.get(Calendar.MONTH)
    /**
     * Read once when the activity is constructed, so both pickers open on that day even if the
     * screen stays open past midnight.
     */
    val day: Int = c.get(Calendar.DAY_OF_MONTH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView so the layout inflates with the saved locale and lugha
        // is set before any request.
        loadLocate()
        setContentView(R.layout.activity_kenyan)

        // call for change languages alet message
        findViewById<TextView>(R.id.txtlang).setOnClickListener {
            // Picking a language recreates the activity, so this onCreate runs again under the new
            // locale.
            showChangeLanguageDialog()
        }
        // Inside the picker lambda below, the year parameter shadows the year field, so the chosen
        // year, not the current one, is written into the field.
        val txtDOB = findViewById<EditText>(R.id.DOB)
        val effDate  = findViewById<EditText>(R.id.editEffectiveDate)

        //pick date of birth user input Action
        txtDOB.setOnSingleClickListener {
            // Launch Date Picker Dialog
            val dpd = DatePickerDialog(
                this, { view, year, monthOfYear, dayOfMonth ->
                    val mnth = monthOfYear + 1
                    // monthOfYear is zero-based, hence the +1. Example: 5 March 2001 arrives as
                    // monthOfYear 2, becomes mnth 3 and is padded to "03".
                    var myMnth: String? = null

                    // mnth + 1 <= 10 holds exactly when mnth is 9 or less, so single-digit months
                    // get a leading zero and months 10 to 12 are kept as they are.
                    myMnth = if (mnth + 1 <= 10) {
                        "0" + (mnth)
                    } else {
                        mnth.toString() + ""
                    }

                    // The same rule applies to the day: 1 to 9 are padded, so 5 becomes "05" and
                    // the field reads "05-03-2001", day-month-year joined by dashes.
                    val formatedDay = if (dayOfMonth + 1 <= 10) {
                        "0" + dayOfMonth
                    } else {
                        dayOfMonth.toString() + ""
                    }

                    // Display Selected date in text box
                    txtDOB.setText(
                        "" + formatedDay + "-" + myMnth + "-"
                                + year
                    )
                }, year, month, day
            )
            // Each click builds a new dialog that starts at the date read when the activity was
            // created, not at the date already in the field.
            dpd.show()
        }
        //pick effective date user input Action
        effDate.setOnSingleClickListener {
            // Same picker and day-month-year formatting as the date of birth, writing into the
            // effective date field, which is only visible while Yes is chosen.
            val dpd = DatePickerDialog(
                this, { view, year, monthOfYear, dayOfMonth ->
                    val mnth = monthOfYear + 1
                    var myMnth: String? = null

                    // Example: 12 October arrives as monthOfYear 9; mnth 10 fails the test (11 >
                    // 10) and is written as "10".
                    myMnth = if (mnth + 1 <= 10) {
                        "0" + (mnth)
                    } else {
                        mnth.toString() + ""
                    }

                    // Example: day 10 gives 11 <= 10, which is false, so it stays "10"; day 9
                    // gives "09".
                    val formatedDay = if (dayOfMonth + 1 <= 10) {
                        "0" + dayOfMonth
                    } else {
                        dayOfMonth.toString() + ""
                    }

                    // Display Selected date in text box
                    effDate.setText(
                        "" + formatedDay + "-" + myMnth + "-"
                                + year
                    )
                }, year, month, day
            )
            dpd.show()
        }

        // layer6 and layer7 wrap the business registration number and effective date; the radio
        // button listeners below show or hide them together with their inner fields.
        val businessRegNumberLayout = findViewById<TextInputLayout>(R.id.layer6)
        val effectiveDateLayout = findViewById<TextInputLayout>(R.id.layer7)

        // keep track of whether yes or no is selected
        val group = findViewById<RadioGroup>(R.id.Group_Radio)

        // Because of the safe call, no listener is set if the layout lacks this group. Any id
        // other than the Yes button, including -1 when the check is cleared, is stored as "no".
        group?.setOnCheckedChangeListener { group, checkedId ->
            Radio_value = if (R.id.radioBtnYes == checkedId) {
                "yes"
            } else {
                "no"
            }
        }
        // Yes selected: show business registration number and effective date
        val button = findViewById<RadioButton>(R.id.radioBtnYes)

        // Clicking Yes also clears txtresponse1, which holds the prompt shown when submit is
        // pressed with no choice made.
        button.setOnClickListener {
            findViewById<TextView>(R.id.txtresponse1).text = ""
            businessRegNumberLayout.visibility = View.VISIBLE
            val text2 = findViewById<TextInputEditText>(R.id.editBusinessRegNo)
            text2.visibility = View.VISIBLE
            effectiveDateLayout.visibility = View.VISIBLE
            val text3 = findViewById<TextInputEditText>(R.id.editEffectiveDate)
            text3.visibility = View.VISIBLE

        }
        // No selected: hide business registration number and effective date

        findViewById<RadioButton>(R.id.radioBtnNo).setOnClickListener {

            // GONE removes the space the fields took. Whatever was typed in them stays but is not
            // sent on the No path, which posts empty strings for both.
            businessRegNumberLayout.visibility = View.GONE
            val text2 = findViewById<TextInputEditText>(R.id.editBusinessRegNo)
            text2.visibility = View.GONE
            effectiveDateLayout.visibility = View.GONE
            val text3 = findViewById<TextInputEditText>(R.id.editEffectiveDate)
            text3.visibility = View.GONE
        }

        // Get data to be Submited
        findViewById<Button>(R.id.btnVerify).setOnClickListener {
            // The checks run in a fixed order and stop at the first failure, which gets an error
            // and focus, and nothing is sent: ID, date of birth, empty email, email pattern, empty
            // mobile, mobile under 8 characters, and then a radio choice.
            val identificationNo = findViewById<TextInputEditText>(R.id.identificationNo)
            if (identificationNo.text.toString() == "") {

               identificationNo.setError(getString(R.string.enterValidKenyanID))
                identificationNo.requestFocus()
            }
           else{
                val dob = findViewById<TextInputEditText>(R.id.DOB)
               if (dob.text.toString() == "") {

                    dob.setError(getString(R.string.enterValidDOB))
                    dob.requestFocus()
                }
                else{
                    val email = findViewById<TextInputEditText>(R.id.email)
                    if (email.text.toString() == "") {
                        email.setError(getString(R.string.enterValidEmail))
                        email.requestFocus()
                    }
                    else{

                        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email.text.toString()).matches()) {
                            email.setError(getString(R.string.invalidEmail))
                            email.requestFocus()
                        }else {

                            val mobile = findViewById<TextInputEditText>(R.id.editMobile)

                            when {
                                mobile.text.toString() == "" -> {

                                    mobile.setError(getString(R.string.enterValidMobile))
                                    mobile.requestFocus()

                                }
                                // Only length is tested. "0712345" has 7 characters and gets
                                // enterCorrectChars, while any text of 8 or more characters
                                // passes.
                                mobile.text!!.length < 8 -> {
                                   mobile.setError(getString(R.string.enterCorrectChars))
                                    mobile.requestFocus()
                                }
                                else -> {
                                    // -1 means no button is checked. A RadioGroup has no error
                                    // display, so the prompt goes to txtresponse1 instead.
                                    if (findViewById<RadioGroup>(R.id.Group_Radio).checkedRadioButtonId == -1) {
                                       val view=findViewById<TextView>(R.id.txtresponse1)
                                        view.text=getString(R.string.selectObligationDetails)
                                        val radioGroup=findViewById<RadioGroup>(R.id.Group_Radio)
                                        radioGroup.requestFocus()
                                        // no radio buttons are checked
                                    } else {

                                        // button is the Yes RadioButton found earlier. On this
                                        // path the business registration number and effective date
                                        // must also be filled before posting.
                                        if (button.isChecked) {
                                            val identity = findViewById<TextInputEditText>(R.id.identificationNo)

                                            if (identity.text.toString() == "") {

                                                identity.setError(getString(R.string.enterValidKenyanID))
                                                identity.requestFocus()

                                            }else{

                                                val mobile1 = findViewById<TextInputEditText>(R.id.editMobile)

                                                if (mobile1.text.toString() == "") {

                                                    mobile1.setError(getString(R.string.enterValidMobile))
                                                    mobile1.requestFocus()

                                                }
                                                else{

                                                    val brn = findViewById<TextInputEditText>(R.id.editBusinessRegNo)

                                                    // Required only on the Yes path.
                                                    if (brn.text.toString() == "") {

                                                        brn.setError(getString(R.string.enterValidBRN))
                                                        brn.requestFocus()
                                                    }
                                                    else{
                                                        val eff = findViewById<TextInputEditText>(R.id.editEffectiveDate)

                                                        // The effective date error reuses the effectiveDate
                                                        // string as its message.
                                                        if (eff.text.toString() == "") {
                                                            eff.setError(getString(R.string.effectiveDate))
                                                            eff.requestFocus()

                                                        }


                                                        else{


                                                            if (findViewById<TextInputEditText>(R.id.identificationNo) != null) {

                                                                // Add user input to json object and post it as request
                                                                val mpostData = JSONObject()
                                                                // Both branches send the same keys to
                                                                // kra_Url_pin_Reg, so BusinessRegNumber and
                                                                // EffectiveDate are always present in the body.
                                                                mpostData.put("TaxpayerType", "KE")
                                                                val txtusername =
                                                                    findViewById<TextInputEditText>(R.id.identificationNo)
                                                                mpostData.put(
                                                                    "IdentificationNumber",
                                                                    txtusername.text.toString()
                                                                )

                                                                val txtdob = findViewById<TextInputEditText>(R.id.DOB)
                                                                mpostData.put("DateOfBirth", txtdob.text.toString())

                                                                val txtmobile =
                                                                    findViewById<TextInputEditText>(R.id.editMobile)
                                                                mpostData.put("MobileNumber", txtmobile.text.toString())

                                                                val txtemail = findViewById<TextInputEditText>(R.id.email)
                                                                mpostData.put("EmailAddress", txtemail.text.toString())

                                                                mpostData.put("RequestForTOT", Radio_value)

                                                                val txtbrn =
                                                                    findViewById<TextInputEditText>(R.id.editBusinessRegNo)
                                                                mpostData.put("BusinessRegNumber", txtbrn.text.toString())

                                                                val txtEffDate =
                                                                    findViewById<TextInputEditText>(R.id.editEffectiveDate)
                                                                mpostData.put("EffectiveDate", txtEffDate.text.toString())


                                                                // ishara, version and lugha are added to the body in
                                                                // both submit branches and in registerUser.
                                                                mpostData.put("ishara", kifuli.getHASH2(keys))
                                                                mpostData.put("version", versions)
                                                                mpostData.put("lugha", lugha)
                                                                // The bar is shown before the request and hidden
                                                                // first thing in the callback, whatever the outcome.
                                                                findViewById<ProgressBar>(R.id.progressBariT1).visibility =
                                                                    View.VISIBLE
                                                                // The callback gets the reply as a String or null,
                                                                // and null is shown as a connection error.
                                                                val httpGetTask = HttpTask1 { json ->

                                                                    findViewById<ProgressBar>(R.id.progressBariT1).visibility =
                                                                        View.INVISIBLE

                                                                    // This branch shows a fixed English text, while the
                                                                    // No branch uses the connectionEror resource.
                                                                    if (json == null) {
                                                                        findViewById<TextView>(R.id.txtresponse1).setText("System connection error")
                                                                    } else {
                                                                        // Only the first character decides the shape. A
                                                                        // reply starting with "[" is read as an array of
                                                                        // objects with "PIN" and "Message", and anything
                                                                        // else as an object with "M-Service".
                                                                        if (json.startsWith("[")) {

                                                                            var jsonArray = JSONArray(json)

                                                                            // Each element overwrites pin, message and
                                                                            // pin_details and opens its own dialog, so several
                                                                            // elements stack dialogs, and Signup in any of them
                                                                            // uses the last PIN.
                                                                            for (i in 0..jsonArray.length() - 1) {
                                                                                var jsonobject = jsonArray.getJSONObject(i)
                                                                                pin =
                                                                                    jsonobject.getString("PIN")

                                                                                message = jsonobject.getString("Message")
                                                                                // Two spaces separate message, PIN and the
                                                                                // pinRegistered text here.
                                                                                pin_details =
                                                                                    "${message}  ${pin}  ${getString(R.string.pinRegistered)}"
                                                                                dialogAction()

                                                                            }
                                                                        } else {
                                                                            // An object reply is shown both in a dialog and in
                                                                            // txtresponse1.
                                                                            val mydata = JSONObject((json))
                                                                            message = (mydata.getString("M-Service"))
                                                                            jsonErrorMessage()
                                                                            findViewById<TextView>(R.id.txtresponse1).setText(
                                                                                message
                                                                            )
                                                                        }
                                                                        // Prints the raw reply to standard output.
                                                                        println(json)
                                                                    }
                                                                }
                                                                // The arguments are method, URL and body, the same
                                                                // order used for every HttpTask1 call in this class.
                                                                httpGetTask.execute(
                                                                    "POST",
                                                                    kra_Url_pin_Reg,
                                                                    mpostData.toString()
                                                                )
                                                            }

                                                        }

                                                    }
                                                }

                                            }


                                        } else {
                                            // No path: the same fields are checked again, and the
                                            // business registration number and effective date are
                                            // not required.
                                            val identity = findViewById<TextInputEditText>(R.id.identificationNo)
                                            if (identity.text.toString() == "") {

                                                identity.setError(getString(R.string.enterValidKenyanID))
                                                identity.requestFocus()

                                            }
                                            else{

                                                val dob = findViewById<TextInputEditText>(R.id.DOB)
                                                if (dob.text.toString() == "") {

                                               dob.setError(getString(R.string.enterValidDOB))
                                                    dob.requestFocus()
                                                }
                                                else{
                                                    val email = findViewById<TextInputEditText>(R.id.email)
                                                    if (email.text.toString() == "") {

                                                     email.setError(getString(R.string.enterValidEmail))
                                                        email.requestFocus()
                                                    }
                                                    else{

                                                        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email.text.toString()).matches()) {
                                                            email.setError(getString(R.string.invalidEmail))
                                                            email.requestFocus()
                                                        }
                                                        else{
                                                            val mobileNo = findViewById<TextInputEditText>(R.id.editMobile)

                                                            if (mobileNo.text.toString() == "") {
                                                                mobileNo.setError(getString(R.string.enterValidMobile))
                                                                mobileNo.requestFocus()
                                                            }
                                                            else{




                                                                if (findViewById<TextInputEditText>(R.id.identificationNo) != null) {

                                                                    // Add user input to json object and post it as request
                                                                    val mpostData = JSONObject()



                                                                    mpostData.put("TaxpayerType", "KE")
                                                                    val txtusername =
                                                                        findViewById<TextInputEditText>(R.id.identificationNo)
                                                                    mpostData.put(
                                                                        "IdentificationNumber",
                                                                        txtusername.text.toString()
                                                                    )

                                                                    val txtdob = findViewById<TextInputEditText>(R.id.DOB)
                                                                    mpostData.put(
                                                                        "DateOfBirth",
                                                                        txtdob.text.toString()
                                                                    )

                                                                    val txtmobile =
                                                                        findViewById<TextInputEditText>(R.id.editMobile)
                                                                    mpostData.put(
                                                                        "MobileNumber",
                                                                        txtmobile.text.toString()
                                                                    )

                                                                    val txtemail =
                                                                        findViewById<TextInputEditText>(R.id.email)
                                                                    mpostData.put("EmailAddress", txtemail.text.toString())

                                                                    mpostData.put("RequestForTOT", Radio_value)

                                                                    // Sent as empty strings so the body carries the same
                                                                    // keys as on the Yes path.
                                                                    mpostData.put("BusinessRegNumber", "")

                                                                    mpostData.put("EffectiveDate", "")


                                                                    mpostData.put("ishara", kifuli.getHASH2(keys))
                                                                    mpostData.put("version", versions)
                                                                    mpostData.put("lugha", lugha)
                                                                    findViewById<ProgressBar>(R.id.progressBariT1).visibility =
                                                                        View.VISIBLE
                                                                    val httpGetTask =
                                                                        HttpTask1 { json ->

                                                                            findViewById<ProgressBar>(R.id.progressBariT1).visibility =
                                                                                View.INVISIBLE

                                                                            if (json == null) {
                                                                                findViewById<TextView>(R.id.txtresponse1).setText(
                                                                                    getString(R.string.connectionEror)
                                                                                )
                                                                            } else {
                                                                                if (json.startsWith("[")) {

                                                                                    var jsonArray = JSONArray(json)
                                                                                    for (i in 0..jsonArray.length() - 1) {
                                                                                        var jsonobject =
                                                                                            jsonArray.getJSONObject(i)
                                                                                        pin =
                                                                                            jsonobject.getString("PIN")

                                                                                        message =
                                                                                            jsonobject.getString("Message")
                                                                                        // Here the pinNotRegistered text is appended
                                                                                        // directly after the PIN with no space between them.
                                                                                        pin_details =
                                                                                            "${message}" + " " + pin+getString(R.string.pinNotRegistered)
                                                                                        dialogAction()
                                                                                    }
                                                                                } else {
                                                                                    val mydata = JSONObject((json))
                                                                                    message = (mydata.getString("M-Service"))
                                                                                    findViewById<TextView>(R.id.txtresponse1).setText(
                                                                                        message
                                                                                    )
                                                                                    jsonErrorMessage()
                                                                                }
                                                                                println(json)
                                                                            }
                                                                        }
                                                                    httpGetTask.execute(
                                                                        "POST",
                                                                        kra_Url_pin_Reg,
                                                                        mpostData.toString()
                                                                    )
                                                                }
                                                            }

                                                        }

                                                    }
                                                }


                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    //  Error Message
    internal fun jsonErrorMessage() {
        // Shows the current message field. setCancelable(false) means back or an outside tap will
        // not close the dialog; only OK dismisses it.
        val builder = AlertDialog.Builder(this)
        builder.setMessage("$message").setCancelable(false).setPositiveButton(
            getString(R.string.Ok)
        ) { dialog, _ ->
            dialog.dismiss()

        }
        // Create the alert dialog using alert dialog builder
        val alertDialoss = builder.create()
        // Set the title for alert dialog
        alertDialoss.setTitle(getString(R.string.mserviceTitle))
        alertDialoss.setIcon(R.drawable.images)
        // Finally, display the alert dialog
        alertDialoss.show()

    }

// New details Returned
internal fun dialogAction() {

       // Not cancelable. Signup dismisses the dialog and calls registerUser, and Cancel only
       // closes it.
       val builder = AlertDialog.Builder(this)
       builder.setMessage(pin_details).setCancelable(false).setPositiveButton(
           getString(R.string.signup)
       ) { dialog, _ ->
           dialog.dismiss()
           // registerUser reads the pin field when it runs, so it uses whatever value the last
           // reply stored.
           registerUser()
       }.setNeutralButton(
           getString(R.string.CANCEL)
       ) { dialog, _ -> dialog.cancel() }

       // Create the alert dialog using alert dialog builder
       val alertDialoss = builder.create()
       // Set the title for alert dialog
       alertDialoss.setTitle(getString(R.string.mserviceTitle))
       alertDialoss.setIcon(R.drawable.images)
       // Finally, display the alert dialog
       alertDialoss.show()
   // show() does not block, so this text is set at once and stays on screen after the dialog
   // closes.
   findViewById<TextView>(R.id.txtresponse1).setText(pin_details)
   }

// Extract login credential from sever Response

private fun registerUser()
{
    // A fresh random token for each signup attempt, sent with the PIN to kra_Url_user_verify.
    val token = kifuli.getRandom().toString()

    // The body carries only the PIN and token, plus the same ishara, version and lugha values as
    // the submit request.
    val mpostData = JSONObject().apply {
        put("pin", pin)
        put("token", token)
        put("ishara", kifuli.getHASH2(keys))
        put("version", versions)
        put("lugha", lugha)
    }
    // Shown before the request and hidden at the start of the callback, as in the submit flow.
    findViewById<ProgressBar>(R.id.progressBariT1).visibility = View.VISIBLE
    val httpGetTask = HttpTask1 { json ->


        findViewById<ProgressBar>(R.id.progressBariT1).visibility = View.INVISIBLE
        // A null reply is shown as connectionEror; any other reply goes through the try block.
        if (json == null) {
            findViewById<TextView>(R.id.txtresponse1).setText(getString(R.string.connectionEror))
        } else try {
            // This response is parsed as an array whose elements need "login" and "user"; any
            // other reply is shown as a connection error.
            // user_pin is shared outside this class and ends up holding the last element's login.
            var jsonArray = JSONArray(json)
            // One register activity is started per element, each with that element's login and
            // user.
            for (i in 0..jsonArray.length() - 1) {
                var jsonobject = jsonArray.getJSONObject(i)
                // getString throws JSONException when a key is missing, which lands in the catch
                // below; activities already started for earlier elements stay open.
                val output = jsonobject.getString("login")
                user_pin = output
                val user = jsonobject.getString("user")
                val bundle = bundleOf(
                    "input_AccountNumber" to user_pin,
                    "input_AccontName" to user,
                    "input_userInput" to pin,
                    "input_email" to findViewById<TextInputEditText>(R.id.email).text.toString(),
                    "input_phone" to findViewById<TextInputEditText>(R.id.editMobile).text.toString()
                )
                // The receiving activity must read these exact keys, including the spelling
                // input_AccontName. Email and phone are read from the fields when the reply
                // arrives, not when the request was sent.
                val intent = Intent(this, register::class.java)
                intent.putExtra("input_AccountNumber", user_pin)
                intent.putExtra("input_AccontName", user)
                intent.putExtra("input_userInput", pin)
                intent.putExtra("input_email", findViewById<TextInputEditText>(R.id.email).text.toString())
                intent.putExtra("input_phone", findViewById<TextInputEditText>(R.id.editMobile).text.toString())
                startActivity(intent)


            }
            // Set after the loop for any array, including an empty one where no activity starts.
            findViewById<TextView>(R.id.txtresponse1).setText(getString(R.string.enterValidPINDetails))
            println(json)
        } catch (e: JSONException) {
            findViewById<TextView>(R.id.txtresponse1).setText(getString(R.string.connectionEror))
        }


    }

    httpGetTask.execute("POST", kra_Url_user_verify, mpostData.toString())
}

    /**
     * Runs before any view gets the touch. Whenever a view has focus the keyboard is hidden, and
     * the event is then passed on normally, so taps still reach fields and buttons.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (currentFocus != null) {
            val inputMethodManager: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    // Used to Prevent onClick Event to be fired more than once in short time span
    fun View.setOnSingleClickListener(block: () -> Unit) {
        // This extension is defined inside the activity, so it can only be used here. Each call
        // makes a new listener with its own timer, so the two date fields are throttled
        // separately.
        this.setOnClickListener(OnSingleClickListener(block))
    }

    /**
     * Nested, not inner, so it keeps no reference to the activity.
     */
    class OnSingleClickListener(private val block: () -> Unit) : View.OnClickListener {
        /**
         * Starts at 0, and elapsedRealtime counts from boot, so the first click passes unless the
         * device booted less than a second ago.
         */
        private var lastClickTime : Long = 0
        override fun onClick(view: View) {
            // this calculates elapsed time since last click event fired
            val elapsedTime = SystemClock.elapsedRealtime() - lastClickTime
            // this checks if elapsed time is less than 1000ms
            // if so, this prevents onClick to be registered
            if (elapsedTime < 1000) {
                // A dropped click does not move lastClickTime. Example: with a click accepted at
                // 5000 ms, one at 5600 is dropped (600 < 1000) and one at 6100 runs (1100).
                return
            }
            // At this point, we have a valid onClick event
            lastClickTime = SystemClock.elapsedRealtime()
            // The block runs inside onClick on the UI thread; here it opens a date picker.
            block.invoke()
        }
    }

    /**
     * Instead of the default back behaviour, opens landing and finishes this activity.
     */
    override fun onBackPressed() {
        val intent = Intent(this, landing::class.java)
        startActivity(intent)
        finish()
    }
    // display language option
    private fun showChangeLanguageDialog() {
        // Index 0 is Kiswahili and index 1 is English; the click handler matches on these indices.
        val listItems = arrayOf("Kiswahili", "English")
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setTitle(getString(R.string.chooseLanguage))
        // -1 means no item is preselected. Picking one saves the language and recreates the
        // activity, whose onCreate reads it back through loadLocate.
        mBuilder.setSingleChoiceItems(listItems, -1) { dialog, which ->
            if (which == 0) {
                //Slang
                setLocate("sw")
                recreate()
            } else if (which == 1) {
                //Elang
                setLocate("en")
                recreate()

            }
            dialog.dismiss()
        }

        // Create the alert dialog using alert dialog builder
        val dialog = mBuilder.create()
        // Set the alert dialog title
        dialog.setTitle(getString(R.string.mserviceTitle))
        dialog.setIcon(R.drawable.images)
        // Finally,display the alert dialog on app interface
        dialog.show()
    }

    /**
     * Applies Lang as the default locale and to the base context's resources, maps it to lugha,
     * and saves it under My_Lang in the "Settings" preferences that loadLocate reads.
     */
    private fun setLocate(Lang: String) {
        val locale: Locale = Locale(Lang)
        Locale.setDefault(locale)
        val config: Configuration = Configuration()
        // Only "sw" and "en" change lugha; any other value leaves it as it was.
        if (Lang == "sw") {
            lugha = "1"
            println("lugha sw")
            println(lugha)
        }
        else if (Lang == "en") {
            lugha = "0"
            println("lugha en")
            println(lugha)
        }
        config.locale = locale
        // Updates the base context's resources with a fresh Configuration that carries only this
        // locale. Views already inflated keep their text until the activity is recreated.
        baseContext.resources.updateConfiguration(
            config,
            baseContext.resources.displayMetrics
        )
        //save data to shared prefernces
        val editor = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
        // apply() writes to disk in the background, but the value is already in memory for the
        // getString in loadLocate after recreate.
        editor.putString("My_Lang", Lang)
        editor.apply()
    }

    //load languages data
    private fun loadLocate() {
        // Uses the same "Settings" file and My_Lang key that setLocate writes.
        val pref = getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // When nothing was saved, the device's language stays and lugha keeps its initial "0".
        val language = pref.getString("My_Lang", "")
        if (!language.isNullOrEmpty()) {
            // setLocate also sets lugha here and saves the same value again.
            setLocate(language)
        }
    }
}
