/*
 * Presents a form for paying presumptive tax. The user picks a year and a county, constituency and
 * ward from linked spinners filled by DatabaseHandler, then enters a business licence number and a
 * payable value. On submit the chosen names are turned into IDs and the fields are checked in
 * order. After confirmation, a JSON body is posted through HttpTask1 to kra_Url_pt_Pay. An array
 * reply opens the Lipa fragment for each PRN in it, and any other reply is shown as a message
 * dialog; county, constituency and ward names saved in shared preferences preselect the spinners.
 */
package ke.co.kramservice.returns

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.android.material.textfield.TextInputEditText

import java.util.Calendar

import ke.co.kramservice.R
import ke.co.kramservice.settings.DatabaseHandler
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.Lipa
import ke.co.kramservice.settings.kra_Url_pt_Pay
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_mobile
import ke.co.kramservice.settings.login_name
import ke.co.kramservice.settings.login_pin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fragment whose whole form, with its listeners, is built in onCreateView. Toolbar back handling
 * is set up in onCreate and onOptionsItemSelected.
 */
class pt  : Fragment() {
    private var mPreferences: SharedPreferences? = null
    /**
     * Name of the shared preferences file that the spinner preselection is read from and written
     * to.
     */
    private val sharedPrefFile = "kotlinsharedpreference"
    /**
     * Preference keys under which a county, constituency and ward display name are stored; only
     * the constituency and ward entries are blanked here after use.
     */
    val County = "County"
    val Constituency = "Constituency"
    val Ward = "Ward"

