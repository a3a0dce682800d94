/*
 * Shows the customs menu: sets the action bar title, inflates the dashboard layout and wires four
 * cards, each to its own navigation action.
 */
package ke.co.kramservice.customs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import ke.co.kramservice.R

class CustomsDashboard: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast and the !! assume the host is an AppCompatActivity with a support action bar;
        // otherwise one of them throws before the layout is inflated.
        val mActivity = activity as AppCompatActivity
        val yourActionBar = mActivity.supportActionBar
        yourActionBar!!.setTitle(R.string.customsTitle)
        val view = inflater.inflate(R.layout.fragment_customs_dashboard, container, false)


        // Each card navigates through the controller found from the tapped view, using its own
        // action id.
        view.findViewById<CardView>(R.id.entryCard).setOnClickListener{
            it.findNavController().navigate(R.id.action_nav_customsDashboard_to_nav_checkDeclaration)
        }
        view.findViewById<CardView>(R.id.pinSearch).setOnClickListener{
            it.findNavController().navigate(R.id.action_nav_customsDashboard_to_nav_customPinSearch)
        }
        view.findViewById<CardView>(R.id.declarationCard).setOnClickListener{
            it.findNavController().navigate(R.id.action_nav_customsDashboard_to_searchCustomsDeclaration)
        }
        view.findViewById<CardView>(R.id.hSCodeCard).setOnClickListener{
            it.findNavController().navigate(R.id.action_nav_customsDashboard_to_nav_customsHsCode)
        }
        return view
    }



}
