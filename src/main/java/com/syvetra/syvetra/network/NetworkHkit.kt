/*
 * Uploads a list of measurement maps to a fixed REST path on a background IO coroutine, and turns
 * the status string from callRest into a success or error callback.
 */
package com.syvetra.syvetra.network

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NetworkHkit : NetworkBase() {

    fun shareHKitM(
        context: Context,
        data: List<Map<String, Any>>,
        logTag: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // logTag is used only for this log line; callRest logs under its own tags.
        Log.d(logTag, "fetchHKITData -> AUTOMATIC -> shareHKitM")
        // GlobalScope ties the upload to no lifecycle, and both callbacks run on an IO thread, not
        // on the main thread.
        GlobalScope.launch(Dispatchers.IO) {

            var api = "/api/1.0/device-save-measure-healthkit"

            callRest(context, api, data) { sResponse ->
                if (sResponse == "ok") {
                    Log.d("SERVICE_HKIT", "shareHKitM SUCCESS")
                    onSuccess()
                } else {
                    Log.d("SERVICE_HKIT", "shareHKitM ERROR")
                    onError(sResponse)
                }
            }
        }
    }

}
