/*
 * Lets a user submit a new mobile number. The screen takes a PIN, a language and an email from the
 * launching intent, checks that the number was typed identically twice, and posts everything as a
 * JSON body along with a Kifuli hash and the version. The reply callback chooses what to show from
 * the reply's shape: a JSON array gives one PIN/Message dialog per entry, an object gives its
 * "M-Service" text, and a null or unparsable reply gives a connection error in the response text
 * view. Each dialog's button opens the landing activity and finishes this one.
 */
package ke.co.kramservice.landing

import android.content.DialogInterface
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
import ke.co.kramservice.settings.keys
import ke.co.kramservice.settings.kra_Url_change_Mobile
import ke.co.kramservice.settings.login_name
import ke.co.kramservice.settings.versions

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class mobileChange : AppCompatActivity() {
    /**
     * Created with the activity and used only to compute the "ishara" value for each request.
     */
    val kifuli= Kifuli()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_change)
        // These extras may be absent. With Android's org.json, putting a null value removes the
        // key, so a missing extra is simply left out of the request body.
        val getpin = intent.getStringExtra("input_login_pin")
        val getLugha = intent.getStringExtra("input_luhgas")
        val getUserEmail = intent.getStringExtra("input_new_email")
        val mobileChangex= this.findViewById(R.id.editMobileChange) as EditText
        val confirmMobileChangex= this.findViewById(R.id.editconfirmMobileChange) as EditText
        val btnverify = this.findViewById(R.id.btnVerify) as Button
        btnverify.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // The checks run in order and stop at the first failure, putting the error on that
                // field and focusing it. For "12345" and "12346", both fields are non-empty, so
                // the mismatch check flags the confirm field.
                if (mobileChangex.text.toString() == "") {
                    mobileChangex.error = getString(R.string.enterValidPassword)
                    mobileChangex.requestFocus()
                } else if (confirmMobileChangex.text.toString() == "") {
                    confirmMobileChangex.error = getString(R.string.confirmPassword)
                    confirmMobileChangex.requestFocus()
                } else if (mobileChangex.text.toString() !=confirmMobileChangex.text.toString()){
                    confirmMobileChangex.error = getString(R.string.enterMatchingPass)
                    confirmMobileChangex.requestFocus()
                } else if (confirmMobileChangex != null) {
                    val hashAll = JSONObject()
                    hashAll.put("pin", getpin)
                    hashAll.put("email", getUserEmail)
                    println(getUserEmail)
                    hashAll.put("mobile", confirmMobileChangex.text.toString())
                    val getMobx =confirmMobileChangex.text.toString()
                    println(getMobx)

                    // Computed afresh from the shared keys value on every click rather than
                    // stored.
                    hashAll.put("ishara", kifuli.getHASH2(keys))

                    hashAll.put("version", versions)
                    //Proof each param has worked
                    println(versions)

                    hashAll.put("lugha", getLugha)

                    //Proof each param has worked
                    println(getLugha)
                    // Shown before the request and hidden again on both the null and the non-null
                    // reply paths.
                    val spinner =findViewById<ProgressBar>(R.id.progressBar4)
                    spinner.visibility = View.VISIBLE

                    // The lambda receives the reply text, or null, for the POST of hashAll's
                    // string to kra_Url_change_Mobile passed to execute below.
                    HttpTask1{output,->
                        // this to parse the JSON
                        if (output == null) {
                            spinner.visibility = View.INVISIBLE
                            val textView2 = findViewById<TextView>(R.id.txtresponse1)
                            textView2.text = "${getString(R.string.connectionEror)}"
                            return@HttpTask1
                        }
                        // Hidden before any parsing, so a parse failure in either branch still
                        // leaves the spinner off.
                        spinner.visibility = View.INVISIBLE

                        // The shape of the reply decides the parsing. A JSON array holds
                        // PIN/Message entries; anything else is read as an object with an
                        // "M-Service" key.
                        if (output!!.startsWith("[")) {
                            // Each entry must carry both "PIN" and "Message", since getString
                            // throws on a missing key.
                            val jsonArray = JSONArray(output)



                            // One dialog is built and shown per entry, so a two-entry reply stacks
                            // two dialogs, and the text view keeps only the last entry's text.
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject = jsonArray.getJSONObject(i)
                                val pin = jsonObject.getString("PIN")
                                val message = jsonObject.getString("Message")


                                // Display this results in an dialogueBox both success/ Failure information.
                                val data: String =
                                    getString(R.string.pin)+"${pin}" +"\n" +
                                            getString(R.string.Name)+"${login_name}" +"\n" +
                                            getString(R.string.messageTxt)+"${message}" + "\n\n" +
                                            getString(R.string.proceedToLogin)+"\n"

                                // The same text goes to the on-screen view, so it stays visible
                                // after the dialog closes.
                                val textView2 = findViewById<TextView>(R.id.txtresponse1)
                                textView2!!.text = data
                                val alertDialogBuilder = AlertDialog.Builder(this@mobileChange)
                                // The dialog is not cancelable, so the user can leave only through
                                // the button, which moves to the landing screen.
                                alertDialogBuilder.setMessage(data)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                        getString(R.string.mobileNumberChange),
                                        DialogInterface.OnClickListener { dialog, id ->
                                            dialog.dismiss()
                                            //navigate to login page
                                            val intent = Intent(this@mobileChange, landing::class.java)

                                            startActivity(intent)
                                            // Finishing removes this screen from the back stack,
                                            // so pressing back does not return to the form.
                                            finish()


                                        })
                                //Creating dialog box
                                val alert = alertDialogBuilder.create()
                                //Setting the title manually
                                alert.setTitle(getString(R.string.mserviceTitle))
                                alert.setIcon(R.drawable.images)
                                alert.show()

                            }
                        }
                        else{
                            // Display this results in a pop-up the JsonObject in case of failure

                            println(output)
                            // A reply that is not JSON, or lacks the key, is shown as a connection error.
                            val msg = try { JSONObject(output).getString("M-Service") } catch (e: JSONException) {
                                // On a parse failure or a missing "M-Service" key, the handler
                                // returns here, so no dialog appears and only the connection error
                                // text is shown.
                                findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.connectionEror)
                                return@HttpTask1
                            }


                                //Displaying results in dialogbox
                                val textView2 = findViewById<TextView>(R.id.txtresponse1)
                                // msg is already a String, so toString returns it unchanged.
                                textView2!!.text = msg.toString()
                                val alertDialogBuilder = AlertDialog.Builder(this@mobileChange)
                                println(msg)
                                alertDialogBuilder.setMessage(msg.toString())
                                    .setCancelable(false)
                                    .setPositiveButton(
                                        getString(R.string.Ok),
                                        DialogInterface.OnClickListener { dialog, id ->
                                            dialog.dismiss()
                                            //navigate
                                            val intent = Intent(this@mobileChange, landing::class.java)

                                            // Same exit as the array branch: the landing screen
                                            // opens and this activity finishes.
                                            startActivity(intent)
                                            finish()


                                        })
                                //Creating dialog box
                                val alert = alertDialogBuilder.create()
                                //Setting the title manually
                                alert.setTitle(getString(R.string.mserviceTitle))
                                alert.setIcon(R.drawable.images)
                                alert.show()
                        }
                        // Runs only for replies that passed the early returns above.
                        println(output)

                    }.execute("POST", kra_Url_change_Mobile, hashAll.toString())
                }
            }
        })

    }

}
