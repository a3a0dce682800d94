/*
 * Holds the app-wide session and endpoint state and the activity that hosts the signed-in screens.
 * Other screens read these top-level values. The session fields are filled from the launching
 * intent and wiped on logout. The endpoint strings are all built from one base address.
 * MainActivity wires the toolbar, drawer and navigation controller together, then watches each
 * destination change so that reaching the logout item ends the session.
 */
package ke.co.kramservice.settings

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import ke.co.kramservice.R
import ke.co.kramservice.landing.landing

//todo this is my authentication key
val keys = "YOUR_AUTH_KEY"

// details of the logged-in user
var login_pin = ""
/**
 * These start empty and are overwritten from the launch intent's extras in MainActivity.onCreate.
 * They are reset to empty on logout, so empty values mean no session.
 */
var login_name = ""
var login_mobile = ""
var login_ishara = ""

//todo SETTING TIMEOUT IN KRA SERVICE
val TIMEOUT = 10000

/**
 * Both are assigned in MainActivity.onCreate; reading either before then throws
 * UninitializedPropertyAccessException.
 */
lateinit var mNavController: NavController
lateinit var mToolbar: Toolbar

var versions="3.0"
/**
 * The endpoint templates below are evaluated once, when this file's top-level properties are first
 * initialized, so each URL keeps the base value from that moment. Assigning kra_Url later does not
 * change them. For example, with a base of B the pin checker is B/checker/pin.
 */
var kra_Url = splash.kra_Urls

//todo endpoint for all kra checks
var kra_Url_Pin_Checker= "$kra_Url/checker/pin"
var kra_Url_tcc_Checker= "$kra_Url/checker/tcc"
var kra_Url_prn_Checker= "$kra_Url/checker/prn"
var kra_Url_nid_Checker= "$kra_Url/checker/nid"
var kra_Url_logins= "$kra_Url/login"
var kra_Url_login= "$kra_Url/login"
var kra_Url_mri_Checker= "$kra_Url/checker/mri"
var kra_Url_tot_Checker= "$kra_Url/checker/tot"
var kra_Url_pt_Checker= "$kra_Url/checker/pt"

var kra_Url_mri_Pay= "$kra_Url/pay/mri"
var kra_Url_tot_Pay= "$kra_Url/pay/tot"
var kra_Url_pt_Pay= "$kra_Url/pay/pt"

var kra_Url_pin_Reg= "$kra_Url/pin/reg"
var kra_Url_Search_pin= "$kra_Url/pin/mobile"

var kra_Url_user_verify= "$kra_Url/user/verify"
var kra_Url_user_create= "$kra_Url/user/create"
var kra_Url_user_reset= "$kra_Url/user/reset"
var kra_Url_user_changepassword= "$kra_Url/user/changepass"
var kra_Url_user_checkpassword= "$kra_Url/user/checkpass"

var kra_Url_imposter= "$kra_Url/checker/imposter"
var kra_Url_pay_mrireturn= "$kra_Url/pay/mrireturn"
var kra_Url_pay_mriproperty= "$kra_Url/pay/mriproperty"
var kra_Url_nill_return= "$kra_Url/pay/nilreturn"
var kra_Url_tcc_application= "$kra_Url/pay/tccapplication"
var kra_Url_entry_checker= "$kra_Url/checker/cbc/entry"
var kra_Url_it1_return= "$kra_Url/pay/it1r"

var kra_Url_user_verify_mobile= "$kra_Url/user/verifymobile"
var kra_Url_user_email_change= "$kra_Url/user/emailchange"
var kra_Url_know_my_station= "$kra_Url/checker/station"
var kra_Url_change_pass2= "$kra_Url/user/changepass2"
var kra_Url_change_Mobile= "$kra_Url/user/mobilechange"
var kra_Url_it1r_file= "$kra_Url/pay/it1r/file"

/**
 * The home after login: reads the session that landing hands over, then hosts the fragments under
 * the toolbar and the drawer.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Built in onCreate from the drawer menu, so every menu item counts as a top-level
     * destination, where the toolbar shows the drawer icon instead of a back arrow.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra keys must match the sender's spelling exactly. A missing extra yields null,
        // which becomes an empty string.
        login_pin = intent.getStringExtra("input_AccountNumber") ?: ""
        login_name = intent.getStringExtra("input_AccontName") ?: ""
        login_mobile = intent.getStringExtra("input_AccontMobile") ?: ""
        login_ishara = intent.getStringExtra("input_Tokens") ?: ""

        // The layout must be set before the lookups below, since they search its views.
        setContentView(R.layout.activity_main)
        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        // The cast throws ClassCastException if the nav_host_fragment container holds anything
        // other than a NavHostFragment.
        mNavController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        val navView = findViewById<NavigationView>(R.id.nav_view)
        appBarConfiguration = AppBarConfiguration(navView.menu, findViewById<DrawerLayout>(R.id.drawer_layout))
        setupActionBarWithNavController(mNavController, appBarConfiguration)
        navView.setupWithNavController(mNavController)
        // Logout (the drawer item, or after a password change) ends the session and returns to
        // landing, with no way back into these screens.
        mNavController.addOnDestinationChangedListener { _, destination, _ ->
            // A screen may put its own handler on the toolbar's button (pt); each new screen gets
            // back the button's usual Up, or the drawer on a top-level screen.
            mToolbar.setNavigationOnClickListener { onSupportNavigateUp() }
            if (destination.id == R.id.nav_logout) {
                login_pin = ""
                login_name = ""
                login_mobile = ""
                login_ishara = ""
                startActivity(Intent(this, landing::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        }

        this.createNotificationChannel()
    }

    override fun onSupportNavigateUp(): Boolean {
        // On a top-level destination this opens the drawer; elsewhere it pops the back stack. The
        // activity's default handling runs only when the controller cannot navigate up.
        return mNavController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Runs on every onCreate. Registering a channel whose id already exists updates its name and
     * description rather than adding a second channel.
     */
    private fun createNotificationChannel() {
        val context: Context = applicationContext
        val id = "1002"
        val name = "Default Channel"
        val descriptionText = "Default Channel for Notifications"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(
            id, name, importance
        )
        mChannel.description = descriptionText
        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)
    }
}
