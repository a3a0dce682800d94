/*
 * Looks up one customs entry for the signed-in taxpayer and shows it only when that taxpayer is a
 * party to it. Tapping the verify button checks the entry field, builds a JSON body from the login
 * PIN, the entry number and the login ishara value, shows a progress bar and posts the body
 * through HttpTask1 to the entry checker URL. The reply callback hides the progress bar and then
 * takes one of three paths: no reply, a JSON array of declarations, or any other text, which is
 * shown as a message in a text view and a dialog.
 */
package ke.co.kramservice.customs

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CheckDeclaration : Fragment() {

    /**
     * All network work sits inside the click listener, so nothing is sent until the button is
     * tapped; the view returned here is the same one the reply handler later fills field by field.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_check_declaration, container, false)

        // Table of declaration fields; it is made visible only when a reply passes the PIN check
        // and is hidden on every other outcome.
        val Tabdeclaration = view.findViewById<TableLayout>(R.id.tabDeclaration)
        val editEntryNumber = view.findViewById<EditText>(R.id.editDeclaration)
        val btnVerify: Button = view.findViewById(R.id.btnVerify)
        btnVerify.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty field stops here with an inline error and no request is sent; any
                // non-empty text, even only spaces, goes on.
                if (editEntryNumber.text.toString().isEmpty())
                {
                    editEntryNumber.error = getString(R.string.enterValidEntry)
                    editEntryNumber.isFocused
                }else if(editEntryNumber != null) {
                    // Request body: taxpayerpin and ishara come from the login values in settings,
                    // entrynumber from the field as typed.
                    val jsonProfile1 = JSONObject()

                    jsonProfile1.put("taxpayerpin", ke.co.kramservice.settings.login_pin)
                    jsonProfile1.put("entrynumber",editEntryNumber.getText())
                    jsonProfile1.put("ishara", ke.co.kramservice.settings.login_ishara)

                    // The progress bar is shown before the request starts and hidden first thing
                    // in the reply handler, whichever path the reply then takes.
                    val pro1 =  requireView().findViewById<ProgressBar>(R.id.progressBariT1)
                    pro1.visibility = View.VISIBLE
                    // The lambda receives the raw reply text, or null, which is treated as a
                    // failed connection.
                    HttpTask1 { output1 ->
                            // A reply that arrives after the screen was left is dropped.
                            if (getView() == null) return@HttpTask1
                            val pro1 =  requireView().findViewById<ProgressBar>(R.id.progressBariT1)
                            pro1.visibility = View.INVISIBLE
                            if (output1 == null)
                            {
                                // No reply: hide the table and show the connection error text,
                                // with no dialog.
                                Tabdeclaration.visibility = View.INVISIBLE
                                val txtResponse1 = requireView().findViewById<TextView>(R.id.txtresponse1)
                                txtResponse1.visibility = View.VISIBLE
                                txtResponse1.text = getString(R.string.connectionEror)
                                return@HttpTask1

                            }else if (output1.startsWith("["))
                            {
                                // A reply starting with [ is parsed as an array; JSONArray throws
                                // JSONException if the rest is not valid JSON, and this handler
                                // does not catch it.
                                val jsonArray = JSONArray(output1)
                                val len = jsonArray.length()
                                // Every element runs the same display steps against the same
                                // views, so with several elements the last one decides what stays
                                // on screen, and each element failing the PIN check raises its own
                                // dialog. An empty array leaves the screen as it was apart from
                                // the hidden progress bar.
                                for (i in 0 until len)
                                {
                                    val json = jsonArray.getJSONObject(i)
                                    // getString throws JSONException when a key is missing, so
                                    // every element must carry all fourteen keys read here.
                                    val entrystatus = json.getString("Status")
                                    val OfficeCode = json.getString("Office_Code")
                                    val OfficeSubCode = json.getString("Office_Sub_Code")
                                    val DeclarationType = json.getString("Declaration_Type")
                                    val ConsignorPIN = json.getString("Consignor_PIN")
                                    val ConsignorName = json.getString("Consignor_Name")
                                    val ConsignorCountry = json.getString("Consignor_Country")
                                    val ConsigneePIN =  json.getString("Consignee_PIN")
                                    val ConsigneeName =  json.getString("Consignee_Name")
                                    val ConsigneeCountry =  json.getString("Consignee_Country")
                                    val CustomsValue = json.getString("Customs_Value")
                                    val CommodityCode = json.getString("Commodity_Code")
                                    val TariffGoodsDescription = json.getString("Tariff_Goods_Description")
                                    val CommercialDescription = json.getString("Commercial_Description")
                                    // One label-and-value line per field, built only for the
                                    // println below; the screen uses the separate text views
                                    // instead.
                                    val result = "${getString(R.string.entryStatus)}${entrystatus.toString()}\n" +
                                            "${getString(R.string.Office_Code)}${OfficeCode.toString()}\n" +
                                            "${getString(R.string.Office_Sub_Code)}${OfficeSubCode.toString()}\n" +
                                            "${getString(R.string.Declaration_Type)}${DeclarationType.toString()}\n" +
                                            "${getString(R.string.Consignor_PIN)}${ConsignorPIN.toString()}\n" +
                                            "${getString(R.string.Consignor_Name)}${ConsignorName.toString()}\n" +
                                            "${getString(R.string.Consignor_Country)}${ConsignorCountry.toString()}\n" +
                                            "${getString(R.string.Consignee_PIN)}${ConsigneePIN.toString()}\n" +
                                            "${getString(R.string.Consignee_Name)}${ConsigneeName.toString()}\n" +
                                            "${getString(R.string.Consignee_Country)}${ConsigneeCountry.toString()}\n" +
                                            "${getString(R.string.Customs_Value)}${CustomsValue.toString()}\n" +
                                            "${getString(R.string.Commodity_Code)}${CommodityCode.toString()}\n" +
                                            "${getString(R.string.Tariff_Goods_Description)}${TariffGoodsDescription.toString()}\n" +
                                            "${getString(R.string.Commercial_Description)}${CommercialDescription.toString()}\n"
                                    println(result)
                                    // Hides the soft keyboard from whichever view in the activity
                                    // has focus; nothing happens when no view has focus.
                                    val currentFocus: View? = this@CheckDeclaration.activity?.currentFocus
                                    if (currentFocus != null) {
                                        val inputMethodManager = (this@CheckDeclaration.activity?.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
                                        inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                                    }
                                    // Only the consignor or the consignee may see the declaration
                                    if (ConsignorPIN.compareTo(ke.co.kramservice.settings.login_pin) !=0 && ConsigneePIN.compareTo(ke.co.kramservice.settings.login_pin) !=0)
                                    {
                                        // Not a party: the table is hidden and the refusal text is
                                        // shown in the text view and again in a dialog that, being
                                        // non-cancelable, closes only through its OK button.
                                        Tabdeclaration.visibility = View.INVISIBLE
                                        val txtResponse1 = requireView().findViewById<TextView>(R.id.txtresponse1)
                                        txtResponse1.visibility = View.VISIBLE
                                        txtResponse1.text = getString(R.string.messageCustoms)
                                        // activity!! throws if the fragment has no activity when
                                        // this runs.
                                        val builder : AlertDialog.Builder = AlertDialog.Builder(activity!!)
                                        builder.setMessage(R.string.messageCustoms)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.Ok,object : DialogInterface.OnClickListener {
                                                override fun onClick(dialog:DialogInterface?,id:Int ) {
                                                    dialog?.dismiss()
                                                }
                                            })
                                        val alert:AlertDialog = builder.create()
                                        alert.setTitle(R.string.mserviceTitle)
                                        alert.setIcon(R.drawable.images)
                                        alert.show()

                                    }else{
                                        // Party to the entry: show the table, hide the message
                                        // text, then copy each field unchanged into its own text
                                        // view.
                                        Tabdeclaration.visibility = View.VISIBLE
                                        val txtResponse1 = requireView().findViewById<TextView>(R.id.txtresponse1)
                                        txtResponse1.visibility = View.INVISIBLE
                                        // These lookups go through the view inflated in
                                        // onCreateView, while the message text view is found
                                        // through requireView.
                                        val txtentry = view.findViewById<TextView>(R.id.txtentryStatus)
                                        txtentry.text = entrystatus.toString()
                                        view.findViewById<TextView>(R.id.txtOffice_Code).text = OfficeCode.toString()
                                        view.findViewById<TextView>(R.id.txtOffice_Sub_Code).text = OfficeSubCode.toString()
                                        view.findViewById<TextView>(R.id.txtDeclaration_Type).text = DeclarationType.toString()
                                        view.findViewById<TextView>(R.id.txtConsignor_PIN).text = ConsignorPIN.toString()
                                        view.findViewById<TextView>(R.id.txtConsignor_Name).text = ConsignorName.toString()
                                        view.findViewById<TextView>(R.id.txtConsignor_Country).text = ConsignorCountry.toString()
                                        view.findViewById<TextView>(R.id.txtConsignee_PIN).text = ConsigneePIN.toString()
                                        view.findViewById<TextView>(R.id.txtConsignee_Name).text = ConsigneeName.toString()
                                        view.findViewById<TextView>(R.id.txtConsignee_Country).text = ConsigneeCountry.toString()
                                        view.findViewById<TextView>(R.id.txtCustoms_Value).text = CustomsValue.toString()
                                        view.findViewById<TextView>(R.id.txtCommodity_Code).text = CommodityCode.toString()
                                        view.findViewById<TextView>(R.id.txtTariff_Goods_Description).text = TariffGoodsDescription.toString()
                                        view.findViewById<TextView>(R.id.txtCommercial_Description).text = CommercialDescription.toString()
                                    }
                                }

                            }else
                            {

                                // A reply that is not JSON is shown as a connection error.
                                val mservice = try { JSONObject(output1).optString("M-Service") } catch (e: JSONException) {
                                    // Only a parse failure lands here; a valid object without an
                                    // M-Service key gives an empty string from optString, so the
                                    // text view and dialog show nothing.
                                    getString(R.string.connectionEror)
                                }
                                // Any non-array reply hides the table and shows the message both
                                // in the text view and in a non-cancelable dialog.
                                Tabdeclaration.visibility = View.INVISIBLE
                                val txtResponse1 = requireView().findViewById<TextView>(R.id.txtresponse1)
                                txtResponse1.visibility = View.VISIBLE
                                txtResponse1.text = mservice
                                val builder : AlertDialog.Builder = AlertDialog.Builder(activity!!)
                                println(mservice)
                                builder.setMessage(mservice.toString())
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.Ok,object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog:DialogInterface?,id:Int ) {
                                            dialog?.dismiss()
                                        }
                                    })
                                val alert:AlertDialog = builder.create()
                                alert.setTitle(R.string.mserviceTitle)
                                alert.setIcon(R.drawable.images)
                                alert.show()
                            }
                            // Logs the raw reply on the paths that reach here; a null reply
                            // returns earlier and skips this.
                            println(output1)

                    }.execute("POST", ke.co.kramservice.settings.kra_Url_entry_checker, jsonProfile1.toString())
                    // Runs as soon as execute returns, apart from the reply; each reply path sets
                    // or hides this same text view.
                    val txtResponse1 = requireView().findViewById<TextView>(R.id.txtresponse1)
                    txtResponse1.text = getString(R.string.enterValidEntry)
                }
            }

        })

        return view
    }


}
