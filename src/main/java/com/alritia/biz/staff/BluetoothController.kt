/*
 * Wraps the default Bluetooth adapter for printing: it reports whether Bluetooth is on and lists
 * bonded devices, optionally filtered by major device class. It keeps a chosen set of printers,
 * saved as a string set of MAC addresses in the default shared preferences and rebuilt from the
 * bonded devices on read. connectDevice opens an RFCOMM socket and holds at most one in the socket
 * field, closing the previous one first. Enabling Bluetooth and pairing are handed to system
 * screens through intents.
 */
package com.alritia.biz.staff

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.provider.Settings

import java.io.IOException
import java.util.UUID

class BluetoothController(val context: Context) {
    private val UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private var socket: BluetoothSocket? = null

    /**
     * Preference key under which the selected printers' addresses are saved as a string set.
     */
    val SHARED_PREF_PRINTER_DEFAULT_MAC: String = "SHARED_PREF_PRINTERS_DEFAULT_MAC"

    var pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun isBluetoothOn(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled)
    }

    /**
     * Copies the adapter's bonded set into a new list in the set's iteration order; with nothing
     * bonded the list is empty.
     */
    fun getPairedDevices(): List<BluetoothDevice> {
        val result = mutableListOf<BluetoothDevice>()
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        val pairedDevices = bluetoothAdapter.bondedDevices
        if (pairedDevices.size > 0) {
            for (device in pairedDevices) {
                result.add(device)
            }
        }
        return result
    }

    fun getPairedPrinterDevices(): List<BluetoothDevice> {
        return getSpecificDevice(BluetoothClass.Device.Major.IMAGING)
    }

    /**
     * Compares only the major class, so every bonded device whose major class equals deviceClass
     * is kept, whatever its minor class.
     */
    fun getSpecificDevice(deviceClass: Int): List<BluetoothDevice> {
        val pairedDevices = getPairedDevices()
        val result = mutableListOf<BluetoothDevice>()
        for (device in pairedDevices) {
            if (device.bluetoothClass.majorDeviceClass == deviceClass) {
                result.add(device)
            }
        }
        return result
    }

    fun openBluetooth(activity: Activity) {
        val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // The user's answer comes back through the activity's onActivityResult under request code
        // 666.
        activity.startActivityForResult(enableBluetooth, 666)
    }

    /**
     * Getter: while field is null and the saved set is non-empty, it returns the bonded devices
     * whose address is in that set. Saved addresses no longer bonded are dropped. The rebuilt list
     * is not stored in field, so each such read repeats the lookup. With an empty saved set it
     * returns field, which is null.
     */
    var selectedPrinter : ArrayList<BluetoothDevice>? = null
        get() {
            if (field == null) {
                // Retrieve saved printer
                pref.getStringSet(SHARED_PREF_PRINTER_DEFAULT_MAC, hashSetOf())?.let { macArray ->
                    if (macArray.isNotEmpty()) {
                        val result = arrayListOf<BluetoothDevice>()
                        val printers = getPairedDevices()
                        for (printer in printers) {
                            if (macArray.contains(printer.address)) {
                                result.add(printer)
                            }
                        }
                        return result
                    }
                }
            }
            return field
        }
        set(value) {
            // Assigning null leaves the saved addresses untouched, so a later read rebuilds the
            // list from them. Duplicate addresses collapse in the hash set.
            value?.let { printerArray ->
                val edit = pref.edit()
                val address = hashSetOf<String>()
                for (printer in printerArray) {
                    address.add(printer.address)
                }
                edit.putStringSet(SHARED_PREF_PRINTER_DEFAULT_MAC, address)
                edit.apply()
            }
            field = value
        }

    /**
     * Returns a connected socket, or null if creating or connecting fails. A failed close of the
     * previous socket is only printed and does not stop the new attempt.
     */
    fun connectDevice(device: BluetoothDevice) : BluetoothSocket? {
        socket?.let {
            try {
                it.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(UUID_SPP)
            // connect() blocks the calling thread until the link is up or an IOException is
            // thrown.
            socket!!.connect()
        } catch (e: IOException) {
            // 未能连接上的时候的处理
            try {
                socket!!.close()
            } catch (e1: IOException) {

            }
            return null
        }
        return socket
    }

    /**
     * Pairing happens in the system settings screen; devices bonded there show up in later
     * getPairedDevices calls.
     */
    fun pairNewDevice(context: Context) {
        context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }
}
