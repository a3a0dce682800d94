/*
 * Robolectric tests that file returns through the returns screens of the logged-in home activity:
 * turnover tax by day and by month, MRI, nil returns and the IT1 employment return. Each ends in a
 * server dialog or the payment slip. Period fields are set through their real DatePickerDialog and
 * its OK button, so the field listeners fill the texts as they do for a user. Server replies are
 * awaited by watching for a new dialog or destination. AppDriver.answering substitutes an error
 * page for one URL's reply, and leaveBeforeTheReply navigates away before a reply arrives,
 * covering the unreadable-reply and late-reply paths.
 */
package ke.co.kramservice

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import ke.co.kramservice.settings.kra_Url_pay_mrireturn
import ke.co.kramservice.settings.kra_Url_tot_Checker
import ke.co.kramservice.settings.kra_Url_tot_Pay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

/**
 * J10 TOT, J11 MRI filing, J12 nil return, J13 IT1 employment return, driven through the returns
 * screens. Filed periods stay filed in the server for the whole JVM, so each test files its own.
 */
@RunWith(RobolectricTestRunner::class)
class ReturnsTest : HomeScreens() {

    /**
     * The latest dialog may be a framework or an AppCompat AlertDialog. DatePickerDialog extends
     * the framework class, so pick's OK goes through here too; any other dialog, or none, is
     * ignored, and the looper idles either way.
     */
    private fun press(which: Int) {
        when (val d = dialog()) {
            is android.app.AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
        }
        idle()
    }

    /** Waits for the reply's dialog (one other than [old]). */
    private fun dialogAfter(old: Dialog?): Dialog {
        // Compares by identity, so callers pass whichever dialog was latest before acting, and a
        // reused dialog object is not mistaken for the reply.
        AppDriver.waitUntil { dialog() !== old && dialog()!!.isShowing }
        return dialog()!!
    }

    /** Taps a period field and sets its picker as the user does, then OK (the dialog's listener fills the fields). */
    private fun pick(field: Int, year: Int, month: Int = 0): DatePickerDialog {
        click(field)
        val d = dialog() as DatePickerDialog
        // Sets the DatePicker itself so OK's listener reads these values; month is zero-based and
        // the day is fixed at 1.
        d.datePicker.updateDate(year, month, 1)
        press(DialogInterface.BUTTON_POSITIVE)
        return d
    }

    private fun proceedToLipa(): String {
        // Confirms the submission dialog, then waits for the slip destination and returns its
        // text.
        press(DialogInterface.BUTTON_POSITIVE)
        AppDriver.waitUntil { at() == R.id.nav_lipa }
        return text(R.id.txtLipa)
    }

    private fun returns() {
        home = AppDriver.login()
        click(R.id.returncardId)
    }

    @Test
    fun totDailyThenMonthlyReachThePaymentSlip() {
        returns()
        click(R.id.totcardId)
        AppDriver.waitUntil { at() == R.id.nav_tot }
        click(R.id.radioBtnDaily)
        pick(R.id.edtTotPeriod, 2024, 2)
        // Month index 2 shows as 03, in MM/yyyy form.
        assertEquals("03/2024", text(R.id.edtTotPeriod))
        type(R.id.editAmount, "50000")
        click(R.id.btn_totProceed)
        // 50000 of daily sales gives 500 payable.
        assertTrue(proceedToLipa().contains(home.getString(R.string.paymentAmount) + "500\n"))

        click(R.id.btnBack)
        assertEquals(R.id.nav_tot, at())
        click(R.id.radioBtnMonthly)
        // The same period is picked, so the monthly return counts the daily payment already made.
        pick(R.id.edtTotPeriod, 2024, 2)
        type(R.id.editAmount, "80000")
        click(R.id.btn_totProceed)
        // The month's tax 800 less the 500 already paid daily.
        assertTrue(proceedToLipa().contains(home.getString(R.string.paymentAmount) + "300\n"))
    }

    @Test
    fun totRefusalFindsTheServersMessageInKiswahili() {
        // Kiswahili as landing's language dialog leaves it (landing applies the saved choice).
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .edit().putString("My_Lang", "sw").commit()
        // A second account, which the server refuses for TOT.
        home = AppDriver.login("A000000002L", "Pass@5678")
        click(R.id.returncardId)
        // Taken before the tap so dialogAfter waits for the reply's dialog and not an older one.
        val old = dialog()
        click(R.id.totcardId)
        val msg = message(dialogAfter(old))
        // mserviceTitle is the reply's key; translated, the server's text would be lost.
        assertEquals("You are not registered for TOT\nTafadhali tembelea ofisi ya KRA iliyo karibu nawe ili usajiliwe kwa Kodi ya Mauzo.", msg)
        // The refusal leaves the user on returns.
        assertEquals(R.id.nav_returns, at())
    }

