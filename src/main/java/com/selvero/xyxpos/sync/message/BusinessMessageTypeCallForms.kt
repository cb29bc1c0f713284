@file:JvmName("BusinessMessageTypeCallForms")

package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.model.SyncPeer

/*
 * The same message-type and endpoint rules in the other call form the merged pieces use
 * (receiver vs. argument). Each delegates to the rule of that name in BusinessMessageManager.kt,
 * BusinessMessageRecoveryLockPolicy.kt or BusinessMessageEndpointKt.kt.
 */

internal fun BusinessMessageType.shouldRelayIncomingBusinessMessage(): Boolean =
    shouldRelayIncomingBusinessMessage(this)

internal fun referencesBusinessDatabaseGeneration(type: BusinessMessageType): Boolean =
    type.referencesBusinessDatabaseGeneration()

internal fun requiresSynchronousOutboxPersistence(type: BusinessMessageType): Boolean =
    type.requiresSynchronousOutboxPersistence()

internal fun requiresPersistentDelivery(type: BusinessMessageType): Boolean =
    type.requiresPersistentDelivery()

internal fun shouldYieldForPageTransition(type: BusinessMessageType): Boolean =
    type.shouldYieldForPageTransition()

internal fun executesHandlerOutsideSharedBoundary(type: BusinessMessageType): Boolean =
    type.executesHandlerOutsideSharedBoundary()

internal fun shouldSerializeBySource(type: BusinessMessageType): Boolean =
    type.shouldSerializeBySource()

internal fun resolveBusinessEndpoint(peer: SyncPeer): BusinessMessageEndpoint =
    peer.resolveBusinessEndpoint()

internal fun BusinessMessage.isQueueTerminalDelta(peer: SyncPeer?): Boolean =
    isQueueTerminalDelta(this, peer)

internal fun splitsRecoveryNetworkFromWrites(type: BusinessMessageType): Boolean =
    type.splitsRecoveryNetworkFromWrites()
