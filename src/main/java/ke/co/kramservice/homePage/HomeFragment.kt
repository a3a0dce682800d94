/*
 * Serves the home screen: a set of cards, most of which move to another destination through a
 * navigation action, plus one that asks the server for the taxpayer's station. stationDetails
 * posts the login PIN and ishara as JSON and branches on the reply: text starting with "[" is read
 * as station records, and anything else as one object carrying an "M-Service" message. Station
 * records fill the three lateinit fields and appear in a dialog whose Map button goes through
 * clickMap and mapResponse to a Google Maps link. Replies that are null or cannot be parsed end in
 * connectionKRA's error dialog, and onResume takes focus so the back key can be swallowed.
 */
package ke.co.kramservice.homePage

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import ke.co.kramservice.R
import ke.co.kramservice.settings.HttpTask1
import ke.co.kramservice.settings.kra_Url_know_my_station
import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_pin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.system.exitProcess

class HomeFragment : Fragment() {

    /**
     * Set only from station records in stationDetails; reading them before a reply has set them
     * throws UninitializedPropertyAccessException, and clickMap reads coordinates.
     */
    lateinit var mystation: String
    lateinit var landmark:String
    lateinit var coordinates:String


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.fragment_home, container, false)

        // The card listeners find the NavController through the clicked view and fire actions that
        // start from the home destination.
        val returncardId: CardView = view.findViewById<CardView>(R.id.returncardId)
        returncardId.setOnClickListener{ it.findNavController().navigate(R.id.action_nav_home_to_nav_returns) }

        val paymentcardId: CardView = view.findViewById<CardView>(R.id.paymentcard)
        paymentcardId.setOnClickListener{ it.findNavController().navigate(R.id.action_nav_home_to_nav_payment) }

        val cardlearn:CardView = view.findViewById<CardView>(R.id.cardlearn)
        cardlearn.setOnClickListener{ it.findNavController().navigate(R.id.action_nav_home_to_nav_learnDashboard) }

        val cardStation:CardView = view.findViewById<CardView>(R.id.cardStation)
        // Unlike the other cards, this one sends a network request instead of navigating.
        cardStation.setOnClickListener {
          stationDetails()
        }

        val cardTCC:CardView = view.findViewById<CardView>(R.id.cardTCC)
        cardTCC.setOnClickListener{ it.findNavController().navigate(R.id.action_nav_home_to_nav_applyTcc) }

        val cardCSD:CardView = view.findViewById<CardView>(R.id.cardCSD)
        cardCSD.setOnClickListener{ it.findNavController().navigate(R.id.action_nav_home_to_nav_customsDashboard) }

        return view
    }


    /**
     * Builds a body of the form {"TaxpayerPIN": ..., "ishara": ...} from the settings values and
     * posts it with HttpTask1 to the station URL; the lambda receives the reply text or null.
     */
    private fun stationDetails(): Unit {
        val taxPayer: String = login_pin
        val ishara: String = login_ishara

        val jsonObject = JSONObject()
        jsonObject.put("TaxpayerPIN", taxPayer)
        jsonObject.put("ishara", ishara)

        // A reply that arrives after home was left is dropped; one that cannot be read is shown
        // as the connection error.
        HttpTask1 { jsonResp: String? ->
            if (getView() == null) return@HttpTask1
            // A null reply is treated the same as a failed connection.
            if (jsonResp == null) {
                connectionKRA()
                return@HttpTask1
            } else if (jsonResp.startsWith("[")) try {
                println("this is "+jsonResp)
                val array = JSONArray(jsonResp)
                val len = array.length()
                // Each record opens its own dialog and overwrites the three fields. With two
                // records, pressing Map in either dialog after the loop has finished uses the
                // second record's coordinates.
                for (i in 0 until len) { // Get current json object

                    val jsonresponse: JSONObject = array.getJSONObject(i)

                    // getString throws JSONException when a key is missing, so the catch shows the
                    // connection error, while dialogs already opened for earlier records stay on
                    // screen.
                    val rpin=  jsonresponse.getString("PIN")
                    println(rpin)
                    mystation=  jsonresponse.getString("Station")

                    landmark=jsonresponse.getString("landmark")

                    coordinates=jsonresponse.getString("coordinates")
                    println(mystation)
                    val pinDetails = getString(R.string.pin_details)
                    val station_name = getString(R.string.station_name)
                    val res = getString(R.string.landmark)

                    val resp = "$pinDetails $login_pin\n$station_name $mystation\n$res $landmark"
                    val builder1 = AlertDialog.Builder(activity!!)

                    builder1.setMessage(resp)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.Ok)) { dialog: DialogInterface, id: Int -> dialog.dismiss() }
                        .setNeutralButton(getString(R.string.Map)) { dialog: DialogInterface, id: Int ->
                            clickMap()
                            dialog.dismiss()
                        }

                    val alert11 = builder1.create()

                    alert11.setTitle(getString(R.string.mserviceTitle))

                    alert11.setIcon(R.drawable.images)
                    alert11.show()
                }
            } catch (e: JSONException) {
                connectionKRA()
            } else try {
                val jsonResponse = JSONObject(jsonResp)
                // optString gives "" when the key is absent, so an object without M-Service
                // produces a dialog with an empty message.
                val mService = jsonResponse.optString("M-Service")

                // Only this exact text ends the process, with status 1, once OK is pressed.
                if (mService == "Session NOT active!") {
                    val resp = jsonResponse.optString("M-Service")
                    val quitmes = " Please Exit"
                    val builder1 = AlertDialog.Builder(activity!!)

                    builder1.setMessage(resp+quitmes).setCancelable(false)
                        .setPositiveButton(getString(R.string.Ok)) { dialog: DialogInterface, id: Int ->
                            dialog.dismiss()
                            exitProcess(1)

                        }

                    val alert11 = builder1.create()

                    alert11.setTitle(getString(R.string.mserviceTitle))

                    alert11.setIcon(R.drawable.images)
                    alert11.show()
                } else {

                    val builder1 = AlertDialog.Builder(activity!!)

                    println(mService)

                    builder1.setMessage(mService).setCancelable(false)
                        .setPositiveButton(getString(R.string.Ok)) { dialog: DialogInterface, id: Int -> dialog.dismiss() }

                    val alert11 = builder1.create()

                    alert11.setTitle(getString(R.string.mserviceTitle))

                    alert11.setIcon(R.drawable.images)
                    alert11.show()
                }
            } catch (e: JSONException) {
                connectionKRA()
            }
            // Reached after every branch except the null reply, which returns early.
            println(jsonResp)
        }.execute("POST", kra_Url_know_my_station, jsonObject.toString())
    }

    internal fun clickMap() {
             // When coordinates are empty, the fixed text becomes a Maps search for that text, and
             // mapResponse then also shows the connection error.
             if (coordinates.length > 0) {
                mapResponse(coordinates)
            } else {
                mapResponse("Opening Google...")
            }
    }

    private fun mapResponse(message:String) {
        val googleMap = "https://www.google.com/maps?q=" +message.substringAfterLast("mservice")

        var mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(googleMap))
        startActivity(mapIntent)
        // Without station coordinates the connection error is shown as well
        if (message == "Opening Google...") {
            connectionKRA()
        }
    }

        internal fun connectionKRA() {
            // The non-cancelable error dialog needs the fragment to be attached, because
            // activity!! throws otherwise.
            val builder1 = AlertDialog.Builder(activity!!)

            builder1.setMessage(getString(R.string.connectionEror)).setCancelable(false)
            .setPositiveButton(getString(R.string.Ok)) { dialog, id ->  dialog.dismiss()
            }
            val alert11 = builder1.create()

            alert11.setTitle(getString(R.string.mserviceTitle))

            alert11.setIcon(R.drawable.images)
            alert11.show()

    }

    override fun onResume() {
        super.onResume()

        // The view must be focusable in touch mode and hold focus, or its OnKeyListener receives
        // no key events.
        view!!.isFocusableInTouchMode = true
        this.view!!.requestFocus()
        // Consume the back key on the home screen
        view!!.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Other keys return false, so they are passed on for normal handling.
                true
            } else false
        }
    }


}
