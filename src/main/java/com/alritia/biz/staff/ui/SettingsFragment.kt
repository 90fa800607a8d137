/*
 * Shows a settings screen where staff pick the outlet's print mode and a paired Bluetooth printer.
 * When a tenant ID and outlet ID are set, it loads the print mode from FoodOrderingAPI into two
 * radio buttons and saves it on demand. Without them, the radios are disabled and saving only
 * stores the printer choice. The printer list lives in one shared list that the adapter reads; it
 * is refilled on resume and whenever the Bluetooth receiver, registered in onStart and removed in
 * onStop, reports Bluetooth turning on.
 */
package com.alritia.biz.staff.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alritia.biz.staff.BluetoothController
import com.alritia.biz.staff.PrinterController
import com.alritia.biz.staff.R
import com.alritia.biz.staff.SharedPref
import com.alritia.biz.staff.api.FoodOrderingAPI
import com.alritia.biz.staff.api.request.PrintModeRequest
import com.alritia.biz.staff.createProgressDialog
import com.alritia.biz.staff.service.BluetoothListener
import com.alritia.biz.staff.service.BluetoothReceiver
import com.alritia.biz.staff.showAlertDialog
import com.onesignal.OneSignal
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.android.ext.android.inject

class SettingsFragment : Fragment() {

    private val foodOrderingAPI: FoodOrderingAPI by inject()
    private val sharedPref: SharedPref by inject()
    private val printerController: PrinterController by inject()

    private lateinit var bluetoothController: BluetoothController

    /**
     * This runs when the fragment object is constructed, which resolves the injected SharedPref at
     * that point; a null stored tenant ID throws here, before any view exists.
     */
    private val tenantID: String = sharedPref.tenantID.get()!!
    private val outletID: Int = sharedPref.outletID.get()!!

    /**
     * This same list instance is passed to the adapter, so populateRvData changes it in place
     * rather than replacing it.
     */
    private val pairedPrinter = arrayListOf<BluetoothDevice>()

    /**
     * The adapter is built at construction and holds the printer selection that the save button
     * later copies into bluetoothController.
     */
    private val rvAdapter = PrinterListAdapter(pairedPrinter, printerController)

