/*
 * Robolectric tests that drive the learn area the way a user would. Starting from the logged-in
 * home activity, they tap the learn and calculator cards, type into fields, press buttons and read
 * back the texts. They check the chat bot's English and Kiswahili replies and its web-search
 * commands, then the VAT, motor-vehicle valuation and PAYE calculators. The small private helpers
 * find views by id, and after each tap they drain the main looper. This lets navigation, dialogs
 * and list updates posted by a click finish before the next lookup or assertion. Screens are
 * identified by the nav host's current destination id, except the chat, which runs as its own
 * activity.
 */
package ke.co.kramservice

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import ke.co.kramservice.chat.ui.ChatKRA
import ke.co.kramservice.chat.ui.MessagingAdapter
import ke.co.kramservice.chat.utils.BotResponseSw
import ke.co.kramservice.chat.utils.SolveMath
import ke.co.kramservice.landing.landing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LearnTest {

    @Before
    fun server() = AppDriver.server()

    /**
     * Drains the tasks queued on the main looper, so work posted by a click has run before
     * anything is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps each view in turn, as a user taps the cards one screen after another. */
    private fun tap(activity: AppCompatActivity, vararg ids: Int) = ids.forEach {
        activity.findViewById<View>(it).performClick()
        // Idling after each tap, rather than once at the end, lets a card's navigation finish
        // before the next id is looked up on the new screen.
        idle()
    }

    /**
     * Sets the whole text in one step and does not idle; the caller's next tap does that.
     */
    private fun type(activity: AppCompatActivity, id: Int, text: String) =
        activity.findViewById<EditText>(id).setText(text)

    /**
     * Works for any TextView, buttons included, and returns a plain String for the assertions.
     */
    private fun text(activity: AppCompatActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The !! fails the test outright if the graph has no current destination.
     */
    private fun at(activity: AppCompatActivity) =
        activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id

    /** Home → learn → calculators, through the real cards. */
    private fun calculators(): AppCompatActivity {
        // The calculators are destinations inside this one activity, so every later lookup uses
        // the same activity.
        val home = AppDriver.login()
        tap(home, R.id.cardlearn, R.id.calculatorCard)
        assertEquals(R.id.nav_calculatorDashboard, at(home))
        return home
    }

    /**
     * Because tap idles, the bot's reply row is already in the list when send returns.
     */
    private fun send(chat: ChatKRA, message: String) {
        type(chat, R.id.et_message, message)
        tap(chat, R.id.btn_send)
    }

    /**
     * Reads the adapter's backing list directly, so the check covers every message, not only the
     * rows laid out on screen.
     */
    private fun rows(chat: ChatKRA) =
        (chat.findViewById<RecyclerView>(R.id.rv_messages).adapter as MessagingAdapter).messagesList

    // J25
    @Test
    fun learnCardOpensTheChatWhichAnswersInEnglish() {
        val home = AppDriver.login()
        tap(home, R.id.cardlearn)
        assertEquals(R.id.nav_learnDashboard, at(home))
        tap(home, R.id.learnCard, R.id.btn_chat)
        // The chat is a separate activity rather than a nav destination, so it is picked up from
        // the activity just started.
        val chat = AppDriver.next(home, ChatKRA::class.java)

        send(chat, "what is a pin")
        // One send yields two rows: the user's message tagged SEND_ID, then the bot's reply tagged
        // RECEIVE_ID.
        assertEquals(listOf("SEND_ID", "RECEIVE_ID"), rows(chat).map { it.id })
        assertEquals("", text(chat, R.id.et_message))
        // Position 1 is the reply; its view holder exists only because the idle in send let the
        // list lay out.
        val reply = chat.findViewById<RecyclerView>(R.id.rv_messages).findViewHolderForAdapterPosition(1)!!.itemView
        assertTrue(reply.findViewById<TextView>(R.id.tv_bot_message).text.startsWith("->  A personal identification number"))
        // A reply row shows its text in tv_bot_message and hides the user's bubble with GONE.
        assertEquals(View.GONE, reply.findViewById<View>(R.id.tv_message).visibility)
    }

    // J25, Kiswahili chosen on the landing screen's language dialog: the Kiswahili bot answers
    @Test
    fun chatAnswersInKiswahiliWhenKiswahiliWasChosen() {
        // Built on its own, without logging in, because its language dialog is the path under
        // test.
        val landing = Robolectric.buildActivity(landing::class.java).setup().get()
        landing.findViewById<View>(R.id.txtlang).performClick()
        // The choice is made and idled before ChatKRA is created, so the chat reads it during
        // setup.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()

        val chat = Robolectric.buildActivity(ChatKRA::class.java).setup().get()
        // The button label shows the Kiswahili strings are in force before any message is sent.
        assertEquals("Tuma", text(chat, R.id.btn_send))
        send(chat, "pin")
        assertTrue(rows(chat)[1].message.startsWith("-> PIN ni nambari ya kibinafsi"))
    }

    // The bot's commands: "google" opens Google; "mservice ..." searches for the words after it
    @Test
    fun chatOpensGoogleAndSearchesWhatFollowsMservice() {
        val chat = Robolectric.buildActivity(ChatKRA::class.java).setup().get()
        send(chat, "open google")
        // nextStartedActivity pops one intent from Robolectric's queue, so each check consumes
        // what it reads.
        val google = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, google.action)
        assertEquals("https://www.google.com", google.dataString)

        send(chat, "mservice Tax Rates")
        // The words after the command are lower-cased and their space encoded as %20.
        assertEquals("https://www.google.com/search?q=tax%20rates", shadowOf(chat).nextStartedActivity.dataString)

        send(chat, "what is a pin")
        // Null shows an ordinary question starts nothing; this holds only because both earlier
        // intents were consumed.
        assertNull(shadowOf(chat).nextStartedActivity)
    }

    // Topics as the user types them: an English question with "which" in it, the Kiswahili menu's topics 3 and 4;
    // sums with a negative number; a row tapped twice goes once
    @Test
    fun chatReadsTopicsAndSumsAsTypedAndATwiceTappedRowGoesOnce() {
        val chat = Robolectric.buildActivity(ChatKRA::class.java).setup().get()
        send(chat, "hello")
        // Row 0 is the user's hello; tapping a row removes it.
        val row = chat.findViewById<RecyclerView>(R.id.rv_messages).findViewHolderForAdapterPosition(0)!!.itemView
        row.performClick()
        row.performClick()
        // Both clicks land before the looper runs, as in a fast double tap, yet only the one row
        // goes.
        idle()
        assertEquals(listOf("RECEIVE_ID"), rows(chat).map { it.id })
        send(chat, "which pin do I need")
        assertTrue(rows(chat).last().message.startsWith("->  A personal identification number"))
        // BotResponseSw is called directly with the topics' wording, in mixed case.
        assertTrue(BotResponseSw.basicResponses("Maelezo kuhusu Ushuru wa mapato").startsWith("-> Ushuru  unalipwa"))
        assertTrue(BotResponseSw.basicResponses("Msamaha Wa Ushuru Wa Mapato").startsWith("-> UWanabiashara"))
        // -3 * 2 gives -6, so a leading minus is read as part of the number; 7-2 without spaces
        // gives 5.
        assertEquals(listOf(-6, 5), listOf(SolveMath.solveMath("-3 * 2"), SolveMath.solveMath("7-2")))

    }

    // J26: 16% added to a VAT-exclusive amount, and backed out of a VAT-inclusive one
    @Test
    fun vatIsAddedAndRemoved() {
        val home = calculators()
        tap(home, R.id.vatCalculatorCard, R.id.radioBtnDirectImport)
        type(home, R.id.editMotorAmount, "1000")
        tap(home, R.id.btn_motorProceed)
        // 16% of 1000 is 160, which added gives 1160.
        assertEquals(listOf("1000", "160", "1160"), listOf(R.id.excludingVAT, R.id.VATAmounat16, R.id.includingVAT).map { text(home, it) })

        tap(home, R.id.radioBtnPreviouslyReg)
        // The field still holds 1000, now treated as VAT-inclusive: 1000 / 1.16 = 862.07, shown as
        // 862, and the VAT is the remaining 138.
        tap(home, R.id.btn_motorProceed)
        assertEquals(listOf("862", "138", "1000"), listOf(R.id.excludingVAT, R.id.VATAmounat16, R.id.includingVAT).map { text(home, it) })
    }

    // Switching between add and remove hides the last result; an empty amount, or one with cents, computes nothing
    @Test
    fun vatSwitchHidesTheResultAndAnEmptyOrFractionalAmountIsRefused() {
        val home = calculators()
        tap(home, R.id.vatCalculatorCard, R.id.radioBtnDirectImport)
        type(home, R.id.editMotorAmount, "500")
        tap(home, R.id.btn_motorProceed)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tabVATChecker).visibility)

        tap(home, R.id.radioBtnPreviouslyReg)
        // INVISIBLE keeps the result's layout space while hiding it; the response text is emptied
        // too.
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.tabVATChecker).visibility)
        assertEquals("", text(home, R.id.txtresponse1))

        for (amount in listOf("", "1000.50")) {
            // Each pass retypes the field, so the fractional case is checked on its own and not
            // masked by the empty one.
            type(home, R.id.editMotorAmount, amount)
            tap(home, R.id.btn_motorProceed)
            assertEquals(home.getString(R.string.enterFilingPeriod), home.findViewById<EditText>(R.id.editMotorAmount).error)
            assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.tabVATChecker).visibility)
        }
    }

    /** Picks the year the picker offers (last year) and presses its OK. */
    private fun pickOfferedYear(home: AppCompatActivity) {
        tap(home, R.id.edtMotorPeriod)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    // J27: a direct import a year old, 1,000,000 retail → its duties on the report; one ten years old has no rate
    @Test
    fun motorVehicleValuationShowsItsReport() {
        val home = calculators()
        tap(home, R.id.vehicleCalculatorCard, R.id.radioBtnDirectImport)
        // Selection 1 is a real category; the next test shows item 0 is refused.
        home.findViewById<Spinner>(R.id.motor_spinner).setSelection(1)
        idle()
        type(home, R.id.editMotorAmount, "1000000")
        // The picker is moved ten years back before OK; with no rate for that age, Proceed stays
        // on the form and reports enterFilingPeriod.
        tap(home, R.id.edtMotorPeriod)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 1) }
            .getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        tap(home, R.id.btn_motorProceed)
        assertEquals(home.getString(R.string.enterFilingPeriod), text(home, R.id.txtresponse1))
        assertEquals(R.id.nav_motorVehicleValuation, at(home))

        // Picking again without updateDate accepts the picker's default year.
        pickOfferedYear(home)
        tap(home, R.id.btn_motorProceed)

        // A valid entry navigates to a separate report destination.
        assertEquals(R.id.nav_motorVehicleValutionReport, at(home))
        assertTrue(text(home, R.id.txttitle).startsWith("MVs WITH ENGINE RATING BELOW 3,000CC"))
        // A one-year-old direct import depreciates by 10%.
        assertEquals("10 %", text(home, R.id.depreciation1))
        assertEquals("413793 Ksh", text(home, R.id.Customs_value1))
        assertEquals("99310 Ksh", text(home, R.id.VAT_161))
        assertEquals("320688 Ksh", text(home, R.id.Grand_Total1))
    }

    // The valuation needs a year, an amount and a real category; a previously registered car a
    // year old loses 20%, not a direct import's 10%
    @Test
    fun motorValuationChecksItsInputsAndDepreciatesByOrigin() {
        val home = calculators()
        // The spinner is left on item 0 for the category check below.
        tap(home, R.id.vehicleCalculatorCard, R.id.radioBtnPreviouslyReg)
        idle()
        type(home, R.id.editMotorAmount, "1000000")
        tap(home, R.id.btn_motorProceed)
        assertEquals(home.getString(R.string.enterFilingPeriod), text(home, R.id.txtresponse1))

        pickOfferedYear(home)
        tap(home, R.id.btn_motorProceed)
        // Once a year is given, the category on item 0 is the next input refused.
        assertEquals(home.getString(R.string.pleaseCorrectDeclaration), text(home, R.id.txtresponse1))
        assertEquals(R.id.nav_motorVehicleValuation, at(home))

        home.findViewById<Spinner>(R.id.motor_spinner).setSelection(1)
        idle()
        tap(home, R.id.btn_motorProceed)
        // Same amount and age as the direct import, but this origin depreciates 20% instead of
        // 10%.
        assertEquals("20 %", text(home, R.id.depreciation1))
    }

    /**
     * Retypes the gross and recomputes on each call, so one screen serves many cases; returns the
     * PAYE shown.
     */
    private fun paye(home: AppCompatActivity, gross: String): String {
        type(home, R.id.editGrossPay, gross)
        tap(home, R.id.btn_payeProceed)
        return text(home, R.id.payeAmount)
    }

    // J28
    @Test
    fun payeIsWorkedOutFromTheMonthlyGross() {
        val home = calculators()
        tap(home, R.id.payeCalculatorCard)
        // For 50000: 10% of 24000 = 2400, 25% of the next 8333 = 2083.25, and 30% of the remaining
        // 17667 = 5300.10. That totals 9783.35, and less the 2400 relief gives 7383.35.
        assertEquals("7383.35", paye(home, "50000"))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tabPAYE).visibility)
        assertEquals("9783.35", text(home, R.id.taxBeforeRelief))
        assertEquals("2400.00", text(home, R.id.personalRelief))
    }

    // Each band's upper edge, the first shilling into the 25% band, the zero floor below the
    // relief, and an empty field
    @Test
    fun payeBandsAtTheirEdgesNeverBelowZero() {
        val home = calculators()
        tap(home, R.id.payeCalculatorCard)
        // The values follow 10% to 24000, 25% to 32333, 30% to 500000, 32.5% to 800000 and 35%
        // above, less 2400 relief with a floor of 0. For example, 24004 gives 2401 − 2400 = 1.00,
        // and 800000 adds 300000 × 32.5% = 97500 to 142383.35.
        val edges = mapOf(
            "10000" to "0.00", "24000" to "0.00", "24004" to "1.00", "32333" to "2083.25",
            "500000" to "142383.35", "800000" to "239883.35", "1000000" to "309883.35"
        )
        // mapValues runs paye in the map's order, so each case overwrites the field left by the
        // one before.
        assertEquals(edges, edges.mapValues { paye(home, it.key) })

        // An empty gross sets both the field's error and the response text to enterGrossPay.
        type(home, R.id.editGrossPay, "")
        tap(home, R.id.btn_payeProceed)
        assertEquals(home.getString(R.string.enterGrossPay), home.findViewById<EditText>(R.id.editGrossPay).error)
        assertEquals(home.getString(R.string.enterGrossPay), text(home, R.id.txtresponse1))
    }
}
