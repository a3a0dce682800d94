/*
 * Runs the PIN and password sign-in screen: it compares a hash of the entered password with what
 * the server returns, and routes to MainActivity, sign-up, password-change, forgot and register
 * screens. Every request body is built in the one shared json field, which each path fills with
 * put before handing json.toString() to HttpTask1, so a key an earlier request left stays unless
 * overwritten. Replies take three shapes everywhere: null means no connection, text starting with
 * "[" is a JSON array of account records, and anything else is parsed as an object carrying an
 * "M-Service" message. The chosen language is saved in the "Settings" preferences and mirrored in
 * lugha.
 */
package ke.co.kramservice.landing

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText

import java.util.Locale

import ke.co.kramservice.R
import ke.co.kramservice.newPin.alian
import ke.co.kramservice.newPin.kenyan
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.Kifuli
import ke.co.kramservice.settings.MainActivity
import ke.co.kramservice.settings.kra_Url_logins
import ke.co.kramservice.settings.kra_Url_user_verify
import ke.co.kramservice.settings.keys
import ke.co.kramservice.settings.splash
import ke.co.kramservice.settings.versions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Set from the "login" value of each account record returned on the login, forgot, sign-up and
 * verify paths. Being lateinit, reading it before the first such reply throws
 * UninitializedPropertyAccessException.
 */
public lateinit var user_pin: String


class landing : AppCompatActivity() {
    /**
     * Time of the last back press in milliseconds. Starting at 0 means the first press always only
     * shows the toast.
     */
    private var backPressedTime: Long = 0
    private val TAG = "HomeFragment"
    /**
     * Language code sent as "lugha" in requests: "0" for English, "1" for Kiswahili. It stays "0"
     * when no language has been saved.
     */
    var lugha = "0"
    val kifuli = Kifuli()
    /**
     * Drawn once per activity instance, so the token sent in a request is the same one later
     * combined with the reply to build input_Tokens. A recreate() for a language change makes a
     * new instance and so a new value.
     */
    val new_token = kifuli.random
    /**
     * Shared request body for every endpoint. JSONObject.put replaces a key's value, so each path
     * re-puts the keys it needs, and keys it skips keep whatever value was last put.
     */
    val json = JSONObject()
    /**
     * messagePassword and codePassword are filled by any object-shaped login reply. The other
     * fields are filled only by a reply with account details, and ChangePassword forwards them;
     * they are empty strings until then.
     */
    var messagePassword = ""
    var codePassword = ""
    var PINPassword = ""
    var USERNAMEPassword = ""
    var EMAILPassword = ""
    var MOBILEPassword = ""
    var ISHARA1Password = ""
    var ISHARA2Password = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before inflation, so the layout's strings come out in the saved language and
        // lugha already matches it.
        loadLocale()
        setContentView(R.layout.activity_landing)

