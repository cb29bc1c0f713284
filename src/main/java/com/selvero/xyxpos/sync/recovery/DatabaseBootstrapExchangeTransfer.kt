/*
 * Serves one shared snapshot's database file to a single peer over an already listening server
 * socket. BootstrapFileWire.serve receives the secret, the peer's recorded address and a filter
 * that accepts only connection addresses the manager knows for that peer.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

import java.io.File
import java.net.ServerSocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class DatabaseBootstrapExchangeTransfer(
    private val server: ServerSocket,
    private val current: DatabaseBootstrapExchange.SharedSnapshot,
    private val secret: String,
    private val peer: SyncPeer,
    private val manager: MasterSlaveSyncManager,
    private val validateOrigin: () -> Unit,
    private val token: ShopDataScopeToken,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val database: File = current.database
        BootstrapFileWire.serve(server, database, secret, peer.location.address, {
            manager.isKnownPeerConnectionAddress(peer, it)
        }) {
            // Whenever serve runs this block, it first checks that the calling scope is still
            // active and then checks that this device still serves as master for the token's shop.
            scope.ensureActive()
            requireServingMaster(validateOrigin, token)
        }
    }
}
