package com.selvero.xyxpos.core.data.sync

/**
 * Replaceable validators for order snapshot and business message payloads.
 */
object SyncOutboxConflationContracts {
    /**
     * Volatile so that a validator set on one thread is seen by others without extra locking.
     */
    @Volatile
    var validateOrderSnapshot: ((String) -> Unit)? = null

    @Volatile
    var validateBusinessMessage: ((String) -> Unit)? = null
}
