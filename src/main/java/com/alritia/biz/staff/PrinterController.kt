package com.alritia.biz.staff

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alritia.biz.staff.controller.IPrinterController
import com.alritia.biz.staff.controller.PrinterException
import com.alritia.biz.staff.ui.SettingsFragment
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class PrinterController(private val context: Context): IPrinterController {

    private val bluetoothController = BluetoothController(context)

    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO

    /** mOutputStream is the stream the print data is written to **/
    lateinit var mOutputStream: OutputStream
    lateinit var mWriter: OutputStreamWriter
    private fun initWriter(outputStream: OutputStream) {
        mOutputStream = outputStream
        // Text written through mWriter is encoded as GBK.
        mWriter = OutputStreamWriter(mOutputStream, "GBK")
    }

    /** to receive error message thrown from PrinterController to handle UI action like Toast **/
    public var activityContext: Context? = null

    private val jobQueue = LinkedList<Document>() /** queue for documents to be printed **/
    private val isServiceQueue = LinkedList<Boolean>() /** isService flag for each queued document **/
    private val deviceQueue = LinkedList<ArrayList<BluetoothDevice>?>() /** printer of a queued test print, null for the selected printers **/

    /** HTML document used for test print **/
    val testPrintDocument =
        "<html><head></head><body>" +
                "<table><tbody>" +
                "<tr><td>Name</td><td>Print Test</td></tr>" +
                "<tr><td>Receipt ID</td><td>1234-5678</td></tr>" +
                "<tr><td>Order Type</td><td>Test Print</td></tr>" +
                "<tr><td>Table Number</td><td>1</td></tr>" +
                "</tbody></table>" +
                "<table><tbody>" +
                "<tr><td><h2>Item</h2></td><td><h2>Qty</h2></td><td><h2>Sub Total</h2></td></tr>" +
                "<tr><td>Apple\n\n\t\t\t\t\t\t<br></td><td>1</td><td>RM 1.0</td></tr>" +
                "</tbody></table>" +
                "<table><tbody>" +
                "<tr><td>Subtotal</td><td>RM 1.0</td></tr>" +
                "<tr><td>Total</td><td>RM 10.2</td></tr>" +
                "</tbody></table>" +
                "<table><tbody>" +
                "<tr><td>Your Fave :)</td></tr>" +
                "</tbody></table>" +
                "</body></html>"

    private fun printByteArray(bluetoothSocket: BluetoothSocket, data: List<ByteArray>) {
        val outputStream = bluetoothSocket.outputStream
        initWriter(outputStream)
        // Each chunk is flushed on its own. An IOException is logged and passed on to the caller,
        // and the remaining chunks are not sent.
        for(i in data) {
            try {
                mOutputStream.write(i)
                mOutputStream.flush()
            } catch (e: IOException) {
                Log.e("ERROR", e.message)
                throw e
            }
        }
    }

    override fun ableToPrint(): Boolean = isBluetoothAvailable()

    override fun readyToPrint(): Boolean {
        // check if existing printer(s) has been chosen
        bluetoothController.selectedPrinter?.let {
            if (it.isNotEmpty())
                return true // existing printer(s) available, return true
        }

        // With no printer chosen, the settings screen is opened so the user can select one before
        // retrying.
        openPrinterSettings()
        return false
    }

    override fun startPrinting(doc: Document, isService: Boolean) {
        jobQueue.add(doc)
        isServiceQueue.add(isService)
        deviceQueue.add(null)
        // The head of jobQueue is the job in progress; only the first enqueue starts the chain,
        // later jobs wait until executeRemainingPrinting pops the finished one.
        if (jobQueue.size == 1) {
            // Starting at size-1 walks the selected printers from last to first; the list must be
            // non-null here or the !! throws.
            printForOnePrinter(
                deviceSelected = bluetoothController.selectedPrinter!!,
                index = bluetoothController.selectedPrinter!!.size-1,
                doc = jobQueue.peek(),
                isService = isServiceQueue.peek(),
                arrayListOf()
            )
        }
    }

    private fun executeRemainingPrinting() {
        // The queues are popped together so each document stays paired with its isService flag
        // and printer.
        jobQueue.pop()
        isServiceQueue.pop()
        deviceQueue.pop()
        if (jobQueue.peek()!=null) {
            val devices = deviceQueue.peek() ?: bluetoothController.selectedPrinter!!
            printForOnePrinter(
                deviceSelected = devices,
                index = devices.size-1,
                doc = jobQueue.peek(),
                isService = isServiceQueue.peek(),
                arrayListOf()
            )
        }
    }

    /** recursive function that executes print command for selected printer(s)
     * Handle error messaging and executeRemainingPrinting
     * @param deviceSelected selected printer(s) to execute the print command
     * @param index iterator for each selected device to print
     **/
    private fun printForOnePrinter(
        deviceSelected: ArrayList<BluetoothDevice>,
        index: Int,
        doc: Document,
        isService: Boolean,
        errorThrown: ArrayList<PrinterException>
    ) {
        when {
            index > -1 -> {
                // The result is ignored; the call is made only so the user is prompted to turn
                // Bluetooth on.
                isBluetoothAvailable() /** trigger user to turn on Bluetooth if unable **/

                // Each printer is handled in its own coroutine on the main thread, and the next
                // printer is only started after this one's connect and write have finished, so
                // printers are served one at a time from the last index down to 0.
                uiScope.launch {
                    // Show toast connecting
                    Toast.makeText(context, "${deviceSelected[index].name} connecting...", Toast.LENGTH_SHORT).show()

                    // connect bluetooth
                    val socket = async(bgDispatcher) {
                        bluetoothController.connectDevice(device = deviceSelected[index])
                    }.await()

                    if (socket == null) {
                        errorThrown.add(PrinterException("${deviceSelected[index].name} disconnected"))
                        // A failed connection is recorded and the walk moves on to the next
                        // printer instead of stopping the job.
                        printForOnePrinter(deviceSelected, index-1, doc, isService, errorThrown)
                        return@launch
                    }

                    // print
                    try {
                        withContext(bgDispatcher) {
                            val printerDataMaker = PrinterDataMaker(
                                width = 380,
                                height = 255,
                                doc = doc
                            )
                            printByteArray(socket, printerDataMaker.getPrintData(type = 58))
                        }
                    }
                    catch (e: IOException) { errorThrown.add(PrinterException("${deviceSelected[index].name} failed to print")) }

                    // Recursion continues even after a print error so every selected printer gets
                    // the document before the collected errors are shown.
                    printForOnePrinter(deviceSelected, index-1, doc, isService, errorThrown)
                }
            }
            else -> {
                // Reached once index drops below 0, meaning every printer for this document has
                // been tried.
                var errorMsg = ""
                for (e in errorThrown) { errorMsg += e.message+"\n" }
                if (errorMsg.isNotEmpty()) {
                    // The dialog needs an activity; with no activityContext set, the messages fall
                    // back to a toast on the plain context.
                    activityContext?.apply { showAlertDialog(R.string.error_printing, errorMsg) }
                        ?: Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                }

                // Must run after each document so the queue advances; skipping it would leave the
                // head in place and block every later job.
                executeRemainingPrinting()
            }
        }
    }

    public fun testPrint(deviceSelected: BluetoothDevice) {
        val document = Jsoup.parse(testPrintDocument)
        jobQueue.add(document)
        isServiceQueue.add(false)
        deviceQueue.add(arrayListOf(deviceSelected))
        // Test prints share the queue with normal jobs, so a test print waits behind any job
        // already in progress and is then sent to deviceSelected alone.
        if (jobQueue.size == 1) {
            printForOnePrinter(
                deviceSelected = arrayListOf(deviceSelected),
                index = 0,
                doc = jobQueue.peek(),
                isService = isServiceQueue.peek(),
                arrayListOf()
            )
        }
    }

    /** checks whether is Bluetooth is available or not **/
    private fun isBluetoothAvailable(): Boolean {
        return if (bluetoothController.isBluetoothOn()) {
            true
        } else {
            // The prompt needs an Activity, so it is skipped when activityContext is null.
            activityContext?.let { bluetoothController.openBluetooth(it as Activity) }
            false
        }
    }

    /** Open printer settings **/
    override fun openPrinterSettings() {
        val fragment = SettingsFragment()
        // activityContext must be an AppCompatActivity here, or the cast throws.
        val transaction = (activityContext as AppCompatActivity).supportFragmentManager.beginTransaction()
        transaction.add(android.R.id.content, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

}
