/*
 * Tests the customs area reached from the home's customs card. It uses its own helpers, which take
 * the home explicitly instead of extending HomeScreens. Each test logs in, taps the customs card
 * and then a dashboard card, and checks the destination, the fragment class or the entry screen's
 * views. `verify` clears the recorded dialogs, types an entry and waits for the progress bar to
 * become INVISIBLE. The unreadable and late reply cases swap the entry URL through AppDriver and
 * restore it afterwards.
 */
package ke.co.kramservice

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import ke.co.kramservice.checkers.pinchecker
import ke.co.kramservice.settings.MainActivity
import ke.co.kramservice.settings.kra_Url_entry_checker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CustomsTest {

    /**
     * Runs before each test so AppDriver sets the server URL property before any app class reads
     * it.
     */
    @Before
    fun server() = AppDriver.server()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(home: MainActivity, id: Int) {
        home.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Throws if the nav controller has no current destination.
     */
    private fun at(home: MainActivity) = home.findNavController(R.id.nav_host_fragment).currentDestination!!.id

    /**
     * The first child fragment of the nav host is the displayed destination; this throws if none
     * is attached yet.
     */
    private fun screen(home: MainActivity) =
        (home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.fragments[0]

    private fun text(home: MainActivity, id: Int) = home.findViewById<TextView>(id).text.toString()

    /** Types an entry number on the entry screen, taps Verify and waits for the reply. */
    private fun verify(home: MainActivity, entry: String) {
        // After the reset, `getLatestDialog` returns only a dialog shown by this lookup and never
        // one left from the lookup before.
        ShadowDialog.reset()
        home.findViewById<EditText>(R.id.editDeclaration).setText(entry)
        tap(home, R.id.btnVerify)
        // The wait ends only on INVISIBLE exactly; a bar that is GONE would time out after the
        // default 15 seconds.
        AppDriver.waitUntil { home.findViewById<View>(R.id.progressBariT1).visibility == View.INVISIBLE }
    }

    private fun back(home: MainActivity) {
        // Back goes through the dispatcher, returning to the dashboard so the next card's view can
        // be found.
        home.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    // J24: the customs card and each of the dashboard's four cards
    @Test
    fun customsDashboardOpensItsFourScreens() {
        val home = AppDriver.login()
        tap(home, R.id.cardCSD)
        assertEquals(R.id.nav_customsDashboard, at(home))
        assertEquals("Customs", home.supportActionBar!!.title)

        tap(home, R.id.entryCard)
        verify(home, "2024MSA1001")
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tabDeclaration).visibility)
        assertEquals("Released", text(home, R.id.txtentryStatus))
        assertEquals("A000000001K", text(home, R.id.txtConsignee_PIN))
        assertEquals("Mobile phones 128GB", text(home, R.id.txtCommercial_Description))

        back(home)
        tap(home, R.id.pinSearch)
        assertEquals(R.id.nav_customPinSearch, at(home))
        // The PIN search destination shows a `pinchecker` fragment.
        assertTrue(screen(home) is pinchecker)

        back(home)
        tap(home, R.id.declarationCard)
        assertEquals(R.id.searchCustomsDeclaration, at(home))
        // The declaration screen opens with this item as the spinner's selection.
        assertEquals("Import for home use", home.findViewById<Spinner>(R.id.declaration_spinner).selectedItem)

        back(home)
        tap(home, R.id.hSCodeCard)
        assertEquals(R.id.nav_customsHsCode, at(home))
        // `texts` walks every TextView under the screen, so the coming-soon string may sit at any
        // depth.
        assertTrue(AppDriver.texts(screen(home).requireView()).contains(home.getString(R.string.comingSoon)))
    }

    // Someone else's entry, an unknown entry and an empty field show no details, not even those of the entry before
    @Test
    fun entryDetailsOnlyForItsConsignorOrConsignee() {
        val home = AppDriver.login()
        tap(home, R.id.cardCSD)
        tap(home, R.id.entryCard)

        // The consignee's own entry comes first, so the next checks show its details do not
        // survive a refused lookup.
        verify(home, "2024MSA1001")
        verify(home, "2024NBO2002")
        assertEquals(home.getString(R.string.messageCustoms), text(home, R.id.txtresponse1))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.txtresponse1).visibility)
        // The refusal shows the same string in the response line and in an appcompat dialog.
        val notYours = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(home.getString(R.string.messageCustoms), notYours.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNotEquals(View.VISIBLE, home.findViewById<View>(R.id.tabDeclaration).visibility)
        // Dismisses the refusal before the next lookup resets the dialogs.
        notYours.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        verify(home, "2024XXX0000")
        assertEquals("No record found for 2024XXX0000", text(home, R.id.txtresponse1))
        // For an unknown entry, the record message stays in the response line and its dialog
        // remains showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotEquals(View.VISIBLE, home.findViewById<View>(R.id.tabDeclaration).visibility)

        // An empty field gets a field error right after the tap, with no wait for a reply.
        home.findViewById<EditText>(R.id.editDeclaration).setText("")
        tap(home, R.id.btnVerify)
        assertEquals(home.getString(R.string.enterValidEntry), home.findViewById<EditText>(R.id.editDeclaration).error)
    }

    // An entry reply that cannot be read shows the connection error; one that comes after the user left is dropped
    @Test
    fun entryLookupSurvivesUnreadableAndLateReplies() {
        val home = AppDriver.login()
        tap(home, R.id.cardCSD)
        tap(home, R.id.entryCard)
        // `verify` runs inside `answering` so its wait covers the error-page reply; the check
        // afterwards runs once the URL has been restored.
        AppDriver.answering(::kra_Url_entry_checker, AppDriver.ERROR_PAGE) { verify(home, "2024MSA1001") }
        assertEquals(home.getString(R.string.connectionEror), text(home, R.id.txtresponse1))
        // The entry is typed again before the late-reply case, which taps Verify directly instead
        // of calling `verify`.
        home.findViewById<EditText>(R.id.editDeclaration).setText("2024MSA1001")
        AppDriver.leaveBeforeTheReply(::kra_Url_entry_checker, { tap(home, R.id.btnVerify) }) { back(home) }
    }
}
