// Stand-in for the OneSignal push SDK (com.onesignal), a push service that is not served: init
// makes a user id for this install, and NotificationExtenderService turns a push delivered to it
// as an Intent whose "json" extra holds the push into onNotificationProcessing.
package com.onesignal

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.UUID
import org.json.JSONObject

object OneSignal {
    enum class OSInFocusDisplayOption { Notification }

    private var userId: String? = null

    fun startInit(context: Context) = Builder(context)

    fun getPermissionSubscriptionState() = OSPermissionSubscriptionState(OSSubscriptionState(userId))

    class Builder(private val context: Context) {
        fun inFocusDisplaying(option: OSInFocusDisplayOption) = this

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = this

        fun init() {
            val pref = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE)
            userId = pref.getString("user_id", null) ?: UUID.randomUUID().toString()
            pref.edit().putString("user_id", userId).apply()
        }
    }
}

class OSPermissionSubscriptionState(val subscriptionStatus: OSSubscriptionState)

class OSSubscriptionState(val userId: String?)

class OSNotificationPayload(val title: String?, val body: String?, val additionalData: JSONObject, val rawPayload: String)

class OSNotificationReceivedResult(val payload: OSNotificationPayload)

abstract class NotificationExtenderService : Service() {
    abstract fun onNotificationProcessing(receivedResult: OSNotificationReceivedResult): Boolean

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra("json")?.let {
            val push = JSONObject(it)
            val payload = OSNotificationPayload(
                push.optString("title", null), push.optString("body", null),
                push.optJSONObject("additionalData") ?: JSONObject(), it
            )
            onNotificationProcessing(OSNotificationReceivedResult(payload))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
