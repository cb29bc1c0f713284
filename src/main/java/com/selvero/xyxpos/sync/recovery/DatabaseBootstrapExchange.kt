/*
 * Prepares, shares and receives whole-database snapshots used to bootstrap a replica POS from the
 * host POS. On the host, acquireSnapshot exports at most one file per origin and version at a time
 * and publishes it with a user count, so concurrent senders reuse the same file; releaseSnapshot
 * drops one use and deletes the file after the last one. On the replica, request registers a
 * Pending waiter, optionally fingerprints the local database, sends a request, waits for the
 * response that receive routes to it, then runs databaseBootstrapRequest on the IO dispatcher and
 * returns a Receipt whose complete() commits the result. The preparation map, the users and
 * operations counters are read and written under snapshotPublicationLock. Temporary files live in
 * one cache subdirectory that is swept of leftovers on first use.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncPeer
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal object DatabaseBootstrapExchange {
    /**
     * Export state for one origin: the mutex lets only one acquireSnapshot per origin check the
     * cache and export at a time, and operations counts calls that have registered but not yet
     * finished, so the entry is not forgotten while a caller waits for the mutex.
     */
    internal class SnapshotPreparation(
        val origin: SnapshotOrigin
    ) {
        val mutex = Mutex()
        /**
         * Published snapshots by version; read and written only under snapshotPublicationLock, and
         * an entry is removed when its users count reaches zero.
         */
        val snapshots: MutableMap<DatabaseSnapshotVersion, SharedSnapshot> = linkedMapOf()
        var operations = 0
    }

    /**
     * Thrown when the snapshot version read after export differs from the one read before, so the
     * exported file may not match a single version; it is retryable.
     */
    class SnapshotChangedException :
        RetryableSnapshotException("主 POS 数据在文件传输期间变化，需要重新获取完整快照")

    /**
     * A published snapshot file; users starts at 1 for the caller that exported it, rises by one
     * for each cache hit and falls in unpinSnapshot, and the file is deleted when it reaches zero.
     */
    internal class SharedSnapshot(
        val preparation: SnapshotPreparation,
        val database: File,
        val version: DatabaseSnapshotVersion,
        val databaseDigest: String,
        @Volatile var users: Int = 1
    )

    /**
     * Data-class equality over all five fields means a new protocol version or HMAC key id gets
     * its own preparation, so a snapshot is never reused across them.
     */
    internal data class SnapshotOrigin(
        val token: ShopDataScopeToken,
        val manager: MasterSlaveSyncManager,
        val authority: String,
        val protocol: Int,
        val keyId: String
    )

    /**
     * Absolute path of the directory already swept, so the sweep in directory() runs once per path
     * while this object lives.
     */
    private var cleanedDirectory: String? = null
    private val snapshotPublicationLock = Any()
    /**
     * Preparations by origin; accessed only under snapshotPublicationLock.
     */
    private val snapshotPreparations = mutableMapOf<SnapshotOrigin, SnapshotPreparation>()

    /**
     * 获取可共享的文件快照并登记一个使用引用。同一来源同一时间只导出一份文件；
     * 已发布的同一版本快照直接复用。
     */
    internal suspend fun acquireSnapshot(
        token: ShopDataScopeToken,
        manager: MasterSlaveSyncManager,
        authority: String,
        validateOrigin: () -> Unit
    ): SharedSnapshot {
        // Captured so guardOrigin checks this caller's cancellation even when it is invoked from
        // inside other calls.
        val originContext = currentCoroutineContext()
        validateOrigin()
        ShopDataScope.requirePublishedBinding(token)
        val decision = manager.latestRoleDecision
        val senderProfile = checkNotNull(decision?.localProfile)
        // The local device must be the host of the token's shop, and authority must equal sn and
        // masterSinceMillis joined by a colon, e.g. sn "A1" host since 1000 gives "A1:1000".
        check(
            senderProfile.shopId == token.shopId && senderProfile.isHost == true &&
                authority == "${senderProfile.sn}:${senderProfile.masterSinceMillis}"
        )
        val origin = SnapshotOrigin(
            token = token,
            manager = manager,
            authority = authority,
            protocol = senderProfile.businessProtocolVersion,
            keyId = senderProfile.businessHmacKeyId
        )
        // 主机身份、协议版本或签名密钥变化时中止快照准备
        val guardOrigin: () -> Unit = {
            originContext.ensureActive()
            validateOrigin()
            ShopDataScope.requirePublishedBinding(token)
            val currentProfile = manager.latestRoleDecision?.localProfile
            if (
                currentProfile == null ||
                currentProfile.sn != senderProfile.sn ||
                currentProfile.shopId != senderProfile.shopId ||
                currentProfile.isHost != true ||
                currentProfile.masterSinceMillis != senderProfile.masterSinceMillis ||
                currentProfile.businessProtocolVersion != origin.protocol ||
                currentProfile.businessHmacKeyId != origin.keyId
            ) {
                throw IllegalStateException(
                    "SNAPSHOT_PREPARATION_ORIGIN_CHANGED original=$senderProfile current=$currentProfile token=$token"
                )
            }
        }
        guardOrigin()
        // The operations count rises before waiting on the mutex so that a concurrent unpin or
        // finally block cannot remove this preparation and let a later caller create a second one
        // with its own mutex.
        val preparation = synchronized(snapshotPublicationLock) {
            snapshotPreparations.getOrPut(origin) {
                SnapshotPreparation(origin)
            }.also { it.operations++ }
        }
        // The file the finally block deletes; it is set whenever this call holds a file that must
        // not outlive a failure, and cleared once ownership passes to the caller.
        var cleanupFile: File? = null
        try {
            preparation.mutex.withLock {
                // Checked again because waiting for the mutex may have taken long enough for the
                // host role to change.
                guardOrigin()
                val version = DatabaseSnapshotVersionStore.current(
                    token,
                    authority,
                    guardOrigin
                )
                // Lookup and pin happen in one locked step, so an unpin cannot remove and delete
                // the file between them.
                val cached = synchronized(snapshotPublicationLock) {
                    preparation.snapshots[version]?.also { it.users++ }
                }
                if (cached != null) {
                    try {
                        check(cached.database.isFile)
                        guardOrigin()
                    } catch (throwable: Throwable) {
                        // Undo the pin taken above; if this was the last use the file comes back
                        // and is deleted in finally.
                        cleanupFile = unpinSnapshot(cached)
                        throw throwable
                    }
                    // Returning from inside withLock still runs the finally block, which lowers
                    // operations; cleanupFile is null on this path unless set above, so nothing is
                    // deleted.
                    return cached
                }
                val database = File(
                    directory(),
                    "send-${UUID.randomUUID()}.db"
                )
                // The new export belongs to this call until it is published and returned.
                cleanupFile = database
                PosShiftSession.prepareDatabaseSnapshotExport(token, guardOrigin)
                guardOrigin()
                InitialOrderDatabaseSnapshot.export(database, token, guardOrigin)
                // The version is read again after export; a mismatch means data changed during the
                // copy, and the throw leaves cleanupFile set so the partial file is deleted.
                val actualVersion = DatabaseSnapshotVersionStore.current(
                    token,
                    authority,
                    guardOrigin
                )
                if (actualVersion != version) throw SnapshotChangedException()
                val fileSize = database.length()
                // Accepts 1 to 536,870,912 bytes (512 MiB); an empty or larger file fails with
                // IllegalArgumentException and is deleted.
                require(fileSize in 1L..536_870_912L)
                val digest = BootstrapFileWire.digest(database)
                guardOrigin()
                val shared = SharedSnapshot(
                    preparation = preparation,
                    database = database,
                    version = version,
                    databaseDigest = digest
                )
                // Published with users = 1, which is this caller's pin.
                synchronized(snapshotPublicationLock) {
                    preparation.snapshots[version] = shared
                }
                try {
                    guardOrigin()
                } catch (throwable: Throwable) {
                    // The mutex is still held, so no other caller can have pinned this snapshot
                    // yet; the unpin drops users to zero, removes the entry and returns the file
                    // to delete.
                    cleanupFile = unpinSnapshot(shared)
                    throw throwable
                }
                // From here the caller owns the pin and must pass the snapshot to releaseSnapshot
                // once done.
                cleanupFile = null
                return shared
            }
        } finally {
            // Runs on every exit, including cancellation while waiting for the mutex, balancing
            // the increment made before the try.
            synchronized(snapshotPublicationLock) {
                preparation.operations--
                forgetPreparationIfUnused(preparation)
            }
            cleanupFile?.delete()
        }
    }

    /**
     * Caller must hold snapshotPublicationLock; the identity check keeps a newer preparation for
     * an equal origin from being removed by an older one.
     */
    private fun forgetPreparationIfUnused(preparation: SnapshotPreparation) {
        if (
            preparation.operations == 0 &&
            preparation.snapshots.isEmpty() &&
            snapshotPreparations[preparation.origin] === preparation
        ) {
            snapshotPreparations.remove(preparation.origin)
        }
    }

    /**
     * Returns the file for the caller to delete outside the lock, or null while other users
     * remain; the check fails on a release with no remaining users.
     */
    private fun unpinSnapshot(snapshot: SharedSnapshot): File? {
        synchronized(snapshotPublicationLock) {
            check(snapshot.users > 0)
            snapshot.users--
            if (snapshot.users != 0) return null
            val preparation = snapshot.preparation
            // Removed only if the map still holds this exact instance for the version.
            if (preparation.snapshots[snapshot.version] === snapshot) {
                preparation.snapshots.remove(snapshot.version)
            }
            forgetPreparationIfUnused(preparation)
            return snapshot.database
        }
    }

    /**
     * Pairs with each successful acquireSnapshot; the file is deleted only after the last release.
     */
    internal suspend fun releaseSnapshot(snapshot: SharedSnapshot) {
        val cleanup = unpinSnapshot(snapshot)
        cleanup?.delete()
    }

    /**
     * Synchronizes on the object itself, a lock separate from snapshotPublicationLock.
     */
    @Synchronized
    private fun directory(): File {
        val context = CoreDatabaseManager.applicationContext
        val directory = File(context.cacheDir, "database-bootstrap").apply { mkdirs() }
        if (cleanedDirectory != directory.absolutePath) {
            // 首次使用时清理上次遗留的收发临时文件
            directory.listFiles().orEmpty()
                .filter { file -> file.name.matches(Regex("(send|receive)-[0-9a-f-]{36}\\.db(-journal)?")) }
                .forEach { file ->
                    check(file.canonicalPath.startsWith(directory.canonicalPath + File.separator))
                    // Names match send- or receive-, 36 characters of hex digits and hyphens, .db
                    // and an optional -journal; deleteRecursively also removes a matching
                    // directory, and the check above keeps deletion inside this directory.
                    file.deleteRecursively()
                }
            cleanedDirectory = directory.absolutePath
        }
        return directory
    }

    /**
     * Replica-side waiter for one request id: offer is completed by receive when a matching
     * response arrives, and imported is handed to databaseBootstrapRequest as importedAck.
     */
    internal data class Pending(
        val peer: String,
        val token: ShopDataScopeToken,
        val validateOrigin: () -> Unit,
        val offer: CompletableDeferred<JSONObject>,
        val imported: CompletableDeferred<Unit>
    )

    internal data class Prepared(
        val peer: String,
        val token: ShopDataScopeToken,
        val manager: MasterSlaveSyncManager,
        val validateOrigin: () -> Unit,
        val version: DatabaseSnapshotVersion,
        val createdAt: Long,
        val coveredEvents: List<SnapshotCoveredEvent>
    )

    /**
     * Keyed by request id; request adds its entry before sending and removes it in finally.
     */
    internal val pending = ConcurrentHashMap<String, Pending>()
    internal val prepared = ConcurrentHashMap<String, Prepared>()
    internal val serving = ConcurrentHashMap.newKeySet<ServingScope>()
    /** 最多同时进行两路文件传输。 */
    internal val transferSlots = Semaphore(2)
    /**
     * Set to null at the start and end of each request.
     */
    internal val mutableProgress = MutableStateFlow<Float?>(null)
    val progress: StateFlow<Float?> = mutableProgress.asStateFlow()

    /** 分机导入整库镜像后的回执。 */
    data class Receipt internal constructor(
        val version: DatabaseSnapshotVersion,
        val localRevision: Long,
        val localCoveredEvents: List<SnapshotCoveredEvent>,
        val master: String,
        val session: String,
        private val token: ShopDataScopeToken,
        private val validateOrigin: () -> Unit
    ) {
        /** 提交快照版本、安排投递清理、确认本端导入并刷新图片。 */
        suspend fun complete() {
            // The Room instance is captured once and handed to the cleanup schedule.
            val database = CoreDatabaseManager.database
            val originContext = currentCoroutineContext()
            val validate: () -> Unit = {
                originContext.ensureActive()
                validateOrigin()
                ShopDataScope.requirePublishedBinding(token)
            }
            validate()
            // The snapshot version is committed first; the delivery and import-confirmation steps
            // below run only after it succeeds.
            DatabaseSnapshotVersionStore.complete(
                token,
                version,
                localRevision,
                validate
            )
            // The reference returned here is passed to SnapshotDeliveryCleanup.schedule; these
            // guards use requireUnchanged instead of requirePublishedBinding.
            val deliveryReference = ReplicaSnapshotDelivery.replicaRestored(
                master,
                token,
                localCoveredEvents,
                session
            ) {
                validateOrigin()
                ShopDataScope.requireUnchanged(token)
            }
            SnapshotDeliveryCleanup.schedule(
                database,
                master,
                token,
                localCoveredEvents,
                session,
                deliveryReference,
                validateOrigin
            ) { event ->
                val targets = JSONArray(event.targetSnsJson)
                    .let { array ->
                        (0 until array.length()).map { index -> array.getString(index) }
                    }
                // Targets come from a JSON array of strings; an empty array falls back to the
                // master, e.g. "[]" gives [master] while ["B","C"] gives [B, C].
                targets.ifEmpty { listOf(master) }
            }
            InitialDataImportStore.completeConfirmed(
                CoreDatabaseManager.applicationContext,
                token.shopId,
                "version=$version localRevision=$localRevision localCoveredEvents=$localCoveredEvents master=$master session=$session token=$token"
            ) {
                validateOrigin()
                ShopDataScope.requireUnchanged(token)
            }
            // Image refresh runs last, after the import is confirmed.
            BootstrapImageWarmup.refresh(token)
        }
    }

    suspend fun request(
        id: String,
        peer: SyncPeer,
        token: ShopDataScopeToken,
        send: suspend (String, String) -> Unit,
        validateAuthority: () -> Unit = {},
        onFileInbound: () -> Unit = {},
        sourceAddresses: () -> List<String> = {
            listOf(peer.location.address)
        }
    ): Receipt {
        val originContext = currentCoroutineContext()
        // Captured so guardSource fails if CoreDatabaseManager swaps in another Room instance
        // during the exchange.
        val oldDatabase = CoreDatabaseManager.database
        val guardSource: () -> Unit = {
            originContext.ensureActive()
            validateAuthority()
            ShopDataScope.requirePublishedBinding(token)
            check(CoreDatabaseManager.database === oldDatabase) {
                "数据库复制原Room已替换 token=$token id=$id"
            }
        }
        guardSource()
        // A peer without DATABASE_BOOTSTRAP_V3 is refused before any state is registered.
        check(
            SyncDeviceCapability.DATABASE_BOOTSTRAP_V3 in
                peer.profile.capabilities
        ) { "来源设备尚不支持数据库文件初始化，请更新来源设备" }
        val offer = CompletableDeferred<JSONObject>()
        val imported = CompletableDeferred<Unit>()
        // Registered before sending so a fast response finds its waiter in receive; an existing
        // entry with the same id is replaced.
        pending[id] = Pending(peer.profile.sn, token, validateAuthority, offer, imported)
        mutableProgress.value = null
        // Local file for the incoming database; deleted in finally whether or not the import
        // succeeded.
        val localDatabase = File(directory(), "receive-$id.db")
        var importSucceeded = false
        try {
            // The delivery session opened here is aborted in finally unless the import succeeds.
            ReplicaSnapshotDelivery.begin(peer.profile.sn, id)
            // The binding captured before the request becomes the Receipt's localCoveredEvents.
            val bindingBeforeRequest = ReplicaSnapshotDelivery.capture(token)
            val localRevision = DatabaseSnapshotVersionStore.localRevision(
                token,
                guardSource
            )
            val inspectionDao =
                CoreDatabaseManager.database.coreKeyValueDao()
            val backfillKey = "database_snapshot_require_file:${token.shopId}"
            val resetPendingKey = "replica_reset_pending:${token.shopId}"
            // Local state counts as clean only when neither the file-required nor the
            // reset-pending key exists for this shop; otherwise no completed version or
            // fingerprint is offered.
            val cleanLocalState = inspectionDao.getByKey(backfillKey) == null &&
                inspectionDao.getByKey(resetPendingKey) == null
            val existingVersion = if (cleanLocalState) {
                DatabaseSnapshotVersionStore.completed(token, guardSource)
            } else {
                null
            }
            // 本地无已完成版本时，附上本地库摘要供来源设备比对
            val localDatabaseDigest = if (existingVersion == null && cleanLocalState) {
                // Named with the send- prefix so the directory sweep also removes it if the
                // process dies before the finally block.
                val comparisonFile = File(
                    directory(),
                    "send-${UUID.randomUUID()}.db"
                )
                try {
                    InitialOrderDatabaseSnapshot.export(
                        comparisonFile,
                        token,
                        guardSource
                    )
                    val digest = BootstrapFileWire.digest(comparisonFile)
                    // If the local revision moved during export, the digest is dropped (null)
                    // because the file may not match the revision sent alongside it.
                    val changedDuringCopy = DatabaseSnapshotVersionStore.localRevision(
                        token,
                        guardSource
                    ) != localRevision
                    if (changedDuringCopy) null else digest
                } finally {
                    comparisonFile.delete()
                }
            } else {
                null
            }
            CoreLogger.i(
                "DatabaseBootstrap",
                "分机请求权威数据库 id=$id peer=${peer.profile.sn} shopId=${token.shopId}"
            )
            // org.json removes a key when put with null, so version and fingerprint are left out
            // of the request when they are null.
            send(
                peer.profile.sn,
                JSONObject()
                    .put("kind", "request")
                    .put("id", id)
                    .put("authoritative", true)
                    .put("version", existingVersion?.json())
                    .put("fingerprint", localDatabaseDigest)
                    .toString()
            )
            // Suspends until receive completes the offer for this id.
            val meta = awaitDatabaseBootstrapResponse(offer, validateAuthority)
            CoreLogger.i(
                "DatabaseBootstrap",
                "分机收到数据库会话 id=$id peer=${peer.profile.sn} shopId=${token.shopId} body=$meta"
            )
            // An error reply fails the request; retryable: true raises RetryableSnapshotException,
            // anything else IllegalStateException.
            if (meta.has("error")) {
                val message = meta.optString("error")
                if (meta.optBoolean("retryable")) throw RetryableSnapshotException(message)
                throw IllegalStateException(message)
            }
            val version = DatabaseSnapshotVersion.parse(
                meta.getJSONObject("version")
            )
            // The offer either names the file to fetch or says the local copy is already current.
            // Both paths end with the "imported" message and the master's confirmation.
            val receipt = withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher with the request's own scope; the captured Room
                // instance and localDatabase file are passed in.
                databaseBootstrapRequest(
                    scope = this,
                    response = meta,
                    version = version,
                    token = token,
                    store = inspectionDao,
                    requiredKey = backfillKey,
                    completed = existingVersion,
                    fingerprint = localDatabaseDigest,
                    validateAuthority = validateAuthority,
                    validateVersionOrigin = guardSource,
                    localRevision = localRevision,
                    send = send,
                    peer = peer,
                    id = id,
                    importedAck = imported,
                    localCoveredEvents = bindingBeforeRequest,
                    file = localDatabase,
                    onFileInbound = onFileInbound,
                    sourceAddresses = sourceAddresses,
                    database = CoreDatabaseManager.database
                )
            }
            importSucceeded = true
            return receipt
        } finally {
            // The delivery session is aborted only on failure or cancellation.
            if (!importSucceeded) {
                ReplicaSnapshotDelivery.abortSession(
                    peer.profile.sn,
                    id
                )
            }
            pending.remove(id)
            localDatabase.delete()
            mutableProgress.value = null
        }
    }

    /**
     * supervisorScope keeps one failing child of this scope from cancelling the others, and the
     * call returns only after its children finish.
     */
    suspend fun receive(
        message: BusinessMessage,
        peer: SyncPeer,
        send: suspend (String, String) -> Unit,
        authority: String,
        validateOrigin: () -> Unit
    ): Unit = supervisorScope {
        val body = JSONObject(message.body)
        when (body.getString("kind")) {
            // The serving side and the offer, confirmation and retry replies of a request.
            "request", "offer", "confirmed", "retry", "imported" ->
                receiveRequestOrReply(this, validateOrigin, message, peer, authority, send)
            "response" -> {
                // A response is ignored with a warning when no waiter exists, the sender or shopId
                // differ from the waiter's, or the offer is already completed, so a duplicate
                // response has no effect.
                val id = body.getString("id")
                val waiter = pending[id]
                if (waiter == null ||
                    peer.profile.sn != waiter.peer || body.getLong("shopId") !=
                    waiter.token.shopId ||
                    !waiter.offer.complete(body)
                ) {
                    CoreLogger.w(
                        "DatabaseBootstrap",
                        "忽略不匹配的数据库提供方 sender=${peer.profile.sn} shopId=" +
                            "${body.optString("shopId")} message=${message.messageId}"
                    )
                }
            }
            else -> error("未知数据库初始化消息")
        }
    }

    /**
     * Open so SnapshotChangedException and error replies marked retryable share one type that
     * callers can catch to retry.
     */
    open class RetryableSnapshotException(
        message: String,
        cause: Throwable? = null
    ) : IllegalStateException(message, cause)

    /**
     * Member of the serving set; data-class equality means an equal peer, token, manager and
     * authority counts as one entry.
     */
    internal data class ServingScope(
        val peer: String,
        val token: ShopDataScopeToken,
        val manager: MasterSlaveSyncManager,
        val authority: String
    )

}
