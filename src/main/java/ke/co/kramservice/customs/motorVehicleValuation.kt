/*
 * Estimates import taxes for a motor vehicle in one Fragment. The user picks an import type with a
 * radio button, then a vehicle category from a spinner, then a year and a price, and Proceed
 * computes the taxes and navigates to a report screen. The radio listener fills the spinner from
 * paired name and code arrays, and each spinner choice stores the category name and clears earlier
 * results. On Proceed, the vehicle age picks a depreciation percent, tablefunction turns price,
 * percent and category into String fields, and sendingData copies those fields into bundle_prn
 * before navigating. tablefunction reads the fields depreciationcode and cRetailSellingPrice
 * rather than its caller's arguments, so both must be set first, and it re-reads which radio
 * button is checked.
 */
package ke.co.kramservice.customs

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import java.util.Calendar
import ke.co.kramservice.R
import kotlin.math.roundToInt

/**
 * State lives in String fields that tablefunction writes, imageVisibility2 empties and sendingData
 * reads; a later calculation overwrites them in place.
 */
class motorVehicleValuation : Fragment() {

    /**
     * Results, each a whole number stored as text except Extra_Depreciation, which is always "0%";
     * every step in tablefunction re-parses earlier results with toInt, so each must hold integer
     * text when it is read.
     */
    var titleTabulation: String = ""
    var Current_Retail_Selling_Price: String = ""
    var Depreciation: String = ""
    var Extra_Depreciation: String = ""
    var Customs_value: String = ""
    /**
     * Despite the name, this holds 10% of the customs value for trailers and "0" for ambulances,
     * special purpose and heavy machinery.
     */
    var Import_Duty_25: String = ""
    var Excise_Value: String = ""
    /**
     * Holds 20% of the excise value in most branches, 30% for direct-import engines above the
     * rating, and a fixed 10000 for motor cycles.
     */
    var Excise_Duty_20: String = ""
    var VAT_Value: String = ""
    var VAT_16: String = ""
    var RDL: String = ""
    var IDF_Fees: String = ""
    var Grand_Total: String = ""

    /**
     * depreciationcode is the percent from depreciationDetails as text, such as "10"; empty means
     * that age has no entry. cRetailSellingPrice is the price exactly as typed.
     */
    var depreciationcode: String = ""
    var cRetailSellingPrice: String = ""

    /**
     * Both are set by the spinner listener from the same position. obligationName selects the
     * tablefunction branch by exact string comparison, so it must match the array entry character
     * for character.
     */
    var obligationCode: String = ""
    var obligationName: String = ""

    /**
     * Reused on every Proceed; each putString replaces the earlier value under the same key.
     */
    var bundle_prn: Bundle = bundleOf()

