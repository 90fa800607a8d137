package com.alritia.biz.staff

import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.xwalk.core.XWalkView

/**
 * The start, kept out of the test run: Robolectric, the app's host here, creates the app with its
 * API on this machine and opens MainActivity; this prints what the screen holds.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LocalApp::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        println("Portal: " + shadowOf(activity.findViewById<XWalkView>(R.id.xwalkview)).lastLoadedUrl)
        println("Title: " + toolbar.title)
        println("Menu: " + (0 until toolbar.menu.size()).joinToString { toolbar.menu.getItem(it).title })
        println("API: " + LocalApp.api.url)
        stopKoin()
    }
}
