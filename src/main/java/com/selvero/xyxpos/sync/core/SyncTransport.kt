/*
 * Defines the transport contract: open with the local device and a message callback, send messages
 * to a target location, then close. The batch sends are built on send and stop at the first
 * message it reports as not sent. The timed variant only checks that the timeout is positive
 * before delegating.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer

interface SyncTransport {
    fun open(localProfile: SyncDeviceProfile, localLocation: SyncDeviceLocation, onMessageReceived: (SyncMessage) -> Unit)
    fun updateLocalDevice(localProfile: SyncDeviceProfile, localLocation: SyncDeviceLocation) {}
    fun setPeerDiscoveredListener(listener: ((SyncPeer) -> Unit)?) {}
    fun send(target: SyncDeviceLocation, message: SyncMessage): Boolean

    /**
     * Returns false on the first failed send, so later messages are never tried and earlier ones
     * stay sent.
     */
    fun sendAll(target: SyncDeviceLocation, messages: List<SyncMessage>): Boolean {
        messages.forEach { message ->
            if (!send(target, message)) return false
        }
        return true
    }

    fun sendSequence(target: SyncDeviceLocation, messages: Sequence<SyncMessage>): Boolean {
        messages.forEach { message ->
            if (!send(target, message)) return false
        }
        return true
    }

    /**
     * 默认实现只校验 [timeoutMillis]，随后按顺序发送全部消息。
     */
    fun sendSequence(
        target: SyncDeviceLocation,
        messages: Sequence<SyncMessage>,
        timeoutMillis: Long
    ): Boolean {
        require(timeoutMillis > 0L) { "发送超时必须大于 0" }
        return sendSequence(target, messages)
    }
    /**
     * The default null means callers cannot tell open from closed unless an implementation
     * overrides it.
     */
    fun isOpen(): Boolean? = null
    fun recoverListeners() {}
    fun setMembershipReceiver(receiver: ((SyncMessage, String) -> Unit)?) {}
    fun close()
}
