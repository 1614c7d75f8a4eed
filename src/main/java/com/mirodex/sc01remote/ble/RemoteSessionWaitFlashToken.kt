package com.mirodex.sc01remote.ble

import kotlinx.coroutines.CompletableDeferred

/**
 * Has no timeout; it returns only when lineWait completes or the caller is cancelled.
 */
private suspend fun waitFlashToken(lineWait: CompletableDeferred<String>): String =
    lineWait.await()
