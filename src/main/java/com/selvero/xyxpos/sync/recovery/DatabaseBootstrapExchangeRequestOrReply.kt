/*
 * Handles database bootstrap control messages between a master POS and a requesting device, all
 * within one shop data scope. A "request" makes the master check the peer and its own role, then
 * answer with an "offer": either "unchanged" with a version, or a one-time socket port, secret,
 * size, version and digest for a file transfer. "offer", "confirmed" and "retry" complete the
 * requester's pending entry. "imported" makes the master re-read the current version and reply
 * "confirmed" or "retry". Shared maps and sets in DatabaseBootstrapExchange (serving, prepared,
 * pending, transferSlots) carry state between these messages, and every long step re-checks that
 * this device is still the serving master.
 */
package com.selvero.xyxpos.sync.recovery

import android.database.sqlite.SQLiteDatabaseLockedException
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs one incoming message to completion. A malformed body or a failed precondition throws before
 * any kind-specific work starts, and kinds not listed are ignored.
 */
internal suspend fun receiveRequestOrReply(
    scope: CoroutineScope,
    validateOrigin: () -> Unit,
    message: BusinessMessage,
    peer: SyncPeer,
    authority: String,
    send: suspend (String, String) -> Unit,
) {
    // The caller's context is captured before entering the scope, so activeGuard watches this
    // call's own job and not the job of the passed scope.
    val context = currentCoroutineContext()
    validateOrigin()
    val token = requireNotNull(message.receivedShopScopeToken) {
        "数据库控制缺少原接收绑定 message=$message"
    }
    val manager = requireNotNull(message.receivedSyncManager) {
        "数据库控制缺少原接收实例 message=$message"
    }
    ShopDataScope.requirePublishedBinding(token)
    // The message's shop and the peer profile's shop must both equal the scope token's shop. A
    // mismatch throws IllegalArgumentException.
    require(message.shopId == token.shopId && peer.profile.shopId == token.shopId)
    
    val localVersion = manager.latestRoleDecision?.localProfile?.appVersion
    // A null or blank local version fails as well, so both devices must report the same non-empty
    // app version.
    check(!localVersion.isNullOrBlank() && localVersion == peer.profile.appVersion) {
        "数据库直传APP版本不一致 peer=$peer local=${manager.latestRoleDecision} message=$message"
    }
    // Entering the scope makes the async below a child of that scope and not of this call, which
    // is why its cancellation is handled by hand further down.
    with(scope) {
        // Passed as ::activeGuard into long snapshot and version work so that work stops when this
        // call is cancelled or the master role or binding is lost.
        fun activeGuard() { context.ensureActive(); requireServingMaster(validateOrigin, token) }
        val body = JSONObject(message.body)
        val id = body.getString("id")
        // The id must parse as a UUID. Otherwise the whole call throws, and no offer is sent back.
        require(runCatching { UUID.fromString(id) }.isSuccess)
        when (body.getString("kind")) {
            "request" -> {
                check(peer.profile.capabilities.contains(SyncDeviceCapability.DATABASE_BOOTSTRAP_V3)) {
                    "请求设备尚不支持数据库与图片分离传输，请更新请求设备"
                }
                check(body.optBoolean("authoritative", false)) { "数据库直传必须使用权威快照" }
                check(peer.profile.deviceType != SyncDeviceType.AD_DISPLAY) {
                    "非营业设备不能申请店铺权威快照"
                }
                requireServingMaster(validateOrigin, token)
                val session = DatabaseBootstrapExchange.ServingScope(message.sourceSn, token, manager, authority)
                // When add reports an equal session already being served, the peer gets a
                // retryable error offer and the call returns before the try block, so there is
                // nothing to release.
                if (!DatabaseBootstrapExchange.serving.add(session)) {
                    send(
                        message.sourceSn,
                        JSONObject().put("kind", "offer").put("id", id)
                            .put("error", "主 POS 正在向该分机传输数据库，请稍后重试")
                            .put("retryable", true).toString(),
                    )
                    return
                }
                // finished marks the paths that leave a Prepared entry on purpose. retained and
                // transferredSlot record what the finally block must give back.
                var finished = false
                var retained: DatabaseBootstrapExchange.SharedSnapshot? = null
                var transferredSlot = false
                try {
                    requireServingMaster(validateOrigin, token)
                    // The slot is taken only after the role check. transferredSlot is set right
                    // after so the finally block releases only a slot that was really acquired.
                    DatabaseBootstrapExchange.transferSlots.acquire()
                    transferredSlot = true
                    requireServingMaster(validateOrigin, token)
                    val peerSn = message.sourceSn
                    val shopId = token.shopId
                    CoreLogger.i("DatabaseBootstrap", "主 POS 开始准备权威数据库 id=$id peer=$peerSn shopId=$shopId")
                    ReplicaSnapshotDelivery.begin(peerSn, id)
                    val coveredEvents = ReplicaSnapshotDelivery.capture(token)
                    // The current version is read and compared with the requester's version, if it
                    // sent one. When no version is sent, requested is null and the full snapshot
                    // path is taken.
                    val current = DatabaseSnapshotVersionStore.current(token, authority, ::activeGuard)
                    val requested = body.optJSONObject("version")?.let { DatabaseSnapshotVersion.parse(it) }
                    // Drops prepared entries older than 10 × 60 × 1000 = 600000 ms. For example,
                    // an entry created 601 s ago is removed, one created 599 s ago stays.
                    DatabaseBootstrapExchange.prepared.entries.removeAll {
                        System.currentTimeMillis() - it.value.createdAt > 10L * 60L * 1_000L
                    }
                    // Same version: no file is needed. The Prepared entry still records the
                    // covered events so a later "imported" message can be checked against it.
                    if (requested == current) {
                        requireServingMaster(validateOrigin, token)
                        DatabaseBootstrapExchange.prepared[id] = DatabaseBootstrapExchange.Prepared(
                            peerSn, token, manager, validateOrigin, current, System.currentTimeMillis(), coveredEvents,
                        )
                        send(
                            peerSn,
                            JSONObject().put("kind", "offer").put("id", id)
                                .put("unchanged", true).put("version", current.json()).toString(),
                        )
                        finished = true
                    } else {
                        // Assigned to retained before any later check, so the finally block
                        // releases the snapshot even if the role check or digest comparison fails.
                        retained = DatabaseBootstrapExchange.acquireSnapshot(
                            token, manager, authority, ::activeGuard,
                        )
                        requireServingMaster(validateOrigin, token)
                        val snapshot = checkNotNull(retained)
                        val targetDigest = body.optString("fingerprint")
                        // A missing fingerprint never counts as a match, because of the isNotBlank
                        // check.
                        if (targetDigest.isNotBlank() && targetDigest == snapshot.databaseDigest) {
                            // 请求方已持有相同的数据库快照时只回复版本，不再传输文件。
                            DatabaseBootstrapExchange.prepared[id] = DatabaseBootstrapExchange.Prepared(
                                message.sourceSn, token, manager, validateOrigin, snapshot.version,
                                System.currentTimeMillis(), coveredEvents,
                            )
                            send(
                                message.sourceSn,
                                JSONObject().put("kind", "offer").put("id", id)
                                    .put("unchanged", true).put("version", snapshot.version.json())
                                    .put("fingerprint", snapshot.databaseDigest).toString(),
                            )
                            finished = true
                        } else {
                            CoreLogger.i(
                                "DatabaseBootstrap",
                                "主 POS 数据库快照就绪 id=$id peer=$peerSn shopId=$shopId " +
                                    "bytes=${snapshot.database.length()} sharedUsers=${snapshot.users}",
                            )
                            // Two random UUIDs joined together form the one-time secret sent in
                            // the offer for the transfer session.
                            val secret = "${UUID.randomUUID()}${UUID.randomUUID()}"
                            // Port 0 lets the system pick a free port, which the offer then
                            // reports. use closes the socket on every exit.
                            ServerSocket(0).use { server ->
                                val transfer = async(Dispatchers.IO) {
                                    DatabaseBootstrapExchangeTransfer(
                                        server, snapshot, secret, peer, manager, validateOrigin, token,
                                    )(this)
                                }
                                try {
                                    DatabaseBootstrapExchange.prepared.entries.removeAll {
                                        System.currentTimeMillis() - it.value.createdAt > 10L * 60L * 1_000L
                                    }
                                    // Stored before the offer is sent, so an "imported" reply that
                                    // arrives after the transfer finds its entry.
                                    DatabaseBootstrapExchange.prepared[id] =
                                        DatabaseBootstrapExchange.Prepared(
                                            message.sourceSn, token, manager, validateOrigin,
                                            snapshot.version, System.currentTimeMillis(), coveredEvents,
                                        )
                                    send(
                                        message.sourceSn,
                                        JSONObject().put("kind", "offer").put("id", id)
                                            .put("port", server.localPort).put("secret", secret)
                                            .put("bytes", snapshot.database.length())
                                            .put("version", snapshot.version.json())
                                            .put("sha256", snapshot.databaseDigest).toString(),
                                    )
                                    CoreLogger.i(
                                        "DatabaseBootstrap",
                                        "主 POS 已发送数据库会话 id=$id peer=${message.sourceSn} shopId=${token.shopId}",
                                    )
                                    // await rethrows any transfer failure into the outer catch,
                                    // which then reports it to the peer.
                                    transfer.await()
                                    finished = true
                                    CoreLogger.i(
                                        "DatabaseBootstrap",
                                        "主 POS 完成数据库文件发送 id=$id peer=${message.sourceSn} shopId=${token.shopId}",
                                    )
                                } finally {
                                    // Reached when leaving before the transfer is done, for
                                    // example when send fails or the call is cancelled. Closing
                                    // the server stops a pending accept, and the join runs under
                                    // NonCancellable so cleanup finishes even while cancelling.
                                    if (!transfer.isCompleted) {
                                        transfer.cancel()
                                        server.close()
                                        withContext(NonCancellable) { transfer.join() }
                                    }
                                }
                            }
                        }
                    }
                } catch (error: Exception) {
                    // Cancellation is rethrown and not reported to the peer as an error. The
                    // finally block still cleans up.
                    if (error is CancellationException) throw error
                    CoreLogger.e(
                        "DatabaseBootstrap",
                        "数据库快照发送失败 id=$id peer=${message.sourceSn} shopId=${token.shopId}",
                        error,
                    )
                    DatabaseBootstrapExchange.prepared.remove(id)
                    ReplicaSnapshotDelivery.abortSession(message.sourceSn, id)
                    // Only a locked database or a RetryableSnapshotException is marked retryable.
                    // A null error message makes org.json's put drop the "error" key.
                    send(
                        message.sourceSn,
                        JSONObject().put("kind", "offer").put("id", id)
                            .put("error", error.message)
                            .put(
                                "retryable",
                                error is SQLiteDatabaseLockedException ||
                                    error is DatabaseBootstrapExchange.RetryableSnapshotException,
                            ).toString(),
                    )
                } finally {
                    // finished stays false on errors and cancellation. In those cases the prepared
                    // entry and the delivery session are dropped again, even if the catch block
                    // already did so.
                    if (!finished) {
                        DatabaseBootstrapExchange.prepared.remove(id)
                        ReplicaSnapshotDelivery.abortSession(message.sourceSn, id)
                    }
                    if (transferredSlot) DatabaseBootstrapExchange.transferSlots.release()
                    DatabaseBootstrapExchange.serving.remove(session)
                    // Releasing the shared snapshot runs under NonCancellable so a cancelled
                    // caller still returns it.
                    withContext(NonCancellable) { retained?.let { DatabaseBootstrapExchange.releaseSnapshot(it) } }
                }
            }
            "offer" -> DatabaseBootstrapExchange.pending[id]?.takeIf {
                it.peer == message.sourceSn && it.token == token
            }?.let { pending -> pending.validateOrigin(); pending.offer.complete(body) }
            "confirmed" -> DatabaseBootstrapExchange.pending[id]?.takeIf {
                it.peer == message.sourceSn && it.token == token
            }?.let { pending -> pending.validateOrigin(); pending.imported.complete(Unit) }
            "retry" -> DatabaseBootstrapExchange.pending[id]?.takeIf {
                it.peer == message.sourceSn && it.token == token
            }?.let { pending ->
                pending.validateOrigin()
                // A retry makes the pending import fail with SnapshotChangedException.
                pending.imported.completeExceptionally(DatabaseBootstrapExchange.SnapshotChangedException())
            }
            "imported" -> DatabaseBootstrapExchange.prepared[id]?.takeIf {
                // The manager is compared by identity, so only the same sync manager instance that
                // prepared the entry can complete it.
                it.peer == message.sourceSn && it.token == token && it.manager === manager
            }?.let { prepared ->
                prepared.validateOrigin()
                requireServingMaster(validateOrigin, token)
                // The conditional remove succeeds only while the entry is still this same
                // Prepared, so one import is checked once.
                if (DatabaseBootstrapExchange.prepared.remove(id, prepared)) {
                    CoreLogger.i("DatabaseBootstrap", "主 POS 开始复核分机导入 id=$id peer=${prepared.peer} shopId=${token.shopId}")
                    val current = try {
                        requireServingMaster(validateOrigin, token)
                        DatabaseSnapshotVersionStore.current(token, authority, ::activeGuard)
                    } catch (error: CancellationException) { throw error } catch (error: Exception) {
                        // 复核失败时按版本已变化处理，要求分机重试。
                        CoreLogger.e("DatabaseBootstrap", "权威快照复核失败 id=$id peer=${prepared.peer} shopId=${token.shopId}", error)
                        // A failed re-read yields null. null differs from the prepared version, so
                        // the peer is told to retry.
                        null
                    }
                    if (current != prepared.version) {
                        CoreLogger.w("DatabaseBootstrap", "主 POS 权威数据在传输中变化，要求分机重试 id=$id peer=${prepared.peer} shopId=${token.shopId}")
                        send(
                            message.sourceSn,
                            JSONObject().put("kind", "retry").put("id", id).toString(),
                        )
                    } else {
                        requireServingMaster(validateOrigin, token)
                        // The guard lambda lets the delivery confirmation stop if either origin
                        // check or the master role fails partway.
                        ReplicaSnapshotDelivery.confirmed(
                            prepared.peer, token, prepared.coveredEvents, id,
                        ) { prepared.validateOrigin(); requireServingMaster(validateOrigin, token) }
                        CoreLogger.i("DatabaseBootstrap", "主 POS 复核通过 id=$id peer=${prepared.peer} shopId=${token.shopId}")
                        send(message.sourceSn, JSONObject().put("kind", "confirmed").put("id", id).toString())
                    }
                }
            }
        }
    }
}

/**
 * Throws unless the origin is still valid, the token's binding is still published and the local
 * host state is exactly true. A null or false state both fail.
 */
internal fun requireServingMaster(validateOrigin: () -> Unit, token: ShopDataScopeToken) {
    validateOrigin()
    ShopDataScope.requirePublishedBinding(token)
    check(OrderSyncBridge.localHostState.value == true) {
        "权威数据库会话期间本机已不再是主 POS"
    }
}
