package com.alritia.biz.staff

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Receipt printers for the tests. Robolectric's device shadow hands every device one shared
 * socket; here each connection gets its own, what is written to it is kept per printer, an
 * unreachable printer's socket refuses to connect, and a failing printer's socket refuses writes.
 */
@Implements(BluetoothDevice::class)
class PrinterShadow : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    public override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        if (device.address in unreachable) socket.close()
        shadowOf(socket).setOutputStream(Received(device.address))
        return socket
    }

    private class Received(val address: String) : PipedOutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) =
            if (address in failing) throw IOException("broken pipe") else received.getOrPut(address) { ByteArrayOutputStream() }.write(b, off, len)

        override fun flush() {}
    }

    companion object {
        val received = ConcurrentHashMap<String, ByteArrayOutputStream>()
        val unreachable = mutableSetOf<String>()
        val failing = mutableSetOf<String>()

        fun printed(device: BluetoothDevice): ByteArray = received[device.address]?.toByteArray() ?: ByteArray(0)

        /** Turns Bluetooth on with these paired printers (imaging class), named P1, P2, … */
        fun pairPrinters(count: Int): List<BluetoothDevice> {
            received.clear()
            unreachable.clear()
            failing.clear()
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val printers = (1..count).map { i ->
                adapter.getRemoteDevice("00:11:22:33:44:0$i").also {
                    shadowOf(it).setName("P$i")
                    shadowOf(it).setBluetoothClass(BluetoothClass(BluetoothClass.Device.Major.IMAGING))
                }
            }
            shadowOf(adapter).setBondedDevices(printers.toSet())
            shadowOf(adapter).setEnabled(true)
            return printers
        }
    }
}
