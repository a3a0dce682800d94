/*
 * Shows a menu screen with two cards. One card leads to property registration and the other to MRI
 * filing, each through its own navigation action from nav_mri.
 */
package ke.co.kramservice.returns

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import ke.co.kramservice.R

class mri : Fragment(){
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val rootView =  inflater.inflate(R.layout.fragment_mri, container, false)

        // Both cards must exist in fragment_mri, because the listener calls below dereference the
        // lookups directly and would throw on a missing id.
        val card1 = rootView.findViewById<CardView>(R.id.addpropcard)
        val card2 = rootView.findViewById<CardView>(R.id.filemricard)

        // These actions start at nav_mri, so a second tap that lands after the first has left it
        // does nothing.
        card1.setOnClickListener{
            if (it.findNavController().currentDestination?.id == R.id.nav_mri)
                it.findNavController().navigate(R.id.action_nav_mri_to_nav_property_registration)
        }
        card2.setOnClickListener{
            if (it.findNavController().currentDestination?.id == R.id.nav_mri)
                it.findNavController().navigate(R.id.action_nav_mri_to_nav_mri_filling)
        }
        return rootView
    }

}
