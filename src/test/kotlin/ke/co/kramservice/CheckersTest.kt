/*
 * Drives the logged-in checker screens end to end through the home that HomeScreens shares. Each
 * test logs in with AppDriver, moves to a checker, types a value, taps the button and waits for
 * the reply. `send` waits for the progress bar to hide again, and `replyDialog` waits for a new
 * latest dialog. Replies come from the server AppDriver started, except where a URL property is
 * swapped with `AppDriver.answering` or `leaveBeforeTheReply`. Those calls serve an error page, an
 * odd record or a late reply, then put the URL back so later cases see the usual server.
 */
package ke.co.kramservice

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import ke.co.kramservice.settings.kra_Url_Pin_Checker
import ke.co.kramservice.settings.kra_Url_imposter
import ke.co.kramservice.settings.kra_Url_prn_Checker
import ke.co.kramservice.settings.kra_Url_tcc_Checker
import ke.co.kramservice.settings.kra_Url_tcc_application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J15 PIN checker, J16 TCC checker, J20 TCC application, J21 verify KRA staff. */
@RunWith(RobolectricTestRunner::class)
class CheckersTest : HomeScreens() {

    /**
     * Logs in afresh and sets `home` before navigating, because every HomeScreens helper reads
     * `home`; a second call in the same test replaces the activity.
     */
    private fun open(destination: Int) {
        home = AppDriver.login()
        home.findNavController(R.id.nav_host_fragment).navigate(destination)
        idle()
    }

    /** Clicks [button] and waits for the reply: the progress bar the click showed is hidden again. */
    private fun send(button: Int, progress: Int = R.id.progressBariT1) {
        // `click` idles the main looper after the tap, so the bar is first checked only after the
        // click's own main-thread work; the wait then keeps idling until the background reply
        // hides it.
        click(button)
        AppDriver.waitUntil { view<View>(progress).visibility != View.VISIBLE }
    }

    /** Types [value] into [field], sends it and waits for the reply's dialog. */
    private fun replyDialog(field: Int, value: String, button: Int): AlertDialog {
        // The dialog shown before the click is kept so the wait compares by identity: only a newly
        // created dialog ends it, even if its message matches the old one.
        val old = dialog()
        type(field, value)
        click(button)
        AppDriver.waitUntil { dialog() !== old }
        return dialog() as AlertDialog
    }


    @Test
    fun pinCheckerShowsARegisteredPinOnly() {
        // A registered PIN comes first, so the second half proves the earlier record is hidden
        // rather than left on screen.
        open(R.id.nav_pinchecker)
        type(R.id.editPin, "A000000003M")
        send(R.id.btnVerify)
        assertEquals(View.VISIBLE, view<View>(R.id.tabPINChecker).visibility)
        // The expected values follow the order of the id list mapped through `text`.
        assertEquals(listOf("A000000003M", "Amina Hassan Ali", "Active", "N", "15-08-2020"),
            listOf(R.id.txtpin, R.id.txtName, R.id.txtStatus, R.id.txtipageUpdated, R.id.txtcreatedDate).map { text(it) })

        type(R.id.editPin, "A999999999Z")
        send(R.id.btnVerify)
        // An unknown PIN makes the result table INVISIBLE and puts the validation string in the
        // response line.
        assertEquals(View.INVISIBLE, view<View>(R.id.tabPINChecker).visibility)
        assertEquals(home.getString(R.string.enterValidPINDetails), text(R.id.txtresponse1))
    }

    @Test
    fun tccCheckerShowsAValidCertificateOnly() {
        open(R.id.nav_tccchecker)
        type(R.id.editTcc, "KRATCC2400001")
        send(R.id.btnVerify)
        assertEquals(View.VISIBLE, view<View>(R.id.tabTCCChecker).visibility)
        assertEquals(listOf("A000000001K", "Jane Wanjiku Kamau", "KRATCC2400001"),
            listOf(R.id.txtpin, R.id.txtName, R.id.txttccNumber).map { text(it) })

        type(R.id.editTcc, "KRATCC2200002")
        send(R.id.btnVerify)
        assertEquals(View.INVISIBLE, view<View>(R.id.tabTCCChecker).visibility)
        assertEquals(home.getString(R.string.enterValidTCC), text(R.id.txtresponse1))
    }

