/*
 * Drives the account screens end to end under Robolectric. Activities are built and set up, fields
 * are filled and buttons clicked, the main looper is idled after each click, and the latest dialog
 * is read and answered. Each test follows one flow across screens: AppDriver.next hands back the
 * following screen as the given type, and AppDriver.waitUntil waits until an asynchronous reply
 * has shown. Single endpoints get replaced answers inside AppDriver.answering blocks. The login
 * URL is pointed at a closed port to force a connection failure.
 */
package ke.co.kramservice

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import ke.co.kramservice.landing.emailChange
import ke.co.kramservice.landing.forgot
import ke.co.kramservice.landing.landing
import ke.co.kramservice.landing.mobileChange
import ke.co.kramservice.landing.password_change
import ke.co.kramservice.landing.register
import ke.co.kramservice.newPin.alian
import ke.co.kramservice.newPin.kenyan
import ke.co.kramservice.settings.Agreement
import ke.co.kramservice.settings.MainActivity
import ke.co.kramservice.settings.kra_Url_change_Mobile
import ke.co.kramservice.settings.kra_Url_logins
import ke.co.kramservice.settings.kra_Url_pin_Reg
import ke.co.kramservice.settings.kra_Url_user_email_change
import ke.co.kramservice.settings.kra_Url_user_reset
import ke.co.kramservice.settings.kra_Url_user_verify
import ke.co.kramservice.settings.kra_Url_user_verify_mobile
import ke.co.kramservice.settings.login_pin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.time.Duration

