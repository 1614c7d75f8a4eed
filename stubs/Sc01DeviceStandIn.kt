/*
 * STAND-IN, not part of the app: the SC01 display board (with its MEG controller behind it) is a
 * BLE peripheral that can't be had here. This plays the peripheral side on Robolectric's Bluetooth
 * shadows: it advertises through the app's scan callback, offers service 0xABF0 (write 0xABF1,
 * notify 0xABF2 with its CCCD), records every write and answers as the device would, computed
 * from what it got. Replies are posted to the main looper.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mirodex.sc01remote.ble.Sc01Uuids
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf

class Sc01DeviceStandIn(
    context: Context,
    val address: String = "24:0A:C4:5C:01:01",
    val name: String = "MEG-SC01",
) {
    val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    /** Every write the app made, in order. */
    val writes = mutableListOf<ByteArray>()
    /** While true the device takes writes but answers nothing. */
    var silent = false

    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val notifyChar = BluetoothGattCharacteristic(Sc01Uuids.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        .apply { addDescriptor(BluetoothGattDescriptor(Sc01Uuids.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val line = StringBuilder()
    private val flash = ByteArrayOutputStream()
    private var ota: ByteArrayOutputStream? = null
    private var otaSize = 0
    private var otaCrc = 0L

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { g -> accept(g) }
    }

    /** Reports one advert (name and 0xABF0) to every scan callback the app has registered. */
    fun advertise() = advertise(adapter, device, advert(name, withService = true))

    /** The text lines that the app wrote, without their line ends. */
    fun lines(): List<String> = writes.filter { !(it.size == 1 && it[0] == Sc01Uuids.PING_BYTE) }
        .joinToString("") { String(it, Charsets.ISO_8859_1) }.split('\n').filter { it.isNotEmpty() }

    fun sendLine(text: String) = notify((text + "\r\n").toByteArray(Charsets.ISO_8859_1))

    fun notify(bytes: ByteArray, delayMs: Long = 0) {
        main.postDelayed({ gatt?.let { g -> app?.onCharacteristicChanged(g, notifyChar, bytes) } }, delayMs)
    }

    fun dropLink() = main.post { gatt?.let { shadowOf(it).notifyDisconnection(address) } }

    private fun accept(g: BluetoothGatt) {
        val service = BluetoothGattService(Sc01Uuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                Sc01Uuids.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            ),
        )
        service.addCharacteristic(notifyChar)
        shadowOf(g).addDiscoverableService(service)
        shadowOf(g).allowCharacteristicNotification(notifyChar)
        main.post {
            gatt = g
            app = shadowOf(g).gattCallback
            shadowOf(g).setGattCallback(Wrapper(app!!))
            shadowOf(g).notifyConnection(address)
        }
    }

    private fun received(bytes: ByteArray) {
        writes += bytes
        if (silent) return
        val image = ota
        if (image != null) return otaChunk(image, bytes)
        if (bytes.size == 1 && bytes[0] == Sc01Uuids.PING_BYTE) return notify(byteArrayOf(Sc01Uuids.ACK_BYTE))
        line.append(String(bytes, Charsets.ISO_8859_1))
        while (true) {
            val end = line.indexOf("\n").takeIf { it >= 0 } ?: break
            val text = line.substring(0, end).trim()
            line.delete(0, end + 1)
            answer(text)
        }
    }

    private fun answer(text: String) {
        val args = text.split(' ')
        fun arg(prefix: String) = args.drop(1).firstOrNull { it.startsWith(prefix) }?.substring(prefix.length)
        when {
            Regex("X\\d+\\*\\d+").matches(text) -> notify(byteArrayOf(Sc01Uuids.ACK_BYTE))
            text == "R" -> listOf("DS", "DN 1", "DN 2", "DE").forEach { sendLine(it) }
            text.startsWith("M858") -> {
                flash.reset()
                sendLine("APPFLASH ERASE OK")
            }
            // A chunk at the wrong offset gets no ACK, so the app times out, as with the board.
            text.startsWith("M862") -> if (arg("A")!!.toInt() == flash.size()) {
                val hex = text.substringAfter(';')
                flash.write(ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
                notify(byteArrayOf(Sc01Uuids.ACK_BYTE))
            }
            text.startsWith("M867") -> if (arg("S")!!.toInt() == flash.size()) sendLine("APPFLASH SIZE ${flash.size()}")
            text.startsWith("M865") -> if (text.substringAfter(';').toLong(16) == crc(flash.toByteArray())) {
                sendLine("APPFLASH CRC OK")
            }
            text.startsWith("OTABEGIN") -> {
                otaSize = arg("S")!!.toInt()
                otaCrc = arg("C")!!.toLong(16)
                ota = ByteArrayOutputStream()
                sendLine("OTA READY")
            }
        }
    }

    private fun otaChunk(image: ByteArrayOutputStream, bytes: ByteArray) {
        val before = image.size()
        image.write(bytes)
        var checkpoint = (before / OTA_STEP + 1) * OTA_STEP
        while (checkpoint <= image.size() && checkpoint < otaSize) {
            sendLine("OTA $checkpoint")
            checkpoint += OTA_STEP
        }
        if (image.size() < otaSize) return
        ota = null
        sendLine("OTA $otaSize")
        // The board answers once its flash is written.
        val result = if (image.size() == otaSize && crc(image.toByteArray()) == otaCrc) "OTA OK" else "OTA FAIL crc"
        notify((result + "\r\n").toByteArray(), delayMs = 100)
    }

    private inner class Wrapper(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(g, d, status)
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            app.onCharacteristicChanged(g, c, value)
        @Deprecated("Used below API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            app.onCharacteristicChanged(g, c)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            received(c.value.copyOf())
            app.onCharacteristicWrite(g, c, status)
        }
    }

    companion object {
        const val OTA_STEP = 4096

        fun crc(bytes: ByteArray): Long = CRC32().apply { update(bytes) }.value

        /** Advert bytes: the complete local name, and 0xABF0 in the complete 16-bit service list. */
        fun advert(name: String, withService: Boolean): ByteArray {
            val n = name.toByteArray()
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(2, 0x01, 0x06))
            out.write(n.size + 1)
            out.write(0x09)
            out.write(n)
            if (withService) out.write(byteArrayOf(3, 0x03, 0xF0.toByte(), 0xAB.toByte()))
            return out.toByteArray()
        }

        fun advertise(adapter: BluetoothAdapter, device: BluetoothDevice, bytes: ByteArray) {
            // The signal strength is always -50 and the timestamp comes from System.nanoTime(),
            // whereas a real ScanResult carries the measured RSSI and a time counted from boot.
            val result = ScanResult(device, ScanRecord.parseFromBytes(bytes), -50, System.nanoTime())
            // Each registered scan callback gets this result whatever ScanFilter or ScanSettings
            // its scan was started with, unlike a real scanner, which reports only results that
            // match the scan's filters.
            for (cb in shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()) {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }
}
