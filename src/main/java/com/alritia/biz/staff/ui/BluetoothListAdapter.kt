/*
 * Lists Bluetooth devices with the item_bluetooth_list layout, showing each device's name and its
 * address on a second line.
 */
package com.alritia.biz.staff.ui

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import com.alritia.biz.staff.R

class BluetoothListAdapter(

    context: Context,
    val arrayBluetoothDevice: Array<BluetoothDevice>

) : ArrayAdapter<BluetoothDevice?>(
    context,
    R.layout.item_bluetooth_list,
    arrayBluetoothDevice
) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // The base adapter has already bound text1, and this replaces that text. For example, name
        // P1 and address AA:BB give "P1 \nAA:BB".
        view.findViewById<CheckedTextView>(android.R.id.text1)?.text = arrayBluetoothDevice[position].name + " \n" +arrayBluetoothDevice[position].address

        return view
    }

}
