/*
 * Runs a registration screen: it fills the fields from the launching intent's extras, checks them
 * in a fixed order on each Verify tap, and posts a JSON body built with Kifuli's values to
 * kra_Url_user_create through HttpTask1. The response callback hides the progress bar and shows
 * either one dialog per entry of an array reply or one message from an object reply. The language
 * picker, setLocate and loadLocate share the "Settings" preferences and the lugha field, which
 * goes into every request. Back, and OK on a success dialog, both open landing and finish this
 * activity.
 */
package ke.co.kramservice.landing

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
import ke.co.kramservice.settings.kra_Url_user_create
import ke.co.kramservice.settings.versions
import org.json.JSONArray
import org.json.JSONObject

class register: AppCompatActivity(){
    /**
     * One instance serves every Verify tap. It supplies the value stored under ishara1 and
     * computes the values stored under ishara2 and ishara.
     */
    val kifuli = Kifuli()
    /**
     * Language code sent as "lugha": "1" after Swahili is applied and "0" after English. Only
     * setLocate changes it.
     */
    var lugha="0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView so the layout inflates with strings from the saved
        // language. It also sets lugha before any request is built.
        loadLocate()
        setContentView(R.layout.activity_register)
        // A missing extra gives null. The pin and name extras are never shown in a field, but they
        // go into the request, and the name also goes into the success text.
        val input_pin = intent.getStringExtra("input_AccountNumber")
        val input_name = intent.getStringExtra("input_AccontName")
        val input_username = intent.getStringExtra("input_userInput")
        val input_email = intent.getStringExtra("input_email")
        val input_mobile = intent.getStringExtra("input_phone")

