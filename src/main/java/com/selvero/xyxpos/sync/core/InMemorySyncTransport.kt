/*
 * Delivers sync messages between transports in the same process through a callback map kept in the
 * companion object, so every instance can reach any other instance that is open. `open` registers
 * the local address's receive callback and marks the transport open, and `send` looks up the
 * target address and calls that callback. `close` removes only the entry for this instance's own
 * address and clears it.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncMessage

/**
 * 进程内同步传输实现。
 */
class InMemorySyncTransport : SyncTransport {

    override fun isOpen(): Boolean = currentAddress != null

    private var currentAddress: String? = null

    override fun open(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation,
        onMessageReceived: (SyncMessage) -> Unit
    ) {
        currentAddress = localLocation.address
        // Registering under an address replaces any callback that another instance opened earlier
        // with the same address.
        callbacks[localLocation.address] = onMessageReceived
        CoreLogger.i(
            TAG,
            "open transport sn=${localProfile.sn}, address=${localLocation.address}"
        )
    }

    override fun send(
        target: SyncDeviceLocation,
        message: SyncMessage
    ): Boolean {
        val callback = callbacks[target.address] ?: run {
            CoreLogger.w(
                TAG,
                "target not found, address=${target.address}, messageType=${message.payload.type}"
            )
            return false
        }
        // The receiver's callback runs on the sender's thread, so `send` returns only after the
        // message has been handled, and any exception thrown by the receiver reaches the sender.
        callback.invoke(message)
        CoreLogger.d(
            TAG,
            "send success, target=${target.address}, messageType=${message.payload.type}"
        )
        return true
    }

    override fun close() {
        currentAddress?.let { address ->
            callbacks.remove(address)
            CoreLogger.i(TAG, "close transport address=$address")
        }
        currentAddress = null
    }

    private companion object {
        private const val TAG = "InMemorySyncTransport"
        /**
         * Shared by every instance in the process and keyed by address, which lets separate
         * transports find each other without any network.
         */
        private val callbacks = linkedMapOf<String, (SyncMessage) -> Unit>()
    }
}
