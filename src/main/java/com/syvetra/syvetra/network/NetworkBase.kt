/*
 * Sends POST requests over HttpURLConnection for two kinds of backend call: a JSON REST upload
 * whose host, credentials and token come from the "PMPreference" shared preferences, and a SOAP
 * call to a fixed path on a host from the same preferences. Both methods block the calling thread
 * until the reply arrives, an error occurs or a timeout expires, so the subclasses here run them
 * inside IO coroutines. callRest reports a short status string to a callback, while
 * callSoapService returns the response body or an "Errore:" text. getContextString picks the log
 * tag both use from the package name.
 */
package com.syvetra.syvetra.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Picks the log tag for the rest of the class: only the exact package name "com.syvetra.syvetra"
 * gets "PmReceiverPM", and every other package falls back to "PmReceiverCIAODOTTORE".
 */
open class NetworkBase {
    /**
     * The package name must match exactly, so a suffixed id such as "com.syvetra.syvetra.debug"
     * gets the second tag.
     */
    fun getContextString(name: String): String {
        return if (name == "com.syvetra.syvetra") {
            "PmReceiverPM"
        } else {
            "PmReceiverCIAODOTTORE"
        }
    }

    /**
     * A new Gson is built on each call, and each map becomes one JSON object in the output array.
     */
    fun convertToJsonWithGson(data: List<Map<String, Any>>): String {
        return Gson().toJson(data)
    }

    /**
     * Blocks the calling thread, then calls onComplete with "ok" for HTTP 200, "ko" for any other
     * status, or a "ko (...)" text that carries the exception.
     */
    fun callRest(
        context: Context,
        api: String,
        data: List<Map<String, Any>>,
        onComplete: (String) -> Unit
    ) {

        val package_name = context.applicationContext.packageName
        val logTag = getContextString(package_name)

        try {

            // The credentials and host are read again on each call, so a change to these
            // preference keys applies to the next upload.
            val sharedPref = context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)

            val dmrToken = sharedPref.getString("dmrToken", "") ?: ""
            val rest_client_secret = sharedPref.getString("rest_client_secret", "") ?: ""
            val rest_client_id = sharedPref.getString("rest_client_id", "") ?: ""
            val rest_domain = sharedPref.getString("rest_domain", "") ?: ""
            val rest_endpoint = sharedPref.getString("rest_endpoint", "") ?: ""

            Log.d("SERVICE_HKIT", "fetchHKITData -> AUTOMATIC -> CALL >> https://$rest_endpoint$api ")

            // api is appended to rest_endpoint with no separator added, so api must begin with "/"
            // unless rest_endpoint already ends with one.
            val myurl = "https://$rest_endpoint$api"

            val url = URL(myurl)
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("domain", rest_domain)
            // The session token goes in a header named "t". The log lines below mask the token and
            // the secret, but they print the domain and the client id.
            connection.setRequestProperty("t", dmrToken)
            connection.setRequestProperty("client-secret", rest_client_secret)
            connection.setRequestProperty("client-id", rest_client_id)

            Log.d("SERVICE_HKIT", "fetchHKITData -> AUTOMATIC -> CALL >> domain $rest_domain ")
            Log.d("SERVICE_HKIT", "fetchHKITData -> AUTOMATIC -> CALL >> t *** ")
            Log.d("SERVICE_HKIT", "fetchHKITData -> AUTOMATIC -> CALL >> client-secret *** ")
            Log.d("SERVICE_HKIT", "fetchHKITData -> AUTOMATIC -> CALL >> client-id $rest_client_id ")

            connection.doOutput = true
            connection.doInput = true
            // Both limits are in milliseconds, so connecting and each read may each take up to 30
            // seconds.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000

            // CONVERSION DATA TO JSON
            val jsondata = convertToJsonWithGson(data)

            // UPLOAD DATA REST
            val os: OutputStream = connection.getOutputStream()
            // The body must be written and the stream closed before responseCode is read, because
            // that read sends the request and waits for the status line.
            os.write(jsondata.toByteArray(Charsets.UTF_8))
            os.flush()
            os.close()

            val responseCode = connection.responseCode
            // Only status 200 counts as success, so a 201 or 204 reply is also reported as "ko".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(
                    InputStreamReader(
                        if (responseCode == HttpURLConnection.HTTP_OK)
                            connection.inputStream
                        else
                            connection.errorStream
                    )
                )
                // The body is read to its end and thrown away, because only the status decides the
                // result.
                while (reader.readLine() != null) {}
                reader.close()
                Log.d("SERVICE_HKIT", "fetchHKITData -> AUTOMATIC -> CALL >> OK")
                onComplete("ok")
            } else {
                Log.d("SERVICE_HKIT", "fetchHKITData -> AUTOMATIC -> CALL >> KO")
                onComplete("ko")
            }
        } catch (e: Exception) {
            Log.d("SERVICE_HKIT", "fetchHKITData -> AUTOMATIC -> CALL >>  upload shareHKitM >> ERROR $e ")
            Log.d(logTag, "PmHkitReceiver >> upload shareHKitM >> ERROR $e")
            // Any failure while building the URL, connecting, writing or reading, such as a
            // timeout, ends here.
            onComplete("ko (sResponse Code Exception $e)")
        }
    }

    /**
     * Posts a finished SOAP envelope and returns the response body as one string for status 200.
     * Any other status or an exception gives a text that starts with "Errore:", and nothing is
     * thrown.
     */
    fun callSoapService(context: Context, soapAction: String, soapRequestBody: String): String? {
        val package_name = context.applicationContext.packageName
        val logTag = getContextString(package_name)
        try {
            val sharedPref = context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE)
            val env = sharedPref.getString("env", "api.service.example") ?: "api.service.example"

            // Costruisco l'URL del servizio SOAP
            val url = URL("https://$env/app_api_web/genapi.asmx")

            Log.d(logTag, "callSoapService URL: $url")
            Log.d(logTag, "callSoapService ACTION: $soapAction")
            Log.d(logTag, "callSoapService BODY: $soapRequestBody")

            // Impostare gli header e le proprietà della connessione
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            // The SOAP action name goes in an "Action" header.
            connection.setRequestProperty("Action", soapAction)

            connection.doOutput = true
            connection.doInput = true
            connection.connectTimeout = 30000
            connection.readTimeout = 30000

            // Scrivere il corpo della richiesta SOAP nel flusso di output
            val os = connection.outputStream
            os.write(soapRequestBody.toByteArray(Charsets.UTF_8))
            os.flush()
            os.close()

            // Controllare la risposta del server
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream))

                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()

                Log.d(logTag, "callSoapService BODY: $response")

                return response.toString()

            } else {

                Log.d(logTag, "Errore: Response Code RES $responseCode")
                // Error texts are returned the same way as normal bodies. The callers here tell
                // them apart because they lack the expected Result tags.
                return "Errore: Response Code $responseCode"
            }
        } catch (e: Exception) {
            Log.d(logTag, "Errore: Response Code Exception $e")
            e.printStackTrace()
            return "Errore: Response Code Exception $e"
        }
    }
}
