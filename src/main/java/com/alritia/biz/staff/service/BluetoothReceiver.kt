/*
 * Forwards adapter state broadcasts to one optional listener set through setBluetoothListener.
 * Only the final ON and OFF states reach it. Any other action or state does nothing, and so does
 * an unset listener; a missing extra reads as ERROR and is dropped the same way.
 */
package com.alritia.biz.staff.service

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Passes the adapter turning on or off to the listener.
 */
class BluetoothReceiver : BroadcastReceiver() {
    private var listener: BluetoothListener? = null

    fun setBluetoothListener(listener: BluetoothListener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> listener?.turnOn()
            BluetoothAdapter.STATE_OFF -> listener?.turnOff()
        }
    }
}
