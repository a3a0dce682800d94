/*
 * Shows a list of values records in a RecyclerView, one card_layout card per record.
 * onCreateViewHolder inflates a card without attaching it, since the RecyclerView attaches it
 * itself. onBindViewHolder hands the record at a position to the ViewHolder, which copies its
 * seven strings into the card's text views. The adapter reads the given list directly, so later
 * changes to it show only after the adapter is notified.
 */
package ke.co.kramservice.iTreturnFiling.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import ke.co.kramservice.R
import ke.co.kramservice.iTreturnFiling.it1Employment
import ke.co.kramservice.iTreturnFiling.model.values

class CompanyListAdapter(
    private val list: ArrayList<values>,
    private val context: it1Employment
) : RecyclerView.Adapter<CompanyListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position always lies in 0 until list.size, because getItemCount reports list.size.
        holder.bindItem(list[position])

    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        //bind data
        fun bindItem(values: values) {
            // The seven views are looked up again on every bind. A null field in the record sets
            // its TextView to empty text.
            val pin = itemView.findViewById(R.id.txtEmployerPin) as TextView
            val name = itemView.findViewById(R.id.txtEmployerName) as TextView
            val grossPay = itemView.findViewById(R.id.txtGrossPay) as TextView
            val pension = itemView.findViewById(R.id.txtPension) as TextView
            val taxablePay = itemView.findViewById(R.id.txtTaxablePay) as TextView
            val taxOnTaxablePay = itemView.findViewById(R.id.txtTaxOnTaxablePay) as TextView
            val payeDeducted = itemView.findViewById(R.id.txtPAYEDeducted) as TextView

            pin.text = values.EmployerPin
            name.text = values.EmployerName
            grossPay.text = values.GrossPay
            pension.text = values.Pension
            taxablePay.text = values.TaxablePay
            taxOnTaxablePay.text = values.TaxOnTaxablePay
            payeDeducted.text = values.PAYEDeducted
        }
    }

}
