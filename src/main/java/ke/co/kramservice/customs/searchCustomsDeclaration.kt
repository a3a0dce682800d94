/*
 * Lets the user pick a customs declaration from a spinner and checks the choice when the button is
 * pressed. Two string-array resources are loaded as parallel adapters: the names adapter feeds the
 * spinner, and the codes adapter is only used to look up the code at the same position. Each
 * selection clears the response and type text, then stores the matching code and name in local
 * variables that the listeners capture. The button handler marks the spinner with an error message
 * when it reports no selected item.
 */
package ke.co.kramservice.customs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import ke.co.kramservice.R

/**
 * A simple [Fragment] subclass.
 */
class searchCustomsDeclaration : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_search_customs_declaration, container, false)

        // The selection listener below captures and overwrites these locals; they stay empty until
        // the spinner reports a selection.
        var declarationCode = ""
        var declarationName = ""
        val declarationType = view.findViewById<TextView>(R.id.declarationType)
        val declarationSpinner = view.findViewById<Spinner>(R.id.declaration_spinner)
        val Btn = view.findViewById<Button>(R.id.btn_declaration)

        val declaration_namesArrayAdapter = ArrayAdapter.createFromResource(
            context!!,
            R.array.declarations_array,
            android.R.layout.simple_spinner_item
        )

        // This adapter is never attached to a view, so declarations_codes_array must keep the same
        // order and length as declarations_array for a position to map to the right code.
        val declaration_codesArrayAdapter =
            ArrayAdapter.createFromResource(
                context!!,
                R.array.declarations_codes_array,
                android.R.layout.simple_spinner_item
            )
        declaration_namesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        declarationSpinner?.adapter = declaration_namesArrayAdapter
        declarationSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View,
                position: Int, id: Long
            ) {
                // The root view is reached through the fragment because the parameter named view
                // here is the selected row, which shadows the inflated layout.
                val txtresponse = this@searchCustomsDeclaration.view!!.findViewById<TextView>(R.id.txtresponse1)
                txtresponse.text = ""
                declarationType.text = ""
                // The same position indexes both arrays, so choosing position 2 takes the third
                // name and the third code.
                declarationCode = declaration_codesArrayAdapter.getItem(position).toString()
                declarationName= declaration_namesArrayAdapter.getItem(position).toString()

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        Btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (declarationSpinner.selectedItem == null) { // user selected nothing...
                    val selectedView = declarationSpinner.getSelectedView() as TextView
                    // The message from resources is shown as an error marker on the row view that
                    // the spinner currently displays.
                    selectedView.error= getString(R.string.pleaseCorrectDeclaration)
                    if (!declarationSpinner.isFocused()) {
                    }
                }
            }

        })
        return view
    }
    }
