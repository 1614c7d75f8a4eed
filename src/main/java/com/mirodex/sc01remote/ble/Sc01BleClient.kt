/*
 * Runs one Bluetooth LE GATT link to a device chosen by address and reports its progress through a
 * StateFlow. connect closes any earlier link, then the callback drives a fixed chain: connection,
 * a 200-byte MTU request, service discovery, finding the write and notify characteristics, and
 * enabling notifications through the CCCD descriptor. Each step updates the link state. Incoming
 * notifications go to onNotify and diagnostic lines go to onLog. The gatt handle and
 * characteristic fields are shared by the caller-side methods and the callback, and are cleared on
 * disconnect.
 */
package com.mirodex.sc01remote.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Sc01BleClient(context: Context) {

    private val appContext = context.applicationContext
    /**
     * connect and disconnect replace this with a fresh GattLinkState, resetting every other field
     * to its defaults, while the setup steps use copy so that earlier values such as connected and
     * mtu carry forward.
     */
    private val linkState = MutableStateFlow(GattLinkState())
    val link: StateFlow<GattLinkState> = linkState

    var onNotify: ((ByteArray) -> Unit)? = null
    var onLog: ((String) -> Unit)? = null

    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null

    /**
     * Holds at most one pending write waiter, which onCharacteristicWrite completes.
     */
    private var writeWait: CompletableDeferred<Boolean>? = null
    private val writeLock = Any()

    @SuppressLint("MissingPermission")
    fun connect(address: String) {
        // Closing first means a repeated connect never leaves the earlier BluetoothGatt open, and
        // Disconnected is published before Connecting.
        disconnectAndClose()
        // If there is no manager or adapter, this returns silently and the state stays
        // Disconnected.
        val man = appContext.getSystemService(BluetoothManager::class.java) ?: return
        val adapter = man.adapter ?: return
        val device = adapter.getRemoteDevice(address)
        log("connect $address")
        linkState.value = GattLinkState(linkMessage = "Connecting $address")
        // The handle stored here lets the disconnect callback tell the current link from a
        // replaced one.
        gatt = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    @SuppressLint("MissingPermission")
    fun disconnectAndClose() {
        val g = gatt
        // The fields are cleared before disconnecting, so writeNoResponse returns false at once
        // instead of using a closing handle.
        gatt = null
        writeChar = null
        notifyChar = null
        if (g != null) {
            log("disconnectAndClose")
            g.disconnect()
            g.close()
        }
        linkState.value = GattLinkState(linkMessage = "Disconnected")
    }

    @SuppressLint("MissingPermission")
    fun writeNoResponse(payload: ByteArray): Boolean {
        val g = gatt ?: return false
        val w = writeChar ?: return false
        // On API 33 and above, the returned status code is compared with GATT_SUCCESS. Below that,
        // the type and value are set on the characteristic object and the deprecated call's
        // boolean is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(w, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            w.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            @Suppress("DEPRECATION")
            w.value = payload
            @Suppress("DEPRECATION")
            g.writeCharacteristic(w)
        }
    }

    suspend fun writeNoResponseWait(payload: ByteArray, timeoutMs: Long = 400): Boolean {
        val def = CompletableDeferred<Boolean>()
        // The waiter is registered before the write starts, so a callback on another thread cannot
        // arrive before there is something to complete.
        synchronized(writeLock) { writeWait = def }
        val started = writeNoResponse(payload)
        if (!started) {
            synchronized(writeLock) { writeWait = null }
            return false
        }
        return try {
            // This resolves to true only when the callback reports GATT_SUCCESS, and to false for
            // any other status.
            withTimeout(timeoutMs) { def.await() }
        } catch (_: TimeoutCancellationException) {
            // A timeout while waiting for the write callback still counts as sent.
            true
        } finally {
            // The waiter is cleared on every path, so a callback that arrives late finds nothing
            // to complete.
            synchronized(writeLock) { writeWait = null }
        }
    }

    @SuppressLint("MissingPermission")
    private fun writeCccd(g: BluetoothGatt, cccd: BluetoothGattDescriptor): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return g.writeDescriptor(
                cccd,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
            ) == BluetoothGatt.GATT_SUCCESS
        }
        @Suppress("DEPRECATION")
        run {
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            return g.writeDescriptor(cccd)
        }
    }

    @SuppressLint("MissingPermission")
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    log("GATT connected, request MTU 200")
                    linkState.value = GattLinkState(
                        connected = true,
                        linkMessage = "Connected, requesting MTU",
                    )
                    // Setup continues from onMtuChanged, which starts service discovery.
                    g.requestMtu(200)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    log("GATT disconnected status=$status")
                    writeChar = null
                    notifyChar = null
                    linkState.value = GattLinkState(linkMessage = "Disconnected")
                    // The handle that reported the disconnect is closed even when it belongs to a
                    // replaced link.
                    g.close()
                    // Only the current link's handle is cleared. A late disconnect from an older
                    // handle leaves a newer connection in place.
                    if (gatt === g) gatt = null
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            log("MTU $mtu status=$status")
            // The reported MTU is stored and discovery starts whatever the status.
            linkState.value = linkState.value.copy(
                mtu = mtu,
                linkMessage = "MTU $mtu, discovering",
            )
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svc = g.getService(Sc01Uuids.SERVICE)
            if (svc == null) {
                log("service 0xABF0 missing")
                linkState.value = linkState.value.copy(linkMessage = "Connected, 0xABF0 missing")
                return
            }
            // The fields are set before any check, so writes work as soon as the write
            // characteristic exists, even if notification setup fails below.
            writeChar = svc.getCharacteristic(Sc01Uuids.WRITE)
            notifyChar = svc.getCharacteristic(Sc01Uuids.NOTIFY)
            val w = writeChar
            val n = notifyChar
            if (w == null || n == null) {
                log("chars write=${w != null} notify=${n != null}")
                linkState.value = linkState.value.copy(
                    writeOk = w != null,
                    notifyOk = false,
                    linkMessage = "Connected. write ${if (w != null) "OK" else "MISSING"}, notify ${if (n != null) "OK" else "MISSING"}",
                )
                return
            }
            // This enables notifications only on the local side. The remote device is told through
            // the CCCD write below.
            g.setCharacteristicNotification(n, true)
            val cccd = n.getDescriptor(Sc01Uuids.CCCD)
            if (cccd == null) {
                log("CCCD missing")
                linkState.value = linkState.value.copy(
                    writeOk = true,
                    notifyOk = false,
                    linkMessage = "Connected. write OK, notify CCCD missing",
                )
                return
            }
            val ok = writeCccd(g, cccd)
            // This reports only whether the write was submitted. notifyOk is set later, in
            // onDescriptorWrite.
            log("CCCD notify enable submitted=$ok")
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            // This class writes only the CCCD, so the status of any descriptor write is taken as
            // the result of enabling notifications.
            val notifyOn = status == BluetoothGatt.GATT_SUCCESS
            log("CCCD write status=$status")
            linkState.value = linkState.value.copy(
                notifyOk = notifyOn,
                writeOk = writeChar != null,
                linkMessage = if (notifyOn) {
                    "Connected. write OK, notify OK"
                } else {
                    "Connected. write OK, notify fail $status"
                },
            )
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            onNotify?.invoke(value)
        }

        @Deprecated("Used below API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The guard keeps this overload from delivering on API 33 and above, where the
            // value-carrying overload handles notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            // A null value is dropped and not delivered.
            onNotify?.invoke(characteristic.value ?: return)
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // The waiter is read under the lock and completed outside it. When no waiter is set,
            // or it has already completed, the callback changes nothing.
            val wait = synchronized(writeLock) { writeWait }
            wait?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
    }

    private fun log(line: String) {
        onLog?.invoke(line)
    }
}
