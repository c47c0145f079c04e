/*
 * Builds SOAP envelopes for two reminder operations, with each caller value escaped, and sends
 * them through callSoapService on IO coroutines started in GlobalScope. Each reply is searched for
 * its "<action>Result>" element, and the text of that element is parsed as a JSON object and
 * passed to onSuccess. A missing element, a parse failure or an "Errore:" reply goes to onError as
 * a message, and all callbacks run on an IO thread.
 */
package com.syvetra.syvetra.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class NetworkReminder : NetworkBase() {

    // Escapes XML special characters so values cannot alter the SOAP envelope
    private fun escapeXml(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

    /**
     * Every status value is passed as a string and escaped before it is placed in the envelope, so
     * a value like "a<b" is sent as "a&lt;b".
     */
    fun setStatoReminderTerapiaPaziente(
        context: Context,
        idalert: String,
        done: String,
        rejected: String,
        minutiPostponi: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit,
        backLog: String,
    ) {

        // The Loc header takes the "langAndBundle" preference, with a package-based fallback.
        // trimIndent only drops the blank first and last lines here, because the envelope lines
        // already start at column zero.
        val soapRequestBody = """
<soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
       <soap:Header>
          <FFHeaderApiGen xmlns="http://ns.service.example/"><Token>API_TOKEN_PLACEHOLDER</Token><Loc>${context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE).getString("langAndBundle", ":com.syvetra.syvetra")}</Loc></FFHeaderApiGen>
        </soap:Header>
       <soap:Body>
       <APIGENTELEMED_SetStatoReminderTerapiaPaziente xmlns="http://ns.service.example/">
       <idalerts>${escapeXml(idalert)}</idalerts>
       <done>${escapeXml(done)}</done>
       <rejected>${escapeXml(rejected)}</rejected>
       <minuti_postponi>${escapeXml(minutiPostponi)}</minuti_postponi>
       <backlog>${escapeXml(backLog)}</backlog>
       </APIGENTELEMED_SetStatoReminderTerapiaPaziente>
</soap:Body>
</soap:Envelope>
""".trimIndent()

        // The same name goes in the Action header and is used to find the <name>Result> element in
        // the reply.
        val soapAction = "APIGENTELEMED_SetStatoReminderTerapiaPaziente"
        GlobalScope.launch(Dispatchers.IO) {

            // Inside launch, a plain this refers to the CoroutineScope, so the qualifier names the
            // NetworkReminder instance.
            val sResponse: String? = this@NetworkReminder.callSoapService(context, soapAction, soapRequestBody)
            if (sResponse != null) {
                // Both tags must be present. An "Errore:" text from callSoapService has neither
                // tag, so it goes to the else branch.
                if (sResponse.contains("<" + soapAction + "Result>") && sResponse.contains("</" + soapAction + "Result>")) {
                    try {
                        // This takes the text between the first opening and first closing Result
                        // tag. For example, "<xResult>{\"n\":1}</xResult>" gives {"n":1}. The XML
                        // entities of the text are decoded before it goes to JSONObject.
                        val sResult = sResponse.split("<" + soapAction + "Result>")[1].split("</" + soapAction + "Result>")[0]
                            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
                        // JSONObject throws if the text is not a single JSON object, for example a
                        // bare array, and the catch passes that exception's text to onError.
                        val jResult = JSONObject(sResult)

                        onSuccess(jResult)

                    } catch (e: Exception) {
                        onError(e.toString())
                    }
                } else {
                    onError("Response not contains <" + soapAction + "Result>")
                }
            } else {
                onError("Response Null")
            }

        }
    }

    /**
     * id accepts any type because only its toString is sent, so 42 and "42" produce the same
     * userid element.
     */
    fun getAlerts(
        context: Context,
        id: Any,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit,
        backLog: String,
    ) {

        val soapRequestBody = """
<soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
       <soap:Header>
          <FFHeaderApiGen xmlns="http://ns.service.example/"><Token>API_TOKEN_PLACEHOLDER</Token><Loc>${context.getSharedPreferences("PMPreference", Context.MODE_PRIVATE).getString("langAndBundle", ":com.syvetra.syvetra")}</Loc></FFHeaderApiGen>
        </soap:Header>
       <soap:Body>
       <APIGENTELEMED_GetAlerts xmlns="http://ns.service.example/">
       <userid>${escapeXml(id.toString())}</userid>
       <backlog>${escapeXml(backLog)}</backlog>
       </APIGENTELEMED_GetAlerts>
</soap:Body>
</soap:Envelope>
""".trimIndent()

        val soapAction = "APIGENTELEMED_GetAlerts"
        GlobalScope.launch(Dispatchers.IO) {

            val sResponse: String? = this@NetworkReminder.callSoapService(context, soapAction, soapRequestBody)
            if (sResponse != null) {
                if (sResponse.contains("<" + soapAction + "Result>") && sResponse.contains("</" + soapAction + "Result>")) {
                    try {
                        // The text between the first pair of Result tags is parsed as it is,
                        // without the entity decoding that setStatoReminderTerapiaPaziente
                        // applies.
                        val sResult = sResponse.split("<" + soapAction + "Result>")[1].split("</" + soapAction + "Result>")[0]
                        val jResult = JSONObject(sResult)

                        onSuccess(jResult)

                    } catch (e: Exception) {
                        onError(e.toString())
                    }
                } else {
                    onError("Response not contains <" + soapAction + "Result>")
                }
            } else {
                onError("Response Null")
            }

        }
    }

    /**
     * Maps true to 1 and false to 0, so booleanToInt(x > 0) gives 1 when x is 5.
     */
    fun booleanToInt(condition: Boolean): Int = if (condition) 1 else 0

}