/** Terms, sign-up, forgotten password, new PINs and the login's error paths, driven through the screens. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun server() = AppDriver.server()

    /**
     * setup() takes the activity through create, start and resume, so views and listeners exist
     * before the test touches them.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()
    /**
     * Runs the queued main-thread work now; without this, posted callbacks such as dialog shows
     * stay unrun on the paused looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Sets the text directly, with no key events; EditText fields are reached through TextView,
     * which EditText extends.
     */
    private fun type(a: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, s) -> a.findViewById<TextView>(id).text = s }
    /**
     * Idles after the click so that its posted effects land before the next step.
     */
    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { idle() }

    /**
     * Only the most recent dialog is visible to these helpers; an earlier one that is still
     * showing is not reachable.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()
    /**
     * With no dialog the chain yields null, and toString gives the text "null", so this never
     * throws.
     */
    private fun message() = dialog()?.findViewById<TextView>(android.R.id.message)?.text.toString()
    /**
     * Uses contains, so a partial phrase is enough and one showing dialog can satisfy several
     * awaits.
     */
    private fun await(text: String) = AppDriver.waitUntil { dialog()?.isShowing == true && message().contains(text) }
    private fun press(which: Int) {
        val d = dialog()
        (if (d is androidx.appcompat.app.AlertDialog) d.getButton(which) else (d as android.app.AlertDialog).getButton(which)).performClick()
        idle()
    }

    /** landing's sign-up or forgot link: its dialog takes a PIN. */
    private fun link(l: landing, link: Int, pin: String) {
        // The link opens an input dialog; the PIN goes into its etUserInput field before the
        // positive button is pressed.
        tap(l, link)
        dialog()!!.findViewById<EditText>(R.id.etUserInput).setText(pin)
        press(BUTTON_POSITIVE)
    }

    private fun pick(a: Activity, id: Int, day: Int, month: Int, year: Int) {
        // Advancing the paused clock, rather than sleeping, lets this tap through even right after
        // the previous date pick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the date fields ignore a second tap within 1 s
        tap(a, id)
        (dialog() as DatePickerDialog).updateDate(year, month - 1, day)
        press(BUTTON_POSITIVE)
    }

    /** Fills a new-PIN form (kenyan or alian); [brn] answers the TOT question: a number for Yes, null for No. */
    private fun pinForm(f: Activity, id: String, day: Int, month: Int, year: Int, email: String, mobile: String, brn: String?) {
        type(f, R.id.identificationNo to id, R.id.email to email, R.id.editMobile to mobile)
        pick(f, R.id.DOB, day, month, year)
        // No asks for no business details; Yes needs a BRN and a fixed effective date.
        if (brn == null) tap(f, R.id.radioBtnNo) else {
            tap(f, R.id.radioBtnYes)
            type(f, R.id.editBusinessRegNo to brn)
            pick(f, R.id.editEffectiveDate, 1, 1, 2024)
        }
    }

    /** Signs up with the PIN the form's dialog shows; returns that PIN and the register screen it opens. */
    private fun signUpFromPinDialog(f: Activity): Pair<String, register> {
        // Takes the first PIN-shaped match in the dialog: A, nine digits and one capital letter. A
        // message without one fails on !!.
        val pin = Regex("A\\d{9}[A-Z]").find(message())!!.value
        press(BUTTON_POSITIVE)
        return pin to AppDriver.next(f, register::class.java)
    }

    @Test
    fun termsAcceptedOnceAreRemembered() {
        val terms = start(Agreement::class.java)
        tap(terms, R.id.btnterms)
        assertEquals(terms.getString(R.string.dialogmessage), message())
        tap(terms, R.id.btn_continue)
        // Without the switch, continue shows agreeTerms and starts no screen.
        assertEquals(terms.getString(R.string.agreeTerms), message())
        assertNull(shadowOf(terms).nextStartedActivity)
        tap(terms, R.id.swt_terms)
        tap(terms, R.id.btn_continue)
        AppDriver.next(terms, landing::class.java)
        // A second Agreement finishes itself and goes straight to landing, so the acceptance
        // outlives the first instance.
        val again = start(Agreement::class.java)
        assertTrue(again.isFinishing)
        AppDriver.next(again, landing::class.java)
    }

    @Test
    fun signUpFromTheRegisterLinkThenLogIn() {
        val l = start(landing::class.java)
        link(l, R.id.txtreg, "A000000003M")
        val reg = AppDriver.next(l, register::class.java)
        // The PIN typed in the link dialog carries into register's username field.
        assertEquals("A000000003M", text(reg, R.id.editusername))
        type(reg, R.id.editemail to "amina@example.com", R.id.editphone to "0733000003",
            R.id.editpassword to "Amina@2024", R.id.editconfirmpassword to "Amina@2024")
        tap(reg, R.id.btnVerify)
        await("Done")
        press(BUTTON_POSITIVE)
        val back = AppDriver.next(reg, landing::class.java)
        AppDriver.logIn(back, "A000000003M", "Amina@2024")
        AppDriver.next(back, MainActivity::class.java)
        // A successful login sets the top-level login_pin.
        assertEquals("A000000003M", login_pin)
    }

    @Test
    fun forgottenPasswordIsResetThenChangedAtLogin() {
        val l = start(landing::class.java)
        link(l, R.id.txtforgotPassword, "A000000010X")
        val f = AppDriver.next(l, forgot::class.java)
        assertEquals("A000000010X", text(f, R.id.editusername))
        type(f, R.id.editemail to "samuel@example.com", R.id.editphone to "0744000010")
        val out = System.out
        val sms = ByteArrayOutputStream() // the server "sends" the temporary password on its output
        // System.out is swapped so that the server's printed output is captured. It is restored in
        // finally even if await fails, so later tests print normally.
        System.setOut(PrintStream(sms, true))
        try {
            tap(f, R.id.btnVerify)
            await("temporary password")
        } finally {
            System.setOut(out)
        }
        // The word that follows "is" in the captured output is the temporary password.
        val temp = Regex("for A000000010X is (\\w+)").find(sms.toString())!!.groupValues[1]
        press(BUTTON_POSITIVE)
        val back = AppDriver.next(f, landing::class.java)
        AppDriver.logIn(back, "A000000010X", "Reset@1010") // code 1 with a password that does not match: message only
        // Here the notice appears inline in txtmessage, not in a dialog.
        AppDriver.waitUntil { text(back, R.id.txtmessage).contains("must change") }
        AppDriver.logIn(back, "A000000010X", temp)
        // With the temporary password the same notice is a dialog, and its OK leads to
        // password_change.
        await("must change")
        press(BUTTON_POSITIVE)
        val change = AppDriver.next(back, password_change::class.java)
        type(change, R.id.prevpwd to "Reset@1010", R.id.editpassword to "Fresh@2025", R.id.editconfirmpassword to "Fresh@2025")
        tap(change, R.id.btnVerify) // not the current password: nothing is sent
        // The refusal is local: only prevpwd's error is set.
        assertEquals(change.getString(R.string.enterValidPassword), change.findViewById<TextView>(R.id.prevpwd).error?.toString())
        type(change, R.id.prevpwd to temp, R.id.editpassword to "Fresh@2025", R.id.editconfirmpassword to "Fresh@2025")
        tap(change, R.id.btnVerify)
        await("Done")
        press(BUTTON_POSITIVE)
        val login = AppDriver.next(change, landing::class.java)
        AppDriver.logIn(login, "A000000010X", "Fresh@2025")
        AppDriver.next(login, MainActivity::class.java)
        assertEquals("A000000010X", login_pin)
    }

    @Test
    fun forgotScreenChangesTheMobileThenTheEmail() {
        // These are vars because landing and forgot are replaced by fresh instances for the second
        // pass.
        var l = start(landing::class.java)
        link(l, R.id.txtforgotPassword, "A000000011Y")
        var f = AppDriver.next(l, forgot::class.java)
        type(f, R.id.editemail to "mary@example.com", R.id.editphone to "0700999999")
        tap(f, R.id.btnVerify)
        // A mismatched mobile gets "do not match", and its OK leads to mobileChange.
        await("do not match")
        press(BUTTON_POSITIVE)
        val mobile = AppDriver.next(f, mobileChange::class.java)
        type(mobile, R.id.editMobileChange to "0755000099", R.id.editconfirmMobileChange to "0755000099")
        tap(mobile, R.id.btnVerify)
        await("Done")
        press(BUTTON_POSITIVE)
        l = AppDriver.next(mobile, landing::class.java)
        link(l, R.id.txtforgotPassword, "A000000011Y")
        f = AppDriver.next(l, forgot::class.java)
        type(f, R.id.editemail to "old.mary@example.com", R.id.editphone to "0755000099") // the new mobile passes
        tap(f, R.id.btnVerify)
        // This time the email fails, so OK leads to emailChange with the PIN carried over.
        await("do not match")
        press(BUTTON_POSITIVE)
        val email = AppDriver.next(f, emailChange::class.java)
        assertEquals("A000000011Y", text(email, R.id.enterpin))
        type(email, R.id.editmail to "mary.w@example.com", R.id.confirmmail to "mary.w@example.com")
        tap(email, R.id.btnSubmit)
        await("Done")
        press(BUTTON_POSITIVE)
        AppDriver.next(email, landing::class.java)
    }

    @Test
    fun loginRefusesEmptyFieldsAWrongPasswordAndOffersACallWithoutConnection() {
        val l = start(landing::class.java)
        tap(l, R.id.btnlogin)
        val password = l.findViewById<TextView>(R.id.password)
        // Both empty fields get errors; the test waits for the password error before asserting
        // both.
        AppDriver.waitUntil { password.error != null }
        assertEquals(l.getString(R.string.passwordError), password.error.toString())
        assertEquals(l.getString(R.string.userNameError), l.findViewById<TextView>(R.id.username).error.toString())
        AppDriver.logIn(l, "A000000002L", "Wrong@0000")
        AppDriver.waitUntil { text(l, R.id.txtmessage) == l.getString(R.string.validUserNamePassword) }
        val url = kra_Url_logins
        // ServerSocket(0) takes a free port, and use closes it at once, so nothing listens there
        // and the login cannot connect.
        kra_Url_logins = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/login"
        try {
            AppDriver.logIn(l, "A000000002L", "Pass@5678")
            await(l.getString(R.string.connectionEror))
        } finally {
            // Restored in finally, because kra_Url_logins is shared top-level state read by later
            // tests.
            kra_Url_logins = url
        }
        press(BUTTON_POSITIVE)
        // OK on the connection error starts a dial intent; nextStartedActivity reads that intent
        // without launching anything.
        val call = shadowOf(l).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:0700000000", call.dataString)
    }

    @Test
    fun loginOffersSignUpToUnknownPinsAndToTaxpayersWithoutAccount() {
        val l = start(landing::class.java)
        AppDriver.logIn(l, "A999999999Z", "Any@1234") // code 0
        await("A999999999Z is not registered")
        press(BUTTON_POSITIVE)
        // The first OK sends the PIN to /user/verify, and the refusal arrives as a second dialog
        // with only an OK button.
        await("A999999999Z is not registered") // /user/verify refuses it
        assertEquals(l.getString(R.string.Ok), (dialog() as android.app.AlertDialog).getButton(BUTTON_POSITIVE).text)
        press(BUTTON_POSITIVE)
        AppDriver.logIn(l, "A000000012Z", "Any@1234") // code 2
        await("has no M-Service account")
        press(BUTTON_POSITIVE)
        // Code 2 leads straight to register with the PIN already filled.
        val reg = AppDriver.next(l, register::class.java)
        assertEquals("A000000012Z", text(reg, R.id.editusername))
    }

    /** Each account screen meets a reply it cannot read (a gateway's error page) with the connection error. */
    @Test
    fun accountScreensShowAnUnreadableReplyAsAConnectionError() {
        fun shown(a: Activity, button: Int) {
            tap(a, button)
            // The error page is not JSON the screen can read, so the inline text must become
            // connectionEror.
            AppDriver.waitUntil { text(a, R.id.txtresponse1) == a.getString(R.string.connectionEror) }
        }
        // Builds forgot directly with the extras landing would pass, skipping the link dialog;
        // each case gets a fresh instance.
        fun forgot(): forgot = Robolectric.buildActivity(forgot::class.java, Intent().putExtra("input_AccountNumber", "A000000010X")
            .putExtra("input_userInput", "A000000010X")).setup().get().also {
            type(it, R.id.editemail to "samuel@example.com", R.id.editphone to "0744000010")
        }
        // Each block replaces only the named endpoint, so the other requests still get their usual
        // answers and each case fails at a different request.
        AppDriver.answering(::kra_Url_user_verify_mobile, AppDriver.ERROR_PAGE) { shown(forgot(), R.id.btnVerify) }
        AppDriver.answering(::kra_Url_user_reset, AppDriver.ERROR_PAGE) { shown(forgot(), R.id.btnVerify) }

        val mobile = Robolectric.buildActivity(mobileChange::class.java, Intent().putExtra("input_login_pin", "A000000011Y")
            .putExtra("input_new_email", "mary@example.com")).setup().get()
        type(mobile, R.id.editMobileChange to "0755000098", R.id.editconfirmMobileChange to "0755000098")
        AppDriver.answering(::kra_Url_change_Mobile, AppDriver.ERROR_PAGE) { shown(mobile, R.id.btnVerify) }

        val email = Robolectric.buildActivity(emailChange::class.java, Intent().putExtra("input_AccountNumber", "A000000011Y")
            .putExtra("input_userInput", "A000000011Y").putExtra("input_phone", "0755000099")).setup().get()
        type(email, R.id.editmail to "mary.k@example.com", R.id.confirmmail to "mary.k@example.com")
        AppDriver.answering(::kra_Url_user_email_change, AppDriver.ERROR_PAGE) { shown(email, R.id.btnSubmit) }

        // A new PIN's sign-up: /pin/reg gives the PIN, then /user/verify answers with the error page.
        AppDriver.answering(::kra_Url_pin_Reg, """[{"PIN":"A000000099Z","Message":"Registered"}]""") {
            AppDriver.answering(::kra_Url_user_verify, AppDriver.ERROR_PAGE) {
                // Both PIN forms take the same path, answering No to TOT.
                listOf(kenyan::class.java, alian::class.java).forEach {
                    val f = start(it)
                    pinForm(f, "30000099", 1, 1, 1990, "new@example.com", "0700000099", null)
                    tap(f, R.id.btnVerify)
                    // The PIN from the replaced /pin/reg reply shows in the dialog; its OK starts
                    // the sign-up that meets the error page.
                    await("A000000099Z")
                    press(BUTTON_POSITIVE)
                    AppDriver.waitUntil { text(f, R.id.txtresponse1) == f.getString(R.string.connectionEror) }
                }
            }
        }
    }

    @Test
    fun kenyanGetsAPinWithTotThenSignsUp() {
        val l = start(landing::class.java)
        tap(l, R.id.btnRegister)
        press(BUTTON_POSITIVE) // "Are you Kenyan?" Yes
        val k = AppDriver.next(l, kenyan::class.java)
        pinForm(k, "30000004", 15, 6, 1990, "peter@example.com", "0777000004", "BN-2024-0004")
        tap(k, R.id.btnVerify)
        // A Yes answer with a BRN gets pinRegistered; a No answer gets pinNotRegistered, as the
        // later tests show.
        await(k.getString(R.string.pinRegistered).trim())
        val (pin, reg) = signUpFromPinDialog(k)
        // register receives the PIN, email and mobile from the form.
        assertEquals(listOf(pin, "peter@example.com", "0777000004"),
            listOf(R.id.editusername, R.id.editemail, R.id.editphone).map { text(reg, it) })
    }

    @Test
    fun nonResidentGetsAPinWithoutTotThenSignsUp() {
        val l = start(landing::class.java)
        tap(l, R.id.btnRegister)
        press(BUTTON_NEGATIVE) // "Are you Kenyan?" No
        val a = AppDriver.next(l, alian::class.java)
        pinForm(a, "NK400001", 9, 9, 1980, "john@example.com", "0788000001", null)
        tap(a, R.id.btnVerify)
        await(a.getString(R.string.pinNotRegistered).trim())
        val (pin, reg) = signUpFromPinDialog(a)
        assertEquals(pin, text(reg, R.id.editusername))
    }

    @Test
    fun pinFormsCheckTheTotAnswerAndShowRefusals() {
        val k = start(kenyan::class.java)
        type(k, R.id.identificationNo to "30000005", R.id.email to "grace@example.com", R.id.editMobile to "0799000005")
        pick(k, R.id.DOB, 1, 1, 2000)
        tap(k, R.id.btnVerify)
        // With neither radio button chosen, the form stops with selectObligationDetails shown
        // inline.
        assertEquals(k.getString(R.string.selectObligationDetails), text(k, R.id.txtresponse1))
        tap(k, R.id.radioBtnYes)
        tap(k, R.id.btnVerify)
        // Yes with an empty BRN marks the BRN field instead.
        assertEquals(k.getString(R.string.enterValidBRN), k.findViewById<TextView>(R.id.editBusinessRegNo).error.toString())
        tap(k, R.id.radioBtnNo)
        tap(k, R.id.btnVerify)
        await("do not match") // wrong date of birth
        press(BUTTON_POSITIVE)
        // A different birth date after the mismatch lets the same form pass.
        pick(k, R.id.DOB, 2, 2, 1995)
        tap(k, R.id.btnVerify)
        await(k.getString(R.string.pinNotRegistered).trim())
        val a = start(alian::class.java)
        pinForm(a, "NK400002", 23, 4, 1988, "maria@example.com", "0711000402", "BN-2024-0402")
        tap(a, R.id.btnVerify)
        await(a.getString(R.string.pinRegistered).trim())
    }
}
