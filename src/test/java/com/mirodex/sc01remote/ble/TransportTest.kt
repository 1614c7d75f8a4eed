/*
 * Checks the key transport with the board muted or answering. Only one X key is in flight at a
 * time, and it is released by the board's ack or, without one, by a 250 ms floor.
 */
package com.mirodex.sc01remote.ble

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirodex.sc01remote.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TransportTest : AppHarness() {

    @Test
    fun oneKeyInFlightReleasedByItsAckOrByTheFloor() {
        connect()
        board.silent = true
        vm.session.enqueueX(5, 1)
        vm.session.enqueueX(5, 2)
        // At 200 ms the second key still waits. By 300 ms the floor has passed, and the key goes
        // out with a floor log line. Answered keys 3 and 4 are each released by their own UART
        // ACK.
        idle(200)
        assertEquals("X5*1", sent().last())
        idle(100)
        assertEquals("X5*2", sent().last())
        assertTrue(log().contains("X* floor 250 ms"))
        idle(250)
        board.silent = false
        vm.session.enqueueX(5, 3)
        vm.session.enqueueX(5, 4)
        idle()
        assertEquals(listOf("X5*1", "X5*2", "X5*3", "X5*4"), sent().filter { it.startsWith("X5") })
        assertEquals(2, log().count { it == "UART ACK 0x06" })
    }

    @Test
    fun pingIsRefusedWhileAKeyIsInFlight() {
        connect()
        board.silent = true
        vm.session.enqueueX(5, 1)
        idle()
        // A ping while a key waits is blocked, so the only 0x07 on record is the one sent during
        // connect.
        vm.session.ping()
        idle()
        assertEquals("PING blocked (transport busy)", log().last())
        assertEquals(1, board.writes.count { it.size == 1 && it[0] == 0x07.toByte() })
    }
}
