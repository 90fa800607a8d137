/*
 * Intercepts incoming push notifications and, when the payload's action is "auto_print", plays a
 * buzzer and hands the order link to the injected printer controller. The link is only handled if
 * it is non-empty, the tenant and outlet match the stored ones, and it is not already in the
 * stored set of printed links. That set is saved back with the new link before printing starts.
 * Any exception while reading the payload is printed and ignored.
 */
package com.alritia.biz.staff.notification

import android.media.MediaPlayer
import android.util.Log
import com.alritia.biz.staff.PrinterController
import com.alritia.biz.staff.R
import com.alritia.biz.staff.SharedPref
import com.alritia.biz.staff.parsePrintableLink
import com.onesignal.NotificationExtenderService
import com.onesignal.OSNotificationReceivedResult
import org.koin.android.ext.android.inject

class FaveBizMessagingService : NotificationExtenderService() {

    override fun onNotificationProcessing(receivedResult: OSNotificationReceivedResult): Boolean {
        val title: String? = receivedResult.payload.title
        val body: String? = receivedResult.payload.body
        val additionalData = receivedResult.payload.additionalData

        Log.d("NOTIF", "Notification displayed with title: $title, body: $body, additionalData: $additionalData, Raw Payload: " + receivedResult.payload.rawPayload)

        try {
            // A missing key or missing additional data throws here, and the catch below swallows
            // it.
            val action = additionalData.getString("action")
            if (action == "auto_print") {
                val url = additionalData.getString("url")
                val tenantID = additionalData.getString("tenant_id")
                val outletID = additionalData.getInt("outlet_id")

                // The stored links are copied into a new set, so the link can be added and the
                // whole set saved back.
                val keySet = HashSet<String>()
                keySet.addAll(sharedPref.orderUrl.get())

                if (url.isEmpty()) return true
                if (sharedPref.tenantID.get() != tenantID) return true
                // The outlet must be stored and equal: a stored 5 with a payload of 5 passes,
                // while a stored null always skips.
                if (!(sharedPref.outletID.get() != null && sharedPref.outletID.get() == outletID)) return true
                if (keySet.contains(url)) { //already printed
                    return true
                }
                val mp = MediaPlayer.create(this, R.raw.buzzer)
                // The player is released once playback ends, and create may return null, hence the
                // safe calls.
                mp?.setOnCompletionListener { it.release() }
                mp?.start()
                keySet.add(url)
                sharedPref.orderUrl.set(keySet)

                /// parse printable
                printerController.parsePrintableLink(url, true)
            }
        } catch (e: Exception) {
            System.out.println(e.message)
        }
        // Every path returns true, which tells OneSignal not to display the notification itself.
        return true
    }

    private val sharedPref: SharedPref by inject()
    private val printerController: PrinterController by inject()
}