    /**
     * Wires three listeners on the inflated view: the radio group swaps the spinner contents, the
     * period field opens a year-only picker, and Proceed validates the input and runs the
     * calculation. Nothing is computed here; all the work happens inside those callbacks.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var view: View = inflater.inflate(R.layout.fragment_motor_vehicle_valuation, container, false)

        val motor_spinner: Spinner = view.findViewById(R.id.motor_spinner)
        val edtMotorPeriod: TextView = view.findViewById(R.id.edtMotorPeriod)
        val editMotorAmount: EditText = view.findViewById(R.id.editMotorAmount)
        val calendar: Calendar = Calendar.getInstance()
        // Captured once when the view is created, so the age computed on Proceed uses this year,
        // not the year at click time.
        val currentYear: Int = calendar.get(Calendar.YEAR)

        val btn_motorProceed: Button = view.findViewById<Button>(R.id.btn_motorProceed)
        btn_motorProceed.setOnClickListener(object : View.OnClickListener {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            override fun onClick(v: View?) {
                // Checks run in order (year, then amount, then category), and only the first
                // failure is reported; the test is for an empty string, so text of only spaces
                // passes.
                if (edtMotorPeriod.getText().toString().equals("")) {
                    edtMotorPeriod.setError(getString(R.string.enterFilingPeriod))
                    val tRes: TextView = requireView().findViewById(R.id.txtresponse1)
                    tRes.setText(getString(R.string.enterFilingPeriod))
                    edtMotorPeriod.requestFocus()
                } else if (editMotorAmount.getText().toString().equals("")) {
                    editMotorAmount.setError(getString(R.string.enterFilingPeriod))
                    val tRes: TextView = requireView().findViewById(R.id.txtresponse1)
                    tRes.setText(getString(R.string.enterFilingPeriod))
                    editMotorAmount.requestFocus()
                } else {
                    // The spinner's placeholder entry is recognised only by this exact text; any
                    // other name proceeds to the calculation.
                    if (obligationName.toString().equals("Select Tabulation")) {
                        val tRes: TextView = requireView().findViewById(R.id.txtresponse1)
                        tRes.setText(getString(R.string.pleaseCorrectDeclaration))
                        motor_spinner.requestFocus()
                    } else {
                        // Age in years is the current year minus the picked year. The picker opens
                        // one year back, which gives 1: 10% for direct imports and 20% for
                        // previously registered vehicles. An age with no depreciation entry (the
                        // current year, or a direct import older than eight years) is refused.
                        val cRPyear: Int = currentYear - edtMotorPeriod.getText().toString().toInt()
                        System.out.println("" + cRPyear.toString())
                        // depreciationDetails also reads the radio button, so an age of 9 gives ""
                        // for a direct import but "86" for a previously registered vehicle.
                        depreciationcode = depreciationDetails(cRPyear)
                        if (depreciationcode == "") {
                            edtMotorPeriod.setError(getString(R.string.enterFilingPeriod))
                            requireView().findViewById<TextView>(R.id.txtresponse1).setText(getString(R.string.enterFilingPeriod))
                            edtMotorPeriod.requestFocus()
                            // Leaves onClick only; the fields from any earlier calculation are not
                            // changed.
                            return
                        }
                        cRetailSellingPrice = editMotorAmount.getText().toString()
                        // These toInt calls throw NumberFormatException for text that is not a
                        // plain whole number, such as "1,000,000" or "1.5". The conversion happens
                        // here, before tablefunction reads the same values again from the fields.
                        tabulation(
                            depreciationcode.toInt(),
                            cRetailSellingPrice.toInt()
                        )
                        System.out.println("" + depreciationcode.toInt())
                        System.out.println("" + editMotorAmount.getText().toString().toInt())

                        // Runs only after tabulation has filled every result field for the
                        // selected category.
                        sendingData()
                    }
                }
            }
        })

        // Mutable local captured by the radio listener and used only inside it.
        var ivalue: String = ""
        val motortypes: RadioGroup? = view?.findViewById(R.id.motor_types)
        if (motortypes != null) {
            // Both branches hide the inputs first and then rebuild the spinner; the inputs come
            // back only when imageVisibility2 runs from a spinner selection.
            motortypes.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    // Any checked id other than the direct-import button counts as previously
                    // registered.
                    ivalue = if (R.id.radioBtnDirectImport == checkedId) "DIRECT IMPORTS" else "PREVIOUSLY REGISTERED"
                    if (ivalue.equals("DIRECT IMPORTS")){
                        imageVisibility()
                        directImportSpinner()
                    } else if (ivalue.equals("PREVIOUSLY REGISTERED")){
                        imageVisibility()
                        previouslyRegistered()
                    }

                }
            })
        }


        edtMotorPeriod.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val calendar: Calendar = Calendar.getInstance()
                val year: Int = calendar.get(Calendar.YEAR)
                val month: Int = calendar.get(Calendar.MONTH)
                val day: Int = calendar.get(Calendar.DAY_OF_MONTH)
                // getContext()!! throws if the fragment is not attached when the field is tapped.
                val datePickerDialog = DatePickerDialog(
                    this@motorVehicleValuation.getContext()!!,
                    android.R.style.Theme_Holo_Dialog,
                    object : DatePickerDialog.OnDateSetListener {
                        // i is the picked year; the month i1 and day i2 are ignored, so only the
                        // year text reaches edtMotorPeriod and txtYear.
                        override fun onDateSet(
                            datePicker: DatePicker,
                            i: Int,
                            i1: Int,
                            i2: Int
                        ) {
                            // view here is the fragment root captured from onCreateView, not the
                            // DatePicker passed in.
                            val edtPeriod: TextView = view.findViewById(R.id.manufacturingPeriod)
                            val txtYear: TextView = view.findViewById(R.id.txtYear)
                            edtMotorPeriod.setText("" + i)
                            // Clears the separate period field and any earlier error message
                            // whenever a new year is picked.
                            edtPeriod.setText("")
                            txtYear.setText("" + i)
                            val tRes: TextView = requireView().findViewById(R.id.txtresponse1)
                            tRes.setText("")
                        }
                    } as DatePickerDialog.OnDateSetListener?, year - 1, month, day
                )

                //hide the day and month fields so that only the year can be picked
                val dayField: View = datePickerDialog.getDatePicker().findViewById(
                    this@motorVehicleValuation.getResources().getIdentifier(
                        "day",
                        "id",
                        "android"
                    )
                )
                // The ids are looked up by name in the platform package and searched for inside
                // the dialog's DatePicker; GONE removes the views from the layout so only the year
                // column remains.
                dayField.setVisibility(View.GONE)
                val monthField: View = datePickerDialog.getDatePicker().findViewById(
                    this@motorVehicleValuation.getResources().getIdentifier(
                        "month",
                        "id",
                        "android"
                    )
                )
                monthField.setVisibility(View.GONE)
                // With the maximum at now, no later year can be picked, which keeps the computed
                // age at zero or above.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis())
                datePickerDialog.show()
            }
        })
        return view

    }

    /**
     * Passes straight to tablefunction, which reads the fields of the same names instead of these
     * arguments.
     */
    private fun tabulation(depreciationcode: Int, cRetailSellingPrice: Int) {

            // execution of the actual calculations
           tablefunction()
   }

