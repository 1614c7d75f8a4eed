package com.mirodex.sc01remote.ble

/**
 * Wraps pumpPackets so the session loop can be launched as its own task.
 */
private suspend fun pumpPacketsTask(session: RemoteSession) { session.pumpPackets() }
