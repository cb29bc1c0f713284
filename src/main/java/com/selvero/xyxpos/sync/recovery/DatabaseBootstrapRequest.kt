/*
 * Handles a replica's side of a database bootstrap response from a master peer. If the response is
 * not marked unchanged, it downloads the snapshot file, re-checks the scope and authority, and
 * replaces the local database inside MasterDataVersionStore.withReset. It then sends an "imported"
 * message and waits for importedAck before it clears requiredKey. If the response is marked
 * unchanged, it skips the transfer only when the minimum request versions agree and either the
 * completed version or the fingerprint matches. On that path it confirms the local revision has
 * not moved both before and after the same imported/ack handshake. Both paths return a Receipt
 * keyed by session id, master serial and token.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.ReplicaReplacementChangedException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncPeer
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Either returns a Receipt or throws: RetryableSnapshotException means a new request may succeed,
 * SnapshotChangedException means the local revision moved during the exchange, and the check on
 * the skip path throws IllegalStateException.
 */
internal suspend fun databaseBootstrapRequest(
    scope: CoroutineScope,
    response: JSONObject,
    version: DatabaseSnapshotVersion,
    token: ShopDataScopeToken,
    store: CoreKeyValueDao,
    requiredKey: String,
    completed: DatabaseSnapshotVersion?,
    fingerprint: String?,
    validateAuthority: () -> Unit,
    validateVersionOrigin: () -> Unit,
    localRevision: Long,
    send: suspend (String, String) -> Unit,
    peer: SyncPeer,
    id: String,
    importedAck: CompletableDeferred<Unit>,
    localCoveredEvents: List<SnapshotCoveredEvent>,
    file: File,
    onFileInbound: () -> Unit,
    sourceAddresses: () -> List<String>,
    database: CoreRoomDatabase
): DatabaseBootstrapExchange.Receipt {
                // optBoolean returns false when the key is absent, so a response without
                // "unchanged" takes the file-transfer path.
                val unchanged = response.optBoolean("unchanged")
                if (!unchanged) {
                    // The validate callback aborts the transfer on coroutine cancellation, a
                    // replaced shop scope token or lost authority. The progress callback publishes
                    // received/total as a fraction, so 512 of 2048 bytes gives 0.25.
                    BootstrapFileWire.receive(
                        host = peer.location.address,
                        port = response.getInt("port"),
                        secret = response.getString("secret"),
                        bytes = response.getLong("bytes"),
                        sha256 = response.getString("sha256"),
                        destination = file,
                        validate = {
                            scope.ensureActive()
                            ShopDataScope.requireUnchanged(token)
                            validateAuthority()
                        },
                        progress = { received, total ->
                            DatabaseBootstrapExchange.mutableProgress.value =
                                received.toFloat() / total.toFloat()
                        },
                        onFileInbound = onFileInbound,
                        sourceAddresses = sourceAddresses()
                    )
                    CoreLogger.i(
                        "DatabaseBootstrap",
                        "\u5206\u673a\u6536\u5230\u6570\u636e\u5e93\u6587\u4ef6 id=$id shopId=${token.shopId} bytes=${file.length()}"
                    )
                    // The checks are repeated after the download because the scope or authority
                    // may have changed while bytes were arriving, and the database must not be
                    // overwritten in that case.
                    ShopDataScope.requireUnchanged(token)
                    validateAuthority()
                    // A ReplicaReplacementChangedException from the import is rethrown as
                    // retryable, keeping it as the cause, so the caller can restart the bootstrap
                    // instead of failing outright.
                    val importedVersionRevision = try {
                        MasterDataVersionStore.withReset {
                            // Replace the local database with the received file and record its revision
                            DatabaseBootstrapExchangeImportedRevision(
                                validateVersionOrigin = validateVersionOrigin,
                                token = token,
                                localRevision = localRevision,
                                database = database,
                                version = version,
                                file = file,
                            )()
                        }
                    } catch (exception: ReplicaReplacementChangedException) {
                        throw DatabaseBootstrapExchange.RetryableSnapshotException(
                            "\u526f\u672c\u5bfc\u5165\u62d2\u7edd\u8fc7\u671f\u6587\u4ef6 id=$id peer=${peer.profile.sn} token=$token version=${version.json()} ${exception.message}",
                            exception
                        )
                    }
                    CoreLogger.i(
                        "DatabaseBootstrap",
                        "\u5206\u673a\u5b8c\u6210\u6743\u5a01\u6570\u636e\u5e93\u8986\u76d6 id=$id shopId=${token.shopId}"
                    )
                    send(
                        peer.profile.sn,
                        JSONObject().put("kind", "imported").put("id", id).toString()
                    )
                    // Suspends until the master acknowledges, checking authority while waiting;
                    // the wait fails if no acknowledgement arrives within the timeout.
                    awaitDatabaseBootstrapResponse(importedAck, validateAuthority)
                    CoreLogger.i(
                        "DatabaseBootstrap",
                        "\u4e3b POS \u786e\u8ba4\u5206\u673a\u6570\u636e\u5e93\u6062\u590d id=$id shopId=${token.shopId}"
                    )
                    // The marker written on the skip path is cleared only after the master
                    // confirms, so a failure at any earlier step leaves it stored.
                    store.deleteByKey(requiredKey)
                    // checkNotNull throws if the import produced no revision, so a Receipt never
                    // carries a null revision.
                    return DatabaseBootstrapExchange.Receipt(
                        version = version,
                        localRevision = checkNotNull(importedVersionRevision),
                        localCoveredEvents = localCoveredEvents,
                        master = peer.profile.sn,
                        session = id,
                        token = token,
                        validateOrigin = validateAuthority
                    )
                }
                // On the unchanged path, a different minimumRequestVersion is treated as a master
                // reset. The requiredKey marker is persisted as "1" before throwing, so it
                // survives the retry until a full import clears it.
                if (
                    version.minimumRequestVersion !=
                    MasterDataVersionStore.minimumRequestVersion(token.shopId)
                ) {
                    store.insertOrReplace(
                        CoreKeyValueEntity(requiredKey, "1")
                    )
                    throw DatabaseBootstrapExchange.RetryableSnapshotException(
                        "\u4e3b\u673a\u5df2\u91cd\u7f6e\uff0c\u91cd\u65b0\u8bf7\u6c42\u5b8c\u6574\u6587\u4ef6\u53ca\u6e05\u7406\u65e7\u5f85\u529e"
                    )
                }
                // Because && binds tighter than ||, skipping is accepted if the last completed
                // version equals the offered one, or if a local fingerprint exists and equals the
                // one in the response.
                check(
                    completed == version ||
                        fingerprint != null &&
                        response.optString("fingerprint") == fingerprint
                ) { "\u4e3b\u673a\u8fd4\u56de\u7684\u8df3\u8fc7\u7248\u672c\u53ca\u5185\u5bb9\u6458\u8981\u5747\u4e0d\u5339\u914d" }
                validateAuthority()
                // The local revision is compared with localRevision here and again after the
                // handshake, so a local write during the wait raises SnapshotChangedException
                // instead of reporting a stale revision.
                if (
                    DatabaseSnapshotVersionStore.localRevision(
                        token,
                        validateVersionOrigin
                    ) != localRevision
                ) {
                    throw DatabaseBootstrapExchange.SnapshotChangedException()
                }
                val posSn = peer.profile.sn
                send(
                    posSn,
                    JSONObject().put("kind", "imported").put("id", id).toString()
                )
                awaitDatabaseBootstrapResponse(importedAck, validateAuthority)
                validateAuthority()
                if (
                    DatabaseSnapshotVersionStore.localRevision(
                        token,
                        validateVersionOrigin
                    ) != localRevision
                ) {
                    throw DatabaseBootstrapExchange.SnapshotChangedException()
                }
                CoreLogger.i(
                    "DatabaseBootstrap",
                    "\u5168\u5e93\u7248\u672c\u4e00\u81f4\uff0c\u8df3\u8fc7\u6587\u4ef6\u4f20\u8f93 id=$id shopId=${token.shopId} version=${version.json()}"
                )
                // The caller's localRevision is reused here because no file was imported on this
                // path.
                return DatabaseBootstrapExchange.Receipt(
                    version = version,
                    localRevision = localRevision,
                    localCoveredEvents = localCoveredEvents,
                    master = posSn,
                    session = id,
                    token = token,
                    validateOrigin = validateAuthority
                )
}
