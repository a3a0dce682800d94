/*
 * Adds 16% VAT to an amount or removes it, depending on which radio button is checked. Selecting
 * either option runs imageVisibility2, which shows the amount field and the Proceed button, clears
 * the message and hides any earlier result table. Proceed validates that the field holds an Int.
 * It then calls tabulation, which reads the radio buttons again to choose its branch and fills the
 * excluding, VAT and including cells. As in the dashboard, two optional strings pass through the
 * argument Bundle.
 */
package ke.co.kramservice.learn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import ke.co.kramservice.R

/**
 * Bundle keys shared by newInstance and onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class VatCalculator : Fragment()
{

    private var param1: String? = null
    private var param2: String? = null
    /**
     * A percentage, used only by the "Add VAT" branch of tabulation, where the product is divided
     * by 100.
     */
    var VATRate: Int = 16

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_vat_calculator, container, false)
        // Despite its id, this field holds the VAT amount. imageVisibility2 looks up the same view
        // as a TextInputEditText.
        val editVATAmount = view.findViewById<EditText>(R.id.editMotorAmount)
        // Local to this view creation and captured by the listener below. The radio button with id
        // radioBtnDirectImport maps to "Add VAT", and any other checkedId maps to "Remove VAT",
        // including -1 after the group is cleared.
        var selectedItem = ""

        view.findViewById<RadioGroup>(R.id.motor_types)
            ?.setOnCheckedChangeListener { radioGroup, checkedId: Int ->
                selectedItem = if (checkedId == R.id.radioBtnDirectImport){
                    "Add VAT"
                }else{
                    "Remove VAT"}

                // Both labels lead to the same reset, so any change of option hides the previous
                // result until Proceed is tapped again.
                if (selectedItem == "Add VAT"){
                    imageVisibility2()
                }else if (selectedItem == "Remove VAT"){
                    imageVisibility2()
                }
            }


        view.findViewById<Button>(R.id.btn_motorProceed).setOnClickListener{view->

            if (editVATAmount.text.toString().toIntOrNull() == null){
                // Empty input, or an amount that is not a whole number within Int range, sets the
                // error on the field and in the response text, and no result is computed.
                editVATAmount.error = getString(R.string.enterFilingPeriod)
                requireView().findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.enterFilingPeriod)
                // Focus returns to the field so the user can correct it directly.
                editVATAmount.requestFocus()

            }
            else{

                // The check above has made sure that the amount is a whole number.
                val amountVAT = editVATAmount.text.toString().toInt()
                // The selectedItem label is not passed along; tabulation decides the branch from
                // the radio buttons' checked state.
                tabulation(amountVAT)

            }


        }

        return view
    }

    /**
     * Makes the table visible first and then fills it. If neither radio button is checked, the
     * table is shown but none of its texts are changed.
     */
    private fun tabulation(amountVAT: Int){

        val layoutTable = requireView().findViewById<LinearLayout>(R.id.tabVATChecker)
        layoutTable.visibility = View.VISIBLE

        // "Add VAT": the amount excludes VAT
        if (requireView().findViewById<RadioButton>(R.id.radioBtnDirectImport).isChecked){
            // Integer arithmetic truncates: 1000 gives 160, and 999 gives 15984/100 = 159.
            // The product is taken in Long, so large amounts do not overflow.
            val totalVAT = (amountVAT.toLong()*VATRate)/100
            requireView().findViewById<TextView>(R.id.txtresponse1).text = "The VAT rate used for this calculations is the rate applied for all vatable goods in in Kenya. This result is only a guideline. Please note the calculator, does not take into consideration zero rated and exempt goods."
            requireView().findViewById<TextView>(R.id.excludingVAT).text = amountVAT.toString()
            requireView().findViewById<TextView>(R.id.VATAmounat16).text = totalVAT.toString()
            requireView().findViewById<TextView>(R.id.includingVAT).text = (totalVAT+amountVAT).toString()

        // "Remove VAT": the amount includes VAT
        }else if (requireView().findViewById<RadioButton>(R.id.radioBtnPreviouslyReg).isChecked){

            // The typed amount is treated as including VAT. Dividing by 1.16 and truncating with
            // toInt gives the net price. For example, 100 gives 86.2…, which becomes 86.
            val priceExcludingVAT = (amountVAT / 1.16).toInt()
            requireView().findViewById<TextView>(R.id.txtresponse1).text = "The VAT rate used for this calculations is the rate applied for all vatable goods in in Kenya. This result is only a guideline. Please note the calculator, does not take into consideration zero rated and exempt goods."
            requireView().findViewById<TextView>(R.id.excludingVAT).text = priceExcludingVAT.toString()
            // VAT is taken as the remainder, so the net price plus VAT always equals the entered
            // amount. For 100 this gives 86 + 14.
            requireView().findViewById<TextView>(R.id.VATAmounat16).text = (amountVAT - priceExcludingVAT).toString()
            requireView().findViewById<TextView>(R.id.includingVAT).text = amountVAT.toString()
        }

    }

    private fun imageVisibility() {
        requireView().findViewById<Button>(R.id.btn_motorProceed).visibility = View.GONE
        requireView().findViewById<TextInputEditText>(R.id.editMotorAmount).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.tabVATChecker).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.txtresponse1).text = ""

    }


    /**
     * INVISIBLE keeps the table's space in the layout, unlike GONE, so the screen does not shift
     * when results appear.
     */
    private fun imageVisibility2() {
        requireView().findViewById<Button>(R.id.btn_motorProceed).visibility = View.VISIBLE
        requireView().findViewById<TextInputEditText>(R.id.editMotorAmount).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtresponse1).text = ""
        requireView().findViewById<LinearLayout>(R.id.tabVATChecker).visibility = View.INVISIBLE
    }



    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment VatCalculator.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            VatCalculator().apply {
                // Arguments are set before the fragment is attached, so onCreate reads them on
                // each creation.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