    /**
     * Inflates the layout and wires the year picker, the three linked spinners and the submit
     * button. Everything the submit flow needs is captured by closures rather than kept in fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = (getActivity() as AppCompatActivity?)!!
        activity.getSupportActionBar()!!.setTitle(getString(R.string.menu_pt))
        // These hold database IDs, not display names, once submit runs; the Proceed closure reads
        // them later, so they must be set before the dialog opens.
        var county = ""
        var constituency = ""
        var ward = ""
        val v = inflater.inflate(R.layout.fragment_pt, container, false)
        val text =  v.findViewById<EditText>(R.id.editTextPT)
        // Opens a date picker when the year field is clicked.
        text.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val cal = Calendar.getInstance()
                val year = cal.get(Calendar.YEAR)
                val month = cal.get(Calendar.MONTH)
                val day = cal.get(Calendar.DAY_OF_MONTH)
                // Only the year of the picked date is written, so choosing any day in 2023 stores
                // the text "2023".
                val dialog = (DatePickerDialog(getContext()!!, android.R.style.Theme_Holo_Dialog,
                    DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth -> text.setText("" + year) }, year, month, day))
                // hide by setting to GONE
                val dayView =  dialog.getDatePicker().findViewById<View>(resources.getIdentifier("day", "id", "android"))
                dayView.visibility = View.GONE

                // hide by setting to GONE
                val monthView =  dialog.getDatePicker().findViewById<View>(resources.getIdentifier("month", "id", "android"))
                monthView.visibility = View.GONE
                // Capping the picker at the current time keeps future years out of reach.
                dialog.datePicker.maxDate = System.currentTimeMillis()
                dialog.show()
            }
        })


        val spinnerCountyy = v.findViewById<Spinner>(R.id.spinner_conty)
        val spinnerConstt= v.findViewById<Spinner>(R.id.spinnerSub_county)
        val spinnerWard =v.findViewById<Spinner>(R.id.spinner_ward)
        // All spinner setup, including both listeners and the database close, runs only when the
        // county spinner exists in the layout.
        if (spinnerCountyy != null) {

            var db= DatabaseHandler(getContext())

            // The county list comes straight from the local database, so the spinner is empty if
            // no counties are stored.
            val counties=db.getAllCounties()
            val adapterCounties = ArrayAdapter<String>(getActivity()!!,
                android.R.layout.simple_spinner_item, counties)
            spinnerCountyy.setAdapter(adapterCounties)

            val mPreferences =
                    getActivity()!!.getSharedPreferences(
                        sharedPrefFile,
                        Context.MODE_PRIVATE
                    );

            // A stored county name is matched by text against the adapter and selected. The key is
            // read but never cleared here, so it keeps applying each time the view is created.
            val  val_County =mPreferences.getString(County, null);
            println(val_County)
           if(val_County!=null){
               val spinnerPosition = adapterCounties.getPosition(val_County)
               spinnerCountyy.setSelection(spinnerPosition);
           }


            // Each county change rebuilds the constituency list and then the ward list, in that
            // order, because wards depend on the constituency selected afterward.
            spinnerCountyy!!.setOnItemSelectedListener(object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                    var selectedCounty=""
                    // With no county selected, an empty name is passed to the lookup below.
                    if(spinnerCountyy.getSelectedItem() !=null ) {
                        selectedCounty = spinnerCountyy.getSelectedItem().toString()
                    }
                    var db= DatabaseHandler(getContext())
                    var sconstituency: MutableList<String>? =null
                    // Constituencies are fetched by county display name, not by ID.
                    sconstituency=db.getSelectedCountyConstituencies(selectedCounty)
                    println("Constituencies: " + sconstituency)

                    val adapterCSconstituency = ArrayAdapter<String>(getActivity()!!,
                        android.R.layout.simple_spinner_item, sconstituency)
                    adapterCSconstituency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    if(spinnerConstt != null){
                        spinnerConstt.adapter = adapterCSconstituency
                    }
                    // A stored constituency is applied once. Blanking it to "" makes the check on
                    // the next line fail on later county changes, so the user's own choices are
                    // not overridden again.
                    val  val_Constituency =mPreferences.getString(Constituency, null);
                    if (val_Constituency != null) {
                        if(val_Constituency !=""){
                            val spinnerPosition = adapterCSconstituency.getPosition(val_Constituency)
                            spinnerConstt.setSelection(spinnerPosition);
                            // Clear the stored constituency once it has been restored
                            object : AsyncTask<Void, Void, Void>() {
                                override fun doInBackground(vararg params: Void): Void? {
                                    val editor = mPreferences.edit()
                                    editor.putString(Constituency, "")
                                    editor.apply()
                                    return null
                                }
                            }.execute()
                        }
                    }


                    // Wards are filled right away from whatever the constituency spinner now
                    // holds, including a selection just restored above. The ward list is then
                    // correct before the constituency listener fires.
                    var seletedConstituency=""
                    if(spinnerConstt.getSelectedItem() !=null ) {
                        seletedConstituency=spinnerConstt.getSelectedItem().toString()

                    }
                    var db1=DatabaseHandler(getContext())
                    var wards: MutableList<String>?=null
                     wards=db1.getSelectedConstituencyWards(seletedConstituency)
                    println("Wards: " +wards)

                    val adaptercwards=     ArrayAdapter<String>(
                        getActivity()!!,
                        android.R.layout.simple_spinner_item, wards
                    )
                    adaptercwards!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    if(spinnerWard != null){
                        spinnerWard.adapter = adaptercwards

                    }

                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                }
            })
            // Fires when the constituency changes, including after the county listener swaps the
            // adapter. It reloads wards for the new constituency and applies a stored ward name
            // once.
            spinnerConstt.setOnItemSelectedListener(object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    var seletedConstituency=""
                    if(spinnerConstt.getSelectedItem() !=null ) {
                        seletedConstituency=spinnerConstt.getSelectedItem().toString()
                    }
                    // Reassigns the outer db variable created before the listeners were attached,
                    // instead of declaring a new local one.
                    db= DatabaseHandler(getContext())
                    var wards: MutableList<String>?=null
                    wards=db.getSelectedConstituencyWards(seletedConstituency)
                    println("Wards: " +wards)

                    val adapterWards = ArrayAdapter<String>(getActivity()!!,
                        android.R.layout.simple_spinner_item, wards)
                    adapterWards.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    if(spinnerWard != null){
                        spinnerWard.adapter = adapterWards
                    }

                    // Same single-use rule as for the constituency: the stored ward is applied,
                    // then set to "" so later selections are left alone.
                    val  val_Ward =mPreferences.getString(Ward, null);
                    if (val_Ward != null) {
                        if(val_Ward !=""){
                            val spinnerPosition = adapterWards.getPosition(val_Ward)
                            spinnerWard.setSelection(spinnerPosition);
                            // Clear the stored ward once it has been restored
                            object : AsyncTask<Void, Void, Void>() {
                                override fun doInBackground(vararg params: Void): Void? {
                                    val editor = mPreferences.edit()
                                    editor.putString(Ward, "")
                                    editor.apply()
                                    return null
                                }
                            }.execute()
                        }
                    }

                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            })
            // Runs right after the listeners are attached, before any of them fire; each listener
            // call assigns or creates its own handler.
            db.close()
        }


//        button

        v.findViewById<Button>(R.id.btn_submit).setOnClickListener(object: View.OnClickListener {
            // Resolves the spinner selections to IDs, then checks year, licence number and fee in
            // that order. Only the first empty field gets an error and stops the flow. The
            // confirmation dialog opens only when all three are filled.
            override fun onClick(p0: View?) {

                // A fresh handler is used for the ID lookups and closed once all three are
                // resolved.
                val db =DatabaseHandler(getActivity()!!.getApplicationContext())

                // With no county selected, an error is set on the spinner's selected view, if
                // there is one. The county value is left as it was.
                if (spinnerCountyy.getSelectedItem() ==null ) {
                    val errorText = spinnerCountyy.getSelectedView() as TextView?
                    errorText?.error= getString(R.string.countynotEmpty)
                    spinnerCountyy.isFocused()
                } else{
                    county= spinnerCountyy.getSelectedItem().toString()
                    // The display name is swapped for the county ID that the request body needs.
                    county=db.searchCountyId(county)
                }
                // Constituency and ward are optional here: no selection sends an empty string
                // rather than blocking submission.
                if (spinnerConstt.getSelectedItem() ==null ) {
                    constituency= ""
                } else{
                    constituency= spinnerConstt.getSelectedItem().toString()
                    constituency=db.searchConstituencyId(constituency)
                }
                if (spinnerWard.getSelectedItem() ==null ) {
                    ward= ""
                } else{
                    ward= spinnerWard.getSelectedItem().toString()
                    ward=db.searchWardId(ward)
                }
                db.close()
                println(county)
                println(constituency)
                println(ward)

                //            Year
                val txtYear=text.getText().toString()
                // Year validation comes first; an empty year field shows the selectPTYear error
                // and nothing else is checked.
                if(txtYear==""){

                    text.error=getString(R.string.selectPTYear)
                    text.isFocused();
                }else {
                    // The licence number is read fresh from the view each time rather than cached,
                    // so edits after submit are picked up by the Proceed handler too.
                    val businessLicense= requireView().findViewById<TextInputEditText>(R.id.edt_SBP).text.toString()
                    if(businessLicense==""){
                        requireView().findViewById<TextInputEditText>(R.id.edt_SBP).error= getString(R.string.enterLicenceNumber)
                        requireView().findViewById<TextInputEditText>(R.id.edt_SBP).isFocused()
                    }else{
                        val businessvalue= requireView().findViewById<TextInputEditText>(R.id.edt_SBP_Fee).text.toString()
                        if(businessvalue==""){
                            requireView().findViewById<TextInputEditText>(R.id.edt_SBP_Fee).error= getString(R.string.enterpayabeValue)
                            requireView().findViewById<TextInputEditText>(R.id.edt_SBP_Fee).isFocused()
                        }else {
                            println(login_pin)
                            println(county)
                            println(constituency)
                            println(ward)
                            println(requireView().findViewById<TextInputEditText>(R.id.edt_SBP).text)
                            println(requireView().findViewById<TextInputEditText>(R.id.edt_SBP_Fee).text)

                            //                    AlertDialog
                            val builder = AlertDialog.Builder(getActivity()!!)
                            // The confirmation repeats the licence number and payable value; it
                            // cannot be dismissed by tapping outside, so the user must choose
                            // Proceed or Cancel.
                            builder.setMessage("Ready to Pay the Presumptive Tax? \nBusinessLicenseRegNumber :"+
                                    requireView().findViewById<TextInputEditText>(R.id.edt_SBP).text
                                    +"\nPayable Value :"+
                                    requireView().findViewById<TextInputEditText>(R.id.edt_SBP_Fee).text
                                    +"\n")

                                .setCancelable(false)
                                .setPositiveButton("Proceed", DialogInterface.OnClickListener { dialog, id ->
                                    dialog.dismiss()
                                    // Without a logged-in PIN, Proceed only dismisses the dialog
                                    // and sends nothing.
                                    if (login_pin != null) {

                                        //////Data input into the json object
                                        val jsonInput = JSONObject()
                                        jsonInput.put("TaxpayerPIN", login_pin)
                                        jsonInput.put("YearForPT",text.getText().toString())
                                        jsonInput.put("County",county)
                                        jsonInput.put("SubCounty",constituency)
                                        jsonInput.put("Ward",ward)
                                        jsonInput.put("BusinessLicenseRegNumber",requireView().findViewById<TextInputEditText>(R.id.edt_SBP).text.toString())
                                        jsonInput.put("BusinessName","")
                                        jsonInput.put("YearlyTurnover","")
                                        jsonInput.put("SBPPayableValue",requireView().findViewById<TextInputEditText>(R.id.edt_SBP_Fee).text.toString())
                                        jsonInput.put("ishara",login_ishara)
                                        // The progress bar is shown until the HttpTask1 callback
                                        // hides it, whatever the outcome.
                                        requireView().findViewById<ProgressBar>(R.id.progressBar4).visibility=View.VISIBLE


                                        //////Presumptive tax payment call
                                        val b = HttpTask1({
                                                // A reply that arrives after the screen was left is dropped.
                                                if (getView() == null) return@HttpTask1
                                                // Hidden before the reply is inspected, so every
                                                // branch below leaves the spinner off.
                                                requireView().findViewById<ProgressBar>(R.id.progressBar4).visibility=View.INVISIBLE
                                                // A null reply is reported inline in the response
                                                // text view, not in a dialog.
                                                if(it ==null){
                                                    requireView().findViewById<TextView>(R.id.txtresponse1).text=getString(R.string.connectionEror)


                                                }else{

                                                    // A reply starting with "[" is treated as a list of
                                                    // results each carrying a PRN; any other reply is
                                                    // parsed as a single object holding a message.
                                                    if(it.startsWith("[")){
                                                        val jsonData = JSONArray(it)



                                                        // The raw array text is shown before navigation, so
                                                        // it is visible if the user comes back to this
                                                        // screen.
                                                        requireView().findViewById<TextView>(R.id.txtresponse1).text=it.toString()


                                                        //                                                Reading each returned PRN
                                                        val count = jsonData.length()
                                                        // Each element commits its own replace transaction
                                                        // to Lipa, so with several PRNs they stack on the
                                                        // back stack with the last one on top.
                                                        for (i in 0 until count) {
                                                            val jo = jsonData.getJSONObject(i)
                                                            val prnNumber=jo.getString("PRN")
                                                            // Reading Message makes parsing fail with a
                                                            // JSONException when an element lacks that field,
                                                            // even though the value is discarded.
                                                            jo.getString("Message")
                                                            val fee=requireView().findViewById<TextInputEditText>(R.id.edt_SBP_Fee).text.toString().toInt()
                                                            // The amount is 15 percent of the fee in integer
                                                            // arithmetic. A fee of 1000 gives 150, while a fee
                                                            // of 99 gives 1485/100 = 14, dropping the fraction.
                                                            val amountt=(fee*15/100).toString()


                                                            // Arguments passed to Lipa: the logged-in PIN, name
                                                            // and mobile, the session value in login_ishara, the
                                                            // computed amount and this element's PRN.
                                                            val b = Bundle()
                                                            b.putString("input_AccountNumber", login_pin)
                                                            b.putString("input_AccontName", login_name)
                                                            b.putString("input_AccontMobile", login_mobile)
                                                            b.putString("input_Tokens", login_ishara)
                                                            b.putString("input_amount", amountt)
                                                            b.putString("input_prn", prnNumber)
                                                            var fragment = Lipa()
                                                            val fragmentManager = getFragmentManager()!!
                                                            val fragmentTransaction = fragmentManager.beginTransaction()
                                                            fragment.arguments =b
                                                            // Lipa replaces whatever is in the navigation host,
                                                            // and the back stack entry lets the back button
                                                            // return to this form.
                                                            fragmentTransaction.replace(R.id.nav_host_fragment, fragment)
                                                            fragmentTransaction.addToBackStack(null)
                                                            fragmentTransaction.commit()
                                                            // The soft keyboard is closed after navigating so it
                                                            // does not cover the payment screen.
                                                            val view = getActivity()?.currentFocus
                                                            if (view != null) {
                                                                val imm = getActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                                                imm.hideSoftInputFromWindow(view.windowToken, 0)
                                                            }

                                                        }
                                                    }else{
                                                        // Non-array replies are read as an object whose
                                                        // message sits under the key given by the
                                                        // mserviceTitle string resource; parsing throws if
                                                        // that key is absent.
                                                        val jsonObject1: JSONObject
                                                        jsonObject1 = JSONObject(it)
                                                        val message = jsonObject1.getString(getString(R.string.mserviceTitle))
                                                        //AlertDialog
                                                        val builder = AlertDialog.Builder(getActivity()!!)
                                                        builder.setMessage(message)

                                                            .setCancelable(false)
                                                            .setPositiveButton(getString(R.string.Ok), DialogInterface.OnClickListener { dialog, id ->
                                                                dialog.dismiss()
                                                            })

                                                        val alert = builder.create()

                                                        // The dialog is titled with the connection error
                                                        // text even though it shows the server's own
                                                        // message.
                                                        alert.setTitle(getString(R.string.connectionEror))
                                                        alert.setIcon(R.drawable.images)
                                                        alert.show()
                                                    }
                                                    println(it)
                                                }


                                            })
                                        // Sends the JSON body by POST; the callback above handles
                                        // the reply.
                                        b.execute("POST", kra_Url_pt_Pay,jsonInput.toString())

                                    }
                                })
                                .setNeutralButton(getString(R.string.CANCEL), DialogInterface.OnClickListener { dialog, id ->
                                    dialog.cancel()
                                })
                            // Built only after all three fields pass validation; its title reuses
                            // the mserviceTitle string.
                            val alert = builder.create()

                            alert.setTitle(getString(R.string.mserviceTitle))
                            alert.setIcon(R.drawable.images)
                            alert.show()

                        }

                    }


                }
            }
        })


        return v
    }
    /**
     * Turns on the action bar's up arrow and gives the activity's toolbar a back icon whose click
     * pops the navigation stack back to nav_home.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Casts straight to AppCompatActivity, so this runs only while the fragment is attached to
        // such an activity.
        var activity = getActivity() as AppCompatActivity
        val ab = activity.getSupportActionBar()
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)

        lateinit var mToolbar: Toolbar
        // The toolbar belongs to the activity, so its listener set here stays in place after this
        // fragment is gone.
        mToolbar = activity.findViewById(R.id.toolbar)
        mToolbar.navigationIcon = resources.getDrawable(R.drawable.back)
        mToolbar.setNavigationOnClickListener {
            // Going back from the toolbar returns to home through the navigation, which then gives
            // the toolbar its own button back (MainActivity).
            findNavController().popBackStack(R.id.nav_home, false)
        }


    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Handles the action bar home item by passing it to the activity's back handling. All other
     * items go to the default implementation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var activity = getActivity() as AppCompatActivity
        when (item.itemId) {
            android.R.id.home -> {

                activity.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