    /**
     * A single receiver is kept for the fragment's lifetime; each onStart gives it a new listener
     * and registers it, and each onStop unregisters it.
     */
    private val bluetoothReceiver = BluetoothReceiver()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    fragmentManager?.popBackStack()
                }
            })

        // Long press on the toolbar shows the app version
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // Only NameNotFoundException is caught; any other exception from these calls
                    // propagates out of the click handler.
                    try {
                        // The push user id is read but not used
                        OneSignal.getPermissionSubscriptionState().subscriptionStatus.userId
                        val context = context
                        val packageManager = context?.packageManager
                        var packageInfo: PackageInfo? = null
                        // If the fragment is detached, packageInfo stays null and the toast shows
                        // "null" for both the version name and the version code.
                        if (context != null && packageManager != null) {
                            packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                        }
                        Toast.makeText(
                            context,
                            "Version ${packageInfo?.versionName} ${packageInfo?.versionCode} ",
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                    return true
                }
            })

        // bluetoothController is assigned here, before onResume and initView's click handlers use
        // it, because the lateinit field would throw if read earlier.
        bluetoothController = BluetoothController(context!!)
        val progress = context!!.createProgressDialog()
        // An empty tenant ID or an outlet ID of 0 means print mode cannot be fetched or saved; the
        // save button tests the same condition.
        if (tenantID.isEmpty() || outletID == 0) {
            requireView().findViewById<RadioButton>(R.id.radio_autoprint).isEnabled = false
            requireView().findViewById<RadioButton>(R.id.radio_manual).isEnabled = false
            requireView().findViewById<TextView>(R.id.tv_desc).visibility = View.VISIBLE
        } else {
            // The progress dialog opens on subscription and is dismissed on both success and
            // error, so it never stays open after the call ends.
            foodOrderingAPI.getOutletPrintMode(outletID, tenantID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { progress.show() }
                .subscribe({ resp ->
                    progress.dismiss()
                    // Both radios are set from the same flag, so exactly one ends up checked:
                    // auto_print true checks autoprint, and false checks manual.
                    requireView().findViewById<RadioButton>(R.id.radio_autoprint).isChecked =
                        resp.data.auto_print
                    requireView().findViewById<RadioButton>(R.id.radio_manual).isChecked =
                        !resp.data.auto_print
                }, { _ ->
                    progress.dismiss()
                    context?.showAlertDialog(
                        "Print Mode Load Failed",
                        "Something went wrong, please try again later."
                    )
                })
        }
        // initView runs right away, without waiting for the print mode request, so the printer
        // list and buttons work while it loads.
        initView()
    }

    /**
     * Connects the RecyclerView to the shared adapter and sets up the Bluetooth, save and
     * add-printer buttons.
     */
    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rv_device).apply {
            layoutManager = LinearLayoutManager(this@SettingsFragment.context)
            adapter = rvAdapter
        }

        requireView().findViewById<Button>(R.id.btn_bluetooth_on)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    bluetoothController.openBluetooth(activity!!)
                }
            })

        requireView().findViewById<Button>(R.id.btn_save)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    var progress = context!!.createProgressDialog()
                    // The adapter's selection goes to the controller before the branch, so it is
                    // applied even when the print mode update later fails.
                    bluetoothController.selectedPrinter = rvAdapter.selectedPrinter
                    if (tenantID.isEmpty() || outletID == 0) {
                        Toast.makeText(context, "Settings Saved", Toast.LENGTH_SHORT).show()
                        fragmentManager?.popBackStack()
                    } else {
                        foodOrderingAPI.updateOutletPrintMode(
                            outletID,
                            tenantID,
                            PrintModeRequest(requireView().findViewById<RadioButton>(R.id.radio_autoprint).isChecked)
                        )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe { progress.show() }
                            .subscribe({
                                // On success the screen closes; on error (below) it stays open
                                // with an alert so the user can retry.
                                progress.dismiss()
                                Toast.makeText(context, "Settings Saved", Toast.LENGTH_SHORT).show()
                                fragmentManager?.popBackStack()
                            }, {
                                progress.dismiss()
                                context?.let { context ->
                                    context.showAlertDialog(
                                        "Print Mode Update Failed",
                                        "Something went wrong, please try again later."
                                    )
                                }
                            })
                    }

                }
            })

        requireView().findViewById<Button>(R.id.btn_add_printer)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    bluetoothController.pairNewDevice(context!!)
                }
            })

    }

    /**
     * When Bluetooth is off, the list is left as it was and the empty-state layout covers it.
     */
    override fun onResume() {
        super.onResume()

        if (bluetoothController.isBluetoothOn()) {
            populateRvData()
            requireView().findViewById<LinearLayout>(R.id.ll_empty_state).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_empty_state).visibility = View.VISIBLE
        }
    }

    /**
     * Reads the controller's current selection before refilling the list, then passes it to the
     * adapter so the highlighted printer survives the reload.
     */
    private fun populateRvData() {
        pairedPrinter.clear()
        val selectedPrinter = bluetoothController.selectedPrinter
        pairedPrinter.addAll(bluetoothController.getPairedPrinterDevices())
        rvAdapter.setSelected(selectedPrinter)
    }

    override fun onStart() {
        super.onStart()
        registerReceiver()
    }

    override fun onStop() {
        super.onStop()
        context?.unregisterReceiver(bluetoothReceiver)
    }

    private fun registerReceiver() {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

        // The listener calls requireView, so it relies on the receiver being active only between
        // onStart and onStop, while the view exists.
        bluetoothReceiver.setBluetoothListener(object : BluetoothListener {
            override fun turnOn() {
                requireView().findViewById<LinearLayout>(R.id.ll_empty_state).visibility = View.GONE
                populateRvData()
            }

            // Turning off only shows the empty state; the stale printer list stays in the adapter
            // until the next refill.
            override fun turnOff() {
                requireView().findViewById<LinearLayout>(R.id.ll_empty_state).visibility =
                    View.VISIBLE
            }
        })

        // If the fragment has no context, the receiver is not registered and no Bluetooth state
        // changes reach the listener.
        context?.registerReceiver(bluetoothReceiver, filter)
    }

}
