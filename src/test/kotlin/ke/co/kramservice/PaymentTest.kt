/*
 * Robolectric tests for presumptive tax, property registration, the two PRN lookup screens and the
 * payment slip they open. Each is driven through the drawer, cards and toolbar of a logged-in home
 * activity whose view helpers come from HomeScreens. Tests that need the county, sub-county and
 * ward spinners first run the splash so the app database holds the location lists; tests that skip
 * it see an empty location refused. Server replies are awaited with AppDriver.waitUntil, and
 * leaveBeforeTheReply covers a reply that arrives after the user has navigated away. The private
 * helpers read field errors and spinner items and trigger drawer entries, idling the main looper
 * after acting.
 */
package ke.co.kramservice

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import com.google.android.material.navigation.NavigationView
import ke.co.kramservice.returns.pt
import ke.co.kramservice.checkers.taxpayment
import ke.co.kramservice.settings.Agreement
import ke.co.kramservice.settings.Lipa
import ke.co.kramservice.settings.kra_Url_pt_Pay
import ke.co.kramservice.settings.splash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Presumptive tax and property registration on the location lists, the PRN screens, and the payment slip. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest : HomeScreens() {

    /** The splash fills this test's fresh app DB with the location lists, as on a first start. */
    private fun loadLocations() {
        // Runs until the splash hands over to Agreement, by which point the lists are stored; the
        // returned activity is not used.
        AppDriver.next(Robolectric.buildActivity(splash::class.java).setup().get(), Agreement::class.java)
    }

    /**
     * Returns null when the field has no error, so a missing message fails assertEquals instead of
     * throwing.
     */
    private fun error(id: Int) = view<TextView>(id).error?.toString()
    /**
     * Lists every item the spinner's adapter holds, as strings, whether or not it is on screen.
     */
    private fun items(id: Int) = view<Spinner>(id).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    /**
     * Fires the drawer's menu item as if it were selected, without opening the drawer.
     */
    private fun drawer(id: Int) = home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0).also { idle() }
    /**
     * Accepts the picker's default year; the dialog's listener fills editTextPT.
     */
    private fun pickYear() {
        click(R.id.editTextPT)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(BUTTON_POSITIVE).performClick().also { idle() }
    }
    /**
     * Selects by label rather than position, because the sub-county and ward lists are only
     * compared after sorting.
     */
    private fun choose(id: Int, item: String) = view<Spinner>(id).setSelection(items(id).indexOf(item)).also { idle() }

    @Test
    fun presumptiveTaxCascadesTheLocationsAndOpensTheSlipThatBackLeaves() {
        loadLocations()
        home = AppDriver.login()
        drawer(R.id.nav_pt)
        // Counties are compared in list order; the lower lists are sorted first.
        assertEquals(listOf("Nairobi", "Mombasa"), items(R.id.spinner_conty))
        assertEquals(listOf("Starehe", "Westlands"), items(R.id.spinnerSub_county).sorted())
        // Each selection refills the spinner below it: county, then sub-counties, then wards.
        choose(R.id.spinnerSub_county, "Westlands")
        assertEquals(listOf("Kangemi", "Parklands"), items(R.id.spinner_ward).sorted())
        // Changing the county replaces both lower lists, not only the sub-counties.
        choose(R.id.spinner_conty, "Mombasa")
        assertEquals(listOf("Mvita"), items(R.id.spinnerSub_county))
        assertEquals(listOf("Majengo"), items(R.id.spinner_ward))

        pickYear()
        type(R.id.edt_SBP, "BL-MSA-2024-0331")
        type(R.id.edt_SBP_Fee, "1000")
        click(R.id.btn_submit)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick().also { idle() }
        AppDriver.waitUntil { screen() is Lipa }
        val slip = text(R.id.txtLipa)
        // The PRN is matched as any 13 digits; the 1000 fee shows as an amount of 150.
        // Regex.escape keeps the howToPay text from being read as a pattern.
        assertTrue(slip, slip.matches(Regex("PRN: \\d{13}\nAmount: 150\nAccount number: A000000001K\n" +
                "Account name: Jane Wanjiku Kamau\n\n" + Regex.escape(home.getString(R.string.howToPay)))))

        // Back on the slip returns to the form that opened it.
        click(R.id.btnBack)
        assertTrue(screen() is pt)
    }

    @Test
    fun presumptiveTaxDropsAReplyThatComesAfterTheUserLeft() {
        loadLocations()
        home = AppDriver.login()
        drawer(R.id.nav_pt)
        pickYear()
        type(R.id.edt_SBP, "BL-NRB-2024-0332")
        type(R.id.edt_SBP_Fee, "1000")
        // The second lambda sends the request and the third navigates home before the reply comes.
        AppDriver.leaveBeforeTheReply(::kra_Url_pt_Pay, {
            click(R.id.btn_submit)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick().also { idle() }
        }) { drawer(R.id.nav_home) }
    }

    @Test
    fun presumptiveTaxWithoutTheListsAsksForEachFieldAndShowsTheRefusal() {
        // No loadLocations here, so the location spinners are empty.
        home = AppDriver.login()
        drawer(R.id.nav_pt)
        // Submit reports only the first missing field each time, in the order year, licence, fee.
        click(R.id.btn_submit)
        assertEquals(home.getString(R.string.selectPTYear), error(R.id.editTextPT))
        pickYear()
        click(R.id.btn_submit)
        assertEquals(home.getString(R.string.enterLicenceNumber), error(R.id.edt_SBP))
        type(R.id.edt_SBP, "BL-MSA-2024-0331")
        click(R.id.btn_submit)
        assertEquals(home.getString(R.string.enterpayabeValue), error(R.id.edt_SBP_Fee))
        // After the refused submits the year picker is still the latest dialog, so invalid input
        // opened no confirm dialog.
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
        type(R.id.edt_SBP_Fee, "1000")
        click(R.id.btn_submit)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick().also { idle() }
        // Waits on the progress bar hiding, and then reads the refusal dialog.
        AppDriver.waitUntil { view<View>(R.id.progressBar4).visibility != View.VISIBLE }
        val refusal = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(refusal.isShowing)
        assertEquals("Unknown county, sub-county or ward", refusal.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun presumptiveTaxArrowGoesHomeAndLeavesTheToolbarButtonToTheOtherScreens() {
        home = AppDriver.login()
        val toolbar = home.findViewById<Toolbar>(R.id.toolbar)
        // Finds the navigation button as the toolbar's first ImageButton child and clicks it,
        // idling afterwards.
        val button = { (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
            .performClick().also { idle() } }
        drawer(R.id.nav_pt)
        // On presumptive tax the button goes home rather than opening the drawer.
        button()
        assertEquals(R.id.nav_home, at())
        click(R.id.returncardId)
        assertEquals(R.id.nav_returns, at())
        button()
        assertEquals(R.id.nav_home, at())

        drawer(R.id.nav_pt)
        // Leaving presumptive tax through the drawer must not leave its home-arrow behaviour on
        // the screens visited next.
        drawer(R.id.nav_home)
        click(R.id.returncardId)
        button()
        assertEquals(R.id.nav_home, at())
        // From home, the same button opens the drawer.
        button()
        // the drawer slides in: a second on, one frame's scroll step brings it on screen
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        drawer.computeScroll()
        assertTrue(drawer.isDrawerVisible(GravityCompat.START))
    }

    @Test
    fun propertyRegistrationSendsTheRentAndShowsTheReply() {
        loadLocations()
        home = AppDriver.login()
        click(R.id.returncardId)
        click(R.id.mricardId)
        click(R.id.addpropcard)
        // Property registration reads the same county list the splash stored.
        assertEquals(listOf("Nairobi", "Mombasa"), items(R.id.spinner_conty))
        choose(R.id.spinner_conty, "Mombasa")
        type(R.id.edtLRNumber, "MSA/BLOCK XXI/118")
        click(R.id.btn_submit)
        // Only the rent is reported missing, since the LR number and county already pass.
        assertEquals(home.getString(R.string.enterMonthlyRent), error(R.id.edtMonthlyRent))
        type(R.id.edtMonthlyRent, "25000")
        click(R.id.btn_submit)
        AppDriver.waitUntil { text(R.id.txtresponse1).isNotEmpty() }
        assertEquals("Property MSA/BLOCK XXI/118 registered for MRI", text(R.id.txtresponse1))
        // The reply appears in txtresponse1 and also as the alert's message.
        assertEquals(text(R.id.txtresponse1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun propertyRegistrationWantsAnLrNumberAndACounty() {
        home = AppDriver.login()
        // Navigates straight to the destination, skipping the cards, because only the checks are
        // under test.
        home.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_property_registration).also { idle() }
        click(R.id.btn_submit)
        assertEquals(home.getString(R.string.enterLRNumber), error(R.id.edtLRNumber))
        type(R.id.edtLRNumber, "MSA/BLOCK XXI/119")
        click(R.id.btn_submit)
        // Without the location lists the county is empty; the message goes to txtresponse1 and the
        // progress bar stays INVISIBLE.
        assertEquals(home.getString(R.string.countynotEmpty), text(R.id.txtresponse1))
        assertEquals(View.INVISIBLE, view<View>(R.id.progressBar4).visibility)
    }

    @Test
    fun prnCheckerShowsThePrnAndPaysThroughTheSlip() {
        home = AppDriver.login()
        drawer(R.id.nav_prnchecker)
        type(R.id.editPrn, "2024000000001")
        click(R.id.btnVerify)
        // pay becomes visible only after a successful lookup.
        AppDriver.waitUntil { view<View>(R.id.pay).visibility == View.VISIBLE }
        // These are the first five texts of the result table, in layout order.
        assertEquals(listOf("A000000001K", "Jane Wanjiku Kamau", "Y", "15000.00", "2024000000001"),
            AppDriver.texts(view(R.id.tabPRNChecker)).take(5))
        click(R.id.pay)
        assertEquals(R.id.nav_lipa, at())
        // The slip lists the PRN and amount, then the account number and name, then the PIN, name
        // and expiry date.
        assertTrue(text(R.id.txtLipa).startsWith("PRN: 2024000000001\nAmount: 15000.00\nAccount number: A000000001K\n" +
                "Account name: Jane Wanjiku Kamau\nPIN: A000000001K\nName: Jane Wanjiku Kamau\nPRN expiry date: "))
        click(R.id.btnBack)
        // Back on the slip returns to the checker that opened it.
        assertEquals(R.id.nav_prnchecker, at())
    }

    @Test
    fun paymentCardLooksUpThePrnAndOpensItsSlip() {
        home = AppDriver.login()
        click(R.id.paymentcard)
        type(R.id.editPrn, "2024000000001")
        click(R.id.btnVerify)
        AppDriver.waitUntil { view<View>(R.id.pay).visibility == View.VISIBLE }
        // This screen shows its result as one text block rather than a table.
        assertEquals("PIN: A000000001K\nName: Jane Wanjiku Kamau\nAmount: 15000.00\n", text(R.id.txtresponse1))
        click(R.id.pay)
        assertTrue(screen() is Lipa)
        assertTrue(text(R.id.txtLipa).startsWith("PRN: 2024000000001\nAmount: 15000.00\n"))
        // the system Back, too, returns to the lookup that opened the slip
        home.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(screen() is taxpayment)
    }

    @Test
    fun prnScreensOfferNoPaymentForAnEmptyOrUnknownPrn() {
        home = AppDriver.login()
        // Both PRN screens are put through the same checks in one loop, each reached by direct
        // navigation.
        for (destination in listOf(R.id.nav_prnchecker, R.id.nav_payment)) {
            home.findNavController(R.id.nav_host_fragment).navigate(destination).also { idle() }
            click(R.id.btnVerify)
            assertEquals(home.getString(R.string.enterValidPRNDetails), error(R.id.editPrn))
            // This PRN is one the server does not know.
            type(R.id.editPrn, "2024999999999")
            click(R.id.btnVerify)
            AppDriver.waitUntil { view<View>(R.id.progressBariT1).visibility != View.VISIBLE }
            assertEquals(home.getString(R.string.enterValidPRNDetails), text(R.id.txtresponse1))
            // The pay button stays INVISIBLE, so no slip can be opened.
            assertEquals(View.INVISIBLE, view<View>(R.id.pay).visibility)
        }
    }
}
