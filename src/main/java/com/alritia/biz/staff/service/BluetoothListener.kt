/*
 * Callback contract for reacting to Bluetooth being turned on or off.
 */
package com.alritia.biz.staff.service

interface BluetoothListener {
    fun turnOn()
    fun turnOff()
}
