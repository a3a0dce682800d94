/*
 * Shows a dashboard of calculator cards and sends each tap to its own navigation destination.
 * onCreateView inflates the layout, looks up the four cards and attaches a click listener to each.
 * Three cards navigate through Navigation component actions, and the CRSP card's listener does
 * nothing. newInstance and onCreate pass two optional strings through the fragment's argument
 * Bundle under the keys declared below.
 */
package ke.co.kramservice.learn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import ke.co.kramservice.R

/**
 * Keys shared by newInstance, which writes the Bundle, and onCreate, which reads it back, so both
 * sides must use the same names.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class CalculatorDashboard : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * If arguments was never set, both fields stay null. A missing key also leaves that field
     * null.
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
        val view = inflater.inflate(R.layout.fragment_calculator_dashboard, container, false)
        // Each lookup is assigned to a non-null CardView, so an id absent from the inflated layout
        // throws here rather than later in a listener.
        val vatCalculatorCard: CardView = view.findViewById(R.id.vatCalculatorCard)
        val payeCalculatorCard: CardView = view.findViewById(R.id.payeCalculatorCard)
        val crspCalculatorCard: CardView = view.findViewById(R.id.crspCalculatorCard)
        val motorVehicleValuationCard: CardView = view.findViewById(R.id.vehicleCalculatorCard)

        // The lambda's view is the tapped card, not the inflated root. The NavController is found
        // from it, and navigate throws if the action is not defined for the current destination.
        vatCalculatorCard.setOnClickListener { view ->
            view.findNavController().navigate(R.id.action_nav_calculatorDashboard_to_nav_vatCalculator)
        }
        motorVehicleValuationCard.setOnClickListener { view ->
            view.findNavController().navigate(R.id.action_nav_calculatorDashboard_to_nav_motorVehicleValuation)
        }

        payeCalculatorCard.setOnClickListener { view ->
            view.findNavController().navigate(R.id.action_nav_calculatorDashboard_to_nav_PAYECalculator)
        }

        // The CRSP calculator has no destination yet
        crspCalculatorCard.setOnClickListener {
        }

        return view
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment CalculatorDashboard.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            CalculatorDashboard().apply {
                // The arguments are attached before the fragment is added, so onCreate can find
                // them on every creation, including re-creation by the system.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