    @Test
    fun tccApplicationIssuesACertificateTheCheckerFinds() {
        home = AppDriver.login()
        click(R.id.cardTCC)
        assertEquals(R.id.nav_applyTcc, at())
        val d = replyDialog(R.id.editReason, "Government tender", R.id.btnApply)
        // The certificate number is cut from the dialog text by pattern, so the test does not
        // depend on which number the server issues.
        val tcc = Regex("KRATCC\\d+").find(message(d))!!.value
        // The dialog is closed with its positive button before navigating, so it does not remain
        // over the checker.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Navigates directly instead of calling `open`, keeping the same home and session that
        // made the application.
        home.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_tccchecker)
        idle()
        type(R.id.editTcc, tcc)
        send(R.id.btnVerify)
        assertEquals(listOf("A000000001K", tcc), listOf(text(R.id.txtpin), text(R.id.txttccNumber)))
    }

    /** Answers the impostor warning with [button] and returns the number the dialer opens with. */
    private fun warnAndCall(button: Int): String {
        // Each call sends the same staff ID and expects the warning dialog; the number must appear
        // with a space on each side of it in the message.
        val d = replyDialog(R.id.staffID, "99887766", R.id.btnVerify)
        assertTrue(message(d).contains(" 99887766 "))
        d.getButton(button).performClick()
        idle()
        // The staff ID field is empty again after either button.
        assertEquals("", text(R.id.staffID))
        // Reading `nextStartedActivity` consumes that intent, so each call returns the dial intent
        // its own button started.
        val dial = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        return dial.data.toString()
    }

    @Test
    fun staffCheckNamesAnOfficerAndWarnsOfAnImpostor() {
        open(R.id.nav_impostor)
        type(R.id.staffID, "22334455")
        send(R.id.btnVerify, R.id.progressBar4)
        val officer = text(R.id.txtresponse1)
        // The officer text is passed as the failure message, so a mismatch shows what the screen
        // said.
        assertTrue(officer, officer.startsWith(home.getString(R.string.valid) + "\nMutua Daniel Kiprono "))
        assertTrue(officer.contains(" 22334455 "))

        // The positive and negative buttons dial different numbers, which are given as tel: URIs.
        assertEquals("tel:0711099999", warnAndCall(DialogInterface.BUTTON_POSITIVE))
        assertEquals("tel:020341411", warnAndCall(DialogInterface.BUTTON_NEGATIVE))
    }

    /** A reply that comes after the user has gone home is dropped, on each checker and on the TCC application. */
    @Test
    fun checkersDropAReplyThatComesAfterTheUserLeft() {
        // A single login serves all six cases; each one starts from the destination reached by
        // navigating from the previous one.
        home = AppDriver.login()
        val nav = home.findNavController(R.id.nav_host_fragment)
        // The payment screen shares the PRN field id and the PRN checker URL, so it appears as its
        // own case.
        listOf(
            Triple(R.id.nav_pinchecker, R.id.editPin, ::kra_Url_Pin_Checker),
            Triple(R.id.nav_tccchecker, R.id.editTcc, ::kra_Url_tcc_Checker),
            Triple(R.id.nav_prnchecker, R.id.editPrn, ::kra_Url_prn_Checker),
            Triple(R.id.nav_payment, R.id.editPrn, ::kra_Url_prn_Checker),
            Triple(R.id.nav_impostor, R.id.staffID, ::kra_Url_imposter),
            Triple(R.id.nav_applyTcc, R.id.editReason, ::kra_Url_tcc_application),
        ).forEach { (destination, field, url) ->
            nav.navigate(destination)
            idle()
            // The same value is typed into every field, the TCC reason included, since only the
            // late reply is under test.
            type(field, "A000000003M")
            // The TCC application sends with btnApply, the others with btnVerify; leaving for home
            // happens before the gate opens, and the case passes if the 1.5-second wait in
            // `leaveBeforeTheReply` completes without failure.
            AppDriver.leaveBeforeTheReply(url, { click(if (destination == R.id.nav_applyTcc) R.id.btnApply else R.id.btnVerify) }) {
                nav.navigate(R.id.nav_home)
                idle()
            }
        }
    }

    /** Replies the checkers cannot read (an error page, a PIN record without its fields) show the connection error,
     *  and a staff check that finds no one no longer shows the officer found before. */
    @Test
    fun checkersShowUnreadableRepliesAsAConnectionErrorAndNoStaleOfficer() {
        // A real lookup first fills the response with an officer, so the "[]" reply proves that
        // text is cleared to empty and not left stale.
        open(R.id.nav_impostor)
        type(R.id.staffID, "22334455")
        send(R.id.btnVerify, R.id.progressBar4)
        AppDriver.answering(::kra_Url_imposter, "[]") {
            send(R.id.btnVerify, R.id.progressBar4)
            assertEquals("", text(R.id.txtresponse1))
        }
        AppDriver.answering(::kra_Url_imposter, AppDriver.ERROR_PAGE) {
            send(R.id.btnVerify, R.id.progressBar4)
            assertEquals(home.getString(R.string.connectionEror), text(R.id.txtresponse1))
        }
        home.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_pinchecker)
        idle()
        type(R.id.editPin, "A000000003M")
        // A record holding only pin_no must give the connection error rather than a partly filled
        // table.
        AppDriver.answering(::kra_Url_Pin_Checker, """[{"pin_no":"A000000003M"}]""") {
            send(R.id.btnVerify)
            assertEquals(home.getString(R.string.connectionEror), text(R.id.txtresponse1))
        }
    }
}
