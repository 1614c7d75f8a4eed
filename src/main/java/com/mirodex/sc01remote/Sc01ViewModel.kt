/*
 * Drives a BLE remote-control app by keeping screen navigation, the log, five mirrored display
 * lines, the firmware revision panel and the tune plot as StateFlows for the UI to observe. Button
 * handlers queue commands through RemoteSession and switch screens. Every line the session
 * receives passes through applyIncomingLine, which updates the firmware cache, the display lines,
 * the start label and the plot. A connection first waits for notifications, then pings and sends
 * two ASCII writes. Firmware updates always run in the same order: 407 slots, then SC01, then the
 * phone APK.
 */
package com.mirodex.sc01remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mirodex.sc01remote.ble.RemoteSession
import com.mirodex.sc01remote.ble.Sc01BleClient
import com.mirodex.sc01remote.ble.Sc01BleScanner
import com.mirodex.sc01remote.ble.Sc01ScanHit
import com.mirodex.sc01remote.protocol.FirmwareRevCache
import com.mirodex.sc01remote.protocol.HomeButtons
import com.mirodex.sc01remote.protocol.Meg01Buttons
import com.mirodex.sc01remote.protocol.ScreenIds
import com.mirodex.sc01remote.protocol.TitleButtons
import com.mirodex.sc01remote.protocol.TuneButtons
import com.mirodex.sc01remote.protocol.TunePlotStore
import com.mirodex.sc01remote.update.Meg407AppFlasher
import com.mirodex.sc01remote.update.Sc01OtaFlasher
import com.mirodex.sc01remote.update.SurferBuddyStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Sc01ViewModel(application: Application) : AndroidViewModel(application) {

    val scanner = Sc01BleScanner(application)
    val client = Sc01BleClient(application)
    /**
     * The session sends its log output and every received text line back into this view model, so
     * applyIncomingLine is the single entry point for device text.
     */
    val session = RemoteSession(
        client,
        viewModelScope,
        onLog = { appendLog(it) },
        onLine = { applyIncomingLine(it) },
    )

    private val _screen = MutableStateFlow(AppScreen.Splash)
    val screen: StateFlow<AppScreen> = _screen

    /**
     * Index 0 to 4 hold the mirrored display rows; each update stores a fresh copied array because
     * an array compares by identity, so writing back the same array would not notify observers.
     */
    private val _megLines = MutableStateFlow(Array(5) { "" })
    val megLines: StateFlow<Array<String>> = _megLines

    private val _logLines = MutableStateFlow<List<BleLogLine>>(emptyList())
    val logLines: StateFlow<List<BleLogLine>> = _logLines

    private val _xmtOn = MutableStateFlow(false)
    val xmtOn: StateFlow<Boolean> = _xmtOn

    private val _rcvOn = MutableStateFlow(false)
    val rcvOn: StateFlow<Boolean> = _rcvOn

    /**
     * Keys of 407 messages already logged; it keeps each message to one log entry per connection
     * and is cleared on connect and on disconnect.
     */
    private val logged407Keys = mutableSetOf<String>()
    /**
     * Lets the SC01 revision line be logged once per connection.
     */
    private var loggedSc01Rev = false

    private val firmwareCache = FirmwareRevCache()
    private val _firmwarePanel = MutableStateFlow(FirmwarePanelState())
    val firmwarePanel: StateFlow<FirmwarePanelState> = _firmwarePanel
    private val _firmwareSelect = MutableStateFlow(FirmwareSelectState())
    val firmwareSelect: StateFlow<FirmwareSelectState> = _firmwareSelect
    private val _firmwareStatus = MutableStateFlow("tap a revision, then UPDATE")
    val firmwareStatus: StateFlow<String> = _firmwareStatus

    /**
     * Names of the 407, SC01 and APK files from the last catalog download; only the APK name is
     * read later, for the install status.
     */
    private var downloadedNames = Triple("", "", "")

    /**
     * Supplied by the host to install the APK; while it is null the install step does nothing.
     */
    var installDownloadedApk: ((File) -> Unit)? = null

    private val _selected = MutableStateFlow<Sc01ScanHit?>(null)
    val selected: StateFlow<Sc01ScanHit?> = _selected

    private val _stubMessage = MutableStateFlow<String?>(null)
    val stubMessage: StateFlow<String?> = _stubMessage

    private val _diagArmed = MutableStateFlow(false)
    val diagArmed: StateFlow<Boolean> = _diagArmed

    private val _caption = MutableStateFlow(BuildConfig.APP_CAPTION)
    val caption: StateFlow<String> = _caption

    val plot = TunePlotStore()

    private val _startLabel = MutableStateFlow("START")
    val startLabel: StateFlow<String> = _startLabel

    /**
     * Set in connectSelected before the link comes up and cleared on disconnect, so
     * isConnectedToMeg has a name to check.
     */
    private var connectedDeviceName = ""

    /**
     * Set only by the splash timer; consumeAutoScan reads it and clears it.
     */
    private val _autoScan = MutableStateFlow(false)
    val autoScan: StateFlow<Boolean> = _autoScan

    init {
        // Client log lines go through the same filtered appendLog as session lines.
        client.onLog = { line -> appendLog(line) }
        // Leave the splash screen after a fixed delay unless something else already moved on.
        viewModelScope.launch {
            delay(5000L)
            // Returns without doing anything if the user has already left the splash screen, so
            // the timer never overrides their choice.
            if (_screen.value != AppScreen.Splash) return@launch
            if (isConnectedToMeg()) {
                _screen.value = AppScreen.Meg
            } else {
                _autoScan.value = true
                _screen.value = AppScreen.Ble
            }
        }
    }

    fun isConnectedToMeg(): Boolean {
        // A link that is not connected returns false before the stored name is checked.
        if (!client.link.value.connected) return false
        return connectedDeviceName.contains("", ignoreCase = true)
    }

    /**
     * One-shot read: after the timer sets the flag, only the first call returns true, so the BLE
     * screen starts a scan just once.
     */
    fun consumeAutoScan(): Boolean {
        if (!_autoScan.value) return false
        _autoScan.value = false
        return true
    }

    fun selectDevice(hit: Sc01ScanHit) {
        _selected.value = hit
    }

    fun connectSelected() {
        val target = _selected.value
        if (target == null) {
            appendLog("no device selected")
            return
        }
        // Stored before connecting so the name is already there when the link reports connected.
        connectedDeviceName = target.name
        client.connect(target.address)
        viewModelScope.launch {
            // Wait for notifications to be enabled before talking to the device.
            var waited = 0
            // Polls every 100 ms for at most 8000 ms, which is 80 polls; if notifications never
            // come on, the coroutine stops without sending anything.
            while (waited < 8000 && !client.link.value.notifyOk) {
                delay(100L)
                waited += 100
            }
            if (!client.link.value.notifyOk) return@launch
            // Per-connection state is reset here so the revision and 407 messages are logged again
            // for this device and the panel shows no old values.
            loggedSc01Rev = false
            logged407Keys.clear()
            firmwareCache.reset()
            publishFirmwarePanel()
            session.ping()
            delay(100L)
            // Waits up to 2500 ms in 50 ms steps for the ping to finish, then goes on either way.
            var pingWait = 0
            while (pingWait < 2500 && session.flags.value.pingInFlight) {
                delay(50L)
                pingWait += 50
            }
            // Same two writes, 250 ms apart, as queryFirmwareRevisions.
            session.writeAscii("")
            delay(250L)
            session.writeAscii("")
            // If no 407 key was logged within about 4 s after the writes, no 407 reply arrived in
            // that window.
            delay(4000L)
            if (logged407Keys.isEmpty()) {
                appendLog("407 not connected", white = true)
            }
        }
    }

    fun disconnect() {
        // Per-connection state is cleared before the link is closed, so the published panel drops
        // the old revisions.
        connectedDeviceName = ""
        loggedSc01Rev = false
        logged407Keys.clear()
        firmwareCache.reset()
        publishFirmwarePanel()
        client.disconnectAndClose()
    }

    fun toggleXmt() {
        _xmtOn.value = !_xmtOn.value
        // The toggle message goes through appendLog and is filtered like any other line.
        appendLog(if (_xmtOn.value) "" else "")
    }

    fun toggleRcv() {
        _rcvOn.value = !_rcvOn.value
        appendLog(if (_rcvOn.value) "" else "")
    }

    fun clearLog() {
        _logLines.value = emptyList()
    }

    /**
     * The command is always queued; ids 13, 15 and 16 also change the start label, and other ids
     * leave it as it is.
     */
    fun sendMeg(buttonId: Int) {
        session.enqueueX(ScreenIds.MEG, buttonId)
        when (buttonId) {
            13 -> _startLabel.value = "SAVE"
            15, 16 -> _startLabel.value = "START"
        }
    }

    fun goHomeFromMeg() {
        session.enqueueX(ScreenIds.MEG, TitleButtons.HOME)
        _screen.value = AppScreen.Home
    }

    fun goMeg01FromMeg(swap: Boolean) {
        val id = if (swap) TitleButtons.SWAP else TitleButtons.FN
        session.enqueueX(ScreenIds.MEG, id)
        _screen.value = AppScreen.Meg01
    }

    fun goHome() {
        _screen.value = AppScreen.Home
    }

    fun queryFirmwareRevisions() {
        // Returns early unless notifications are enabled on the link.
        if (!client.link.value.notifyOk) return
        viewModelScope.launch {
            session.writeAscii("")
            delay(250L)
            session.writeAscii("")
        }
    }

    fun togglePhoneSelect() {
        val s = _firmwareSelect.value
        _firmwareSelect.value = s.copy(phone = !s.phone)
    }

    fun toggleSc01Select() {
        val s = _firmwareSelect.value
        _firmwareSelect.value = s.copy(sc01 = !s.sc01)
    }

    fun toggle407Select(slotIndex: Int) {
        // Only slots with a known CAN id (slotCan not negative) can be toggled; an index outside
        // the selection list is ignored.
        if (firmwareCache.slotCan(slotIndex) < 0) return
        val s = _firmwareSelect.value
        val arr = s.meg407.toMutableList()
        if (slotIndex !in arr.indices) return
        arr[slotIndex] = !arr[slotIndex]
        _firmwareSelect.value = s.copy(meg407 = arr)
    }

    fun downloadFirmwareFiles() {
        // The catalog and the files load on the IO dispatcher. A failing file adds a status entry
        // to parts instead of stopping the others, so only a catalog failure reaches the catch.
        viewModelScope.launch {
            _firmwareStatus.value = "DOWNLOAD from updates.example..."
            try {
                val catalog = withContext(Dispatchers.IO) { SurferBuddyStore.loadCatalog() }
                val app = getApplication<Application>()
                val parts = mutableListOf<String>()

                withContext(Dispatchers.IO) {
                    downloadOneFile(app, "", catalog.meg407Url, catalog.meg407Name, "", parts)
                    downloadOneFile(app, "", catalog.sc01Url, catalog.sc01Name, "", parts)
                    downloadOneFile(app, SurferBuddyStore.ANDROID, catalog.androidUrl, catalog.androidName, "APK", parts)
                }

                // The names are kept even when some files failed to download.
                downloadedNames = Triple(catalog.meg407Name, catalog.sc01Name, catalog.androidName)
                _firmwareStatus.value = parts.joinToString("  ")
            } catch (e: Exception) {
                _firmwareStatus.value = "DOWNLOAD fail: ${e.message}"
            }
        }
    }

    /**
     * Reports progress through the status flow while downloading. On failure it adds "<label> 404"
     * if the message contains 404, and "<label> fail" otherwise; for example, an APK error saying
     * "HTTP 404" becomes "APK 404".
     */
    private fun downloadOneFile(
        app: Application,
        kind: String,
        url: String,
        name: String,
        label: String,
        parts: MutableList<String>,
    ) {
        try {
            val file = SurferBuddyStore.localFile(app, kind)
            SurferBuddyStore.download(url, file) { done, total ->
                _firmwareStatus.value = "$label ${done.toInt()} / ${total.toInt()}"
            }
            parts.add("got $name")
        } catch (e: Exception) {
            val msg = e.message ?: "fail"
            parts.add("$label ${if (msg.contains("404")) "404" else "fail"}")
        }
    }

    fun updateSelectedFirmware() {
        val sel = _firmwareSelect.value
        // A 407 update counts as requested when at least one slot is selected.
        val do407 = sel.meg407.any { it }
        if (!sel.phone && !sel.sc01 && !do407) {
            _firmwareStatus.value = "select a revision line first"
            return
        }
        viewModelScope.launch {
            val app = getApplication<Application>()

            if (do407) {
                val targets = mutableListOf<Int>()
                // Turns the selected slot indices into CAN ids and skips slots whose CAN id is
                // unknown; for example, slots 0 and 2 selected with slotCan(2) = -1 gives one
                // target. The meg407 list needs at least SLOT_COUNT entries.
                for (i in 0 until FirmwareRevCache.SLOT_COUNT) {
                    if (sel.meg407[i]) {
                        val can = firmwareCache.slotCan(i)
                        if (can >= 0) targets.add(can)
                    }
                }
                val megFile = SurferBuddyStore.localFile(app, "")
                if (!megFile.exists()) {
                    _firmwareStatus.value = "DOWNLOAD Meg407 first"
                    return@launch
                }
                if (!client.link.value.notifyOk) {
                    _firmwareStatus.value = "407 UPDATE needs BLE"
                    return@launch
                }
                // Any failure ends the whole sequence, so the SC01 and APK steps that follow are
                // skipped.
                try {
                    val image = withContext(Dispatchers.IO) { megFile.readBytes() }
                    Meg407AppFlasher(session) { line -> _firmwareStatus.value = line }
                        .flash(image, targets)
                } catch (e: Exception) {
                    _firmwareStatus.value = "407 UPDATE fail: ${e.message}"
                    return@launch
                }
            }

            if (sel.sc01) {
                val sc01File = SurferBuddyStore.localFile(app, "")
                if (!sc01File.exists()) {
                    _firmwareStatus.value = "DOWNLOAD SC01 first"
                    return@launch
                }
                if (!client.link.value.notifyOk) {
                    _firmwareStatus.value = "SC01 UPDATE needs BLE"
                    return@launch
                }
                try {
                    val image = withContext(Dispatchers.IO) { sc01File.readBytes() }
                    // The MTU is read from the link at this moment and passed to the flasher.
                    Sc01OtaFlasher(session, client.link.value.mtu) { line -> _firmwareStatus.value = line }
                        .flash(image)
                } catch (e: Exception) {
                    _firmwareStatus.value = "SC01 UPDATE fail: ${e.message}"
                    return@launch
                }
            }

            if (sel.phone) {
                val apk = SurferBuddyStore.localFile(app, SurferBuddyStore.ANDROID)
                if (!apk.exists()) {
                    _firmwareStatus.value = "DOWNLOAD APK first"
                    return@launch
                }
                _firmwareStatus.value = "install ${downloadedNames.third.ifEmpty { apk.name }}"
                // The install callback runs on the main dispatcher.
                withContext(Dispatchers.Main) { installDownloadedApk?.invoke(apk) }
            }
        }
    }

    /**
     * Rebuilt from the cache after every received line and on connect and disconnect.
     */
    private fun publishFirmwarePanel() {
        _firmwarePanel.value = FirmwarePanelState(
            androidCaption = BuildConfig.APP_CAPTION,
            sc01Rev = firmwareCache.sc01Revision,
            meg407Slots = firmwareCache.formattedSlots(),
        )
    }

    /**
     * SETTINGS only opens locally and queries revisions; TUNE, MEG and BLE also tell the device;
     * any other id shows a notice for 1.5 s.
     */
    fun homeTile(buttonId: Int) {
        when (buttonId) {
            HomeButtons.SETTINGS -> {
                _screen.value = AppScreen.Settings
                queryFirmwareRevisions()
            }
            HomeButtons.TUNE -> {
                session.enqueueX(ScreenIds.HOME, HomeButtons.TUNE)
                _screen.value = AppScreen.Tune
            }
            HomeButtons.MEG -> {
                session.enqueueX(ScreenIds.HOME, HomeButtons.MEG)
                _screen.value = AppScreen.Meg
            }
            HomeButtons.BLE -> {
                session.enqueueX(ScreenIds.HOME, HomeButtons.BLE)
                _screen.value = AppScreen.Ble
            }
            else -> {
                _stubMessage.value = "not in this app"
                viewModelScope.launch {
                    delay(1500)
                    // The notice is cleared only if it still holds the same text.
                    if (_stubMessage.value == "not in this app") _stubMessage.value = null
                }
            }
        }
    }

    /**
     * Each id is queued to the device first, then the local plot follows it; APPLY analyzes the
     * peaks before marking them.
     */
    fun sendTune(buttonId: Int) {
        session.enqueueX(ScreenIds.TUNE, buttonId)
        when (buttonId) {
            TuneButtons.SCAN -> plot.markScanning(true)
            TuneButtons.ANALYZE -> plot.analyzePeaks()
            TuneButtons.APPLY -> {
                plot.analyzePeaks()
                plot.markPeaks()
            }
            TuneButtons.STOP -> plot.markScanning(false)
            TuneButtons.CH0 -> plot.toggleRfChannel(0)
            TuneButtons.CH1 -> plot.toggleRfChannel(1)
            TuneButtons.CH2 -> plot.toggleRfChannel(2)
            TuneButtons.CH3 -> plot.toggleRfChannel(3)
            TuneButtons.CH4 -> plot.toggleRfChannel(4)
            TuneButtons.CH5 -> plot.toggleRfChannel(5)
        }
    }

    fun clearTunePlot() {
        session.enqueueX(ScreenIds.TUNE, TitleButtons.CLEAR)
        plot.clear()
    }

    fun zoomTune(zoomIn: Boolean) {
        // Zooming changes only the local plot and sends nothing to the device.
        if (zoomIn) plot.zoomIn() else plot.zoomOut()
    }

    fun goHomeFromTune() {
        session.enqueueX(ScreenIds.TUNE, TitleButtons.HOME)
        _screen.value = AppScreen.Home
    }

    fun sendMeg01(buttonId: Int) {
        when (buttonId) {
            // BACK and FORWARD are refused until DIAG_LCD has been sent once; no code in this
            // class sets the flag back to false.
            Meg01Buttons.BACK, Meg01Buttons.FORWARD -> if (!_diagArmed.value) {
                appendLog("BACK/FORWARD gated until DIAG LCD")
                return
            }
        }
        session.enqueueX(ScreenIds.MEG_01, buttonId)
        if (buttonId == Meg01Buttons.DIAG_LCD) _diagArmed.value = true
    }

    fun goHomeFromMeg01() {
        session.enqueueX(ScreenIds.MEG_01, TitleButtons.HOME)
        _screen.value = AppScreen.Home
    }

    fun goBleFromMeg() { _screen.value = AppScreen.Ble }

    fun sendMegClear() {
        session.enqueueX(ScreenIds.MEG, TitleButtons.CLEAR)
    }

    fun sendMegKeyClear() {
        // Sends key id 10 on the MEG screen.
        session.enqueueX(ScreenIds.MEG, 10)
    }

    private fun applyIncomingLine(line: String) {
        // Every line goes to the firmware cache first, whatever branch matches below; in the when,
        // the first matching branch wins, so the order of the branches decides which parser gets
        // the line.
        firmwareCache.noteLine(line)
        publishFirmwarePanel()

        when {
            line.startsWith("") -> {
                // Indexed form: one tag character, a decimal index, '*', then text; for example, a
                // tag followed by 2*READY gives index 2 and text READY. starIndex <= 1 rejects
                // lines with no '*' (index -1) or with no index digits.
                val starIndex = line.indexOf('*')
                if (starIndex <= 1) return
                val idx = line.substring(1, starIndex).toIntOrNull() ?: return
                val text = line.substring(starIndex + 1)
                // Indices 0 to 4 update the display, and 0 to 3 also count as 407 activity.
                if (idx in 0 until 5) {
                    val next = _megLines.value.copyOf()
                    next[idx] = text
                    _megLines.value = next
                }
                if (idx in 0 until 4) {
                    mark407FromMegLine(text)
                }
            }
            line.startsWith("") -> {
                val starIndex = line.indexOf('*')
                if (starIndex <= 1) return
                val idx = line.substring(1, starIndex).toIntOrNull() ?: return
                val text = line.substring(starIndex + 1)
                // Only index 15 with non-empty text changes the start label.
                if (idx == 15 && text.isNotEmpty()) {
                    _startLabel.value = text
                }
            }
            line.startsWith("") -> {
                if (!loggedSc01Rev) {
                    loggedSc01Rev = true
                    appendLog("" + line.trim(), white = true)
                }
            }
            line.startsWith("") -> {
                val parts = line.split(*charArrayOf())
                // Needs at least four fields; field 2 is the slot, and fields 3 onward are joined
                // with ':' to form the revision. A "----" revision or an empty one is not logged.
                if (parts.size >= 4) {
                    val slot1 = parts[2].trim()
                    val rev = parts.subList(3, parts.size).joinToString(":").trim()
                    if (!slot1.equals("", ignoreCase = true) && rev.isNotEmpty() && rev != "----") {
                        log407Can(slot1, "407 $slot1 $rev")
                    }
                }
            }
            line.contains("") || line.contains("", ignoreCase = true) -> {
                // The first token of the trimmed line is used as the CAN key.
                val can = line.trim().split(*charArrayOf()).firstOrNull().orEmpty()
                if (can.isNotEmpty()) {
                    log407Can("" + can, "407 $can")
                }
            }
            line.startsWith("") || line.startsWith("") ->
                plot.parseIncoming(line)
        }
    }

    /**
     * Keeps only printable ASCII from 0x20 to 0x7E, which removes control bytes before the text is
     * checked and logged.
     */
    private fun asciiLogPayload(text: String): String =
        text.filter { it.code in 0x20..0x7E }.trim()

    private fun mark407FromMegLine(payload: String) {
        val body = asciiLogPayload(payload)
        if (body.isEmpty()) return
        when {
            // Revision text is logged under its own body; any other non-empty row logs "407
            // connected" once, under the single "alive" key.
            body.contains("Firmware Rev", ignoreCase = true) ->
                log407Can("" + body, "407 $body")
            else -> log407Can("alive", "407 connected")
        }
    }

    private fun log407Can(key: String, text: String) {
        // Set.add returns false for a key already present, so a duplicate is dropped.
        if (!logged407Keys.add(key)) return
        appendLog(text, white = true)
    }

    /**
     * Recognises key transmissions so they stay in the log even when XMT is off.
     */
    private fun isKeyTx(line: String): Boolean {
        val body = line.removePrefix("").trim()
        return body == "" ||
            body == "" ||
            body == "" ||
            body == "" ||
            body == "" ||
            body == "" ||
            body.startsWith("")
    }

    private fun shouldKeepLog(line: String): Boolean {
        // White lines never reach this check. Lines with the first prefix are kept only when XMT
        // is on, for a ping, or for a key transmission; the prefixes listed next are kept only
        // when RCV is on; all other lines are kept.
        if (line.startsWith("")) {
            return _xmtOn.value || line.startsWith("TX ping") || isKeyTx(line)
        }
        if (line.startsWith("") ||
            line.startsWith("DUMP ") || line.startsWith("") ||
            line.startsWith("stray 0x06") ||
            line.startsWith("dropNextBareAck") ||
            line.startsWith("X* floor")
        ) {
            if (!_rcvOn.value) return false
        }
        return true
    }

    private fun appendLog(line: String, white: Boolean = false) {
        if (!white && !shouldKeepLog(line)) return
        val next = _logLines.value + BleLogLine(line, white)
        // Keeps the newest 80 entries; for example, adding an 81st entry drops the oldest one.
        _logLines.value = if (next.size > 80) {
            next.takeLast(80)
        } else {
            next
        }
    }

    override fun onCleared() {
        // Stops scanning and closes the link when the view model is destroyed.
        scanner.stop()
        client.disconnectAndClose()
        super.onCleared()
    }
}
