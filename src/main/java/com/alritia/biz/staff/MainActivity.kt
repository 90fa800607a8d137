/*
 * Hosts the staff web app in an XWalkView and bridges it to native printing and push registration.
 * The page is loaded with a version number taken from the app's version name, and it calls back
 * through the mobileInterface object to report logins and accepted orders. Tapping the printer
 * action asks the page to send its HTML back through processHTML. Jsoup then searches that HTML
 * for a print link, which goes to PrinterController; an accepted order's link goes straight
 * through. Menu taps are throttled by mLastClickTime, and pull-to-refresh reloads the view.
 */
package com.alritia.biz.staff

import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alritia.biz.staff.api.FoodOrderingAPI
import com.alritia.biz.staff.api.request.RegisterNotificationRequest
import com.onesignal.OneSignal
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jsoup.Jsoup
import org.koin.android.ext.android.inject
import org.xwalk.core.JavascriptInterface
import org.xwalk.core.XWalkNavigationHistory
import org.xwalk.core.XWalkResourceClient
import org.xwalk.core.XWalkUIClient
import org.xwalk.core.XWalkView

class MainActivity : AppCompatActivity() {
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val bgDispatcher = Dispatchers.IO
    /**
     * Time of the last accepted menu tap in elapsedRealtime milliseconds; starting at 0 lets the
     * first tap through.
     */
    private var mLastClickTime = 0L

    private val staffModeUrl = FaveBizStaffApplication.instance.baseURL
    private val printerConfig = PrinterConfigs()

    private lateinit var bluetoothController: BluetoothController
    val printerController: PrinterController by inject()
    val foodOrderingAPI: FoodOrderingAPI by inject()
    val sharedPref: SharedPref by inject()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bluetoothController = BluetoothController(this)
        // Set before the page is loaded, because page callbacks lead into printerController.
        printerController.activityContext = this
        setContentView(R.layout.activity_main)
        initView()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        if (!printerConfig.settingsAvailable) {
            menu?.findItem(R.id.action_more)?.isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Drops a tap made within one second of the last accepted one: with taps at 5000 ms and
        // 5600 ms, the second returns false without acting.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return false
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        when (item?.itemId) {
            R.id.action_printer -> {
                initPrintProcess()
            }
            R.id.action_more -> {
                printerController.openPrinterSettings()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initView() {
        xwalkview.settings.javaScriptEnabled = true
        xwalkview.settings.domStorageEnabled = true
        // Exposes LoadListener to page scripts as window.mobileInterface, the name the script in
        // initPrintProcess calls into.
        xwalkview.addJavascriptInterface(LoadListener(), "mobileInterface")

        xwalkview.setResourceClient(object : XWalkResourceClient(xwalkview) {
            override fun onLoadFinished(view: XWalkView?, url: String?) {
                // Stops the pull-to-refresh spinner once a load finishes.
                swipeRefresh.isRefreshing = false
                super.onLoadFinished(view, url)
            }
        })

        xwalkview.setUIClient(object : XWalkUIClient(xwalkview) {
        })

        var version = 0
        try {
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = pInfo.versionName
            // Takes the last dot-separated part, so versionName 2.4.17 gives 17. A null name or a
            // non-numeric part throws, is caught, and leaves version at 0.
            version = versionName!!.split(".").last().toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        xwalkview.loadUrl("$staffModeUrl?version=$version")

        setSupportActionBar(toolbar)

        swipeRefresh.setOnRefreshListener {
            xwalkview.reload(1)
        }
    }

    inner class LoadListener {
        @JavascriptInterface
        fun processHTML(html: String) {
            // Runs on the main thread because getPrintableLink may show a Toast.
            uiScope.launch {
                getPrintableLink(html)
            }
        }

        @JavascriptInterface
        fun onLogin(outlet_id: Int, tenant_id: String) {
            // The device's OneSignal user id, sent with the outlet and tenant in the registration
            // request.
            val userId = OneSignal.getPermissionSubscriptionState().subscriptionStatus.userId
            foodOrderingAPI
                .registerNotification(
                    outlet_id,
                    tenant_id,
                    RegisterNotificationRequest(userId)
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    // Outlet and tenant are stored only after registration succeeds; a failed
                    // request resets both stored values.
                    sharedPref.tenantID.set(tenant_id)
                    sharedPref.outletID.set(outlet_id)
                }, {
                    sharedPref.tenantID.set("")
                    sharedPref.outletID.set(0)
                })
        }

        @JavascriptInterface
        fun onAcceptFoodOrder(url: String) {
            parsePrintableLink(url)
        }
    }

    fun getPrintableLink(html: String) {
        val doc = Jsoup.parse(html)
        // The print link is the text of the element with this id. Pages without that element get
        // the empty-state message.
        val printUrlElement = doc.getElementById("order_details_print_url")
        if (printUrlElement != null) {
            val printableLink = printUrlElement.text()
            parsePrintableLink(printableLink)
        } else {
            Toast.makeText(this, getString(R.string.empty_state_print), Toast.LENGTH_SHORT).show()
        }
    }

    private fun parsePrintableLink(url: String) {
        // An empty link, whether it came from the page HTML or from an accepted order, shows the
        // empty-state message instead of printing.
        if (url.length > 0) {
            printerController.parsePrintableLink(url)
        } else {
            Toast.makeText(this, getString(R.string.empty_state_print), Toast.LENGTH_SHORT).show()
        }
    }

    private fun initPrintProcess() {
        // Asks the page for its HTML only when the printer controller reports it can print;
        // otherwise the tap does nothing.
        if (this.printerController.ableToPrint()) {
            // Hands the page's HTML back to LoadListener.processHTML
            xwalkview.loadUrl("javascript:window.mobileInterface.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
        }
    }

    override fun onBackPressed() {
        // Back steps through the web view's history one page at a time and leaves the activity
        // only when no earlier page remains.
        if (xwalkview.navigationHistory.canGoBack()) {
            xwalkview.navigationHistory.navigate(
                XWalkNavigationHistory.Direction.BACKWARD,
                1
            )
        } else {
            super.onBackPressed()
        }
    }
}