        val username = findViewById<TextInputEditText>(R.id.username)
        val password = findViewById<TextInputEditText>(R.id.password)
        val btnlogin = findViewById<Button>(R.id.btnlogin)
        val btnregister = findViewById<Button>(R.id.btnRegister)
        val txtreg = findViewById<TextView>(R.id.txtreg)
        val txtforgotpass = findViewById<TextView>(R.id.txtforgotPassword)
        val txtversion = findViewById<TextView>(R.id.txtversion)
        txtversion.text = splash.VersionMService
        findViewById<TextView>(R.id.txtlang).setOnClickListener { showChangeLanguageDialog() }
        btnlogin.setOnClickListener {
            // The loginMessage dialog is shown by the second coroutine below and dismissed by the
            // first after 3000 ms. The whole credential check runs in the first coroutine, only
            // after that dismissal.
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.loginMessage)).setCancelable(false)
            val alert = builder.create()

            // Both coroutines run on the main thread, so every view access and request start below
            // also happens on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                delay(3000)
                alert.dismiss()



            if (username.text.toString() == "") {
                username.error = getString(R.string.userNameError)
                username.isFocused
            }
            if (password.text.toString() == "") {
                password.error = getString(R.string.passwordError)
                password.isFocused
            } else if (username != null) {
                // Fills the shared body for kra_Url_logins. lugha carries the language chosen on
                // this screen or loaded at start.
                json.put("pin", username.text.toString())
                json.put("token", new_token)
                json.put("ishara", kifuli.getHASH2(keys))
                json.put("version", versions)
                json.put("lugha", lugha)
                println(lugha)
                val progress = findViewById<ProgressBar>(R.id.progressBar2)
                progress.visibility = View.VISIBLE
                // The callback hides the progress bar before any branch, so it is cleared on every
                // reply shape, including null.
                HttpTask1 { result ->
                    progress.visibility = View.INVISIBLE
                    // A null reply is treated as no connection. The dialog offers to open the
                    // dialer with a fixed number; ACTION_DIAL only fills in the dialer and does
                    // not place the call.
                    if (result == null) {
                        val message: String = getString(R.string.connectionEror)
                        val builder = AlertDialog.Builder(this@landing)
                        println(result)
                        builder.setMessage(message.toString()).setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.call_KRA)
                            ) { dialog, id ->
                                dialog.dismiss()
                                val callIntent = Intent(Intent.ACTION_DIAL)
                                callIntent.data = Uri.parse("tel:0700000000")
                                startActivity(callIntent)
                            }
                            .setNeutralButton(
                                getString(R.string.cancel)
                            ) { dialog, id -> dialog.cancel() }
                        val alert = builder.create()
                        alert.setTitle(getString(R.string.mserviceTitle))
                        alert.setIcon(R.drawable.images)
                        alert.show()
                        // Returns from the lambda only, so the trailing println(result) is skipped
                        // for a null reply.
                        return@HttpTask1
                    } else if (result.startsWith("[")) {
                        // An array reply holds account records. Each record's stored hash is
                        // checked against the entered password, and a match starts MainActivity.
                        val jArrayresult = JSONArray(result)
                        var i = 0
                        val len = jArrayresult.length()
                        while (i < len) {
                            val lead = jArrayresult.getJSONObject(i)

                            // Store each json item in variable
                            user_pin = lead.getString("login")
                            val user = lead.getString("user")
                            val mobile = lead.getString("mobile")
                            val Ishara1 = lead.getString("ishara1")
                            val Ishara2 = lead.getString("ishara2")
                            val Tokens = lead.getString("token")
                            // Check the entered password against the hash sent by the server
                            val newhash = kifuli.Hash(
                                user_pin, password
                                    .text.toString(), Ishara1.lowercase(Locale.getDefault()).toByteArray()
                            )
                            // Only the computed hash is upper-cased, so a match needs the server's
                            // Ishara2 to be upper case already. For example, computed "ab12"
                            // becomes "AB12", which matches "AB12" but not "ab12". Ishara1 is
                            // lower-cased before its bytes are used.
                            val Ishara2new = newhash.uppercase(Locale.getDefault())
                            // compareTo returns 0 only when both strings are identical character
                            // by character.
                            if (Ishara2.compareTo(Ishara2new) == 0) {
                                // Combines the record's token with keys, Ishara2 and the same
                                // new_token sent in this request. The result is passed to
                                // MainActivity as input_Tokens.
                                val decrypedtoken =
                                    kifuli.Hash(Tokens + keys, Ishara2, new_token.toByteArray())
                                val intent = Intent(this@landing, MainActivity::class.java)
                                intent.putExtra(
                                    "input_AccountNumber",
                                    user_pin
                                )
                                intent.putExtra(
                                    "input_AccontName",
                                    user
                                )
                                intent.putExtra(
                                    "input_AccontMobile",
                                    mobile
                                );
                                intent.putExtra(
                                    "input_Tokens",
                                    decrypedtoken
                                );
                                startActivity(intent)
                                // finish() takes landing off the back stack, so back from
                                // MainActivity does not return here.
                                finish();
                            } else {
                                // A mismatch only shows validUserNamePassword, and the loop moves
                                // on to the next record, so a later record in the array can still
                                // match.
                                val txtmessage = findViewById<TextView>(R.id.txtmessage)
                                txtmessage.text = getString(R.string.validUserNamePassword)
                            }
                            i++
                        }
                    } else {
                        // A non-array reply must be a JSON object with "M-Service" and "code".
                        // Otherwise JSONObject or getString throws JSONException, which nothing
                        // here catches.
                        val jsonobj = JSONObject(result)
                        println(result)
                        messagePassword = jsonobj.getString("M-Service")
                        codePassword = jsonobj.getString("code")

                        // At this level codes "2" and "0" both show the server message and offer
                        // sign-up, without any password check.
                        if (codePassword == "2") {

                            val txtmessage = findViewById<TextView>(R.id.txtmessage)
                            txtmessage.text = messagePassword.toString()


                            val m = jsonobj.getString("M-Service")
                            val txtmessage2 = findViewById<TextView>(R.id.txtmessage)
                            txtmessage2.text = m.toString()

                            val builder = AlertDialog.Builder(this@landing)
                            println(m)
                            builder.setMessage(m.toString()).setCancelable(false)
                                .setPositiveButton(
                                    getString(R.string.signup)
                                ) { dialog, id ->
                                    dialog.dismiss()
                                    // Re-puts every key before UserVerify, because it posts the
                                    // shared json as it stands. The PIN is read from the field
                                    // when the button is pressed, not when the login was sent.
                                    json.put("pin", username.text.toString())
                                    json.put("token", new_token)
                                    json.put("ishara", kifuli.getHASH2(keys))
                                    json.put("version", versions)
                                    json.put("lugha", lugha)
                                    UserVerify()
                                }
                                .setNeutralButton(
                                    getString(R.string.cancel)
                                ) { dialog, id -> dialog.cancel() }
                            val alert = builder.create()
                            alert.setTitle(getString(R.string.mserviceTitle))
                            alert.setIcon(R.drawable.images)
                            alert.show()
                        } else if (codePassword == "0") {
                            val txtmessage = findViewById<TextView>(R.id.txtmessage)
                            txtmessage.text = messagePassword.toString()


                            val m = jsonobj.getString("M-Service")
                            val txtmessage2 = findViewById<TextView>(R.id.txtmessage)
                            txtmessage2.text = m.toString()

                            val builder = AlertDialog.Builder(this@landing)
                            println(m)
                            builder.setMessage(m.toString()).setCancelable(false)
                                .setPositiveButton(
                                    getString(R.string.signup)
                                ) { dialog, id ->
                                    dialog.dismiss()

                                    json.put("pin", username.text.toString())
                                    json.put("token", new_token)
                                    json.put("ishara", kifuli.getHASH2(keys))
                                    json.put("version", versions)
                                    json.put("lugha", lugha)
                                    UserVerify()
                                }
                                .setNeutralButton(
                                    getString(R.string.cancel)
                                ) { dialog, id -> dialog.cancel() }
                            val alert = builder.create()
                            alert.setTitle(getString(R.string.mserviceTitle))
                            alert.setIcon(R.drawable.images)
                            alert.show()
                        } else {
                            // Any other code means the reply carries the account's details. They
                            // are stored in fields so that ChangePassword can forward them.
                            println(result)
                            messagePassword = jsonobj.getString("M-Service")
                            codePassword = jsonobj.getString("code")
                            PINPassword = jsonobj.getString("PIN")
                            USERNAMEPassword = jsonobj.getString("USERNAME")
                            EMAILPassword = jsonobj.getString("EMAIL")
                            MOBILEPassword = jsonobj.getString("MOBILE")
                            ISHARA1Password = jsonobj.getString("ISHARA1")
                            ISHARA2Password = jsonobj.getString("ISHARA2")
                            // Same check as the array path: a hash of PIN, entered password and
                            // lower-cased ISHARA1, compared with ISHARA2 after upper-casing.
                            val ishara2 = kifuli.Hash(
                                PINPassword, password
                                    .text.toString(), ISHARA1Password.lowercase(Locale.getDefault()).toByteArray()
                            )
                            println("sasa")
                            if (ISHARA2Password.compareTo(ishara2.uppercase(Locale.getDefault())) == 0) {
                                // Within a verified reply, "0" offers sign-up, "1" offers a
                                // password change and "2" only shows the message. Any other code
                                // shows nothing.
                                if (codePassword == "0") {
                                    val builder = AlertDialog.Builder(this@landing)
                                    println(messagePassword)
                                    builder.setMessage(messagePassword.toString()).setCancelable(false)
                                        .setPositiveButton(
                                            getString(R.string.signup)
                                        ) { dialog, id ->
                                            dialog.dismiss()
                                            json.put("pin", username.text.toString())
                                            json.put("token", new_token)
                                            json.put("ishara", kifuli.getHASH2(keys))
                                            json.put("version", versions)
                                            json.put("lugha", lugha)
                                            UserVerify()
                                        }
                                        .setNeutralButton(
                                            getString(R.string.cancel)
                                        ) { dialog, id -> dialog.cancel() }
                                    val alert = builder.create()
                                    alert.setTitle(getString(R.string.mserviceTitle))
                                    alert.setIcon(R.drawable.images)
                                    alert.show()
                                } else if (codePassword == "1") {
                                    val builder = AlertDialog.Builder(this@landing)
                                    println(messagePassword)
                                    builder.setMessage(messagePassword.toString()).setCancelable(false)
                                        .setPositiveButton(
                                            getString(R.string.changePassword)
                                        ) { dialog, id ->
                                            dialog.dismiss()
                                            // Reads the fields stored from this reply just above,
                                            // so it must run after they are set.
                                            ChangePassword()
                                        }
                                        .setNeutralButton(
                                            getString(R.string.cancel)
                                        ) { dialog, id -> dialog.cancel() }
                                    val alert = builder.create()
                                    alert.setTitle(getString(R.string.mserviceTitle))
                                    alert.setIcon(R.drawable.images)
                                    alert.show()
                                } else if (codePassword == "2") {

                                    val txtmessage = findViewById<TextView>(R.id.txtmessage)
                                    txtmessage.text = messagePassword.toString()
                                }
                            } else {
                                // A wrong password shows the server's own message rather than a
                                // fixed error text.
                                val txtmessage = findViewById<TextView>(R.id.txtmessage)
                                txtmessage.text = messagePassword.toString()
                            }
                        }
                    }
                    println(result)
                }
                    .execute("POST", kra_Url_logins, json.toString())
            } else {
                val txtmessage = findViewById<TextView>(R.id.txtmessage)
                txtmessage.text = getString(R.string.validPINID)
            }

          }

            // Main dispatches coroutines in launch order, so this one runs once the first has
            // suspended in delay. The dialog therefore appears straight away and stays for about
            // 3000 ms.
            GlobalScope.launch(Dispatchers.Main) {
                alert.setTitle(getString(R.string.mserviceTitle))
                alert.setIcon(R.drawable.images)
                alert.show()
            }
                    }

        // Asks whether the user is Kenyan: yes opens kenyan, and no opens alian through
        // alians_people. Both choices close this screen; the neutral button navigates nowhere.
        btnregister.setOnClickListener {
            val dialogClickListener =
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            val intent = Intent(this@landing, kenyan::class.java)
                            startActivity(intent)
                            finish()
                        }
                        DialogInterface.BUTTON_NEGATIVE -> alians_people()
                        DialogInterface.BUTTON_NEUTRAL -> getString(R.string.neutralcancelbutton)
                    }
                }

            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.mserviceTitle))
            builder.setIcon(R.drawable.images)
            builder.setMessage(getString(R.string.areYouKenyan))
            builder.setPositiveButton(getString(R.string.YES), dialogClickListener)
            builder.setNegativeButton(getString(R.string.NO), dialogClickListener)
            builder.setNeutralButton(getString(R.string.CANCEL), dialogClickListener)
            val dialog = builder.create()
            dialog.show()
        }

        // txtreg and txtforgotpass open the same PIN-entry layout. They differ in how the verify
        // reply is handled and which screen follows.
        txtreg.setOnClickListener { showCreateCategoryDialog() }
        txtforgotpass.setOnClickListener { showForgot() }
        }


    /**
     * Opens alian and finishes landing, so back from there does not return here.
     */
    fun alians_people() {
        startActivity(Intent(this@landing, alian::class.java))
        finish()
    }

    /**
     * Index 0 saves sw and index 1 saves en. recreate() then rebuilds the activity, whose onCreate
     * calls loadLocale and inflates in the new language. -1 means no item starts checked.
     */
    private fun showChangeLanguageDialog() {
        val listItems = arrayOf<CharSequence>("Kiswahili", "English")
        val mBuilder = AlertDialog.Builder(this@landing)
        mBuilder.setTitle(getString(R.string.chooseLanguage))
        mBuilder.setSingleChoiceItems(listItems, -1) { dialogInterface, i ->
            if (i == 0) {
                setLocale("sw")
                recreate()
            } else if (i == 1) {
                setLocale("en")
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
     * Sets the process default locale, applies it to the base context resources and saves the code
     * under My_Lang. Only sw and en change lugha; any other code is still applied and saved but
     * leaves lugha as it was.
     */
    private fun setLocale(lang: String) {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration()
        if (lang.equals("sw")) {
            lugha = "1"
            println("lugha sw")
            println(lugha)
        } else if (lang.equals("en")) {
            lugha = "0"
            println("lugha en")
            println(lugha)
        }
        config.locale = locale
        baseContext.resources.updateConfiguration(
            config,
            baseContext.resources.displayMetrics
        )
        val editor = getSharedPreferences("Settings", MODE_PRIVATE).edit()
        editor.putString("My_Lang", lang)
        // apply() updates the in-memory preferences at once, so the recreate() that follows
        // already reads the new code.
        editor.apply()
    }

    /**
     * A missing or empty My_Lang leaves the system locale in place and lugha at "0".
     */
    private fun loadLocale() {
        val prefs = getSharedPreferences("Settings", MODE_PRIVATE)
        val language = prefs.getString("My_Lang", "")
        if (!language.isNullOrEmpty()) {
            setLocale(language)
        }
    }

    /**
     * Hides the soft keyboard on every touch while a view has focus, then dispatches the event
     * normally so taps still reach their targets.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(event)
    }


    /**
     * Asks for a PIN and posts it to kra_Url_user_verify. An array reply opens register; an object
     * reply opens forgot with an account number taken from the message.
     */
    private fun showForgot() {

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_new_category, null)
        val positiveBtnText = getString(R.string.FORGOT)
        val negativeBtnText = getString(R.string.cancel)

        AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton(positiveBtnText) { dialog, _ ->
                val userInput = dialogView.findViewById<EditText>(R.id.etUserInput)


                // A blank entry only sets the field error. No request is sent, because
                // isValidInput is false.
                if (userInput.text.isNullOrBlank()) {
                    userInput.error = "validation_empty"
                }

                val isValidInput = userInput.text.isNotBlank()
                if (isValidInput) {
                    json.put("pin", userInput.text)
                    json.put("token", new_token)
                    json.put("ishara", kifuli.getHASH2(keys))
                    json.put("version", versions)
                    json.put("lugha", lugha)
                    val progress = findViewById<ProgressBar>(R.id.progressBar2)
                    progress.visibility = View.VISIBLE
                    // Hides the progress bar before branching, so it is cleared even on a null
                    // reply.
                    HttpTask1 { result ->
                        progress.visibility = View.INVISIBLE
                        // Here a null reply shows validPINID, not the connection dialog used by
                        // the login path.
                        if (result == null) {
                            val txtmessage = findViewById<TextView>(R.id.txtmessage)
                            txtmessage.text = getString(R.string.validPINID)
                            return@HttpTask1
                        } else if (result.startsWith("[")) {
                            val jArrayresult = JSONArray(result)
                            var i = 0
                            val len = jArrayresult.length()
                            // Each record starts register with its login, its user and the PIN
                            // typed in the dialog.
                            while (i < len) {
                                val lead = jArrayresult.getJSONObject(i)

                                // Store each json item in variable
                                user_pin = lead.getString("login")
                                val user = lead.getString("user")

                                val signupParams = Bundle()
                                signupParams.putString("input_AccountNumber", user_pin)
                                signupParams.putString("input_AccontName", user)
                                signupParams.putString("input_userInput", userInput.text.toString())
                                val intent = Intent(this@landing, register::class.java)
                                intent.putExtra(
                                    "input_AccountNumber",
                                    user_pin
                                )
                                intent.putExtra(
                                    "input_AccontName",
                                    user
                                )
                                intent.putExtra("input_userInput", userInput.text.toString());
                                startActivity(intent)
                                finish();
                                i++
                            }
                            // Set after the loop. With an empty array no screen opens, and this
                            // message is the only result.
                            val txtmessage = findViewById<TextView>(R.id.txtmessage)
                            txtmessage.text = getString(R.string.validPINID)
                        } else {
                            val jsonobj = JSONObject(result)

                            // The account number is the second word of the server message
                            val user = jsonobj.getString("M-Service").split(" ")
                            // The message is split on single spaces. For example, "Account X1
                            // found" gives user[1] = "X1"; a message with no space makes user[1]
                            // throw IndexOutOfBoundsException.
                            val kra = user[1]
                            // The account name passed on is always the literal "user".
                            val user1 = "user"
                            val signupParams = Bundle()
                            signupParams.putString("input_AccountNumber", kra)
                            signupParams.putString("input_AccontName", user1)
                            signupParams.putString("input_userInput", userInput.text.toString())
                            val intent = Intent(this@landing, forgot::class.java)
                            intent.putExtra("input_AccountNumber", kra)
                            intent.putExtra(
                                "input_AccontName",
                                user1
                            )
                            intent.putExtra(
                                "input_userInput",
                                userInput.text.toString()
                            )
                            startActivity(intent)
                            finish()
                        }
                        println(result)
                    }
                        .execute("POST", kra_Url_user_verify, json.toString())
                }

                if (isValidInput) dialog.dismiss()
            }
            .setNegativeButton(negativeBtnText) { dialog, _ -> dialog.cancel() }
            .create()
            .show()
    }

    /**
     * Posts the shared json as it stands, so callers must put pin, token, ishara, version and
     * lugha first, as each shown caller does.
     */
    fun UserVerify() {
        val progress = findViewById<ProgressBar>(R.id.progressBar2)
        progress.visibility = View.VISIBLE
        HttpTask1 { result ->
            progress.visibility = View.INVISIBLE
            // A null reply shows validPINID in txtmessage rather than a connection dialog.
            if (result == null) {
                val txtmessage = findViewById<TextView>(R.id.txtmessage)
                txtmessage.text = getString(R.string.validPINID)
                return@HttpTask1
            } else if (result.startsWith("[")) {
                val jArrayresult = JSONArray(result)
                var i = 0
                val len = jArrayresult.length()
                while (i < len) {
                    val lead = jArrayresult.getJSONObject(i)
                    user_pin = lead.getString("login")
                    val user = lead.getString("user")
                    // The PIN passed on comes from the login screen's username field, not from the
                    // reply.
                    val userInput =
                        findViewById<TextInputEditText>(ke.co.kramservice.R.id.username)
                    val userinput = userInput.text.toString()
                    val signupParams = Bundle()
                    signupParams.putString("input_AccountNumber", user_pin)
                    signupParams.putString("input_AccontName", user)
                    signupParams.putString("input_userInput", userinput)
                    val intent = Intent(this@landing, register::class.java)
                    intent.putExtra(
                        "input_AccountNumber",
                        user_pin
                    )
                    intent.putExtra("input_AccontName", user)
                    intent.putExtra(
                        "input_userInput",
                        userinput
                    );
                    startActivity(intent)
                    finish()
                    i++
                }
                val txtmessage = findViewById<TextView>(R.id.txtmessage)
                txtmessage.text = getString(R.string.validPINID)
            } else {
                // An object reply only shows its M-Service message in a dialog with OK, and
                // nothing navigates.
                val jsonobj = JSONObject(result)
                val user = jsonobj.getString("M-Service")
                val builder = AlertDialog.Builder(this@landing)
                println(user)
                builder.setMessage(user.toString()).setCancelable(false)
                    .setPositiveButton(
                        getString(R.string.Ok)
                    ) { dialog, id -> dialog.dismiss() }
                val alert = builder.create()
                alert.setTitle(getString(R.string.mserviceTitle))
                alert.setIcon(R.drawable.images)
                alert.show()
            }
            println(result)
        }
            .execute("POST", kra_Url_user_verify, json.toString())
    }

    /**
     * Forwards the details stored by the last verified object reply, plus the current lugha and a
     * fresh getHASH2(keys). The fields are empty strings if no such reply has arrived. The
     * language extra is named input_luhga.
     */
    fun ChangePassword() {
        val intent = Intent(this, password_change::class.java)
        val userInput = findViewById<TextInputEditText>(ke.co.kramservice.R.id.username)
        val userinput = userInput.text.toString()
        intent.putExtra(
            "input_userInput",
            userinput
        );
        intent.putExtra("input_PINPassword", PINPassword)
        intent.putExtra(
            "input_USERNAMEPassword",
            USERNAMEPassword
        );
        intent.putExtra(
            "input_EMAILPassword",
            EMAILPassword
        );
        intent.putExtra(
            "input_MOBILEPassword",
            MOBILEPassword
        );
        intent.putExtra(
            "input_ISHARA1Password",
            ISHARA1Password
        );
        intent.putExtra("input_ISHARA2Password", ISHARA2Password)
        intent.putExtra("input_ishara", kifuli.getHASH2(keys))
        intent.putExtra("input_luhga", lugha)
        startActivity(intent)
        finish()
    }

    /**
     * Uses the same PIN dialog and endpoint as showForgot. Here, though, a null reply shows
     * connectionEror and an object reply is only shown in a dialog.
     */
    private fun showCreateCategoryDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_new_category, null)
        val positiveBtnText = getString(R.string.signup)
        val negativeBtnText = getString(R.string.cancel)

        AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton(positiveBtnText) { dialog, _ ->
                val userInput = dialogView.findViewById<EditText>(R.id.etUserInput)


                // Blank input marks the field and shows validPINID on the screen; no request
                // follows.
                if (userInput.text.isNullOrBlank()) {
                    userInput.error = "validation_empty"
                    val txtmessage = findViewById<TextView>(R.id.txtmessage)
                    txtmessage.text = getString(R.string.validPINID)
                }

                val isValidInput = userInput.text.isNotBlank()
                if (isValidInput) {
                    // lugha is not put here. The body carries whatever lugha an earlier request
                    // left in json, or no lugha key if none did.
                    json.put("pin", userInput.text)
                    json.put("token", new_token)
                    json.put("ishara", kifuli.getHASH2(keys))
                    json.put("version", versions)
                    val progress = findViewById<ProgressBar>(R.id.progressBar2)
                    progress.visibility = View.VISIBLE
                    HttpTask1 { result ->
                        progress.visibility = View.INVISIBLE
                        if (result == null) {
                            val txtmessage = findViewById<TextView>(R.id.txtmessage)
                            txtmessage.text = getString(R.string.connectionEror)
                            return@HttpTask1
                        } else if (result.startsWith("[")) {
                            val jArrayresult = JSONArray(result)
                            var i = 0
                            val len = jArrayresult.length()
                            while (i < len) {
                                val lead = jArrayresult.getJSONObject(i)
                                user_pin = lead.getString("login")
                                val user = lead.getString("user")
                                val signupParams = Bundle()
                                signupParams.putString("input_AccountNumber", user_pin)
                                signupParams.putString("input_AccontName", user)
                                signupParams.putString(
                                    "input_userInput",
                                    userInput.text.toString()
                                )
                                val intent = Intent(this@landing, register::class.java)
                                intent.putExtra(
                                    "input_AccountNumber",
                                    user_pin
                                )
                                intent.putExtra(
                                    "input_AccontName",
                                    user
                                )
                                intent.putExtra(
                                    "input_userInput",
                                    userInput.text.toString()
                                );
                                startActivity(intent)
                                finish();
                                i++
                            }
                            // Set after the loop. With an empty array nothing opens, and this
                            // message is the only result.
                            val txtmessage = findViewById<TextView>(R.id.txtmessage)
                            txtmessage.text = getString(R.string.validPINID)
                        } else {
                            val jsonobj = JSONObject(result)
                            val user = jsonobj.getString("M-Service")
                            val builder = AlertDialog.Builder(this@landing)
                            println(user)
                            builder.setMessage(user.toString()).setCancelable(false)
                                .setPositiveButton(
                                    getString(R.string.Ok)
                                ) { dialog, id -> dialog.dismiss() }
                            val alert = builder.create()
                            alert.setTitle(getString(R.string.mserviceTitle))
                            alert.setIcon(R.drawable.images)
                            alert.show()
                        }
                        println(result)
                    }
                        .execute("POST", kra_Url_user_verify, json.toString())
                }

                if (isValidInput) dialog.dismiss()
            }
            .setNegativeButton(negativeBtnText) { dialog, _ -> dialog.cancel() }
            .create()
            .show()
    }

    override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        // Only delegates to the default view creation.
        return super.onCreateView(parent, name, context, attrs)
    }

    override fun onBackPressed() {
        // A second press within 2000 ms exits. For example, with a press at 10000 the stored time
        // is 10000; a press at 11500 passes 12000 > 11500 and exits, while a press at 12500 only
        // shows the toast again. Every press updates the stored time.
        if (backPressedTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed()
        } else {
            Toast.makeText(applicationContext, "Press back again to exit app", Toast.LENGTH_SHORT)
                .show()
        }
        backPressedTime = System.currentTimeMillis()
    }
}
