/*
 * Gates entry to the app behind acceptance of the terms and conditions, and lets the user pick
 * Kiswahili or English first. On creation it checks the "isOnBoardOpened" flag in the "myPrefs"
 * preferences and opens the landing screen if it is set. Otherwise, the continue button moves on
 * only when the switch is on, and it saves the flag as it leaves. With the switch off, it shows a
 * notice instead. Choosing a language stores its code and recreates the activity, so onCreate runs
 * again and loadLocate applies the new choice.
 */
package ke.co.kramservice.settings

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ke.co.kramservice.R
import ke.co.kramservice.landing.landing
import java.util.Locale

class Agreement : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // apply the saved language before building the UI
        loadLocate()

        // skip straight to the landing screen if the terms were already accepted
        val restore: Boolean = restorePrefData()
        if (restore) {
            val intent = Intent(applicationContext, landing::class.java)
            startActivity(intent)
            finish()
        }
        setContentView(R.layout.activity_agreement)

        val btncontinue: Button = findViewById(R.id.btn_continue)
        val btnterms: Button = findViewById(R.id.btnterms)
        val swtTerms: Switch = findViewById(R.id.swt_terms)
        val txtlang: TextView = findViewById(R.id.txtlang)

        txtlang.setOnClickListener(View.OnClickListener {
            showChangeLanguageDialog()
        })
        //set action for continue button
        btncontinue.setOnClickListener(View.OnClickListener {
            // The switch is read only at click time. The flag is saved only on this path, so
            // declining keeps this screen on the next launch.
            if (swtTerms.isChecked) {
                val intent = Intent(applicationContext, landing::class.java)
                startActivity(intent)
                savePrefsData()
                finish()
            } else {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@Agreement)
                // Because the dialog is not cancelable, only the Ok button closes this notice, and
                // the user stays here to turn on the switch.
                builder.setMessage(getString(R.string.agreeTerms))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.Ok)) { dialog, id ->
                        // Dismiss the Dialog
                        dialog.dismiss()
                    }
                //Creating dialog box
                val alert: AlertDialog = builder.create()
                //Setting the title manually
                alert.setTitle(getString(R.string.mserviceTitle))
                alert.setIcon(R.drawable.images)
                alert.show()
            }
        })

        //set action for terms & conditions button
        btnterms.setOnClickListener(View.OnClickListener {
            showTermsDialog()
        })
    }

    // back navigation is disabled on this screen
    override fun onBackPressed() {
    }

    private fun showChangeLanguageDialog() {
        val listItems = arrayOf("Kiswahili", "English")
        val mBuilder = android.app.AlertDialog.Builder(this)
        mBuilder.setTitle(getString(R.string.chooseLanguage))
        // No item starts checked (-1). The tapped index maps to listItems, so 0 picks "sw" and 1
        // picks "en".
        mBuilder.setSingleChoiceItems(listItems, -1) { dialog, which ->
            if (which == 0) {
                setLocate("sw")
                // recreate() reruns onCreate, whose loadLocate reads back the code just stored, so
                // the chosen language survives the rebuild.
                recreate()
            } else if (which == 1) {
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
     * Changes both the process default locale and the base context's resource configuration, then
     * saves the code under "My_Lang" in "Settings" with apply, which writes asynchronously.
     */
    private fun setLocate(Lang: String) {
        val locale = Locale(Lang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        baseContext.resources.updateConfiguration(
            config,
            baseContext.resources.displayMetrics
        )
        val editor = getSharedPreferences("Settings", MODE_PRIVATE).edit()
        editor.putString("My_Lang", Lang)
        editor.apply()
    }

    private fun loadLocate() {
        val sharedPreferences: SharedPreferences =
            getSharedPreferences("Settings", MODE_PRIVATE)
        // The empty default means no language has been chosen yet, and in that case the device
        // locale is left as it is.
        val Language = sharedPreferences.getString("My_Lang", "")
        if (!Language.isNullOrEmpty()) {
            setLocate(Language)
        }
    }

    //show dialog for terms and conditions
    private fun showTermsDialog() {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.termsConditions))
            .setMessage(R.string.dialogmessage)
            .setPositiveButton(
                "Ok"
            ) { dialog, id -> // User clicked OK button
            }
        builder.create().show()
    }

    // whether the user has already accepted the terms
    private fun restorePrefData(): Boolean {
        val sharedpreferences: SharedPreferences = getSharedPreferences(
            "myPrefs",
            MODE_PRIVATE
        )
        // This defaults to false, so a fresh install shows the agreement.
        return sharedpreferences.getBoolean("isOnBoardOpened", false)
    }

    // remember that the terms were accepted so this screen is skipped next time
    private fun savePrefsData() {
        val sharedpreferences: SharedPreferences = getSharedPreferences(
            "myPrefs",
            MODE_PRIVATE
        )
        val editor: SharedPreferences.Editor = sharedpreferences.edit()
        editor.putBoolean("isOnBoardOpened", true)
        // commit writes synchronously, so the flag is stored before finish() closes the screen.
        editor.commit()
    }
}
