/*
 * Entry dashboard with two cards, one for the tax help chat and one for the calculators.
 * onCreateView inflates the layout and wires each card to a Navigation component action. Each
 * action must be defined from this destination in the navigation graph.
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

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class LearnDashboard : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_learn_dashboard, container, false)
        // Both lookups are typed non-null, so a missing id throws when the view is created.
        val learnCard: CardView = view.findViewById(R.id.learnCard)
        val calculatorCard: CardView = view.findViewById(R.id.calculatorCard)

        // the tax help chat
        learnCard.setOnClickListener { view ->
            view.findNavController().navigate(R.id.action_nav_learnDashboard_to_nav_learn)
        }
        // the tax calculators
        calculatorCard.setOnClickListener { view ->
            view.findNavController().navigate(R.id.action_nav_learnDashboard_to_nav_calculatorDashboard)
        }

        // The root is returned unattached because inflate was called with attachToRoot false; the
        // fragment manager adds it to the container.
        return view
    }
}
