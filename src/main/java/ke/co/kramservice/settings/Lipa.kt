package ke.co.kramservice.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import ke.co.kramservice.R

/**
 * The payment slip for a PRN: shows what the caller put in its arguments and how to pay that PRN.
 * It makes no payment and no server call. Reached through nav_lipa, or placed by hand into
 * nav_host_fragment with a back-stack entry (taxpayment, pt).
 */
class Lipa : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_lipa, container, false)

        // input_pin, input_name, input_expiry and input_payment_dt come only from the PRN
        // screens; a key that is absent gives no line.
        val lines = listOf(
            R.string.prn to "input_prn",
            R.string.paymentAmount to "input_amount",
            R.string.accountNumber to "input_AccountNumber",
            R.string.accountName to "input_AccontName",
            R.string.pin to "input_pin",
            R.string.Name to "input_name",
            R.string.PRNExpiryDate to "input_expiry",
            R.string.paymentDate to "input_payment_dt"
        )
        var text = ""
        for ((label, key) in lines) {
            val value = arguments?.getString(key)
            if (value != null) text += getString(label) + value + "\n"
        }
        view.findViewById<TextView>(R.id.txtLipa).text = text + "\n" + getString(R.string.howToPay)

        // Placed by hand, Back pops just the transaction that added it; the NavController would
        // also pop the screen that opened it. Reached through nav_lipa, the NavController pops it.
        if (findNavController().currentDestination?.id != R.id.nav_lipa) {
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
                parentFragmentManager.popBackStack()
            }
        }
        view.findViewById<Button>(R.id.btnBack).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        return view
    }
}
