/*
 * Performs one HTTP request off the main thread and hands the response body, or null, to a
 * callback on the main thread. doInBackground takes the method, URL and optional JSON body from
 * its parameters, sends the body for POST, and reads the reply only on status 200.
 */
package ke.co.kramservice.settings

import android.os.AsyncTask
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

// params: [0] request method, [1] url, [2] JSON body for POST
class HttpTask1(callback: (t: String?) -> Unit) : AsyncTask<String, Unit, String>() {

    var callback = callback

    companion object {
       val TAG = "pin"
    }
    override fun doInBackground(vararg params:String) : String?{

        var result: String? = null
        try {
            var url = URL(params[1])
            val urlConnection = url.openConnection() as HttpURLConnection

            urlConnection.readTimeout = TIMEOUT
            urlConnection.connectTimeout = TIMEOUT

            urlConnection.requestMethod = params[0]
            // Only POST carries a body, so other methods never read params[2].
            if (params[0] == "POST") {
                urlConnection.setInstanceFollowRedirects(false)
                urlConnection.doOutput = true
                urlConnection.doInput = true
                urlConnection.useCaches = false
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            try {
                if(params[0] == "POST") {

                    urlConnection.connect()
                    val os = urlConnection.outputStream
                    val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                    writer.write(params[2])
                    writer.flush()
                    writer.close()
                    os.close()
                }

                // Any other status, including 201 or 204, yields null instead of the body.
                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    println("ERROR ${urlConnection.responseCode}")
                    return null
                }
                result = readStream(BufferedInputStream(urlConnection.inputStream))

            } catch (e: Exception) {
                e.printStackTrace()
                result = null
            } finally {
                urlConnection.disconnect()
            }
        }catch(e: Exception) {
        throw e}
        return result
        }
    fun readStream(inputStream: BufferedInputStream): String {
        var reader = BufferedReader(InputStreamReader(inputStream))
        var stringBuilder = StringBuilder()
        // forEachLine drops line terminators and closes the reader, so a multi-line reply comes
        // back joined into one line.
        reader.forEachLine() { stringBuilder.append(it) }
        return stringBuilder.toString()
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        callback(result)
    }
}
