/*
 * Computes monthly PAYE from a gross pay the user types in. The click handler in onCreateView
 * rejects empty input and otherwise passes the parsed amount to tabulation. tabulation runs the
 * amount through the bands in order, subtracts personal relief and writes the three figures into a
 * results table that it makes visible.
 */
package ke.co.kramservice.learn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import ke.co.kramservice.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class PAYECalculator : Fragment()
{
    /**
     * Kenya's monthly PAYE bands: the width of each band and its rate. The last band has no upper
     * limit.
     */
    private val bands = listOf(
        24000.0 to 0.10,
        8333.0 to 0.25,
        467667.0 to 0.30,
        300000.0 to 0.325,
        Double.MAX_VALUE to 0.35
    )
    // monthly personal relief
    private val personalRelief = 2400.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_paye_calculator, container, false)
        val editGrossPay = view.findViewById<TextInputEditText>(R.id.editGrossPay)

        view.findViewById<Button>(R.id.btn_payeProceed).setOnClickListener {

            if (editGrossPay.text.toString() == ""){
                editGrossPay.error = getString(R.string.enterGrossPay)
                requireView().findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.enterGrossPay)
            }
            else{
                tabulation(editGrossPay.text.toString().toDouble())
            }
        }

        return view
    }

    // Tax on each band of the gross pay, less the personal relief, never below zero
    private fun tabulation(grossPay: Double){

        var remaining = grossPay
        var tax = 0.0
        // Bands are consumed in list order. Example: 50000 gives 24000×0.10=2400, then
        // 8333×0.25=2083.25, then the remaining 17667×0.30=5300.10, for a tax of 9783.35. Once
        // remaining reaches 0, the later bands add nothing, and the MAX_VALUE band takes any
        // excess.
        for ((band, rate) in bands) {
            val taxable = minOf(remaining, band)
            tax += taxable * rate
            remaining -= taxable
        }
        // For 50000 this gives 9783.35−2400=7383.35. For 20000 the tax is 2000, so 2000−2400 is
        // clamped to 0.
        val paye = maxOf(tax - personalRelief, 0.0)

        requireView().findViewById<LinearLayout>(R.id.tabPAYE).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtresponse1).text = getString(R.string.payeResult)
        // Figures are formatted to two decimals using the device's default locale.
        requireView().findViewById<TextView>(R.id.taxBeforeRelief).text = String.format("%.2f", tax)
        requireView().findViewById<TextView>(R.id.personalRelief).text = String.format("%.2f", personalRelief)
        requireView().findViewById<TextView>(R.id.payeAmount).text = String.format("%.2f", paye)
    }
}