    /** The TOT check and the TOT return drop a reply that comes after the user has gone home, and show one they
     *  cannot read: the check as its refusal, the return as the connection error. */
    @Test
    fun totScreensDropALateReplyAndShowAnUnreadableOne() {
        returns()
        val goHome = { home.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_home).also { idle() } }
        AppDriver.leaveBeforeTheReply(::kra_Url_tot_Checker, { click(R.id.totcardId) }, goHome)
        click(R.id.returncardId)
        // With the checker answering an error page, the screen shows visitKRAOfficeForTOT as its
        // refusal.
        AppDriver.answering(::kra_Url_tot_Checker, AppDriver.ERROR_PAGE) {
            val old = dialog()
            click(R.id.totcardId)
            assertEquals(home.getString(R.string.visitKRAOfficeForTOT), message(dialogAfter(old)))
        }
        // Outside answering the checker replies normally, so the TOT form opens.
        click(R.id.totcardId)
        AppDriver.waitUntil { at() == R.id.nav_tot }
        click(R.id.radioBtnDaily)
        pick(R.id.edtTotPeriod, 2023, 2)
        type(R.id.editAmount, "50000")
        AppDriver.answering(::kra_Url_tot_Pay, AppDriver.ERROR_PAGE) {
            click(R.id.btn_totProceed)
            press(DialogInterface.BUTTON_POSITIVE)
            // An unreadable pay reply puts connectionEror in txtresponse1.
            AppDriver.waitUntil { text(R.id.txtresponse1) == home.getString(R.string.connectionEror) }
        }
        // The fields are still filled, so the same return is sent again and the user goes home
        // before the reply.
        AppDriver.leaveBeforeTheReply(::kra_Url_tot_Pay, { click(R.id.btn_totProceed); press(DialogInterface.BUTTON_POSITIVE) }, goHome)
    }

    /** MRI's cards tapped twice open one screen; its filing drops a late reply and shows an unreadable one. */
    @Test
    fun mriScreensTakeADoubleTapADropALateReplyAndShowAnUnreadableOne() {
        returns()
        click(R.id.mricardId)
        // Two clicks before idling, as in a double tap; the check is that the destination is MRI
        // filing.
        view<View>(R.id.filemricard).apply { performClick(); performClick() }
        idle()
        assertEquals(R.id.nav_mri_filling, at())
        pick(R.id.edtMriPeriod, 2023, 4)
        type(R.id.edtPropertyNo, "2")
        type(R.id.editAmount, "30000")
        AppDriver.answering(::kra_Url_pay_mrireturn, AppDriver.ERROR_PAGE) {
            click(R.id.btn_mriProceed)
            press(DialogInterface.BUTTON_POSITIVE)
            // Here the text is compared with a literal string rather than a resource.
            AppDriver.waitUntil { text(R.id.txtresponse1) == "connection error" }
        }
        AppDriver.leaveBeforeTheReply(::kra_Url_pay_mrireturn, { click(R.id.btn_mriProceed); press(DialogInterface.BUTTON_POSITIVE) }) {
            home.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_home)
            idle()
        }
    }

    @Test
    fun mriReturnIsFiledAndOpensThePaymentSlip() {
        returns()
        click(R.id.mricardId)
        click(R.id.filemricard)
        pick(R.id.edtMriPeriod, 2024, 4)
        type(R.id.edtPropertyNo, "2")
        type(R.id.editAmount, "30000")
        click(R.id.btn_mriProceed)
        // 30000 of rent gives 3000 payable.
        assertTrue(proceedToLipa().contains(home.getString(R.string.paymentAmount) + "3000\n"))
    }

    @Test
    fun mriFillingRefusesTheCurrentMonth() {
        returns()
        click(R.id.mricardId)
        click(R.id.filemricard)
        val now = Calendar.getInstance()
        // Calendar.MONTH is zero-based, as is pick's month argument.
        val picker = pick(R.id.edtMriPeriod, now.get(Calendar.YEAR), now.get(Calendar.MONTH))
        type(R.id.edtPropertyNo, "1")
        type(R.id.editAmount, "1000")
        click(R.id.btn_mriProceed)
        assertEquals(home.getString(R.string.cantFileMRICurrentMnth), text(R.id.txtresponse1))
        // The picker is still the latest dialog, so the refusal opened no confirm dialog.
        assertTrue(dialog() === picker)
    }

    /**
     * Selects the obligation by its displayed label, so the test follows the array's order rather
     * than a fixed index.
     */
    private fun obligation(label: Int) {
        val labels = home.resources.getStringArray(R.array.taxes_array)
        view<Spinner>(R.id.taxes_spinner).setSelection(labels.indexOf(home.getString(label)))
        idle()
    }

    private fun fileNil(label: Int, year: Int, month: Int = 0): String {
        obligation(label)
        pick(R.id.nillperiod, year, month)
        click(R.id.btn_nillProceed)
        // Taken after Proceed, so the confirm dialog itself is not mistaken for the reply.
        val old = dialog()
        press(DialogInterface.BUTTON_POSITIVE)
        return message(dialogAfter(old))
    }

    @Test
    fun nilReturnsAreFiledForMonthlyAndYearlyObligations() {
        returns()
        click(R.id.cardnill)
        // The seed holds VAT 01/2023 as filed: the label's code is the one the server files under.
        assertEquals("The VAT return for this period is already filed", fileNil(R.string.Ovat, 2023, 0))
        // Closes the reply before the next filing.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(fileNil(R.string.Ovat, 2024, 5).startsWith("Return filed, acknowledgement number"))
        press(DialogInterface.BUTTON_POSITIVE)
        // A yearly obligation needs only the year; month stays at 0.
        assertTrue(fileNil(R.string.Oit1r, 2020).startsWith("Return filed, acknowledgement number"))
    }

    @Test
    fun nillFilingPicksAYearlyOrAMonthlyPeriodByObligation() {
        returns()
        click(R.id.cardnill)
        // Before an obligation is chosen, Proceed is GONE.
        assertEquals(View.GONE, view<View>(R.id.btn_nillProceed).visibility)
        // The picker's month column is the platform view android:id/month, looked up by name.
        val month = home.resources.getIdentifier("month", "id", "android")

        obligation(R.string.Opaye)
        var picker = pick(R.id.nillperiod, 2024, 6)
        assertEquals(View.VISIBLE, picker.datePicker.findViewById<View>(month).visibility)
        // Month index 6 shows as 07, and the period is also split into separate month and year
        // fields.
        assertEquals(listOf("07/2024", "07", "2024"), listOf(text(R.id.nillperiod), text(R.id.txtPeriod), text(R.id.txtYear)))

        obligation(R.string.Oit2c)
        // Changing the obligation clears the period already picked.
        assertEquals("", text(R.id.nillperiod))
        picker = pick(R.id.nillperiod, 2019)
        // A yearly obligation hides the month column and leaves txtPeriod empty.
        assertEquals(View.GONE, picker.datePicker.findViewById<View>(month).visibility)
        assertEquals(listOf("2019", "", "2019"), listOf(text(R.id.nillperiod), text(R.id.txtPeriod), text(R.id.txtYear)))
    }

    private fun it1Year(year: Int): Dialog {
        // Navigates directly; picking the year then starts the income lookup.
        home.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_it1Employment)
        idle()
        return pick(R.id.edtAdvancePeriod, year)
    }

    @Test
    fun it1ReturnCarriesTheFirstScreensTotalsAndIsFiled() {
        home = AppDriver.login()
        it1Year(2023)
        AppDriver.waitUntil { view<View>(R.id.btn_fileiT1Return).visibility == View.VISIBLE }
        assertEquals(2, view<RecyclerView>(R.id.RecyclerIT1Tax).adapter!!.itemCount)
        click(R.id.btn_fileiT1Return)
        type(R.id.edtPension, "300000")
        type(R.id.edtPersonalRelief, "2400")
        // A pension of 300000 is refused, so the screen stays on tab one.
        click(R.id.btn_it1Proceed)
        assertEquals(R.id.nav_tabOneIt1, at())
        type(R.id.edtPension, "20000")
        click(R.id.btn_it1Proceed)

        assertEquals(R.id.nav_tabTwoIt1, at())
        assertEquals("A000000001K", text(R.id.txttaxpayerPin))
        assertEquals(listOf("20000", "2400"), listOf(text(R.id.txtPension), text(R.id.txtRelief)))
        // Tax 184000 less relief 28800, and the PAYE the employers deducted.
        assertEquals("155200.0", text(R.id.txttotalTaxPayable))
        assertEquals("-151200.00", text(R.id.txttotalPAYEDeducted))
        // 155200 less the 151200 deducted leaves 4000 payable.
        assertEquals("4000.0", text(R.id.txttamountPayableOrRefundable))
        val old = dialog()
        click(R.id.btn_fileiT1Return)
        assertTrue(message(dialogAfter(old)).matches(Regex("Return filed, acknowledgement number \\w+; pay with PRN \\d+")))
    }

    @Test
    fun it1YearWithoutEmploymentIncomeGoesBackToReturns() {
        home = AppDriver.login()
        val picker = it1Year(2022)
        // The picker is passed as old, so the wait is for the next dialog, the not-found reply.
        assertEquals("No record found for 2022", message(dialogAfter(picker)))
        press(DialogInterface.BUTTON_POSITIVE)
        // Confirming the not-found reply returns to the returns screen.
        assertEquals(R.id.nav_returns, at())
    }
}
