/*
 * Runs one BLE link as a single shared transport for pings, queued X* key lines, R dumps, free
 * ASCII lines, flash commands and OTA chunks. Incoming notify packets are queued under packetLock
 * and pumped one at a time on the main dispatcher into MegRxParser, whose events clear busy flags,
 * complete flash waiters and call drain(). Outgoing work checks the same busy flags under one
 * coroutine Mutex, so while one exchange is outstanding the others are refused, polled or left
 * queued. Timers of 2 s for pings and 250 ms for keys clear a flag when no reply comes. A snapshot
 * of the flags is published through a StateFlow.
 */
package com.mirodex.sc01remote.ble

import com.mirodex.sc01remote.protocol.AckKind
import com.mirodex.sc01remote.protocol.KeyTables
import com.mirodex.sc01remote.protocol.MegRxEvent
import com.mirodex.sc01remote.protocol.MegRxParser

import java.util.ArrayDeque

import kotlin.text.Charsets

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * BLE 会话：写入、响应解析、Ping 状态机、按键串行队列、X* 地板超时、dump 与刷写/OTA 传输。
 */
class RemoteSession(
    private val client: Sc01BleClient,
    private val scope: CoroutineScope,
    internal val onLog: (String) -> Unit,
    private val onLine: (String) -> Unit,
) {
    /** R dump 进行中。 */
    private var capturing = false
    /** 为真时下一个裸 ACK 按残留处理（PingResidue）。 */
    internal var dropNextBareAck = false
    /**
     * Installed by writeFlashLine when it asks for an ACK; a stray ack completes it with true and
     * an abort event completes it with false.
     */
    private var flashAckWait: CompletableDeferred<Boolean>? = null
    private var flashLineWait: CompletableDeferred<String>? = null
    /**
     * Text that completeFlashLine matches against each received line; it is set and cleared
     * together with flashLineWait.
     */
    private var flashNeedle: String? = null
    /**
     * The 250 ms drainFloor timer for the X* line last sent; a UART ack cancels it, and the next
     * send replaces it.
     */
    private var floorJob: Job? = null
    private var pingTimeoutJob: Job? = null
    /**
     * Guarded by packetLock and true while a pump coroutine is launched or running, so at most one
     * pump works through pendingPackets at a time.
     */
    private var pumpPosted = false

    /**
     * Holds parse state across packets; each push gets a fresh snapshot of the ping, drop and X*
     * flags.
     */
    private val parser = MegRxParser()
    private val mutex = Mutex()

    /** 唯一在途 X*。 */
    internal var xStarInFlight = false
    internal var pingInFlight = false

    /**
     * Pending X* lines, touched only while holding mutex; drain() sends them one at a time.
     */
    private val keyQueue = ArrayDeque<String>()

    private val _flags = MutableStateFlow(TransportFlags())
    val flags: StateFlow<TransportFlags> = _flags

    /**
     * Filled by the notify callback and emptied by pumpPackets, both only under packetLock.
     */
    private val pendingPackets = ArrayDeque<ByteArray>()
    private val packetLock = Any()

    init {
        // The callback does no parsing. If three packets arrive before the pump starts, the first
        // one launches it, the other two only append, and the pump then handles all three in
        // order.
        client.onNotify = { packet ->
            var shouldPump = false
            synchronized(packetLock) {
                pendingPackets.addLast(packet)
                if (!pumpPosted) {
                    pumpPosted = true
                    shouldPump = true
                }
            }
            if (shouldPump) {
                scope.launch(Dispatchers.Main) {
                    pumpPacketsTask()
                }
            }
        }
    }

    data class TransportFlags(
        val pingInFlight: Boolean = false,
        val xStarInFlight: Boolean = false,
        val capturing: Boolean = false,
        /** link.writeOk && notifyOk 且无 Ping 在途。 */
        val keysEnabled: Boolean = false,
    )

    /** 按到达顺序逐包处理，队列取空后允许再次投递。 */
    private suspend fun pumpPackets() {
        /**
         * pumpPosted is cleared in the same locked step that finds the queue empty, so a packet
         * appended right afterwards sees false and launches a new pump instead of being stranded.
         */
        while (true) {
            val packet = synchronized(packetLock) {
                if (pendingPackets.isEmpty()) {
                    pumpPosted = false
                    null
                } else {
                    pendingPackets.removeFirst()
                }
            } ?: return
            onPacket(packet)
        }
    }

    private suspend fun pumpPacketsTask() { pumpPackets() }

    /**
     * Same rule as TransportFlags.keysEnabled, computed from the live link state.
     */
    fun keysEnabled(): Boolean =
        client.link.value.let { it.writeOk && it.notifyOk } && !pingInFlight

    /**
     * Lines are dropped with a log when notify is down; otherwise they are queued and drain()
     * sends them once the transport is idle.
     */
    fun enqueueX(screenId: Int, buttonId: Int) {
        val line = KeyTables.xStar(screenId, buttonId)
        scope.launch {
            if (!client.link.value.notifyOk) {
                onLog("not connected, drop ${line.trim()}")
                return@launch
            }
            mutex.withLock { keyQueue.addLast(line) }
            drain()
        }
    }

    /**
     * All five busy flags are checked and pingInFlight is set in one locked step, so a second ping
     * or another transfer cannot start in between.
     */
    fun ping() {
        scope.launch {
            mutex.withLock {
                if (pingInFlight || xStarInFlight || capturing || otaInFlight || flashInFlight) {
                    onLog("PING blocked (transport busy)")
                    return@launch
                }
                pingInFlight = true
                publishFlags()
            }
            val ok = client.writeNoResponse(byteArrayOf(Sc01Uuids.PING_BYTE))
            onLog(if (ok) "TX ping 0x07" else "TX ping failed")
            if (!ok) {
                mutex.withLock {
                    pingInFlight = false
                    publishFlags()
                }
                return@launch
            }
            // The previous timer is cancelled first, so it cannot clear the flag of this newer
            // ping.
            pingTimeoutJob?.cancel()
            // After 2 s without a reply, the ping is given up. drain() then runs, so keys
            // queued while the ping blocked them are sent.
            pingTimeoutJob = scope.launch { pingTimeout() }
        }
    }

    // Gives up on an unanswered ping and skips the late bare ack that may still arrive.
    private suspend fun pingTimeout() {
        delay(2000L)
        mutex.withLock {
            // A reply that came in time has already cleared pingInFlight and cancelled this job,
            // so this branch only handles a real timeout.
            if (pingInFlight) {
                pingInFlight = false
                dropNextBareAck = true
                onLog("ping timeout 2s, dropNextBareAck")
                publishFlags()
            }
        }
        drain()
    }

    /** 写一行刷写命令；可等待 ACK 和/或含 waitToken 的回应行，返回去空白后的命令。 */
    suspend fun writeFlashLine(
        line: String,
        waitAck: Boolean = false,
        waitToken: String? = null,
        timeoutMs: Long = 8000L,
    ): String {
        // Ensures exactly one trailing newline: "abc" becomes "abc\n" and "abc\n" is sent
        // unchanged.
        val payload = if (line.endsWith("\n")) line else "$line\n"
        // The waiters are created up front so they can be installed in the same locked step that
        // sets flashInFlight.
        val ackWait = if (waitAck) CompletableDeferred<Boolean>() else null
        val lineWait = if (waitToken != null) CompletableDeferred<String>() else null
        mutex.withLock {
            // Throws IllegalStateException before anything is written when a ping, key, dump or
            // OTA transfer holds the link.
            check(!(pingInFlight || xStarInFlight || capturing || otaInFlight)) {
                "flash TX blocked ${payload.trim()}"
            }
            flashAckWait = ackWait
            flashLineWait = lineWait
            flashNeedle = waitToken
            flashInFlight = true
        }
        val ok = client.writeNoResponse(payload.toByteArray(Charsets.US_ASCII))
        onLog((if (ok) "TX " else "TX fail ") + payload.trim())
        if (!ok) {
            mutex.withLock {
                flashAckWait = null
                flashLineWait = null
                flashNeedle = null
                flashInFlight = false
            }
            error("flash TX fail ${payload.trim()}")
        }
        // withTimeout throws TimeoutCancellationException, which is caught here with abort
        // failures, so the waiters and flashInFlight are reset before the error reaches the
        // caller.
        try {
            withTimeout(timeoutMs) { awaitFlashReply(ackWait, payload, lineWait) }
        } catch (e: Exception) {
            mutex.withLock {
                flashAckWait = null
                flashLineWait = null
                flashNeedle = null
                flashInFlight = false
            }
            throw e
        }
        mutex.withLock {
            flashAckWait = null
            flashLineWait = null
            flashNeedle = null
            flashInFlight = false
        }
        // Returns the command without whitespace, for example "abc\n" becomes "abc".
        return payload.trim()
    }

    /**
     * Waits for the ACK first, then for the token line. A line that arrives before the ACK still
     * counts, because a completed deferred keeps its value.
     */
    private suspend fun awaitFlashReply(
        ackWait: CompletableDeferred<Boolean>?,
        payload: String,
        lineWait: CompletableDeferred<String>?,
    ) {
        if (ackWait != null) {
            val ok = ackWait.await()
            if (!ok) {
                throw IllegalStateException("407 ABORT 0x08 after ${payload.trim()}")
            }
        }
        lineWait?.await()
    }

    /** 写一个 OTA 数据块；标记 OTA 在途，直到 endOta()。 */
    suspend fun writeOtaBytes(chunk: ByteArray) {
        // otaInFlight stays set after the chunk is written, and only endOta clears it, so keys,
        // pings and dumps stay blocked across a run of chunks.
        mutex.withLock {
            check(!(pingInFlight || xStarInFlight || capturing)) { "OTA chunk blocked" }
            otaInFlight = true
            publishFlags()
        }
        val ok = client.writeNoResponseWait(chunk)
        check(ok) { "OTA chunk TX fail" }
    }

    /**
     * Installs a line waiter without writing anything. On a match, completeFlashLine clears the
     * fields itself; on a timeout or an OTA FAIL they are cleared here.
     */
    suspend fun waitFlashToken(token: String, timeoutMs: Long): String {
        val lineWait = CompletableDeferred<String>()
        mutex.withLock {
            flashLineWait = lineWait
            flashNeedle = token
        }
        try {
            return withTimeout(timeoutMs) { waitFlashToken(lineWait) }
        } catch (e: Exception) {
            mutex.withLock {
                flashLineWait = null
                flashNeedle = null
            }
            throw e
        }
    }

    private suspend fun waitFlashToken(lineWait: CompletableDeferred<String>): String =
        lineWait.await()

    /**
     * Clears the flag set by writeOtaBytes. It does not call drain, so queued keys move on at the
     * next drain trigger.
     */
    fun endOta() {
        otaInFlight = false
        publishFlags()
    }

    /** 写一行 ASCII；传输忙时最多等待 3 秒。 */
    fun writeAscii(line: String) {
        // Polls every 50 ms for up to 3000 ms. For example, if the transport is busy for 120 ms,
        // the checks at 0, 50 and 100 see it busy and the check at 150 breaks out.
        scope.launch {
            var waited = 0
            while (waited < 3000) {
                val busy = mutex.withLock { pingInFlight || xStarInFlight || capturing || otaInFlight || flashInFlight }
                if (!busy) break
                delay(50L)
                waited += 50
            }
            // Checked again because the loop can also end by running out of time.
            val blocked = mutex.withLock { pingInFlight || xStarInFlight || capturing || otaInFlight || flashInFlight }
            if (blocked) {
                onLog("TX blocked ${line.trim()}")
                return@launch
            }
            // Only writeOk is needed here, whereas key lines also require notifyOk.
            if (!client.link.value.writeOk) {
                onLog("not connected, drop ${line.trim()}")
                return@launch
            }
            val payload = if (line.endsWith("\n")) line else "$line\n"
            val ok = client.writeNoResponse(payload.toByteArray(Charsets.US_ASCII))
            onLog((if (ok) "TX " else "TX fail ") + payload.trim())
        }
    }

    /**
     * Sets both its own capturing flag and the parser's, so incoming data is parsed as dump
     * output. A failed write undoes both.
     */
    fun startDump() {
        scope.launch {
            mutex.withLock {
                if (pingInFlight || xStarInFlight || capturing || otaInFlight || flashInFlight) {
                    onLog("CAPTURE blocked (transport busy)")
                    return@launch
                }
                capturing = true
                parser.capturing = true
                publishFlags()
            }
            val ok = client.writeNoResponse("R\n".toByteArray(Charsets.US_ASCII))
            onLog(if (ok) "TX R dump start" else "TX R failed")
            if (!ok) {
                mutex.withLock {
                    capturing = false
                    parser.capturing = false
                    publishFlags()
                }
            }
        }
    }

    /**
     * Clears capturing whatever the write result, then drains keys that were held back during the
     * capture.
     */
    fun stopDump() {
        scope.launch {
            val ok = client.writeNoResponse("r\n".toByteArray(Charsets.US_ASCII))
            onLog(if (ok) "TX r dump stop" else "TX r failed")
            mutex.withLock {
                capturing = false
                parser.capturing = false
                publishFlags()
            }
            drain()
        }
    }

    /**
     * Flags are copied under the lock and the parser runs outside it, because handleAck takes the
     * same non-reentrant Mutex again.
     */
    private suspend fun onPacket(packet: ByteArray) {
        var snapshotPing = false
        var snapshotDrop = false
        var snapshotX = false
        mutex.withLock {
            snapshotPing = pingInFlight
            snapshotDrop = dropNextBareAck
            snapshotX = xStarInFlight
        }
        val events = parser.push(packet, snapshotPing, snapshotDrop, snapshotX)
        for (ev in events) {
            when (ev) {
                is MegRxEvent.Ack -> handleAck(ev.kind)
                is MegRxEvent.Line -> {
                    onLog("RX ${ev.text}")
                    onLine(ev.text)
                    completeFlashLine(ev.text)
                }
                is MegRxEvent.DumpMark -> onLog("DUMP ${ev.tag}")
                is MegRxEvent.Abort -> {
                    onLog("RX ABORT 0x08")
                    // Completes the flash ACK waiter with false, so awaitFlashReply throws its
                    // ABORT error.
                    completeFlashAck(false)
                }
            }
        }
    }

    /**
     * Each ack kind clears its own state, the flags are republished, and drain() runs so the next
     * queued key can go out.
     */
    private suspend fun handleAck(kind: AckKind) {
        mutex.withLock {
            when (kind) {
                AckKind.PingReply -> {
                    pingInFlight = false
                    // Cancelling keeps the timer from later setting dropNextBareAck for a ping
                    // that was answered.
                    pingTimeoutJob?.cancel()
                    onLog("Ping reply 0x06")
                }
                AckKind.PingResidue -> {
                    dropNextBareAck = false
                    onLog("dropNextBareAck consumed 0x06")
                }
                AckKind.UartAck -> {
                    xStarInFlight = false
                    floorJob?.cancel()
                    onLog("UART ACK 0x06")
                }
                AckKind.Stray -> {
                    onLog("stray 0x06")
                    completeFlashAckLocked(true)
                }
            }
            publishFlags()
        }
        drain()
    }

    /**
     * Completes at most once, then detaches, so a later ack or abort does not touch this waiter.
     */
    private fun completeFlashAck(ok: Boolean) {
        flashAckWait?.complete(ok)
        flashAckWait = null
    }

    private fun completeFlashAckLocked(ok: Boolean) {
        flashAckWait?.complete(ok)
        flashAckWait = null
    }

    /** "OTA FAIL" 行使等待失败；"OTA " 开头的 needle 须整行相等，其余忽略大小写包含即可。 */
    private fun completeFlashLine(text: String) {
        // With needle "OTA OK" only the exact line "OTA OK" matches. With needle "ready", "Device
        // READY now" matches.
        val trimmed = text.trim()
        // "OTA FAIL" fails the pending line wait whatever the needle is.
        // The waiter is taken before it is completed: the flasher may go on at once and install
        // its next waiter, which must not be cleared here.
        val wait = flashLineWait
        if (trimmed.startsWith("OTA FAIL")) {
            flashLineWait = null
            flashNeedle = null
            wait?.completeExceptionally(IllegalStateException(trimmed))
            return
        }
        val needle = flashNeedle ?: return
        val matched = if (needle.startsWith("OTA ")) {
            trimmed == needle
        } else {
            trimmed.indexOf(needle, ignoreCase = true) >= 0
        }
        if (!matched) return
        flashLineWait = null
        flashNeedle = null
        wait?.complete(trimmed)
    }

    /**
     * Sends at most one queued key per call, and only when no transfer is busy and both writeOk
     * and notifyOk hold.
     */
    private suspend fun drain() {
        val line = mutex.withLock {
            if (pingInFlight || xStarInFlight || capturing || otaInFlight || flashInFlight) return@withLock null
            if (keyQueue.isEmpty()) return@withLock null
            if (!client.link.value.writeOk || !client.link.value.notifyOk) return@withLock null
            // At most one X* is outstanding. The queue advances again on the UART ACK, on the 250 ms
            // floor or on a failed write. The flag is set under the lock that takes the key.
            xStarInFlight = true
            publishFlags()
            keyQueue.removeFirst()
        } ?: return

        val ok = client.writeNoResponse(line.toByteArray(Charsets.US_ASCII))
        onLog((if (ok) "TX " else "TX fail ") + line.trim())
        if (!ok) {
            mutex.withLock { xStarInFlight = false; publishFlags() }
            // A failed write drops that line and tries the next one. With queue [a, b], if a
            // fails, a is gone and b is sent.
            return drain()
        }
        // Replaces the floor timer of the previous X* so only the current line can be cleared by
        // it.
        floorJob?.cancel()
        // 地板超时：迟迟没有 ACK 时复位 X* 在途状态并继续出队
        floorJob = scope.launch { drainFloor() }
    }

    // Clears a pending X* after a fixed wait so the queue can move on.
    private suspend fun drainFloor() {
        delay(250L)
        mutex.withLock {
            // Skipped when a UART ack already cleared the flag; drain() still runs afterwards.
            if (xStarInFlight) {
                xStarInFlight = false
                onLog("X* floor 250 ms")
                publishFlags()
            }
        }
        drain()
    }

    /**
     * Replaces the whole StateFlow value, so collectors see one consistent snapshot per change.
     */
    internal fun publishFlags() {
        _flags.value = TransportFlags(
            pingInFlight = pingInFlight,
            xStarInFlight = xStarInFlight,
            capturing = capturing,
            keysEnabled = client.link.value.let { it.writeOk && it.notifyOk } && !pingInFlight,
        )
    }

    /**
     * Set by writeOtaBytes and cleared only by endOta; while set, pings, dumps, flash lines,
     * writeAscii and queued keys wait.
     */
    private var otaInFlight = false
    /** A flash line waits for its ACK or reply; pings, keys, dumps and writeAscii wait too. */
    private var flashInFlight = false
}
