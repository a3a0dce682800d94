/*
 * Lets a logged-in user change their password in two server round trips. A click on the submit
 * button first checks the form fields, then posts the old password, hashed with a fresh random
 * value, to the check-password URL. When that reply is a JSON array, each entry's ishara1 is used
 * to hash the new password. A hash equal to the entry's ishara2 only shows a dialog; otherwise the
 * same JSON object is refilled and posted to the change-password URL. Replies appear in the
 * txtresponse1 text view and in dialogs that lead either to the logout destination or to the
 * landing activity, and the session values login_pin, login_name and login_ishara are only read
 * here.
 */
package ke.co.kramservice.checkers

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import ke.co.kramservice.R
import ke.co.kramservice.landing.landing
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.Kifuli
import ke.co.kramservice.settings.kra_Url_user_changepassword
import ke.co.kramservice.settings.kra_Url_user_checkpassword
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_name
import ke.co.kramservice.settings.login_pin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps no views in fields; every view is looked up again through requireView() inside the
 * callbacks, after the getView() guard.
 */
class ResetPassword : Fragment() {

    /**
     * One Kifuli instance, used by both request stages for the random value and for every Hash
     * call.
     */
    val kifuli = Kifuli()
    /**
     * Only inflates the form and wires the submit button; all network work starts from the click.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val view= inflater.inflate(R.layout.fragment_reset_password, container, false)
        // These EditText references are captured by the click listener and by both reply
        // callbacks, which read their text again when a reply arrives.
        val oldpass=view.findViewById<EditText>(R.id.prevpwd)
        val pass=view.findViewById<EditText>(R.id.editpassword)
        val passconfirm=view.findViewById<EditText>(R.id.editconfirmpassword)
        val submit=view.findViewById<Button>(R.id.btnVerify)
        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Branches are tried top to bottom and only the first failing one reports an
                // error, so an empty old password hides every other problem until it is filled.
                when {
                    // Only a literally empty field counts as missing; a field holding spaces
                    // passes.
                    oldpass.text.toString()=="" -> {
                        oldpass.setError(getString(R.string.enterValidPassword))
                        oldpass.requestFocus()
                    }
                    pass.text.toString()=="" -> {
                        pass.setError(getString(R.string.enterValidPassword))
                        pass.requestFocus()
                    }
                    passconfirm.text.toString()=="" -> {
                        passconfirm.setError(getString(R.string.confirmPassword))
                        passconfirm.requestFocus()
                    }
                    // Only the new password has a length rule: "abc" (3 characters) is rejected,
                    // "abcd" (4) passes.
                    pass.text?.length!! <4 ->{
                        pass.setError(getString(R.string.minimumchars))
                        pass.requestFocus()
                    }
                    // Exact, case-sensitive comparison: "Pass1" and "pass1" are reported as not
                    // matching.
                    pass.text.toString()!=passconfirm.text.toString()-> {
                        passconfirm.setError(getString(R.string.enterMatchingPass))
                        passconfirm.requestFocus()
                    }
                    // Reached only after every field check above has passed; starts the first
                    // round trip.
                    oldpass != null -> {
                        var json = JSONObject()
                        // A fresh value for each click; its bytes salt the hash of the old
                        // password, and the value itself is sent as ishara1 alongside that hash.
                        var ishara1 = kifuli.getRandom()
                        println("Ishara1  "+ishara1)
                        // Hash takes the session PIN, the old password text and the ishara1 bytes.
                        var ishara2changepassword =
                            kifuli.Hash(login_pin,oldpass.text.toString(), ishara1.toByteArray())
                        // email and mobile are sent empty in both requests.
                        json.put("pin", login_pin)
                        json.put("username", login_name)
                        json.put("email", "")
                        json.put("mobile", "")
                        json.put("ishara1", ishara1)
                        json.put("ishara2", ishara2changepassword)
                        json.put("ishara", login_ishara)
                        // Shown before the request and hidden first thing in the reply callback.
                        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar4)
                        progressBar.visibility = View.VISIBLE
                        // The lambda runs when HttpTask1 delivers the reply; a null response is
                        // treated as a connection error at the end.
                        var chk =
                            HttpTask1 { response -> //                      //Response will be sent through the variable response
                                // A reply that arrives after the screen was left is dropped.
                                if (getView() == null) return@HttpTask1
                                // Hides the spinner before any parsing so it does not stay visible
                                // whatever the outcome; the apply receiver plays no part in the
                                // lookup.
                                kifuli.apply {
                                    val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar4)
                                    progressBar.visibility = View.INVISIBLE
                                }
                                if (response != null) {
                                    // Only a body starting with "[" is read as the entry list; any
                                    // other body goes to the M-Service message path below.
                                    if (response.startsWith("[")) {
                                        val jsonArray = JSONArray(response)
                                        // size is the last index: one element gives 0..0, while an
                                        // empty array gives 0..-1, so the loop never runs and
                                        // nothing more is shown.
                                        val size = jsonArray.length() - 1
                                        for (i in 0..size) {
                                            val obj = jsonArray.getJSONObject(i)
                                            // getString throws if a key is absent, so every entry
                                            // must carry both ishara1 and ishara2.
                                            val availableishara1 = obj.getString("ishara1")
                                            val availableishara2 = obj.getString("ishara2")
                                            // The lower-cased server value is both the salt for
                                            // the new hash and what is later sent as ishara1, so
                                            // the two uses see the same bytes.
                                            val newalphaishara1=availableishara1.toLowerCase()
                                            // Hashes the new password as it reads in the field
                                            // when the reply arrives, not as it read at click
                                            // time.
                                            var ishara2changepassword1 = kifuli.Hash(login_pin,pass.text.toString(),
                                                newalphaishara1.toByteArray())
                                            // The new password must differ from the current one
                                            if (availableishara2!!.compareTo(ishara2changepassword1.toUpperCase())==0) {
                                                // Reached when availableishara2 exactly equals the
                                                // upper-cased new-password hash; this path shows
                                                // only an information dialog and sends no change
                                                // request.
                                                val builder: AlertDialog.Builder =
                                                    AlertDialog.Builder(requireActivity())
                                                builder.setMessage(getString(R.string.samePassword))
                                                    .setCancelable(false)
                                                    .setPositiveButton(getString(R.string.Ok)) { dialog, id -> dialog.dismiss() }
                                                val alert: AlertDialog = builder.create()
                                                alert.setTitle(getString(R.string.mserviceTitle))
                                                alert.setIcon(R.drawable.images)
                                                alert.show()
                                            }
                                            else {
                                                // JSONObject.put replaces an existing key, so the
                                                // check-request object is reused: pin, username and
                                                // ishara keep their values, while ishara1 and
                                                // ishara2 become the server salt and the
                                                // new-password hash.
                                                json.put("pin", login_pin)
                                                json.put("username", login_name)
                                                json.put("email", "")
                                                json.put("mobile", "")
                                                json.put("ishara1", newalphaishara1)
                                                json.put("ishara2", ishara2changepassword1)
                                                json.put("ishara", login_ishara)
                                                // The spinner is shown again for the second request
                                                // and hidden in its callback.
                                                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar4)
                                                progressBar.visibility = View.VISIBLE
                                                // Second callback, with the same null-view guard and
                                                // the same array, object and null split, but its
                                                // entries carry PIN and Message.
                                                val chk =
                                                    HttpTask1 { response -> //                      //Response will be sent through the variable response
                                                        if (getView() == null) return@HttpTask1
                                                        kifuli.apply {
                                                            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar4)
                                                            progressBar.visibility = View.INVISIBLE
                                                        }
                                                        if (response != null) {
                                                            if (response.startsWith("[")) {
                                                                val jsonArray = JSONArray(response)
                                                                val size = jsonArray.length() - 1
                                                                for (i in 0..size) {
                                                                    val obj = jsonArray.getJSONObject(i)
                                                                    // Each entry builds its own text and dialog, so an
                                                                    // array of two entries stacks two dialogs and leaves
                                                                    // the text view holding the last one.
                                                                    val id = obj.getString("PIN")
                                                                    val msg = obj.getString("Message")
                                                                    // Combines the returned PIN, the session login_name
                                                                    // and the server Message, then the proceedToLogin
                                                                    // line; login_name!! throws if the session name is
                                                                    // null.
                                                                    var msgg=
                                                                        getString(R.string.pin)+id.toString() +"\n"+getString(R.string.Name)+login_name!!.toString()+"\n"+
                                                                                getString(R.string.messageTxt) + msg.toString()+"\n\n"+getString(R.string.proceedToLogin)+"\n"
                                                                    val txtresponse = requireView().findViewById<TextView>(R.id.txtresponse1)
                                                                    txtresponse.text=msgg.toString()
                                                                    val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
                                                                    builder.setMessage(msgg!!.toString())
                                                                        .setCancelable(false)
                                                                        .setPositiveButton(getString(R.string.Ok)) { dialog, id ->
                                                                            dialog.dismiss()
                                                                            // Navigating only while still on nav_change_password
                                                                            // means the action is never applied from another
                                                                            // destination, where the Navigation library would
                                                                            // throw because the action is not found.
                                                                            if (findNavController().currentDestination?.id==R.id.nav_change_password) {
                                                                                findNavController().navigate(R.id.action_nav_change_password_to_nav_logout)                                                                        }
                                                                        }
                                                                    val alert: AlertDialog = builder.create()
                                                                    alert.setTitle(getString(R.string.mserviceTitle))
                                                                    alert.setIcon(R.drawable.images)
                                                                    alert.show()
                                                                }

                                                            } else {
                                                                println(response)
                                                                // A non-array body must be a JSON object with an
                                                                // "M-Service" key; anything else is shown as a
                                                                // connection error.
                                                                val msg = try { JSONObject(response).getString("M-Service") } catch (e: JSONException) {
                                                                    // The text view keeps this message and no dialog is
                                                                    // shown.
                                                                    requireView().findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.connectionEror)
                                                                    return@HttpTask1
                                                                }
                                                                val txtresponse = requireView().findViewById<TextView>(R.id.txtresponse1)
                                                                txtresponse.text=msg.toString()
                                                                val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
                                                                println(msg)
                                                                builder.setMessage(msg.toString())
                                                                    .setCancelable(false)
                                                                    .setPositiveButton(getString(R.string.Ok)) { dialog, id ->
                                                                        dialog.dismiss()
                                                                        // OK on this path opens the landing activity and
                                                                        // finishes the current one, instead of the logout
                                                                        // navigation used for an array reply.
                                                                        val intent = Intent(requireActivity(), landing::class.java)
                                                                        startActivity(intent)
                                                                        requireActivity().finish()                                                                    }
                                                                val alert: AlertDialog = builder.create()
                                                                alert.setTitle(getString(R.string.mserviceTitle))
                                                                alert.setIcon(R.drawable.images)
                                                                alert.show()
                                                            }
                                                            println(response)
                                                        } else {
                                                            val txtresponse = requireView().findViewById<TextView>(R.id.txtresponse1)
                                                            // A null change reply writes this literal text,
                                                            // while a null check reply uses the connectionEror
                                                            // string resource.
                                                            txtresponse.text = "connection error"
                                                        }
                                                    }
                                                // Issued only from inside the first callback, so a
                                                // change request is sent only after a check reply
                                                // arrived and its hash did not match.
                                                chk.execute("POST", kra_Url_user_changepassword,json.toString())

                                            }
                                            }
                                        }
                                    else {
                                            println(response)
                                            // Same M-Service handling as the change reply: a body
                                            // that is not such an object sets connectionEror in
                                            // the text view and stops there.
                                            val msg = try { JSONObject(response).getString("M-Service") } catch (e: JSONException) {
                                                requireView().findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.connectionEror)
                                                return@HttpTask1
                                            }
                                            val txtresponse = requireView().findViewById<TextView>(R.id.txtresponse1)
                                            txtresponse.text=msg.toString()
                                            val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
                                            println(msg)
                                            builder.setMessage(msg.toString())
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.Ok)) { dialog, id ->
                                                    dialog.dismiss()
                                                    // As on the change path, OK restarts at the landing
                                                    // activity and finishes this one.
                                                    val intent = Intent(requireActivity(), landing::class.java)
                                                    startActivity(intent)
                                                    requireActivity().finish()                                                                    }
                                            val alert: AlertDialog = builder.create()
                                            alert.setTitle(getString(R.string.mserviceTitle))
                                            alert.setIcon(R.drawable.images)
                                            alert.show()
                                        }
                                        // Runs after both array and object replies, except when
                                        // the return above cut the callback short.
                                        println(response)
                                    } else {
                                        val txtresponse = requireView().findViewById<TextView>(R.id.txtresponse1)
                                        // A null check reply leaves only this text; no dialog and
                                        // no second request.
                                        txtresponse.text = getString(R.string.connectionEror)
                                    }
                                }

                        // Starts the sequence: the check URL is posted here, and the change URL
                        // only from its callback.
                        chk.execute("POST", kra_Url_user_checkpassword,json.toString())
                    }
                }
            }
        })
        return view
    }

}
