/*
 * Follows print jobs down to the bytes each paired printer receives, starting from the page
 * bridge, the printer controller, the settings screen or a push message. PrinterShadow supplies
 * the printers, records their writes per address, and can make a printer unreachable or failing;
 * OrderPages serves order pages on this machine. Expected bytes come from running PrinterDataMaker
 * at 58 mm over the same page, so each test checks routing, ordering and error reporting rather
 * than layout. Printing runs off the main thread, so results are awaited with waitFor. Cases that
 * must print nothing sleep briefly and idle the looper before checking.
 */
package com.alritia.biz.staff

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alritia.biz.staff.notification.FaveBizMessagingService
import com.alritia.biz.staff.ui.SettingsFragment
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.jsoup.Jsoup
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.xwalk.core.XWalkView

/**
 * PrinterShadow replaces every BluetoothDevice's shadow, giving each connection its own socket and
 * its own record of writes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterShadow::class])
class PrintingTest {
    /**
     * Created on first use, which in each test comes after pairPrinters, so the activity starts
     * with the printers bonded and Bluetooth on.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val mobileInterface by lazy {
        shadowOf(activity.findViewById<XWalkView>(R.id.xwalkview)).getJavascriptInterface("mobileInterface") as MainActivity.LoadListener
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun choose(vararg printers: BluetoothDevice) {
        // Saves the selection through a new controller; the activity's printer controller then
        // prints to that same saved list.
        BluetoothController(activity).selectedPrinter = arrayListOf(*printers)
    }

    /**
     * Expected bytes for an order page, fetched again and laid out at 58 mm as the app does.
     */
    private fun receipt(url: String) = PrinterDataMaker(380, 255, Jsoup.connect(url).get()).getPrintData(58).single()

    @Test
    fun printsTheOpenOrderFromThePrintLinkInThePage() {
        val (printer) = PrinterShadow.pairPrinters(1)
        choose(printer)
        val url = "${OrderPages.url}/orders/42"
        // The page names the order to print in the text of the element with id
        // order_details_print_url.
        mobileInterface.processHTML("<html><body><p id=\"order_details_print_url\">$url</p></body></html>")
        waitFor { PrinterShadow.printed(printer).isNotEmpty() }
        assertArrayEquals(receipt(url), PrinterShadow.printed(printer))
    }

    @Test
    fun aPageWithoutAPrintLinkShowsTheEmptyStateAndPrintsNothing() {
        val (printer) = PrinterShadow.pairPrinters(1)
        choose(printer)
        // A missing element and an empty one both count as having no print link.
        for (html in listOf("<p>no order</p>", "<p id=\"order_details_print_url\"></p>")) {
            // Cleared so that each case waits for its own toast.
            ShadowToast.reset()
            mobileInterface.processHTML(html)
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(activity.getString(R.string.empty_state_print), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(0, PrinterShadow.printed(printer).size)
    }

    @Test
    fun acceptingAnOrderPrintsIt() {
        val (printer) = PrinterShadow.pairPrinters(1)
        choose(printer)
        // Accepting an order fetches the given URL and prints it, without going through the page's
        // HTML.
        mobileInterface.onAcceptFoodOrder("${OrderPages.url}/orders/7")
        waitFor { PrinterShadow.printed(printer).isNotEmpty() }
        assertArrayEquals(receipt("${OrderPages.url}/orders/7"), PrinterShadow.printed(printer))

        // a page that can't be fetched is reported
        mobileInterface.onAcceptFoodOrder("${OrderPages.url}/missing")
        // OrderPages answers /missing with 404, and the failed fetch surfaces as a dialog titled
        // error_printing.
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(activity.getString(R.string.error_printing), ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
    }

    @Test
    fun withNoPrinterChosenPrinterSettingsOpenAndNothingPrints() {
        val (printer) = PrinterShadow.pairPrinters(1)
        // No printer is saved, so the controller opens printer settings instead of printing.
        mobileInterface.onAcceptFoodOrder("${OrderPages.url}/orders/8")
        shadowOf(activity.mainLooper).idle()
        assertTrue(activity.supportFragmentManager.fragments.single() is SettingsFragment)
        // Gives any background job time to write before the test checks that nothing reached the
        // printer.
        Thread.sleep(200)
        shadowOf(activity.mainLooper).idle()
        assertEquals(0, PrinterShadow.printed(printer).size)
    }

    @Test
    fun everyChosenPrinterGetsTheReceiptAndFailuresGatherInOneDialog() {
        val (first, second, third) = PrinterShadow.pairPrinters(3)
        // P2's socket is closed before it connects and P1's writes throw, while P3 works normally.
        PrinterShadow.unreachable.add(second.address)
        PrinterShadow.failing.add(first.address)
        choose(first, second, third)
        val doc = Jsoup.connect("${OrderPages.url}/orders/9").get()
        // startPrinting sends the one document to each chosen printer; false is the isService
        // argument.
        activity.printerController.startPrinting(doc, false)
        waitFor { ShadowDialog.getLatestDialog() != null }
        val expected = PrinterDataMaker(380, 255, doc).getPrintData(58).single()
        assertArrayEquals(expected, PrinterShadow.printed(third))
        assertEquals(0, PrinterShadow.printed(second).size)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        // One dialog lists each failed printer by name, one per line. A refused connection reads
        // as disconnected, and a refused write as failed to print.
        assertEquals("P2 disconnected\nP1 failed to print", message.trim())

        // a failed write stops no later job
        PrinterShadow.failing.clear()
        // The same controller prints again once P1 accepts writes, so the earlier failure left the
        // queue usable.
        activity.printerController.startPrinting(doc, false)
        waitFor { PrinterShadow.printed(first).isNotEmpty() }
        assertArrayEquals(expected, PrinterShadow.printed(first))
    }

    @Test
    fun aDocumentQueuedWhileOnePrintsIsPrintedAfterIt() {
        val (printer, other) = PrinterShadow.pairPrinters(2)
        choose(printer)
        val docs = (1..2).map { Jsoup.connect("${OrderPages.url}/orders/$it").get() }
        // Both jobs are queued at once for the same printer, whose bytes must be the two receipts
        // in order.
        docs.forEach { activity.printerController.startPrinting(it, false) }
        // a test print queued behind them goes to its own printer
        activity.printerController.testPrint(other)
        // ByteArray::plus joins the two receipts in the order they were queued.
        val expected = docs.map { PrinterDataMaker(380, 255, it).getPrintData(58).single() }.reduce(ByteArray::plus)
        // The test print lays out the controller's testPrintDocument HTML like any other page.
        val sample = PrinterDataMaker(380, 255, Jsoup.parse(activity.printerController.testPrintDocument)).getPrintData(58).single()
        // The test print was queued last, so once it has fully arrived, the two receipts ahead of
        // it are done too.
        waitFor { PrinterShadow.printed(other).size == sample.size }
        assertArrayEquals(expected, PrinterShadow.printed(printer))
        assertArrayEquals(sample, PrinterShadow.printed(other))
    }

    @Test
    fun aRowsTestPrintPrintsTheSampleReceiptOnThatPrinterAlone() {
        val printers = PrinterShadow.pairPrinters(2)
        // Opens printer settings, whose list shows the paired printers; idling the looper commits
        // the fragment.
        activity.printerController.openPrinterSettings()
        shadowOf(activity.mainLooper).idle()
        val row = activity.findViewById<RecyclerView>(R.id.rv_device).findViewHolderForAdapterPosition(0)!!.itemView
        // The row order isn't assumed; the printer is matched by the MAC address the row shows.
        val chosen = printers.single { it.address == row.findViewById<TextView>(R.id.tv_bluetooth_mac).text }
        // Tapping the row's test print sends the sample receipt to that device only.
        row.findViewById<TextView>(R.id.tv_test_print).performClick()
        waitFor { PrinterShadow.printed(chosen).isNotEmpty() }
        val sample = Jsoup.parse(activity.printerController.testPrintDocument)
        assertArrayEquals(PrinterDataMaker(380, 255, sample).getPrintData(58).single(), PrinterShadow.printed(chosen))
        assertEquals(0, PrinterShadow.printed(printers.single { it != chosen }).size)
    }

    private fun push(data: JSONObject) {
        // The shape of a push as the messaging service reads it: a title, a body and the action
        // data under additionalData, passed as a JSON string in the json extra.
        val json = JSONObject().put("title", "New order").put("body", "Order received").put("additionalData", data)
        // create followed by one startCommand delivers the push the way the system starts the
        // service.
        Robolectric.buildService(FaveBizMessagingService::class.java, Intent().putExtra("json", json.toString()))
            .create().startCommand(0, 1)
    }

    /**
     * The defaults match the tenant and outlet the auto-print test stores, so only an overridden
     * value makes a push foreign.
     */
    private fun autoPrint(url: String, tenant: String = "shop", outlet: Int = 3) =
        JSONObject().put("action", "auto_print").put("url", url).put("tenant_id", tenant).put("outlet_id", outlet)

    @Test
    fun anAutoPrintPushForThisOutletPlaysTheBuzzerAndPrintsItOnce() {
        val (printer) = PrinterShadow.pairPrinters(1)
        // No activity is built, so the selection is saved through the application context.
        BluetoothController(RuntimeEnvironment.getApplication()).selectedPrinter = arrayListOf(printer)
        val sharedPref = GlobalContext.get().get<SharedPref>()
        sharedPref.tenantID.set("shop")
        sharedPref.outletID.set(3)
        val buzzers = mutableListOf<ShadowMediaPlayer>()
        // Every media source is treated as playable, so the buzzer can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Collects each created player, to count the buzzers and check their state.
        ShadowMediaPlayer.setCreateListener { _, player -> buzzers.add(player) }

        val url = "${OrderPages.url}/orders/12"
        // A push for the stored tenant shop and outlet 3 with action auto_print plays the buzzer
        // and prints the url's page.
        push(autoPrint(url))
        waitFor { PrinterShadow.printed(printer).isNotEmpty() }
        assertEquals(ShadowMediaPlayer.State.STARTED, buzzers.single().state)
        assertArrayEquals(receipt(url), PrinterShadow.printed(printer))

        // ignored: the same url again, another tenant or outlet, another action, a missing key
        push(autoPrint(url))
        push(autoPrint("${OrderPages.url}/orders/13", tenant = "other"))
        push(autoPrint("${OrderPages.url}/orders/14", outlet = 4))
        push(autoPrint("${OrderPages.url}/orders/15").put("action", "new_order"))
        push(autoPrint("${OrderPages.url}/orders/16").apply { remove("tenant_id") })
        // Ignored pushes must leave no trace, so the test gives them a moment before checking.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // orderUrl holds the order URLs already handled, and only the first push's url is in it.
        assertEquals(setOf(url), sharedPref.orderUrl.get())
        // None of the ignored pushes created a player.
        assertEquals(1, buzzers.size)
        assertArrayEquals(receipt(url), PrinterShadow.printed(printer))
    }
}

/** Serves an order page for every path on this machine; the page names its path. */
object OrderPages {
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One context at the root handles every path.
        createContext("/") { exchange ->
            val html = "<html><body><table><tr><td>Order</td><td>${exchange.requestURI.path}</td></tr></table>" +
                "<table><tr><td>Latte<br>Hot</td><td>1</td><td>RM 9.00</td></tr></table></body></html>"
            // A length of 0 sends the body chunked; /missing gets status 404 with the same page.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, 0)
            // use closes the response body, which completes the exchange.
            exchange.responseBody.use { it.write(html.toByteArray()) }
        }
        // Runs when OrderPages is first used, so reading url the first time starts the server.
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
}
