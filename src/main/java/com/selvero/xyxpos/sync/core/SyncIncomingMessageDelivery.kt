/*
 * deliver runs validate before consume, so an exception from validate stops consumption.
 */
package com.selvero.xyxpos.sync.core

class SyncIncomingMessageDelivery internal constructor(
    private val validate: () -> Unit = {},
    private val consume: () -> Unit
) {
    fun requireCurrent() {
        validate()
    }

    fun deliver() {
        requireCurrent()
        consume()
    }
}
