/*
 * Draws the BLE screen on the fixed 480x320 Sc01Canvas from state the caller owns. Scan hits, link
 * state, transport flags and log lines come in, and every tap goes back out through a callback, so
 * this composable holds no state of its own. Labels such as STOP, DUMP STOP, XMT ON and RCV ON are
 * chosen from the passed values, so they change only when the caller recomposes with new ones.
 */
package com.mirodex.sc01remote.ui.screens

import androidx.compose.runtime.Composable
import com.mirodex.sc01remote.BleLogLine
import com.mirodex.sc01remote.ble.GattLinkState
import com.mirodex.sc01remote.ble.RemoteSession
import com.mirodex.sc01remote.ble.Sc01ScanHit
import com.mirodex.sc01remote.ui.HomeMarkButton
import com.mirodex.sc01remote.ui.PixelButton
import com.mirodex.sc01remote.ui.PixelLabel
import com.mirodex.sc01remote.ui.Sc01Canvas
import com.mirodex.sc01remote.ui.Sc01Palette

/**
 * Scan hits on top (tap selects), the link keys in two rows, the newest log lines below.
 */
@Composable
fun BleScreen(
    hits: List<Sc01ScanHit>,
    selected: Sc01ScanHit?,
    scanning: Boolean,
    link: GattLinkState,
    flags: RemoteSession.TransportFlags,
    logLines: List<BleLogLine>,
    xmtOn: Boolean,
    rcvOn: Boolean,
    onBack: () -> Unit,
    onSelectDevice: (Sc01ScanHit) -> Unit,
    onScanToggle: () -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onPing: () -> Unit,
    onDump: () -> Unit,
    onXmt: () -> Unit,
    onRcv: () -> Unit,
    onClearLog: () -> Unit,
) {
    Sc01Canvas {
        HomeMarkButton(5, 2, onBack)
        PixelLabel(100, 14, 375, 24, link.linkMessage, Sc01Palette.white, 14)
        // Only the first four hits get rows, 20 units apart from y 56. The highlight compares
        // addresses, so a hit rebuilt with the same address stays selected.
        hits.take(4).forEachIndexed { i, hit ->
            PixelLabel(5, 56 + i * 20, 470, 20, "${hit.name}  ${hit.address}", Sc01Palette.keyFg, 12,
                selected = hit.address == selected?.address, onClick = { onSelectDevice(hit) })
        }
        val keys = listOf(
            (if (scanning) "STOP" else "SCAN") to onScanToggle,
            "CONNECT" to onConnect,
            "DISCONNECT" to onDisconnect,
            "PING" to onPing,
            (if (flags.capturing) "DUMP STOP" else "DUMP") to onDump,
            (if (xmtOn) "XMT ON" else "XMT OFF") to onXmt,
            (if (rcvOn) "RCV ON" else "RCV OFF") to onRcv,
            "CLR" to onClearLog,
        )
        // Four keys per row: i % 4 picks the column at a 118 pitch and i / 4 picks the row, so the
        // eight keys fill rows at y 140 and 178. For example, PING (i = 3) sits at x 359, and XMT
        // (i = 5) sits at x 123, y 178.
        keys.forEachIndexed { i, (label, onClick) ->
            PixelButton(5 + (i % 4) * 118, 140 + (i / 4) * 38, 115, 34, label,
                Sc01Palette.keyBg, Sc01Palette.keyFg, fontSize = 13, onClick = onClick)
        }
        // The last seven lines, 14 units apart from y 216, end at y 314, inside the 320-unit
        // canvas. White lines stay white and the rest use limeLog.
        logLines.takeLast(7).forEachIndexed { i, line ->
            PixelLabel(5, 216 + i * 14, 470, 14, line.text,
                if (line.white) Sc01Palette.white else Sc01Palette.limeLog, 10)
        }
    }
}
