/*
 * Drives MainActivity under Robolectric through its web portal, its menu and its JavaScript
 * bridge. The activity is built lazily on first use, so a test can change Bluetooth or the
 * application before it exists. The XWalkView is read through its shadow to see loaded URLs,
 * history and registered interfaces. Menu taps go through tap, which first advances the main
 * looper past the activity's one-second guard. Work that finishes on other threads, such as login
 * calls to the stubbed API, is awaited with waitFor, which idles the main looper until a condition
 * holds or ten seconds pass.
 */
package com.alritia.biz.staff

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alritia.biz.staff.ui.SettingsFragment
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.util.ReflectionHelpers
import org.xwalk.core.XWalkView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built and set up on first access, which comes after whatever state the test arranges
     * beforehand, such as Bluetooth being off.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val webView by lazy { activity.findViewById<XWalkView>(R.id.xwalkview) }

    @After
    fun tearDown() {
        // The application registers its objects in Koin's global context, which outlives a test;
        // stopping it here lets the next test's application start Koin again.
        stopKoin()
    }

    private fun tap(id: Int): Boolean {
        // a device has been up for longer than the menu's one second guard
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return activity.onOptionsItemSelected(RoboMenuItem(id))
    }

    /**
     * Flips the shadow default adapter's enabled flag, which the printer menu item checks before
     * it asks the page for HTML.
     */
    private fun bluetooth(on: Boolean) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)

    @Test
    fun startsTheAppAndLoadsThePortalWithTheVersion() {
        assertTrue(activity.application is FaveBizStaffApplication)
        assertNotNull(GlobalContext.get().get<PrinterController>())
        // The portal is loaded with the version appended as a query parameter.
        assertEquals("https://web.example?version=7", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The page reaches the activity through this bridge named mobileInterface, and later tests
        // call its methods directly.
        assertTrue(shadowOf(webView).getJavascriptInterface("mobileInterface") is MainActivity.LoadListener)
        assertEquals("Staff", activity.supportActionBar!!.title)
    }

    @Test
    fun pullToRefreshReloadsAndAFinishedLoadStopsTheSpinner() {
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.isRefreshing = true
        // SwipeRefreshLayout keeps its listener in a private field, so reflection fetches it to
        // fire a refresh the way a swipe would.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipeRefresh, "mListener").onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // The activity's web client ending a load is what clears the spinner.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://web.example")
        assertFalse(swipeRefresh.isRefreshing)
    }

    @Test
    fun backWalksTheWebHistoryThenLeaves() {
        shadowOf(webView).pushEntryToHistory("https://web.example?version=7")
        shadowOf(webView).pushEntryToHistory("https://web.example/orders")
        // With two history entries, the first back press steps back in the page instead of closing
        // the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // Once the web view has no history left to go back to, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun printerAsksThePageForItsHtmlOnlyWhileBluetoothIsOn() {
        bluetooth(false)
        tap(R.id.action_printer)
        // With Bluetooth off, the menu asks the system to enable it and leaves the portal URL
        // untouched.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals("https://web.example?version=7", shadowOf(webView).lastLoadedUrl)

        bluetooth(true)
        tap(R.id.action_printer)
        // With Bluetooth on, a javascript: URL asks the page to pass its HTML back to processHTML
        // on the bridge.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:window.mobileInterface.processHTML("))
    }

    @Test
    fun settingsOpensPrinterSettingsAndATapWithinASecondIsDropped() {
        tap(R.id.action_more)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.single() is SettingsFragment)

        // The looper has not advanced since the last tap, so this tap lands inside the guard
        // window; it returns false and adds no second fragment.
        assertFalse(activity.onOptionsItemSelected(RoboMenuItem(R.id.action_more)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.supportFragmentManager.fragments.size)
    }

    /**
     * Runs under LocalApp so that registration reaches the stub API on this machine.
     */
    @Test
    @Config(application = LocalApp::class)
    fun loginRegistersThePushUserAndStoresOrClearsTenantAndOutlet() {
        val sharedPref = activity.sharedPref
        val mobileInterface = shadowOf(webView).getJavascriptInterface("mobileInterface") as MainActivity.LoadListener
        mobileInterface.onLogin(7, "shop-a")
        // onLogin stores the values off the main thread, so the test polls until they appear.
        waitFor { sharedPref.tenantID.get() == "shop-a" }
        assertEquals(7, sharedPref.outletID.get())
        val userId = com.onesignal.OneSignal.getPermissionSubscriptionState().subscriptionStatus.userId
        // The stub keeps each registration under tenant/outlet, here shop-a/7, holding the
        // OneSignal user id.
        assertEquals(userId, LocalApp.api.registrations["shop-a/7"])

        // a tenant the server can't route answers 404
        mobileInterface.onLogin(8, "shop/b")
        // A failed registration clears both values: the tenant becomes an empty string and the
        // outlet 0.
        waitFor { sharedPref.tenantID.get() == "" }
        assertEquals(0, sharedPref.outletID.get())
    }

    @Test
    fun screenshotIsThePageAtItsScaledContentHeightOrNull() {
        val page = object : WebView(activity) {
            // what the renderer reports for a loaded page
            override fun getContentHeight() = 801
            override fun getScale() = 1.5f
        }
        // While the view's frame is zero-sized there is nothing to capture, so the screenshot is
        // null.
        assertNull(page.takeScreenShot())
        // the renderer sizes the page's frame
        ReflectionHelpers.setField(page, "mRight", 320)
        ReflectionHelpers.setField(page, "mBottom", 480)
        val shot = page.takeScreenShot()!!
        assertEquals(320, shot.width)
        // Width comes from the frame. Height is content height times scale: 801 × 1.5 = 1201.5,
        // taken as 1202.
        assertEquals(1202, shot.height)
    }
}

/** Runs the main looper until the condition holds, for work that comes back from other threads. */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    // Deadline in wall-clock milliseconds; seconds defaults to 10.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition() && System.currentTimeMillis() < end) {
        // Idling the main looper runs callbacks posted back from worker threads, and the short
        // sleep gives those threads time to post them.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // The condition is checked once more, so a state reached right at the deadline still passes;
    // otherwise the test fails with "timed out".
    assertTrue("timed out", condition())
}
