package com.mirodex.sc01remote.ble

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

// Gives up on an unanswered ping and skips the late bare ack that may still arrive.
private suspend fun pingTimeout(session: RemoteSession) {
        delay(2000L)
        session.mutex.withLock {
            if (session.pingInFlight) {
                session.pingInFlight = false
                // The unanswered reply may still arrive, so the next bare ack is dropped instead
                // of matched.
                session.dropNextBareAck = true
                session.onLog("ping timeout 2s, dropNextBareAck")
                session.publishFlags()
            }
        }
        session.drain()
    }
