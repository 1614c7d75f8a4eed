package com.mirodex.sc01remote

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.Sc01DeviceStandIn

@RunWith(AndroidJUnit4::class)
class BleJobsTest : AppHarness() {

    @Test
    fun scanListsMegDevicesOnceByAddressAndStops() {
        idle(5000)
        val other = board.adapter.getRemoteDevice("11:22:33:44:55:66")
        shadowOf(other).setName("Thermo")
        val unnamed = board.adapter.getRemoteDevice("11:22:33:44:55:77")
        // The board advertises twice but its address is listed once. The lower-case meg-7 advert
        // without the service is listed by name, Thermo is not, and hits keep the order they were
        // first seen.
        board.advertise()
        board.advertise()
        Sc01DeviceStandIn.advertise(board.adapter, other, Sc01DeviceStandIn.advert("Thermo", withService = false))
        Sc01DeviceStandIn.advertise(board.adapter, unnamed, Sc01DeviceStandIn.advert("meg-7", withService = false))
        idle()
        assertEquals(listOf(board.address, unnamed.address), vm.scanner.hits.value.map { it.address })
        assertTrue(shows("MEG-SC01  ${board.address}"))
        assertTrue(shows("meg-7  ${unnamed.address}"))
        assertFalse(shows("Thermo  ${other.address}"))
        // STOP must clear the scanning flag and also remove the scan callback, and the key label
        // goes back to SCAN.
        click("STOP")
        assertFalse(vm.scanner.scanning.value)
        assertTrue(shadowOf(board.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(shows("SCAN"))
    }

    @Test
    fun connectRunsTheSetupAndQueriesThenDisconnects() {
        idle(5000)
        // With no hit selected, CONNECT only writes a log line.
        click("CONNECT")
        assertTrue(log().contains("no device selected"))
        board.advertise()
        idle()
        click("MEG-SC01  ${board.address}")
        click("CONNECT")
        idle(5000)
        assertTrue(shows("Connected. write OK, notify OK"))
        // The setup steps are logged in this order: connect, MTU 200 request, MTU result, then the
        // notification descriptor write.
        val setup = listOf("connect ${board.address}", "GATT connected, request MTU 200", "MTU 200 status=0", "CCCD write status=0")
        assertTrue(log().containsAll(setup))
        // The first write after setup is the single 0x07 ping byte, and exactly two bare newline
        // writes also go out.
        assertEquals(byteArrayOf(0x07).toList(), board.writes.first().toList())
        assertEquals(2, board.writes.count { String(it) == "\n" })
        assertTrue(log().contains("Ping reply 0x06"))
        click("DISCONNECT")
        assertTrue(shows("Disconnected"))
        assertFalse(vm.client.link.value.connected)
        // Reconnecting after DISCONNECT works. A link dropped from the board side is logged and
        // shown as Disconnected, just like a local disconnect.
        click("CONNECT")
        idle(500)
        assertTrue(vm.client.link.value.notifyOk)
        board.dropLink()
        idle()
        assertTrue(log().contains("GATT disconnected status=0"))
        assertTrue(shows("Disconnected"))
    }

    @Test
    fun pingIsAnsweredOrTimesOutAndItsLateReplyIsDropped() {
        connect()
        board.writes.clear()
        click("PING")
        idle()
        assertEquals(listOf(0x07.toByte()), board.writes.single().toList())
        assertEquals("Ping reply 0x06", log().last())
        // With the board silent, the ping stays in flight until the 2 s timeout. The timeout arms
        // dropNextBareAck, so the late 0x06 is consumed instead of being taken as a reply.
        board.silent = true
        click("PING")
        assertTrue(vm.session.flags.value.pingInFlight)
        idle(2000)
        assertTrue(log().contains("ping timeout 2s, dropNextBareAck"))
        assertFalse(vm.session.flags.value.pingInFlight)
        board.notify(byteArrayOf(0x06))
        idle()
        assertEquals("dropNextBareAck consumed 0x06", log().last())
    }

    @Test
    fun dumpSendsRLogsTheMarksAndStopsWithR() {
        connect()
        // DUMP sends R and turns capture on, and the board's marks are then logged. DUMP STOP
        // sends r and clears the flag.
        click("DUMP")
        idle()
        assertTrue(vm.session.flags.value.capturing)
        assertEquals("R", sent().last())
        assertTrue(log().containsAll(listOf("DUMP DS", "DUMP DN 1", "DUMP DN 2", "DUMP DE")))
        click("DUMP STOP")
        assertEquals("r", sent().last())
        assertFalse(vm.session.flags.value.capturing)
        assertTrue(shows("DUMP"))
    }

    @Test
    fun logShowsLinesWithFiltersAndClears() {
        connect()
        // The 407 not connected line is white, so it shows even before XMT and RCV are switched
        // on; both start off.
        assertTrue(vm.logLines.value.contains(BleLogLine("407 not connected", white = true)))
        assertTrue(shows("407 not connected"))
        click("XMT OFF")
        click("RCV OFF")
        assertTrue(vm.xmtOn.value && vm.rcvOn.value)
        click("PING")
        idle()
        assertTrue(shows("TX ping 0x07"))
        assertTrue(shows("Ping reply 0x06"))
        // CLR empties the log flow itself, not only what is drawn.
        click("CLR")
        assertTrue(vm.logLines.value.isEmpty())
        assertFalse(shows("TX ping 0x07"))
    }
}
