/*
 * Tests the home activity and what opens from it: the login session, cards, the station dialog and
 * map, change password, a dead session, logout and the notification channel. The station and
 * session-exit dialogs are `android.app` dialogs read through ShadowAlertDialog. Change password
 * shows appcompat dialogs read through ShadowDialog. Both dialog helpers poll with
 * `AppDriver.waitUntil` until the message holds the expected text. Drawer items are fired through
 * the menu's `performIdentifierAction` without opening the drawer. Session state is read from the
 * `login_*` values in settings.
 */
package ke.co.kramservice

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import com.google.android.material.navigation.NavigationView
import ke.co.kramservice.landing.landing
import ke.co.kramservice.settings.MainActivity
import ke.co.kramservice.settings.kra_Url_know_my_station
import ke.co.kramservice.settings.kra_Url_user_changepassword
import ke.co.kramservice.settings.kra_Url_user_checkpassword
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_mobile
import ke.co.kramservice.settings.login_name
import ke.co.kramservice.settings.login_pin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun server() = AppDriver.server()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun drawer(home: MainActivity, item: Int) {
        // Runs the item's action as a tap in the drawer would, then idles so the navigation
        // completes.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
    }

    /** The home's android.app dialog once its message holds [text]. */
    private fun homeDialog(text: String): android.app.AlertDialog {
        // `== true` turns "no dialog yet" (null) into false, so polling goes on until the reply's
        // dialog appears.
        AppDriver.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.contains(text) } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The appcompat dialog (ResetPassword) once its message holds [text]. */
    private fun dialog(text: String): AlertDialog {
        // The safe cast skips a latest dialog that is not an appcompat AlertDialog instead of
        // throwing while waiting.
        AppDriver.waitUntil {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * No idling or waiting happens here; each caller waits for the result it expects.
     */
    private fun changePassword(home: MainActivity, old: String, new: String, confirm: String = new) {
        home.findViewById<EditText>(R.id.prevpwd).setText(old)
        home.findViewById<EditText>(R.id.editpassword).setText(new)
        home.findViewById<EditText>(R.id.editconfirmpassword).setText(confirm)
        home.findViewById<View>(R.id.btnVerify).performClick()
    }

    @Test
    fun loginOpensHomeWithTheSession() {
        val home = AppDriver.login()
        // Login fills the session values with the account's PIN, name and mobile.
        assertEquals(listOf("A000000001K", "Jane Wanjiku Kamau", "0711000001"), listOf(login_pin, login_name, login_mobile))
        // Only that the session token is present is checked, not its value.
        assertTrue(login_ishara.isNotEmpty())
        assertEquals(R.id.nav_home, home.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
    }

    @Test
    fun homeCardsOpenTheirScreens() {
        val home = AppDriver.login()
        val nav = home.findNavController(R.id.nav_host_fragment)
        // Each pass goes back after the check, so the next card is on the home screen again.
        mapOf(R.id.returncardId to R.id.nav_returns, R.id.paymentcard to R.id.nav_payment,
            R.id.cardlearn to R.id.nav_learnDashboard, R.id.cardTCC to R.id.nav_applyTcc,
            R.id.cardCSD to R.id.nav_customsDashboard).forEach { (card, screen) ->
            home.findViewById<View>(card).performClick()
            idle()
            assertEquals(screen, nav.currentDestination!!.id)
            home.onBackPressedDispatcher.onBackPressed()
            idle()
            assertEquals(R.id.nav_home, nav.currentDestination!!.id)
        }
    }

    @Test
    fun stationCardShowsTheStationAndItsMap() {
        val home = AppDriver.login()
        home.findViewById<View>(R.id.cardStation).performClick()
        val station = homeDialog("Nairobi Times Tower")
        assertTrue(shadowOf(station).message.contains("Haile Selassie Avenue"))
        // The neutral button opens the map as an ACTION_VIEW intent carrying the station's
        // coordinates.
        station.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val map = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertEquals("https://www.google.com/maps?q=-1.2890,36.8250", map.dataString)
    }

    /** The station card and change password meet a reply they cannot read with the connection error, and drop
     *  one that comes after the user has left (home by a rotation, change password for home). */
    @Test
    fun stationAndChangePasswordSurviveUnreadableAndLateReplies() {
        val home = AppDriver.login()
        AppDriver.answering(::kra_Url_know_my_station, AppDriver.ERROR_PAGE) {
            home.findViewById<View>(R.id.cardStation).performClick()
            homeDialog(home.getString(R.string.connectionEror))
        }
        drawer(home, R.id.nav_change_password)
        // One URL is swapped at a time, so the first pass fails the password check and the second
        // passes the check and fails the change step.
        listOf(::kra_Url_user_checkpassword, ::kra_Url_user_changepassword).forEach { url ->
            AppDriver.answering(url, AppDriver.ERROR_PAGE) {
                changePassword(home, "Test@1234", "New@1234")
                AppDriver.waitUntil { home.findViewById<TextView>(R.id.txtresponse1).text.toString() == home.getString(R.string.connectionEror) }
                // Clears the response so the next pass's wait cannot be satisfied by the text this
                // pass left.
                home.findViewById<TextView>(R.id.txtresponse1).text = ""
            }
        }
        // Leaves for home through the drawer while the check reply is held back.
        AppDriver.leaveBeforeTheReply(::kra_Url_user_checkpassword, { changePassword(home, "Test@1234", "New@1234") }) {
            drawer(home, R.id.nav_home)
        }
        AppDriver.leaveBeforeTheReply(::kra_Url_know_my_station, { home.findViewById<View>(R.id.cardStation).performClick() }) {
            // Recreates home while the station reply is held back, as a rotation would.
            home.recreate()
        }
    }

    /** A session the server does not know: home asks to exit (its Ok ends the process, so it is not
     *  pressed), and change password sends the user back to landing. */
    @Test
    fun aDeadSessionIsRefused() {
        // Home is built with an account and a token the server does not know, skipping landing.
        val intent = Intent().putExtra("input_AccountNumber", "A000000001K").putExtra("input_Tokens", "expired")
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        home.findViewById<View>(R.id.cardStation).performClick()
        val exit = homeDialog("Session NOT active!")
        assertEquals("Session NOT active! Please Exit", shadowOf(exit).message)
        // Dismissed instead of pressing Ok, which would end the process.
        exit.dismiss()

        drawer(home, R.id.nav_change_password)
        changePassword(home, "Test@1234", "New@1234")
        // Ok on the change-password dialog starts landing and finishes home.
        dialog("Session NOT active!").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(landing::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun changePasswordLogsOutAndTheNewPasswordLogsIn() {
        // Uses its own account, since the server lives for the whole JVM and a changed password
        // would break logins in other tests.
        val home = AppDriver.login("A000000020Y", "Old@2020")
        drawer(home, R.id.nav_change_password)
        changePassword(home, "Old@2020", "New@2021")
        // The confirmation dialog names the account's PIN.
        dialog("A000000020Y").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.next(home, landing::class.java)
        // After the change, the session PIN is cleared to empty.
        assertEquals("", login_pin)
        AppDriver.login("A000000020Y", "New@2021")
        assertEquals("A000000020Y", login_pin)
    }

    /** New passwords that differ, a too short one, and one equal to the current password. */
    @Test
    fun changePasswordRefusesBadNewPasswords() {
        val home = AppDriver.login()
        drawer(home, R.id.nav_change_password)
        // The mismatch and the short password set field errors at once; neither needs a reply.
        changePassword(home, "Test@1234", "New@1234", "New@12345")
        assertEquals(home.getString(R.string.enterMatchingPass), home.findViewById<EditText>(R.id.editconfirmpassword).error)
        changePassword(home, "Test@1234", "abc")
        assertEquals(home.getString(R.string.minimumchars), home.findViewById<EditText>(R.id.editpassword).error)
        // A new password equal to the current one ends in a dialog; after Ok the screen stays on
        // change password and the session is kept.
        changePassword(home, "Test@1234", "Test@1234")
        dialog(home.getString(R.string.samePassword)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(R.id.nav_change_password, home.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("A000000001K", login_pin)
    }

    @Test
    fun logoutEndsTheSessionWithNoWayBack() {
        val home = AppDriver.login()
        drawer(home, R.id.nav_logout)
        val next = shadowOf(home).nextStartedActivity
        assertEquals(landing::class.java.name, next.component!!.className)
        // CLEAR_TASK is set, so back cannot return to the old home.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(home.isFinishing)
        // All four session values are emptied.
        assertEquals(listOf("", "", "", ""), listOf(login_pin, login_name, login_mobile, login_ishara))
    }

    @Test
    fun homeCreatesTheDefaultNotificationChannel() {
        val home = AppDriver.login()
        val manager = home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Home registers channel "1002" under this name.
        assertEquals("Default Channel", manager.getNotificationChannel("1002").name)
    }
}
