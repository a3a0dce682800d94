/*
 * Shows a motor vehicle valuation breakdown built entirely from string values in the fragment's
 * arguments Bundle. onCreate copies param1 and param2 into fields. onCreateView inflates the
 * report layout, reads thirteen display values by fixed keys and writes each into its own
 * TextView, adding a unit suffix to most of them. The newInstance factory sets only param1 and
 * param2, so whoever creates this fragment must also put the display keys into arguments before
 * the view is built.
 */
package ke.co.kramservice.customs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import ke.co.kramservice.R

/**
 * A simple [Fragment] subclass.
 * Use the [motorVehicleValutionReport.newInstance] factory method to
 * create an instance of this fragment.
 */
class motorVehicleValutionReport : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the fragment was created without a Bundle, arguments is null, the let block is
        // skipped and both fields stay null.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_motor_vehicle_valution_report, container, false)

        // Each value is read as a String under its exact key, so the caller must use these same
        // key spellings; an absent key yields null.
        val titleTabulation = arguments?.getString("titleTabulation")
        val Current_Retail_Selling_Price = arguments?.getString("Current_Retail_Selling_Price")
        val depreciationcode = arguments?.getString("depreciationcode")
        val Extra_Depreciation = arguments?.getString("Extra_Depreciation")
        val Customs_value = arguments?.getString("Customs_value")
        val Import_Duty_25 = arguments?.getString("Import_Duty_25")
        val Excise_Value = arguments?.getString("Excise_Value")
        val Excise_Duty_20 = arguments?.getString("Excise_Duty_20")
        val VAT_Value = arguments?.getString("VAT_Value")
        val VAT_16 = arguments?.getString("VAT_16")
        val RDL = arguments?.getString("RDL")
        val IDF_Fees = arguments?.getString("IDF_Fees")
        val Grand_Total = arguments?.getString("Grand_Total")


        // The title and Extra_Depreciation are shown without a suffix, and a null value appears as
        // the text null.
        view.findViewById<TextView>(R.id.txttitle).text = titleTabulation.toString()
        // The template adds " Ksh" after the raw string with no number formatting, so a stored
        // "1500000" displays as "1500000 Ksh" and a missing value shows as "null Ksh".
        view.findViewById<TextView>(R.id.Current_Retail_Selling_Price1).text = "$Current_Retail_Selling_Price Ksh"
        // The depreciation value gets a percent suffix, so "30" displays as "30 %".
        view.findViewById<TextView>(R.id.depreciation1).text = "$depreciationcode %"
        view.findViewById<TextView>(R.id.extraDepreciation1).text = Extra_Depreciation.toString()
        view.findViewById<TextView>(R.id.Customs_value1).text = "$Customs_value Ksh"
        view.findViewById<TextView>(R.id.Import_Duty_251).text = "$Import_Duty_25 Ksh"
        view.findViewById<TextView>(R.id.Excise_Value1).text = "$Excise_Value Ksh"
        view.findViewById<TextView>(R.id.Excise_Duty_201).text = "$Excise_Duty_20 Ksh"
        view.findViewById<TextView>(R.id.VAT_Value1).text = "$VAT_Value Ksh"
        view.findViewById<TextView>(R.id.VAT_161).text = "$VAT_16 Ksh"
        view.findViewById<TextView>(R.id.RDL1).text = "$RDL Ksh"
        view.findViewById<TextView>(R.id.IDF_Fees1).text = "$IDF_Fees Ksh"
        view.findViewById<TextView>(R.id.Grand_Total1).text = "$Grand_Total Ksh"


        return view
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment motorVehicleValutionReport.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            motorVehicleValutionReport().apply {
                // Only these two keys are stored here; none of the keys read in onCreateView are
                // set by this factory.
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
