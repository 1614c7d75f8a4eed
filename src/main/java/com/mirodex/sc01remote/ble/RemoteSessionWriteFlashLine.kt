package com.mirodex.sc01remote.ble

import kotlinx.coroutines.CompletableDeferred

private suspend fun writeFlashLine(
        ackWait: CompletableDeferred<Boolean>?,
        payload: String,
        lineWait: CompletableDeferred<String>?,
    ) {
        // Either wait may be null and is then skipped; the ack is checked first.
        if (ackWait != null) {
            val ok = ackWait.await()
            if (!ok) {
                throw IllegalStateException("407 ABORT 0x08 after ${payload.trim()}")
            }
        }
        lineWait?.await()
    }