    /**
     * Fills every result field from cRetailSellingPrice, depreciationcode and obligationName. It
     * chooses a half by the checked radio button and then a branch by exact category name; a name
     * matching no branch leaves every field as it was, which is empty after a fresh spinner
     * selection. Customs value is price divided by 1.25, times (100 − depreciation), divided by
     * category-specific constants and 100, then rounded. Most percentages use Int arithmetic and
     * truncate; only RDL is computed in Double and rounded.
     */
    private fun tablefunction() {

        if (requireView().findViewById<RadioButton>(R.id.radioBtnDirectImport).isChecked()) {
            System.out.println("shida1")
            if (obligationName.equals("MVs WITH ENGINE RATING BELOW 3,000CC FOR PETROL AND 2,500 FOR DIESEL (INCLUDING S/CAB PICK UPS)")) {
                titleTabulation = "MVs WITH ENGINE RATING BELOW 3,000CC FOR PETROL AND 2,500 FOR DIESEL (INCLUDING S/CAB PICK UPS)"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                // Worked case, price 1,000,000 and depreciation 10: 1,000,000/1.25 = 800,000;
                // 90/1.25/1.2/1.16/100 ≈ 0.517241; the product ≈ 413,793.1 rounds to 413,793. The
                // Int 100 − d becomes a Double once it is divided by 1.25.
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.25/1.2/1.16/100)*1.0).roundToInt()).toString()
                // Integer division truncates: 413,793 × 25/100 = 103,448; the excise value 517,241
                // gives 103,448; the VAT base 620,689 gives 99,310.
                Import_Duty_25 = ((Customs_value).toInt()*25/100).toString()
                Excise_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())).toString()
                Excise_Duty_20 = ((Excise_Value).toInt()*20/100).toString()
                VAT_Value = ((Customs_value).toInt()+Import_Duty_25.toInt()+Excise_Duty_20.toInt()).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                // 413,793 × 1.5/100 = 6,206.9, which rounds to 6,207, while IDF truncates: 413,793
                // × 2/100 = 8,275.
                RDL = ((Customs_value.toInt())*1.5/100).roundToInt().toString()
                IDF_Fees = ((Customs_value).toInt()*2/100).toString()
                // The grand total sums only the levies and leaves out the customs value: 103,448 +
                // 103,448 + 99,310 + 6,207 + 8,275 = 320,688.
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if (obligationName.toString()
                    .equals("MVs WITH ENGINE RATING ABOVE 3,000CC FOR PETROL AND 2,500 FOR DIESEL (INCLUDING S/CAB PICK UPS)")
            ) {
                titleTabulation = "MVs WITH ENGINE RATING ABOVE 3,000CC FOR PETROL AND 2,500 FOR DIESEL (INCLUDING S/CAB PICK UPS)"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                // Same steps as the branch above, with 1.3 in place of 1.2 in the divisor chain
                // and 30% excise instead of 20%.
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.25/1.3/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = ((Customs_value).toInt()*25/100).toString()
                Excise_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())).toString()
                Excise_Duty_20 = ((Excise_Value).toInt()*30/100).toString()
                VAT_Value = ((Customs_value).toInt()+Import_Duty_25.toInt()+Excise_Duty_20.toInt()).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = ((Customs_value.toInt())*1.5/100).roundToInt().toString()
                IDF_Fees = ((Customs_value).toInt()*2/100).toString()
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if (obligationName.toString().equals("LORRIES AND BUSES ABOVE 28 SEATER")) {
                titleTabulation = "LORRIES AND BUSES ABOVE 28 SEATER"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                // The divisor chain lacks the 1.2 step, so for the same price and age the customs
                // value comes out larger than for cars below the rating.
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.25/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = ((Customs_value).toInt()*25/100).toString()
                Excise_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())).toString()
                Excise_Duty_20 = ((Excise_Value).toInt()*20/100).toString()
                VAT_Value = ((Customs_value).toInt()+Import_Duty_25.toInt()+Excise_Duty_20.toInt()).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = ((Customs_value.toInt())*1.5/100).roundToInt().toString()
                IDF_Fees = ((Customs_value).toInt()*2/100).toString()
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if (obligationName.toString().equals("MVs WITH NO EXCISE DUTY (PRIME MOVERS)")) {
                titleTabulation = "MVs WITH NO EXCISE DUTY (PRIME MOVERS)"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                // Divisors 1.1 and 1.16 only; excise is zero, so the VAT base is the customs value
                // plus import duty.
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.1/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = ((Customs_value).toInt()*25/100).toString()
                Excise_Value = "0"
                Excise_Duty_20 = "0"
                VAT_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = ((Customs_value.toInt())*1.5/100).roundToInt().toString()
                IDF_Fees = ((Customs_value).toInt()*2/100).toString()
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if (obligationName.toString().equals("MVs WITH NO EXCISE DUTY (TRAILERS)")) {
                titleTabulation = "MVs WITH NO EXCISE DUTY (TRAILERS)"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                // Same divisors as prime movers in the other order, giving the same value; import
                // duty here is 10%, not 25%.
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.16/1.1/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = ((Customs_value).toInt()*10/100).toString()
                Excise_Value = "0"
                Excise_Duty_20 = "0"
                VAT_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())+(Excise_Duty_20.toInt())).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = ((Customs_value.toInt())*1.5/100).roundToInt().toString()
                IDF_Fees = ((Customs_value).toInt()*2/100).toString()
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if(obligationName.toString().equals("AMBULANCE")) {
                titleTabulation = "AMBULANCE"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                // No import duty, so the excise base is the customs value alone: a customs value
                // of 100,000 gives 20,000 excise and a VAT base of 120,000.
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = "0"
                Excise_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())).toString()
                Excise_Duty_20 = ((Excise_Value).toInt()*20/100).toString()
                VAT_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())+(Excise_Duty_20.toInt())).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = ((Customs_value.toInt())*1.5/100).roundToInt().toString()
                IDF_Fees = ((Customs_value).toInt()*2/100).toString()
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if(obligationName.toString().equals("Motor Cycles")) {
                titleTabulation = "Motor Cycles"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.25/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = ((Customs_value).toInt()*25/100).toString()
                Excise_Value = "0"
                // A flat 10000 excise regardless of value, added to the VAT base: customs 100,000
                // gives import 25,000, base 135,000 and VAT 21,600.
                Excise_Duty_20 = "10000"
                VAT_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())+(Excise_Duty_20.toInt())).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = ((Customs_value.toInt())*1.5/100).roundToInt().toString()
                IDF_Fees = ((Customs_value).toInt()*2/100).toString()
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if(obligationName.toString().equals("SPECIAL PURPOSE")) {
                titleTabulation = "SPECIAL PURPOSE"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                // Only VAT, RDL and IDF are charged; VAT is 16% of the customs value itself.
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = "0"
                Excise_Value = "0"
                Excise_Duty_20 = "0"
                VAT_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())+(Excise_Duty_20.toInt())).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = ((Customs_value.toInt())*1.5/100).roundToInt().toString()
                IDF_Fees = ((Customs_value).toInt()*2/100).toString()
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if(obligationName.toString().equals("HEAVY MACHINERIES")) {
                titleTabulation = "HEAVY MACHINERIES"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                // The only branch without a divisor chain: price 5,000,000 at 20% gives 4,000,000
                // × 0.8 = 3,200,000, and the total is RDL 48,000 plus IDF 64,000 = 112,000.
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/100.0)*1.0).roundToInt()).toString()
                Import_Duty_25 = "0"
                Excise_Value = "0"
                Excise_Duty_20 = "0"
                VAT_Value = "0"
                VAT_16 = "0"
                RDL = (Customs_value.toInt()*1.5/100).roundToInt().toString()
                IDF_Fees = ((Customs_value).toInt()*2/100).toString()
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            }
        } else if(requireView().findViewById<RadioButton>(R.id.radioBtnPreviouslyReg).isChecked()) {
            if (obligationName.equals("MVs (INCLUDING S/CAB PICK UPS)")) {
                titleTabulation = "MVs (INCLUDING S/CAB PICK UPS)"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                // Price 1,000,000 at age 2 (35%): 800,000 × 65/1.25/1.2/1.16/100 ≈ 298,850.6,
                // which rounds to 298,851; the import duty and excise are 74,712 each, VAT on
                // 448,275 is 71,724, and the total is 221,148.
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.25/1.2/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = ((Customs_value).toInt()*25/100).toString()
                Excise_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())).toString()
                Excise_Duty_20 = ((Excise_Value).toInt()*20/100).toString()
                VAT_Value = ((Customs_value).toInt()+Import_Duty_25.toInt()+Excise_Duty_20.toInt()).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = "0"
                IDF_Fees = "0"
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if (obligationName.toString()
                    .equals("MVs WITH ENGINE RATING ABOVE 3,000CC FOR PETROL AND 2,500 FOR DIESEL (INCLUDING S/CAB PICK UPS)")
            ) {
                titleTabulation = "MVs WITH ENGINE RATING ABOVE 3,000CC FOR PETROL AND 2,500 FOR DIESEL (INCLUDING S/CAB PICK UPS)"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.25/1.3/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = ((Customs_value).toInt()*25/100).toString()
                Excise_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())).toString()
                Excise_Duty_20 = ((Excise_Value).toInt()*20/100).toString()
                VAT_Value = ((Customs_value).toInt()+Import_Duty_25.toInt()+Excise_Duty_20.toInt()).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = "0"
                IDF_Fees = "0"
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if (obligationName.toString().equals("LORRIES AND BUSES ABOVE 28 SEATER")) {
                titleTabulation = "LORRIES AND BUSES ABOVE 28 SEATER"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.25/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = ((Customs_value).toInt()*25/100).toString()
                Excise_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())).toString()
                Excise_Duty_20 = ((Excise_Value).toInt()*20/100).toString()
                VAT_Value = ((Customs_value).toInt()+Import_Duty_25.toInt()+Excise_Duty_20.toInt()).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = "0"
                IDF_Fees = "0"
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if (obligationName.toString().equals("MVs WITH NO EXCISE DUTY (PRIME MOVERS)")) {
                titleTabulation = "MVs WITH NO EXCISE DUTY (PRIME MOVERS)"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.1/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = ((Customs_value).toInt()*25/100).toString()
                Excise_Value = "0"
                Excise_Duty_20 = "0"
                VAT_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())+(Excise_Duty_20.toInt())).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = "0"
                IDF_Fees = "0"
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if (obligationName.toString().equals("MVs WITH NO EXCISE DUTY (TRAILERS)")) {
                titleTabulation = "MVs WITH NO EXCISE DUTY (TRAILERS)"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.1/1.16/100)*1.0).roundToInt()).toString()
                // Trailers again take 10% import duty, as in the direct-import half.
                Import_Duty_25 = ((Customs_value).toInt()*10/100).toString()
                Excise_Value = "0"
                Excise_Duty_20 = "0"
                VAT_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())+(Excise_Duty_20.toInt())).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = "0"
                IDF_Fees = "0"
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if(obligationName.toString().equals("AMBULANCE")) {
                titleTabulation = "AMBULANCE"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = "0"
                Excise_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())).toString()
                Excise_Duty_20 = ((Excise_Value).toInt()*20/100).toString()
                VAT_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())+(Excise_Duty_20.toInt())).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = "0"
                IDF_Fees = "0"
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if(obligationName.toString().equals("Motor Cycles")) {
                titleTabulation = "Motor Cycles"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.25/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = ((Customs_value).toInt()*25/100).toString()
                Excise_Value = "0"
                Excise_Duty_20 = "10000"
                VAT_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())+(Excise_Duty_20.toInt())).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = "0"
                IDF_Fees = "0"
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if(obligationName.toString().equals("SPECIAL PURPOSE")) {
                titleTabulation = "SPECIAL PURPOSE"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/1.16/100)*1.0).roundToInt()).toString()
                Import_Duty_25 = "0"
                Excise_Value = "0"
                Excise_Duty_20 = "0"
                VAT_Value = ((Customs_value).toInt()+(Import_Duty_25.toInt())+(Excise_Duty_20.toInt())).toString()
                VAT_16 = ((VAT_Value).toInt()*16/100).toString()
                RDL = "0"
                IDF_Fees = "0"
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            } else if(obligationName.toString().equals("HEAVY MACHINERIES")) {
                titleTabulation = "HEAVY MACHINERIES"
                Current_Retail_Selling_Price = cRetailSellingPrice.toInt().toString()
                Depreciation = depreciationcode.toString()
                Extra_Depreciation = "0%"
                Customs_value=((cRetailSellingPrice.toInt()/1.25 * ((100-depreciationcode.toInt())/100.0)*1.0).roundToInt()).toString()
                Import_Duty_25 = "0"
                Excise_Value = "0"
                Excise_Duty_20 = "0"
                VAT_Value = "0"
                VAT_16 = "0"
                RDL = "0"
                IDF_Fees = "0"
                // Every levy here is "0", so the grand total is always 0 while the customs value
                // is still computed and sent.
                Grand_Total = ((Import_Duty_25.toInt())+(Excise_Duty_20.toInt())+VAT_16.toInt()+RDL.toInt()+IDF_Fees.toInt()).toString()

            }
        }
    }

    /**
     * Copies the results into bundle_prn under fixed keys and then navigates; renaming a key
     * changes what arrives at the report under that name. The "Current_Retail_Selling_Price" key
     * carries the typed text, so "0500" is sent as "0500", and the percent is taken from
     * depreciationcode rather than the Depreciation field.
     */
    private fun sendingData() {
        bundle_prn.putString("titleTabulation", titleTabulation.toString())
        bundle_prn.putString("Current_Retail_Selling_Price", cRetailSellingPrice.toString())
        bundle_prn.putString("depreciationcode", depreciationcode.toString())
        bundle_prn.putString("Extra_Depreciation", Extra_Depreciation.toString())
        bundle_prn.putString("Customs_value", Customs_value.toString())
        bundle_prn.putString("Import_Duty_25", Import_Duty_25.toString())
        bundle_prn.putString("Excise_Value", Excise_Value.toString())
        bundle_prn.putString("Excise_Duty_20", Excise_Duty_20.toString())
        bundle_prn.putString("VAT_Value", VAT_Value.toString())
        bundle_prn.putString("VAT_16", VAT_16.toString())
        bundle_prn.putString("RDL", RDL.toString())
        bundle_prn.putString("IDF_Fees", IDF_Fees.toString())
        bundle_prn.putString("Grand_Total", Grand_Total.toString())
        viewSending()
    }

    private fun viewSending() {
        // The action leads from this destination to the report, and bundle_prn becomes the
        // report's arguments.
        findNavController().navigate(R.id.action_nav_motorVehicleValuation_to_nav_motorVehicleValutionReport, bundle_prn)
    }

    /**
     * Maps age in years to a depreciation percent as text according to the checked radio button:
     * direct imports aged 1 to 8 get 10 to 70, and previously registered vehicles aged 1 to 15 get
     * 20 to 94. The result is empty for age 0 or below, for a direct import older than 8, or when
     * neither button is checked, and the Proceed handler rejects an empty result.
     */
    private fun depreciationDetails(crpYear: Int): String {
        var depreciationCode: String = ""

        if (requireView().findViewById<RadioButton>(R.id.radioBtnDirectImport).isChecked()) {
            if (crpYear == 1) {
                depreciationCode = "10"
            } else if (crpYear == 2) {
                depreciationCode = "15"
            } else if (crpYear == 3) {
                depreciationCode = "20"
            } else if (crpYear == 4) {
                depreciationCode = "30"
            } else if (crpYear == 5) {
                depreciationCode = "40"
            } else if (crpYear == 6) {
                depreciationCode = "50"
            } else if (crpYear == 7) {
               depreciationCode = "60"
            } else if (crpYear == 8) {
                depreciationCode = "70"
            }

        } else if (requireView().findViewById<RadioButton>(R.id.radioBtnPreviouslyReg).isChecked()) {
            if (crpYear == 1) {
                depreciationCode = "20"
            } else if (crpYear == 2) {
                depreciationCode = "35"
            } else if (crpYear == 3) {
                depreciationCode = "50"
            } else if (crpYear == 4) {
                depreciationCode = "60"
            } else if (crpYear == 5) {
                depreciationCode = "70"
            } else if (crpYear == 6) {
                depreciationCode = "75"
            } else if (crpYear == 7) {
                depreciationCode = "80"
            } else if (crpYear == 8) {
                depreciationCode = "83"
            } else if (crpYear == 9) {
                depreciationCode = "86"
            } else if (crpYear == 10) {
                depreciationCode = "89"
            } else if (crpYear == 11) {
                depreciationCode = "90"
            } else if (crpYear == 12) {
                depreciationCode = "91"
            } else if (crpYear == 13) {
                depreciationCode = "92"
            } else if (crpYear == 14) {
                depreciationCode = "93"
            } else if (crpYear == 15) {
                depreciationCode = "94"
            } else if (crpYear > 15) {
                depreciationCode = "95"
            }
        }
        return depreciationCode
    }

    /**
     * Loads display names and matching codes as two adapters; the selected position indexes both,
     * so the two arrays must list entries in the same order, and the codes array must be at least
     * as long as the names array.
     */
    private fun previouslyRegistered() {
        val namesArrayAdapter: ArrayAdapter<*> = ArrayAdapter.createFromResource(
            this@motorVehicleValuation.getContext()!!,
            R.array.Previously_Registered,
            android.R.layout.simple_spinner_item
        )
        val codesArrayAdapter: ArrayAdapter<*> = ArrayAdapter.createFromResource(
            this@motorVehicleValuation
                .getContext()!!,
            R.array.Previously_Registered_codes_array,
            android.R.layout.simple_spinner_item
        )
        // Only the names adapter is attached to the spinner; the codes adapter is read by position
        // alone.
        namesArrayAdapter
            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val obligationSpinner: Spinner = requireView().findViewById(R.id.motor_spinner)
        obligationSpinner.setAdapter(namesArrayAdapter)
        // A Spinner keeps one item-selected listener, so this replaces the one set by
        // directImportSpinner.
        requireView().findViewById<Spinner>(R.id.motor_spinner)
            .setOnItemSelectedListener(object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    obligationCode = codesArrayAdapter.getItem(i).toString()
                    obligationName = namesArrayAdapter.getItem(i).toString()
                    // Each selection reveals the inputs and discards the results of any earlier
                    // calculation.
                    imageVisibility2()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            })
    }

    /**
     * Same wiring as previouslyRegistered with the direct-import arrays; these names must match
     * the strings tested in the direct-import half of tablefunction.
     */
    private fun directImportSpinner() {
        val namesArrayAdapter: ArrayAdapter<*> = ArrayAdapter.createFromResource(
            this@motorVehicleValuation.getContext()!!,
            R.array.Direct_Imports,
            android.R.layout.simple_spinner_item
        )
        val codesArrayAdapter: ArrayAdapter<*> = ArrayAdapter.createFromResource(
            this@motorVehicleValuation
                .getContext()!!,
            R.array.Direct_Imports_codes_array,
            android.R.layout.simple_spinner_item
        )
        namesArrayAdapter
            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val obligationSpinner: Spinner = requireView().findViewById(R.id.motor_spinner)
        obligationSpinner.setAdapter(namesArrayAdapter)
        requireView().findViewById<Spinner>(R.id.motor_spinner)
            .setOnItemSelectedListener(object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    obligationCode = codesArrayAdapter.getItem(i).toString()
                    obligationName = namesArrayAdapter.getItem(i).toString()
                    imageVisibility2()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            })
    }

    /**
     * Runs when the import type changes: shows the spinner and hides Proceed and both inputs until
     * a category is chosen. The inputs are cast to TextInputEditText here, so the layout must
     * declare them with that type.
     */
    private fun imageVisibility() {
        val motor_spinner = requireView().findViewById<Spinner>(R.id.motor_spinner)
        motor_spinner.setVisibility(View.VISIBLE)

        val btn_motorProceed: Button = requireView().findViewById<Button>(R.id.btn_motorProceed)
        btn_motorProceed.setVisibility(View.GONE)
        val editMotorAmount:TextInputEditText = requireView().findViewById<TextInputEditText>(R.id.editMotorAmount)
        editMotorAmount.setVisibility(View.GONE)
        val edtMotorPeriod:TextInputEditText = requireView().findViewById<TextInputEditText>(R.id.edtMotorPeriod)
        edtMotorPeriod.setVisibility(View.GONE)
        val tabmotorChecker: LinearLayout = requireView().findViewById(R.id.tabmotorChecker)
        // INVISIBLE keeps this layout's space, while the GONE views above collapse.
        tabmotorChecker.setVisibility(View.INVISIBLE)
    }

    /**
     * Reverses imageVisibility for Proceed and both inputs, clears the message, and empties every
     * result field and depreciationcode. cRetailSellingPrice and the text already typed in the
     * inputs are kept.
     */
    private fun imageVisibility2(){
        val btn_motorProceed: Button = requireView().findViewById<Button>(R.id.btn_motorProceed)
        btn_motorProceed.setVisibility(View.VISIBLE)
        val editMotorAmount:TextInputEditText = requireView().findViewById<TextInputEditText>(R.id.editMotorAmount)
        editMotorAmount.setVisibility(View.VISIBLE)
        val edtMotorPeriod:TextInputEditText = requireView().findViewById<TextInputEditText>(R.id.edtMotorPeriod)
        edtMotorPeriod.setVisibility(View.VISIBLE)
        val tRes: TextView = requireView().findViewById(R.id.txtresponse1)
        tRes.setText("")
        val tabmotorChecker: LinearLayout = requireView().findViewById(R.id.tabmotorChecker)
        tabmotorChecker.setVisibility(View.INVISIBLE)

        titleTabulation = ""
        Current_Retail_Selling_Price = ""
        Depreciation = ""
        Extra_Depreciation = ""
        Customs_value = ""
        Import_Duty_25 = ""
        Excise_Value = ""
        Excise_Duty_20 = ""
        VAT_Value = ""
        VAT_16 = ""
        RDL = ""
        IDF_Fees = ""
        Grand_Total = ""

        depreciationcode = ""
    }
}
