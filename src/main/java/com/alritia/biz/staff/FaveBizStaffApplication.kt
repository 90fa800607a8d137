/*
 * Application entry point that starts crash reporting, publishes itself in the companion instance,
 * starts Koin with four modules and initializes OneSignal. The open members let a subclass change
 * the two base URLs or supply a debug interceptor.
 */
package com.alritia.biz.staff

import android.app.Application

import com.crashlytics.android.Crashlytics
import com.onesignal.OneSignal

import io.fabric.sdk.android.Fabric

import okhttp3.Interceptor

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

open class FaveBizStaffApplication : Application() {
    open val baseURL = "https://web.example"
    open val APIURL = "https://api.example"

    /**
     * Returns null here, so no debug interceptor is supplied unless a subclass overrides this.
     */
    open fun getDebugInterceptor() : Interceptor? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())
        instance = this
        startKoin {
            androidLogger()
            androidContext(this@FaveBizStaffApplication)
            modules(
                listOf(
                    appModule,
                    networkModule,
                    dataModule,
                    controllerModule
                )
            )
        }
        // Notifications received while the app is in focus are still shown as notifications.
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
    }
    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: FaveBizStaffApplication
    }
}
