/*
 * Lets a user change their password on a screen launched with their account details and stored
 * hash values as intent extras. A click validates the three password fields, then checks the old
 * password by rehashing it. If it matches, the screen builds a JSON body holding a freshly salted
 * hash of the new password, posts it with HttpTask1, and shows the reply in a text view and a
 * dialog. A reply starting with "[" is read as a list of PIN and Message entries that leads back
 * to landing. Any other reply is read as an object whose message offers a move to emailChange.
 */
package ke.co.kramservice.landing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.Kifuli
import ke.co.kramservice.settings.kra_Url_change_pass2
import ke.co.kramservice.settings.keys
import ke.co.kramservice.settings.login_name
import ke.co.kramservice.settings.versions

import org.json.JSONArray
import org.json.JSONObject

/**
 * All working state lives in local values of onCreate that the click listener captures; the only
 * field is the Kifuli instance, used both for the hash checks and for the new random salt.
 */
class password_change : AppCompatActivity() {
     val kifuli = Kifuli()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_change)
        // getStringExtra gives null for any extra the caller left out. Only ishara1 is guarded
        // with orEmpty before hashing; the other values go into the request or later extras as
        // they are.
        val userInput = intent.getStringExtra("input_userInput")
        val pin = intent.getStringExtra("input_PINPassword")
        val username = intent.getStringExtra("input_USERNAMEPassword")
        val email = intent.getStringExtra("input_EMAILPassword")
        val mobile = intent.getStringExtra("input_MOBILEPassword")
        val ishara1 = intent.getStringExtra("input_ISHARA1Password")
        val ishara2 = intent.getStringExtra("input_ISHARA2Password")
        val ishara = intent.getStringExtra("input_ishara")
        val lugha = intent.getStringExtra("input_luhga")
        val prevPassword = findViewById<EditText>(R.id.prevpwd)
        val newPassword = findViewById<EditText>(R.id.editpassword)
        val confirmPassword = findViewById<EditText>(R.id.editconfirmpassword)
        val btnChange = findViewById<Button>(R.id.btnVerify)

        println(ishara1)
        btnChange.setOnClickListener {
            // The checks run in order and only the first failing one sets an error, so an empty
            // field is reported before length or mismatch. A new password of "abcd" passes the
            // length rule, while "abc" fails it.
            if(prevPassword.text.toString() == ""){
                prevPassword.error = getString(R.string.enterValidPassword)
                prevPassword.isFocused
            }else if(newPassword.text.toString() == ""){
                newPassword.error =getString(R.string.enterValidPassword)
                newPassword.isFocused
            }else if(confirmPassword.text.toString() == ""){
                confirmPassword.error = getString(R.string.confirmPassword)
                confirmPassword.isFocused
            }else if(newPassword.text.length < 4){
                newPassword.error = getString(R.string.minimumchars)
                newPassword.isFocused
            }else if(newPassword.text.toString() != confirmPassword.text.toString()){
                confirmPassword.error = getString(R.string.enterMatchingPass)
                confirmPassword.isFocused
            }

            else{
                // The current password must match the hash that login handed over, as login itself checks it.
                if(ishara2 == kifuli.Hash(pin, prevPassword.text.toString(), ishara1.orEmpty().lowercase().toByteArray()).uppercase()){

                    // A new salt is drawn for each change; it salts the new hash and is sent as
                    // ishara1 with it.
                    val ishara1Change1 = kifuli.getRandom()
                    println("Ishara1  $ishara1Change1")
                    val pwd = newPassword.text.toString()
                    // New password hash, salted with the fresh random value
                    val ishara2Change1 = kifuli.Hash(pin,pwd ,ishara1Change1.toByteArray())

                    val js = JSONObject()
                    js.put("pin", pin)
                    js.put("username", username)
                    // Email is lowercased before sending, and a null email stays null through the
                    // safe call.
                    js.put("email", email?.toLowerCase())
                    println(email)
                    println(mobile)
                    js.put("mobile", mobile)
                    js.put("ishara1", ishara1Change1)
                    js.put("ishara2", ishara2Change1)
                    // This ishara is a fresh hash of keys, not the ishara extra read from the
                    // intent.
                    js.put("ishara", kifuli.getHASH2(keys))
                    js.put("version", versions)
                    js.put("lugha", lugha)
                    println(lugha)

                    val loader = findViewById<ProgressBar>(R.id.progressBar4)
                    // The progress bar is shown before the request and hidden as the first step of
                    // the callback, whatever the reply.
                    loader.setVisibility(View.VISIBLE)
                    HttpTask1 { output ->

                        findViewById<ProgressBar>(R.id.progressBar4).setVisibility(View.INVISIBLE)
                        // A null output is shown as a connection error, and the early return skips
                        // both dialogs and the final println.
                        if (output == null) {
                            val error = findViewById<TextView>(R.id.txtresponse1)
                            error.setText(getString(R.string.connectionEror))
                            return@HttpTask1
                        }
                        // The first character decides the format: a reply such as
                        // [{"PIN":"A1","Message":"Done"}] takes the array path. Anything else must
                        // parse as an object with an M-Service key, or the JSON calls throw.
                        if(output!!.startsWith("[")){
                            val jsonArr = JSONArray(output!!)
                            for (i in 0..jsonArr.length()-1) {
                                val jsonObj = jsonArr.getJSONObject(i)
                                // This pin shadows the one from the intent, so the text shows the
                                // PIN from the reply, while login_name comes from settings rather
                                // than from this reply.
                                val pin = jsonObj.getString("PIN")
                                val name = jsonObj.getString("Message")
                                var output = ("${getString(R.string.pin)}"+pin.toString() + "\n" +"${getString(R.string.Name)}"+login_name.toString()+ "\n" +"${getString(R.string.messageTxt)}"+name.toString()+ "\n"+"\n"+"${getString(R.string.proceedToLogin)}" + "\n")

                                val res = findViewById<TextView>(R.id.txtresponse1)
                                res.setText(output.toString())

                                // One dialog is built for each array element, and each one returns
                                // to landing and finishes this activity on OK.
                                val dialogBuilder = AlertDialog.Builder(this)
                                dialogBuilder.setMessage(output.toString())
                                    .setCancelable(false)
                                    .setPositiveButton("${getString(R.string.Ok)}") { dialog, id ->
                                        dialog.dismiss()
                                        val intent = Intent(this, landing::class.java)
                                        startActivity(intent)
                                        finish()
                                    }

                                val alert = dialogBuilder.create()
                                alert.setTitle("${getString(R.string.mserviceTitle)}")
                                alert.setIcon(R.drawable.images)
                                alert.show()
                            }
                        }
                        else{
                            println(output)
                            val objOutput = JSONObject(output)
                            println(objOutput)
                            val mservice =  objOutput.getString("M-Service")
                            val res = findViewById<TextView>(R.id.txtresponse1)
                            res.setText(mservice.toString())

                            val dialogBuilder = AlertDialog.Builder(this)
                            println(mservice)

                            dialogBuilder.setMessage(mservice.toString())
                                .setCancelable(false)
                                .setPositiveButton("${getString(R.string.Ok)}") { dialog, id ->
                                    dialog.dismiss()
                                    //Intent is used to switch from one activity to another.
                                    val intent = Intent(this, emailChange::class.java)
                                    //   put extras into the intent for access in the second activity
                                    intent.putExtra("input_AccountNumber", pin)
                                    intent.putExtra("input_USERNAMEPassword", username)
                                    intent.putExtra("input_EMAILPassword", email)
                                    intent.putExtra("input_phone", mobile)
                                    // These extras pass on the values this screen received,
                                    // including the ishara1 and ishara2 from its own intent. The
                                    // pin here is the outer one, since no loop variable is in
                                    // scope in this branch.
                                    intent.putExtra("input_ISHARA1Password", ishara1)
                                    intent.putExtra("input_ISHARA2Password", ishara2)
                                    intent.putExtra("input_userInput", userInput)
                                    //start the activity to launch
                                    startActivity(intent)
                                    finish()
                                }
                                .setNeutralButton("${getString(R.string.cancel)}") { dialog, which ->
                                    dialog!!.cancel()
                                }

                            // The Cancel button only closes the dialog, so the activity stays open
                            // with the reply still shown in txtresponse1.
                            val alert = dialogBuilder.create()
                            alert.setTitle("${getString(R.string.mserviceTitle)}")
                            alert.setIcon(R.drawable.images)
                            alert.show()
                        }

                        // This line is reached after either branch but not after the null return.
                        println(output)
                    }.execute("POST", kra_Url_change_pass2, js.toString())
                } else {
                    // When the old password does not match, the form stays open, focus moves to
                    // the old-password field and no request is sent.
                    prevPassword.error = getString(R.string.enterValidPassword)
                    prevPassword.requestFocus()
                }
            }

        }


    }
}
