package ke.co.kramservice.settings

import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController

//todo this is my authentication key
val Keys = "YOUR_AUTH_KEY"

// details of the logged-in user
var login_pin = ""
var login_name = ""
var login_mobile = ""
var login_ishara = ""

//todo SETTING TIMEOUT IN KRA SERVICE
val TIMEOUT = 10000

/**
 * Must be assigned before its first read, or reading it throws
 * UninitializedPropertyAccessException.
 */
lateinit var mNavController: NavController
lateinit var mToolbar: Toolbar

var versions="3.0"
/**
 * Read once, when this file's top-level properties are first initialized, so a later change to
 * splash.kra_Urls does not reach this value.
 */
var kra_Url = splash.kra_Urls

//todo endpoint for all kra checks
var kra_Url_Pin_Checker= "$kra_Url/checker/pin"
/**
 * These endpoint strings are built from kra_Url during that same initialization, so reassigning
 * kra_Url afterwards leaves them pointing at the old base.
 */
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
