/*
 * Exercises the printer settings screen that openPrinterSettings shows. It covers the print mode
 * loaded from and saved to the stub API, the list of paired printers with the saved ones ticked,
 * the Bluetooth empty state and the toolbar actions. Tests log in by writing tenant and outlet
 * straight to shared preferences. The stub API's printModes map, keyed as tenant/outlet, both
 * seeds and records the mode. Requests to the stub finish off the main thread, so tests wait on
 * the view or a dialog, and a tenant containing a slash makes the stub answer 404 for the error
 * paths.
 */
package com.alritia.biz.staff

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.alritia.biz.staff.ui.BluetoothListAdapter
import com.alritia.biz.staff.ui.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * LocalApp points the API at the stub and PrinterShadow supplies the printers. The tall screen
 * leaves room for every list row, which rows needs because it reads a holder for each position.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LocalApp::class, shadows = [PrinterShadow::class], qualifiers = "h1000dp")
class SettingsFragmentTest {
    /**
     * Built on first use, after each test has paired its printers.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Sets tenant and outlet directly in shared preferences, where the screen reads them.
     */
    private fun login(tenant: String, outlet: Int) {
        activity.sharedPref.tenantID.set(tenant)
        activity.sharedPref.outletID.set(outlet)
    }

    /** Opens printer settings as the menu does. */
    private fun open(): View {
        activity.printerController.openPrinterSettings()
        // The fragment transaction commits on the main looper, so the looper is idled before the
        // fragment is looked up.
        shadowOf(activity.mainLooper).idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single().requireView()
    }

    /**
     * Null when no dialog has been shown or the dialog has no title.
     */
    private fun dialogTitle() =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    private fun isOpen() = activity.supportFragmentManager.fragments.any { it is SettingsFragment }

