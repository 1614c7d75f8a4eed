/*
 * Runs a Bluetooth LE scan and keeps a deduplicated list of devices that either advertise the
 * 16-bit service UUID from Sc01Uuids or have a name containing the name hint. start clears old
 * hits and registers scanCallback, and every result it delivers passes through ingest. ingest
 * filters the result, stores it under the device address and republishes the whole list through
 * hits, while scanning reports whether a scan is running. The companion parsers first try the
 * platform's parsed ScanRecord fields and fall back to walking the raw advertising bytes.
 */
package com.mirodex.sc01remote.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Sc01BleScanner(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Keyed by address, so repeated advertisements from one device replace its entry, and the
     * linked map keeps first-seen order in the published list.
     */
    private val hitsByAddress = linkedMapOf<String, Sc01ScanHit>()

    private val hitsState = MutableStateFlow<List<Sc01ScanHit>>(emptyList())
    val hits: StateFlow<List<Sc01ScanHit>> = hitsState
    private val scanningState = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = scanningState

    /**
     * Looked up again on each access, so this is null whenever the system has no Bluetooth manager
     * or adapter.
     */
    private val adapter: BluetoothAdapter?
        get() = appContext.getSystemService(BluetoothManager::class.java)?.adapter

    @SuppressLint("MissingPermission")
    fun start() {
        // Returns without touching hits or scanning when no LE scanner is available, for example
        // while Bluetooth is off.
        val scanner = adapter?.bluetoothLeScanner ?: return
        hitsByAddress.clear()
        hitsState.value = emptyList()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()

        // An empty filter list delivers every advertisement, so all filtering happens in ingest.
        scanner.startScan(emptyList(), settings, scanCallback)
        scanningState.value = true
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        scanningState.value = false
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            ingest(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach(::ingest)
        }

        // A failed scan only clears the flag; the error code is dropped and collected hits stay
        // published.
        override fun onScanFailed(errorCode: Int) {
            scanningState.value = false
        }
    }

    @SuppressLint("MissingPermission")
    private fun ingest(result: ScanResult) {
        val record = result.scanRecord
        val name = parseLocalName(record)
            ?: result.device.name
            ?: ""
        val hasSpp = hasSppUuid(record)
        val nameLooksMeg = name.contains(Sc01Uuids.NAME_HINT, ignoreCase = true)
        // A result is kept if either test passes; a blank name never contains the hint, so such a
        // device is kept only if it advertises the UUID.
        if (!hasSpp && !nameLooksMeg) return

        val address = result.device.address ?: return
        // A later advertisement overwrites the earlier name and UUID flag, and a blank name is
        // replaced by the address so every hit has a label.
        hitsByAddress[address] = Sc01ScanHit(
            address = address,
            name = name.ifBlank { address },
            hasSppUuid = hasSpp,
        )
        hitsState.value = hitsByAddress.values.toList()
    }

    companion object {
        fun parseLocalName(record: ScanRecord?): String? {
            record?.deviceName?.takeIf { it.isNotBlank() }?.let { return it }
            return parseNameFromAd(record?.bytes)
        }

        fun hasSppUuid(record: ScanRecord?): Boolean {
            // serviceUuids holds full 128-bit UUIDs, so they are compared with the expanded
            // SERVICE; a false or null result falls through to the raw byte scan.
            record?.serviceUuids?.any { it.uuid == Sc01Uuids.SERVICE }?.let { if (it) return true }
            return adHasSppUuid(record?.bytes)
        }

        // Raw advertising data is a sequence of [length][type][data...] structures.
        fun parseNameFromAd(bytes: ByteArray?): String? {
            if (bytes == null) return null
            var index = 0
            while (index < bytes.size) {
                val length = bytes[index].toInt() and 0xFF
                // Stops at a zero length (trailing padding) or at a structure that would run past
                // the array; a length of 5 at index 0 needs at least 6 bytes, covering indexes 1
                // to 5.
                if (length == 0 || index + length >= bytes.size) break
                val type = bytes[index + 1].toInt() and 0xFF
                when (type) {
                    // AD types 0x08 and 0x09 are the shortened and complete local name, and the
                    // first one found is returned.
                    0x08, 0x09 -> {
                        val start = index + 2
                        val end = index + 1 + length
                        return String(bytes, start, end - start, Charsets.UTF_8).trim { it == '\u0000' || it.isWhitespace() }
                    }
                }
                index += length + 1
            }
            return null
        }

        fun adHasSppUuid(bytes: ByteArray?): Boolean {
            if (bytes == null) return false
            var index = 0
            while (index < bytes.size) {
                val length = bytes[index].toInt() and 0xFF
                if (length == 0 || index + length >= bytes.size) break
                val type = bytes[index + 1].toInt() and 0xFF
                when (type) {
                    // AD types 0x02 and 0x03 are the incomplete and complete lists of 16-bit
                    // service UUIDs.
                    0x02, 0x03 -> {
                        val end = index + 1 + length
                        var cursor = index + 2
                        // Reads two bytes at a time and ignores an odd trailing byte.
                        while (cursor + 1 < end) {
                            // The UUIDs are little-endian, so the bytes F0 AB read as 0xABF0.
                            val shortUuid = (bytes[cursor].toInt() and 0xFF) or
                                ((bytes[cursor + 1].toInt() and 0xFF) shl 8)
                            if (shortUuid == Sc01Uuids.SERVICE_SHORT) return true
                            cursor += 2
                        }
                    }
                }
                index += length + 1
            }
            return false
        }
    }
}