        val editusername = this.findViewById(R.id.editusername) as TextView
        val editemail = this.findViewById(R.id.editemail) as EditText
        val editphone = this.findViewById(R.id.editphone) as EditText
        val editpassword = this.findViewById(R.id.editpassword) as EditText
        val editconfirmpassword = this.findViewById(R.id.editconfirmpassword) as EditText
        println("sasa"+input_email.toString())
        editusername.setText(input_username)
        editemail.setText(input_email)
        editphone.setText(input_mobile)
        val btnverify = this.findViewById(R.id.btnVerify) as Button
        // Choosing a language recreates the activity, so the layout reloads with the new strings.
        findViewById<View>(R.id.txtlang).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showChangeLanguageDialog()
            }
        })

        btnverify.setOnClickListener {


            // The branches are tested top to bottom and the first true one wins, so each tap marks
            // only one field. For example, an empty email together with a short password reports
            // only the email error. The request is built only when every check above it is false.
            when {
                editusername.getText().toString() == "" -> {
                    editusername.setError(getString(R.string.enterValidUserName)) // with error icon
                    editusername.isFocused() }

                editemail.getText().toString() == "" -> {
                    editemail.setError(getString(R.string.enterValidEmail)) // with error icon
                    editemail.isFocused() }

                // Reached only for a non-empty email, so the "empty" and "invalid" messages never
                // appear together.
                !Patterns.EMAIL_ADDRESS.matcher(editemail.getText()).matches() -> {
                    editemail.setError(getString(R.string.invalidEmail)) // with error icon
                    editemail.isFocused() }



                editphone.getText().toString() == "" -> {
                    editphone.setError(getString(R.string.enterValidMobile)) // with error icon
                    editphone.isFocused() }

                // Counts characters as typed, including spaces, so "0712 345" passes with 8.
                editphone.getText().length < 8 -> {
                    editphone.setError(getString(R.string.enterCorrectChars)) // with error icon
                    editphone.isFocused() }

                editpassword.getText().toString() == "" -> {

                    editpassword.setError(getString(R.string.passwordError)) // with error icon
                    editpassword.isFocused() }

                editconfirmpassword.getText().toString() == "" -> {

                    editconfirmpassword.setError(getString(R.string.confirmPassword)) // with error icon
                    editconfirmpassword.isFocused() }

                // The empty checks come first, so an empty password gets passwordError and "abc"
                // gets minimumchars.
                editpassword.getText().length < 4 -> {
                    editpassword.setError(getString(R.string.minimumchars)) // with error icon
                    editpassword.isFocused() }

                // Runs only once both passwords are non-empty and at least 4 long. A mismatch is
                // marked on the confirm field.
                editpassword.getText().toString().equals(editconfirmpassword.getText().toString()) == false  -> {

                    editconfirmpassword.setError(getString(R.string.enterMatchingPass)) // with error icon
                    editconfirmpassword.isFocused() }

                // Reached only when every check above has passed.
                editusername != null -> {
                    val randome = kifuli.getRandom()

                    // The !! throws if getRandom returns null. The same value is sent as ishara1,
                    // next to the Hash result built from the pin and the password.
                    val ishara2 = kifuli.Hash(input_pin, editpassword.getText().toString(), randome!!.toByteArray())

                    val jsondata = JSONObject()

                    // Pin and name come from the intent extras, email and mobile from the edited
                    // fields. The username field's text is not sent.
                    jsondata.put("pin", input_pin)
                    jsondata.put("username", input_name)
                    jsondata.put("email", editemail.getText().toString())
                    jsondata.put("mobile", editphone.getText().toString())
                    jsondata.put("ishara1",randome)
                    jsondata.put("ishara2",ishara2)
                    jsondata.put("ishara",kifuli.getHASH2(keys))
                    jsondata.put("version",versions)
                    jsondata.put("lugha",lugha)

                    val txtresponse = findViewById(R.id.txtresponse1) as TextView
                    val pb_page4 = findViewById(R.id.progressBar4) as ProgressBar
                    // Stays visible until the callback hides it, whichever way the request ends.
                    pb_page4.setVisibility(View.VISIBLE)
                    HttpTask1(fun (so) {
                        pb_page4.setVisibility(View.INVISIBLE)
                        // A null response is reported as a connection error, and nothing else in
                        // the callback runs.
                        if(so==null){txtresponse.setText(getString(R.string.connectionEror) )}
                        else{
                            // A reply starting with "[" is read as a list. Each element must have
                            // "PIN" and "Message", otherwise getString throws. Every element opens
                            // its own dialog and overwrites txtresponse, so with two elements the
                            // text shows the second.
                            if (so.startsWith("[")) {
                                val jsonArray = JSONArray(so)
                                for (i in 0..(jsonArray.length() - 1)) {
                                    val contact = jsonArray.getJSONObject(i)

                                    val pin = contact.getString("PIN")
                                    val Message = contact.getString("Message")

                                    val phoneNumber = StringBuffer()
                                    phoneNumber.append(getString(R.string.pin)).append(pin.toString()).append("\n").
                                        append(getString(R.string.Name)).append(input_name.toString()).append("\n").
                                        append(getString(R.string.messageTxt)).append(Message.toString()).append("\n\n").
                                        append(getString(R.string.proceedToLogin)).append("\n")

                                    txtresponse.setText(phoneNumber.toString())
                                    // Cannot be cancelled. Only OK closes it, and OK leaves for
                                    // landing.
                                    val builder = androidx.appcompat.app.AlertDialog.Builder(this@register)
                                    println(phoneNumber)
                                    builder.setMessage(phoneNumber.toString())
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.Ok),
                                            DialogInterface.OnClickListener { dialog, id ->
                                                dialog.dismiss()
                                                val intent= Intent(this,landing::class.java)
                                                startActivity(intent)
                                                finish()
                                            })


                                    val alert = builder.create()
                                    alert.setTitle(getString(R.string.mserviceTitle))
                                    alert.setIcon(R.drawable.images)
                                    alert.show()

                                }


                            }
                            else {
                                println(so)
                                // Any other reply must be a JSON object with an "M-Service" key.
                                // Its dialog's OK only dismisses, so the user stays on this screen
                                // to change the input.
                                val jsonObject = JSONObject(so)

                                val msgs = jsonObject.getString("M-Service")


                                txtresponse.setText(msgs.toString())
                                val builder = androidx.appcompat.app.AlertDialog.Builder(this@register)
                                println(msgs)
                                builder.setMessage(msgs.toString())
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.Ok),
                                        DialogInterface.OnClickListener { dialog, id ->
                                            dialog.dismiss()
                                        })


                                val alert = builder.create()
                                alert.setTitle(getString(R.string.mserviceTitle))
                                alert.setIcon(R.drawable.images)
                                alert.show()

                            }
                            println(so)
                        }//else
                    }).execute("POST", kra_Url_user_create,
                    jsondata.toString()
                    )


                }
            }
        }

    }
    /**
     * Index 0 applies "sw" and index 1 applies "en". Passing -1 leaves no item preselected.
     */
    private fun showChangeLanguageDialog() {
        val listItems = arrayOf<CharSequence>("Kiswahili", "English")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.chooseLanguage))
        builder.setSingleChoiceItems(listItems,-1, DialogInterface.OnClickListener { dialog, which ->
            if (which == 0) {
                setLocate("sw")
                recreate()
            } else if (which == 1) {
                setLocate("en")
                recreate()
            }
            dialog.dismiss()
        })
        val mDialog : AlertDialog = builder.create()
        mDialog.show()
    }

    /**
     * Goes to landing explicitly and finishes, instead of returning to whichever activity is below
     * in the stack.
     */
    override fun onBackPressed() {
        val intent= Intent(this,landing::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * setLocate("sw") sets the default Locale, sets lugha to "1" and saves "sw" under My_Lang. A
     * code other than "sw" or "en" is still applied and saved, but lugha stays unchanged.
     */
    private fun setLocate(Lang: String) {
        val locale = Locale(Lang)
        Locale.setDefault(locale)
        val config = Configuration()
        if(Lang.equals("sw")){

            lugha="1"
            println("lugha sw")
            println(lugha)
        }
        else if(Lang.equals("en")){
            lugha="0"
            println("lugha en")
            println(lugha)

        }
        config.locale = locale
        // Affects only resources read after this call. Views that are already inflated keep their
        // text, which is why the picker calls recreate.
        baseContext.resources.updateConfiguration(config,baseContext.resources.displayMetrics)
        val editor = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
        editor.putString("My_Lang", Lang)
        // apply updates the in-memory preferences at once, so loadLocate in the recreated activity
        // reads the new code before the disk write finishes.
        editor.apply()
    }

    private fun loadLocate() {
        val prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // When no language was saved, the device's language stays, and lugha keeps "0".
        val language = prefs.getString("My_Lang", "")
        // A saved code is applied again through setLocate, which also rewrites the same value to
        // preferences.
        language?.takeIf { it != "" }?.let { setLocate(it) }
    }
}