    /**
     * One item view per adapter position; fails if any position has no laid-out holder.
     */
    private fun rows(view: View) = view.findViewById<RecyclerView>(R.id.rv_device).let { list ->
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Exactly one row must carry this name.
     */
    private fun row(view: View, name: String) = rows(view).single { it.findViewById<TextView>(R.id.tv_bluetooth_name).text == name }

    @Test
    fun showsTheStoredPrintModeAndThePairedPrintersWithTheSavedOnesTicked() {
        val (first, second) = PrinterShadow.pairPrinters(2)
        val headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99")
        // A bonded device of audio class that must stay out of the list, which shows only the
        // imaging-class printers.
        shadowOf(headset).setBluetoothClass(BluetoothClass(BluetoothClass.Device.Major.AUDIO_VIDEO))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(first, second, headset))
        // Only P2 is saved, so only its box should be ticked.
        BluetoothController(activity).selectedPrinter = arrayListOf(second)
        // The stub answers the mode load for shop-s/5 with auto print on.
        LocalApp.api.printModes["shop-s/5"] = true
        login("shop-s", 5)

        val view = open()
        // The mode arrives from the API after the screen opens, so the radio is polled.
        waitFor { view.findViewById<RadioButton>(R.id.radio_autoprint).isChecked }
        assertFalse(view.findViewById<RadioButton>(R.id.radio_manual).isChecked)
        // With tenant and outlet set the description stays hidden, and with Bluetooth on so does
        // the empty state.
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_desc).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.ll_empty_state).visibility)
        // Sorted because the list order isn't fixed.
        assertEquals(listOf("P1", "P2"), rows(view).map { it.findViewById<TextView>(R.id.tv_bluetooth_name).text.toString() }.sorted())
        assertFalse(row(view, "P1").findViewById<CheckBox>(R.id.cb_enabled).isChecked)
        assertTrue(row(view, "P2").findViewById<CheckBox>(R.id.cb_enabled).isChecked)
        assertEquals(second.address, row(view, "P2").findViewById<TextView>(R.id.tv_bluetooth_mac).text)
    }

    @Test
    fun withoutTenantAndOutletTheModeIsDisabledAndSaveStoresThePrintersAndCloses() {
        // Nothing is logged in, so the mode controls start disabled and the description shows.
        val (first) = PrinterShadow.pairPrinters(2)
        val view = open()
        assertFalse(view.findViewById<RadioButton>(R.id.radio_autoprint).isEnabled)
        assertFalse(view.findViewById<RadioButton>(R.id.radio_manual).isEnabled)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_desc).visibility)

        // Ticks P1, which was not saved before.
        row(view, "P1").findViewById<CheckBox>(R.id.cb_enabled).performClick()
        view.findViewById<View>(R.id.btn_save).performClick()
        shadowOf(activity.mainLooper).idle()
        // Save confirms with a toast, closes the screen and stores the ticked printers.
        assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast())
        assertFalse(isOpen())
        assertEquals(listOf(first), BluetoothController(activity).selectedPrinter)
    }

    @Test
    fun saveSendsTheChosenModeThenCloses() {
        PrinterShadow.pairPrinters(1)
        // Seeds the stored mode as auto print, so switching to manual is a real change.
        LocalApp.api.printModes["shop-m/6"] = true
        login("shop-m", 6)
        val view = open()
        waitFor { view.findViewById<RadioButton>(R.id.radio_autoprint).isChecked }
        view.findViewById<RadioButton>(R.id.radio_manual).performClick()
        view.findViewById<View>(R.id.btn_save).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Settings Saved" }
        // Save sent manual, which the stub recorded as false.
        assertEquals(false, LocalApp.api.printModes["shop-m/6"])
        assertFalse(isOpen())
    }

    @Test
    fun aFailedModeUpdateShowsTheDialogAndTheScreenStays() {
        PrinterShadow.pairPrinters(1)
        // a tenant the server can't route answers 404
        login("shop/f", 6)
        val view = open()
        // so does loading the mode
        waitFor { dialogTitle() == "Print Mode Load Failed" }
        // Save still attempts the update, which also fails and shows its own dialog.
        view.findViewById<View>(R.id.btn_save).performClick()
        waitFor { dialogTitle() == "Print Mode Update Failed" }
        assertEquals("Something went wrong, please try again later.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        // A failed update keeps the screen open, unlike a successful save.
        assertTrue(isOpen())
    }

    @Test
    fun theEmptyStateShowsWhileBluetoothIsOffAndFollowsItsChanges() {
        val (first) = PrinterShadow.pairPrinters(1)
        // Bluetooth is off before the screen opens, so the screen starts in the empty state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val view = open()
        val emptyState = view.findViewById<View>(R.id.ll_empty_state)
        assertEquals(View.VISIBLE, emptyState.visibility)
        view.findViewById<View>(R.id.btn_bluetooth_on).performClick()
        // The empty state's button asks the system to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)

        for ((state, visibility) in listOf(BluetoothAdapter.STATE_ON to View.GONE, BluetoothAdapter.STATE_OFF to View.VISIBLE)) {
            // The adapter state is set to agree with the broadcast that follows, as a real change
            // would.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON)
            // Delivered on the main looper, which is idled before the empty state is checked.
            activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
            shadowOf(activity.mainLooper).idle()
            assertEquals(visibility, emptyState.visibility)
        }
        // After the loop Bluetooth is off, yet the list still holds the one paired printer.
        assertEquals(first.address, rows(view).single().findViewById<TextView>(R.id.tv_bluetooth_mac).text)
    }

    @Test
    fun addPrinterOpensBluetoothSettingsLongPressShowsTheVersionAndBackCloses() {
        PrinterShadow.pairPrinters(1)
        val view = open()
        view.findViewById<View>(R.id.btn_add_printer).performClick()
        // Adding a printer hands off to the system Bluetooth settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.performLongClick()
        // A long press on the toolbar shows the version as a toast, in exactly this text.
        assertEquals("Version 1.0.7 7 ", ShadowToast.getTextOfLatestToast())
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        // Idled after a click on the navigation button, the toolbar's only ImageButton, so the
        // screen finishes closing.
        shadowOf(activity.mainLooper).idle()
        assertFalse(isOpen())
    }

    @Test
    fun bluetoothListRowsShowNameAndMac() {
        val (printer) = PrinterShadow.pairPrinters(1)
        // Uses the adapter directly with a null convertView, so it creates a fresh row.
        val row = BluetoothListAdapter(activity, arrayOf(printer)).getView(0, null, FrameLayout(activity))
        // The row's one text view shows the name, a space, a line break and the MAC.
        assertEquals("P1 \n00:11:22:33:44:01", row.findViewById<CheckedTextView>(android.R.id.text1).text)
    }
}
