/*
 * Collects a pension amount and a personal relief amount, checks both when the proceed button is
 * tapped, and passes them on to the next filing screen. The return figures this fragment received
 * as arguments are read when the view is created and captured by the click listener. When every
 * check passes, those figures and the two entered values are copied into bundle_prn.
 * callingFunctionNav then navigates with that bundle, so the bundle must be filled before it is
 * called.
 */
package ke.co.kramservice.iTreturnFiling

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import ke.co.kramservice.R

// Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [TabOneIt1.newInstance] factory method to
 * create an instance of this fragment.
 */
class TabOneIt1 : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Lives as long as the fragment, so a second successful tap overwrites the same keys rather
     * than starting from an empty bundle.
     */
    var bundle_prn = bundleOf()
    /**
     * Reads back the two values that newInstance stored under ARG_PARAM1 and ARG_PARAM2.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tab_one_it1, container, false)
        val btnProceed: Button = view.findViewById(R.id.btn_it1Proceed)


        val it1Pension = view.findViewById<EditText>(R.id.edtPension)
        val it1PersonalRelief = view.findViewById<EditText>(R.id.edtPersonalRelief)
        // Each value is read once, when the view is built; a missing key yields null, and that
        // null is forwarded unchanged.
        val details = arguments?.getString("details")
        val returnYear = arguments?.getString("returnYear")
        val tResponseCode = arguments?.getString("tResponseCode")
        val tMessage = arguments?.getString("tMessage")
        val tStatus = arguments?.getString("tStatus")
        val temployeePin = arguments?.getString("temployeePin")
        val ttotalTaxPayable = arguments?.getString("ttotalTaxPayable")
        val ttotalPAYEDeducted = arguments?.getString("ttotalPAYEDeducted")
        val tamountPayableOrRefuindable = arguments?.getString("tamountPayableOrRefuindable")
        val tpersonalRelief = arguments?.getString("tpersonalRelief")
        val tgrossPay = arguments?.getString("tgrossPay")
        val ttaxablePay = arguments?.getString("ttaxablePay")
        // The checks run in order and stop at the first failure, so only one field shows an error
        // per tap.
        btnProceed.setOnClickListener {

            if(it1Pension.text.toString() == ""){
                it1Pension.error = "Enter valid Details"
                it1Pension.requestFocus()
            }else if(it1Pension.text!!.length > 6){
                it1Pension.error = "Enter valid Details"
                it1Pension.requestFocus()
            }else if(Integer.parseInt(it1Pension.text.toString()) >= 240001) {
                it1Pension.error ="Please enter numeric value less than equal to Ksh 240,000.00"
                it1Pension.requestFocus()
            }
            else if(it1PersonalRelief.text!!.length > 5){
                it1PersonalRelief.error = "Enter valid Details"
                it1PersonalRelief.requestFocus()
            }else if(it1PersonalRelief.text.toString() == ""){
                it1PersonalRelief.error = "Enter valid Details"
                it1PersonalRelief.requestFocus()
            }else if(Integer.parseInt(it1PersonalRelief.text.toString()) >= 25825) {
                it1PersonalRelief.error ="Please enter numeric value less than equal to Ksh 25,824.00"
                it1PersonalRelief.requestFocus()
            }else{
                bundle_prn.putString("details",details)
                bundle_prn.putString("returnYear",returnYear)
                bundle_prn.putString("tgrossPay",tgrossPay)
                bundle_prn.putString("ttaxablePay",ttaxablePay)
                bundle_prn.putString("tResponseCode",tResponseCode)
                bundle_prn.putString("tMessage",tMessage)
                bundle_prn.putString("tStatus",tStatus)
                bundle_prn.putString("temployeePin",temployeePin)
                bundle_prn.putString("ttotalTaxPayable",ttotalTaxPayable)
                bundle_prn.putString("ttotalPAYEDeducted",ttotalPAYEDeducted)
                bundle_prn.putString("tamountPayableOrRefuindable",tamountPayableOrRefuindable)
                bundle_prn.putString("tpersonalRelief",tpersonalRelief)

                // The entered amounts are forwarded as raw text, not as the parsed numbers used
                // for checking.
                bundle_prn.putString("it1Pension",it1Pension.text.toString())
                bundle_prn.putString("it1PersonalRelief",it1PersonalRelief.text.toString())
                println(details.toString())
                callingFunctionNav()
            }
        }

            return view

        }
    /**
     * Uses whatever bundle_prn holds at call time, so it relies on the click handler having filled
     * it first.
     */
    private fun callingFunctionNav(){
        findNavController().navigate(R.id.action_nav_tabOneIt1_to_nav_tabTwoIt1, bundle_prn)
    }
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment TabOneIt1.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            TabOneIt1().apply {
                // Stores the factory parameters as arguments, so they are still available when
                // onCreate runs.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
