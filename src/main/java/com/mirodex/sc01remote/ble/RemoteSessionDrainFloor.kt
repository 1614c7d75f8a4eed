package com.mirodex.sc01remote.ble

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

// Clears a pending X* after a fixed wait so the queue can move on.
private suspend fun drainFloor(session: RemoteSession) {
        delay(250L)
        session.mutex.withLock {
            // Checked under the mutex because an ack may have cleared the flag during the delay.
            if (session.xStarInFlight) {
                session.xStarInFlight = false
                session.onLog("X* floor 250 ms")
                session.publishFlags()
            }
        }
        session.drain()
    }
