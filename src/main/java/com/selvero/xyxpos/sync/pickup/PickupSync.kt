/*
 * Keeps pickup state in step between the host device and its peers. initialize registers message
 * handlers, connects the PickupRuntime hooks to this object and starts background collectors on a
 * supervised IO scope. Every operation carries an Origin (manager, shop scope token, database,
 * leader fence), and requireHost checks it again before and after reads and writes. read builds a
 * PickupSnapshot in a transaction and caches it by origin and by a dirty counter that Room
 * invalidations and local writes increase. Commands, rules and screen changes are written in
 * shop-scoped transactions and recorded as reliable PICKUP_FACT messages numbered by a per-shop
 * clock, and calls are sent to the peers that may play them.
 */
package com.selvero.xyxpos.sync.pickup

import android.content.Context
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import androidx.room.InvalidationTracker
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsSystemWorkRegistry
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.pickup.CdsScreenAssignments
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupFact
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupManualCallPolicy
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupQueueReader
import com.selvero.xyxpos.core.pickup.PickupRules
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupStore
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Process-wide state. Some fields are changed under synchronized(this), some are atomic or
 * volatile, and the rest are used from the collectors and hooks started by initialize.
 */
internal object PickupSync {
    /**
     * Clears the published pickup state and the cached sync markers whenever the shop
     * binding generation changes. The current value is skipped, so only later changes reset.
     */
    private suspend fun collectBindingGenerationReset() {
        ShopDataScope.bindingGenerationState
            .drop(1)
            .collectIsolated {
                PickupRuntime.publish(PickupSnapshot())
                PickupRuntime.screenConfigured(null)
                cache = null
                // The counters go back to their initial values so that nothing tracked under the
                // previous binding carries over to the new one.
                synchronized(this) {
                    lastApplied = ""
                    lastSequence = 0
                    lastRemoteSession = 0
                }
            }
    }

    /**
     * Refreshes the pickup rules each time the internet validation state changes,
     * provided a sync manager, a shop scope token and a local leader fence token exist.
     */
    private suspend fun collectInternetValidation(provider: () -> MasterSlaveSyncManager?) {
        CoreConnectivityMonitor.state
            .map { it.internetValidation }
            .distinctUntilChanged()
            .collectIsolated {
                // Any missing piece skips this change without an error, so rules are refreshed
                // only while this device holds a local leader fence token.
                val manager = provider() ?: return@collectIsolated
                val token = ShopDataScope.captureTokenOrNull() ?: return@collectIsolated
                val localLeaderToken = manager.currentLocalLeaderFenceToken() ?: return@collectIsolated
                val origin = Origin(
                    manager = manager,
                    token = token,
                    db = CoreDatabaseManager.database,
                    fence = localLeaderToken,
                )
                // Failures are tolerated by default, so a failed refresh is logged and the
                // collector keeps running for the next connectivity change.
                refreshRules(origin)
            }
    }

    internal suspend fun handlePickupCall(
        provider: () -> MasterSlaveSyncManager?,
        context: Context,
        call: PickupCall,
    ) {
        val manager = provider() ?: return
        val decision = manager.latestRoleDecision ?: return
        val local = decision.localProfile ?: return
        // A POS always loads its voice settings. A sub-device loads KDS voice settings only when
        // it has the PASS responsibility. Any other device type, or a missing manager, decision or
        // profile, drops the call.
        val settings = when (local.deviceType) {
            SyncDeviceType.POS -> PickupLocalSettings.loadVoice(context)
            SyncDeviceType.SUB_DEVICE -> local.takeIf(::canPlayPickupOnTerminal)
                ?.let { PickupLocalSettings.loadVoice(context, forKds = true) }
            else -> null
        } ?: return
        // Checked again when speaking: the manager, the local profile and the voice
        // settings must still be the ones this call was prepared with.
        PickupLocalSettings.speak(context, call, settings) {
            // Compared by identity, so a replacement manager instance fails this check even if it
            // looks the same.
            managerProvider() === manager &&
                manager.latestRoleDecision?.localProfile?.run {
                    sn == local.sn && deviceType == local.deviceType &&
                        shopId == local.shopId &&
                        canPlayPickupOnTerminal(this)
                } == true &&
                PickupLocalSettings.voice == settings
        }
    }

    /**
     * Data-class equality compares all four fields, so the cache, publish ordering and session
     * reuse treat two origins as the same only when manager, token, database and fence all match.
     */
    internal data class Origin(
        val manager: MasterSlaveSyncManager,
        val token: ShopDataScopeToken,
        val db: CoreRoomDatabase,
        val fence: SyncLeaderFenceToken?
    )

    /**
     * Set by initialize. Any path that uses this before initialize runs throws because it is
     * lateinit.
     */
    internal lateinit var managerProvider: () -> MasterSlaveSyncManager?
    private lateinit var messages: BusinessMessageManager

    /**
     * SupervisorJob keeps one failing collector or announcement from cancelling its siblings.
     */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("PickupSync")
    )
    private var started = false
    internal val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    /**
     * Increased once per snapshot that read builds, so captureId values from this process never go
     * down.
     */
    private val sequence = AtomicLong()
    internal var lastApplied = ""
    private val sourceSessionLock = Any()
    /**
     * Volatile so sourceSession() can read it without the lock. It is written only while
     * sourceSessionLock is held.
     */
    @Volatile
    private var sourceSession: Pair<Origin,Long>? = null
    /**
     * Holds the origin, the dirty version the snapshot was built against, and the snapshot itself.
     */
    @Volatile
    private var cache: Triple<Origin, Long, PickupSnapshot>? = null
    /**
     * Version counter for cached reads. Any increase makes the cached snapshot unusable, because
     * read compares versions.
     */
    internal val dirty = AtomicLong()
    private var observer: InvalidationTracker.Observer? = null
    private var observedDb: CoreRoomDatabase? = null
    /**
     * Maps each kitchen completion event key to the System.nanoTime() value when it was last seen.
     * autoCall uses it to tell new events from old ones.
     */
    private val observedKitchen = mutableMapOf<String, Long>()
    /**
     * The first snapshot autoCall sees for a new origin only fills observedKitchen and triggers no
     * calls.
     */
    private var autoOrigin: Origin? = null
    private var lastPublishedOrigin: Origin? = null
    private var lastPublishedCapture = 0L
    internal var lastRulesOrigin: Origin? = null
    internal var lastRemoteSession = 0L
    internal var lastSequence = 0L
    private lateinit var appContext: Context

    @Synchronized
    fun initialize(
        context: Context,
        provider: () -> MasterSlaveSyncManager?,
        bus: BusinessMessageManager
    ) {
        if (started) return
        started = true
        managerProvider = provider
        messages = bus
        appContext = context.applicationContext
        bus.registerHandler(BusinessMessageType.PICKUP_REQUEST, PickupRequestHandler)
        bus.registerHandler(BusinessMessageType.PICKUP_RESPONSE, PickupDirectHandler)
        bus.registerHandler(BusinessMessageType.PICKUP_CALL, PickupCallHandler)
        bus.registerHandler(BusinessMessageType.PICKUP_FACT, PickupRecordHandler)
        PickupRuntime.refresh = { PickupReadLoader()() }
        PickupRuntime.reloadRules = { PickupRulesLoader()() }
        // Host status is checked before the updater is handed out. The updater applies the rules,
        // then reads and publishes a fresh snapshot, and returns applyRules' changed flag.
        PickupRuntime.prepareRulesUpdate = { db, token ->
            val current = managerProvider() ?: throw IllegalArgumentException("PICKUP_MASTER_UNAVAILABLE")
            val origin = Origin(current, token, db, current.currentLocalLeaderFenceToken())
            requireHost(origin)
            val update = { next: PickupRules ->
                applyRules(origin, next).also { read(origin).also { snapshot -> publish(snapshot, origin) } }
            }
            update
        }
        PickupRuntime.submit = { command -> PickupCommandHandler()(command) }
        PickupRuntime.saveScreens = { screens -> PickupScreensHandler()(screens) }
        PickupRuntime.saveAutoCallRule = AutoCallRuleSaver()
        AruzeSpeechManager.prepare(context)
        // The collectors start only after every handler and hook is wired, so early events find
        // them in place.
        scope.launchIsolated { collectBindingGenerationReset() }
        scope.launchIsolated { collectInternetValidation(provider) }
        scope.launchIsolated { collectPickupCalls(provider, context) }
        scope.launchIsolated { runPickupSync(provider, context) }
    }

    /**
     * Returns null when there is no display source fence token.
     */
    internal fun master(manager: MasterSlaveSyncManager): String? = manager.currentDisplaySourceFenceToken()?.leaderSn

    /**
     * The manager is compared by identity and the shop scope token by equality; the fence is not
     * checked here.
     */
    internal fun isCurrent(origin: Origin) =
        managerProvider() === origin.manager && ShopDataScope.captureTokenOrNull() == origin.token

    internal fun requireHost(origin: Origin) {
        ShopDataScope.requireUnchanged(origin.token)
        // Throws IllegalStateException "PICKUP_MASTER_CHANGED" when the origin is no longer
        // current, has no fence, or its fence differs from the manager's current local leader
        // fence.
        check(isCurrent(origin) && origin.fence != null && origin.manager.currentLocalLeaderFenceToken() == origin.fence) {
            "PICKUP_MASTER_CHANGED"
        }
    }

    /**
     * The default token is captured when the call is made, before the switch to the IO dispatcher.
     */
    internal suspend fun request(
        operation: String,
        order: PickupCommand? = null,
        parsedScreens: List<PickupScreenConfig>? = null,
        parsedRule: String? = null,
        token: ShopDataScopeToken = ShopDataScope.captureToken()
    ): Any? =
        withContext(Dispatchers.IO) { requestPickup(token, operation, order, parsedScreens, parsedRule) }

    internal fun read(origin: Origin): PickupSnapshot {
        requireHost(origin)
        // Known and business peers are merged. associateBy keeps the last entry per sn, so a
        // business peer replaces a known peer with the same sn.
        val peers = (origin.manager.knownPeers + origin.manager.businessPeers).map { it.profile }
        val screens = peers.filter { it.deviceType == SyncDeviceType.AD_DISPLAY && it.shopId == origin.token.shopId }
            .associateBy { it.sn }
            .values
            .sortedWith(PickupReadSortComparator())
        synchronized(this) {
        // The observer is moved only when the database instance changes. The dirty increase makes
        // sure a snapshot cached for the previous database is not reused.
        if (observedDb !== origin.db) {
            observer?.let { previous -> observedDb?.invalidationTracker?.removeObserver(previous) }
            observedDb = origin.db
            observer = PickupReadObserver(
                arrayOf(
                    "order_info_detail", "order_goods_item", "order_package_item",
                    "core_key_value", "desk_info", "desk_record"
                )
            ).also { origin.db.invalidationTracker.addObserver(it) }
            dirty.incrementAndGet()
        }
        }
        // The version is taken before the build, so a change during the build leaves this cache
        // entry stale for the next read.
        val version = dirty.get()
        // Reuse needs the same origin and version, an age under 30 s, and the same screen sn/name
        // pairs in the same order. A snapshot 25 s old is reused; one 31 s old is rebuilt.
        cache?.takeIf {
            it.first == origin && it.second == version &&
                System.currentTimeMillis() - it.third.updatedAt < 30_000 &&
                it.third.screens.map { screen -> screen.sn to screen.name } ==
                screens.map { screen -> screen.sn to screen.displayName }
        }?.let { return it.third }
        // Rules, saved screens and the order queue are read in one transaction so they describe
        // the same state.
        val snapshot = origin.db.runInTransaction<PickupSnapshot> {
            requireHost(origin)
            val rules = PickupStore.rules(origin.db, origin.token)
            // With no stored rules, shop defaults are used, and the last constructor argument
            // records that rules were missing.
            val configured = rules ?: PickupRules(origin.token.shopId)
            val saved = PickupStore.screens(origin.db, origin.token).associateBy { it.sn }
            PickupSnapshot(
                origin.token.shopId,
                PickupQueueReader.read(
                    origin.db,
                    origin.token,
                    configured,
                    System.currentTimeMillis(),
                    kitchenConfigured = kitchenConfigured(origin)
                ),
                screens.map { peer -> saved[peer.sn]?.copy(name = peer.displayName) ?: PickupScreenConfig(peer.sn, peer.displayName) },
                configured,
                true,
                System.currentTimeMillis(),
                sequence.incrementAndGet(),
                rules != null
            )
        }
        // Checked again after the transaction, because the host may have changed while it ran.
        requireHost(origin)
        synchronized(this) {
            val different = cache?.first != origin
            val cacheCapture = cache?.third?.captureId ?: 0L
            // An older snapshot that finishes late does not replace a newer one. With a cached
            // captureId of 7, a snapshot with captureId 6 is returned but not cached.
            if (different || cacheCapture <= snapshot.captureId) cache = Triple(origin, version, snapshot)
        }
        return snapshot
    }

    internal fun publish(snapshot: PickupSnapshot, origin: Origin) {
        requireHost(origin)
        synchronized(this) {
            // The same ordering rule as the cache. For the same origin, captureId 5 is dropped
            // after 6 has been published, and a new origin always publishes.
            if (lastPublishedOrigin != origin || snapshot.captureId >= lastPublishedCapture) {
                lastPublishedOrigin = origin
                lastPublishedCapture = snapshot.captureId
                PickupRuntime.publish(snapshot)
            }
        }
    }

    /**
     * Serialises the snapshot with its sequence and fence. The epoch is null when the origin has
     * no fence.
     */
    internal fun response(origin: Origin, id: String, snapshot: PickupSnapshot) =
        JSONObject().apply {
            put("id", id)
            put("snapshot", snapshot)
            put("sequence", snapshot.captureId)
            put("epoch", origin.fence?.epoch)
            put("fence", origin.fence)
            put("session", sourceSession(origin))
        }.toJSONString()

    internal fun send(origin: Origin, type: BusinessMessageType, body: String, target: String) {
        // Checks only manager identity and shop token, not the fence, so origins without a fence
        // can still send.
        check(isCurrent(origin))
        val message = messages.buildMessage(
            type = type,
            targetSns = setOf(target),
            body = body,
            expectedShopId = origin.token.shopId
        )
        val result = messages.dispatch(message, origin.token, database = origin.db)
        // Only PICKUP_CALL dispatches are logged: at info level when the target is in successSns,
        // otherwise as a warning.
        if (type == BusinessMessageType.PICKUP_CALL) {
            val summary = "实时叫号分发 target=$target token=${origin.token} body=$body result=$result"
            if (result.successSns.contains(target)) CoreLogger.i("PickupSync", summary) else CoreLogger.w("PickupSync", summary)
        }
    }

    private fun persist(origin: Origin, key: String, value: String) {
        requireHost(origin)
        // Must run inside the caller's transaction, so the clock increase and the reliable fact
        // message commit or roll back together.
        check(origin.db.inTransaction())
        // A missing clock gives 1, and a stored "41" gives 42. addExact throws ArithmeticException
        // instead of wrapping at Long.MAX_VALUE.
        val sequence = Math.addExact(
            origin.db.coreKeyValueDao().getByKey("pickup_clock:${origin.token.shopId}")?.value?.toLong() ?: 0L,
            1L
        )
        origin.db.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity("pickup_clock:${origin.token.shopId}", sequence.toString())
        )
        // Each fact carries the fence, the clock value, and the key/value that was written.
        messages.persistReliableMessage(
            origin.db,
            messages.buildMessage(
                BusinessMessageType.PICKUP_FACT,
                expectedShopId = origin.token.shopId,
                body = JSONObject().apply {
                    put("fence", origin.fence)
                    put("sequence", sequence)
                    put("key", key)
                    put("value", value)
                }.toJSONString()
            ),
            origin.token
        )
    }

    internal suspend fun refreshRules(origin: Origin, tolerateFailure: Boolean = true) {
        try {
            applyRules(origin, PickupRulesApi.read())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            CoreLogger.e("PickupSync", origin.token.toString(), error)
            if (!tolerateFailure) throw error
        }
    }

    internal fun execute(
        origin: Origin,
        command: PickupCommand,
        expected: PickupOrder? = null
    ): PickupCall? {
        requireHost(origin)
        // Written inside the transaction lambda so the call can be built from them after it
        // commits.
        var target = ""
        var desk = ""
        var sourceOrderSn = ""
        var splitSequence = 0
        var stored: PickupFact? = null
        var readyCall: PickupFact? = null
        var changed = false
        stored = ShopScopedDatabaseTransaction.run(origin.db, origin.token, { requireHost(origin) }, {
            // A receipt for this command id means it was handled before. Its fact is returned
            // after the match is checked, changed stays false, and no new call is produced.
            val key = "pickup_receipt:${origin.token.shopId}:${command.orderId}:${command.id}"
            val saved = origin.db.coreKeyValueDao().getByKey(key)
            if (saved != null) {
                PickupJson.fact(saved.value)
                    .also {
                        require(it.shopId == origin.token.shopId && it.orderId == command.orderId &&
                            it.commandId == command.id && it.lastAction == command.action)
                    }
            } else {
                val rules = PickupStore.rules(origin.db, origin.token)
                    ?: throw IllegalStateException("PICKUP_CONFIG_UNAVAILABLE")
                // single() throws unless the queue read returns exactly one order for the
                // command's order id.
                val order = PickupQueueReader.read(
                    origin.db,
                    origin.token,
                    rules,
                    System.currentTimeMillis(),
                    listOf(command.orderId),
                    kitchenConfigured(origin)
                ).single()
                // Manual calls (expected is null) go through the manual call policy, based on
                // lastCalledAt. Automatic calls skip it.
                if (command.action == PickupAction.CALL) {
                    expected ?: PickupManualCallPolicy.requireAllowed(
                        order.fact.lastCalledAt,
                        System.currentTimeMillis()
                    )
                }
                // && binds tighter than ||, so an automatic call passes under DISH_READY, or under
                // ORDER_READY only when the order is ready. Under NO_CALL it always fails.
                check(
                    expected == null || (
                        order.completionEventKey == expected.completionEventKey &&
                            order.fact.collectedAt == 0L &&
                            (
                                rules.autoCallRule == "DISH_READY" ||
                                    rules.autoCallRule == "ORDER_READY" && order.ready
                                )
                        )
                ) { "PICKUP_KITCHEN_CHANGED" }
                target = order.takeNo
                desk = order.deskName
                sourceOrderSn = order.orderSn
                splitSequence = order.splitSequence
                // Collecting needs a ready order, and manual READY needs manualReadyAllowed.
                // Either failure aborts the whole transaction.
                check(
                    command.action != PickupAction.COLLECT || order.ready
                ) { "PICKUP_NOT_READY" }
                check(
                    command.action != PickupAction.READY || order.manualReadyAllowed
                ) { "PICKUP_KDS_REQUIRED" }
                // The callback runs only when the store records a change. It sets changed and
                // persists the new fact inside this transaction.
                val saved = PickupStore.command(
                    origin.db,
                    origin.token,
                    command,
                    requireNotNull(origin.fence).leaderSn,
                    { requireHost(origin) }
                ) { fact ->
                    changed = true
                    persist(origin, PickupStore.factKey(origin.token.shopId, command.orderId), JSON.toJSONString(fact))
                }
                // A manual READY on an order that is not yet ready also issues a CALL, unless
                // rules say NO_CALL. Its id is a name-based UUID from the command id, so a retry
                // gives the same id.
                if (command.action == PickupAction.READY && !order.ready && rules.autoCallRule != "NO_CALL") {
                    readyCall = PickupStore.command(
                        origin.db,
                        origin.token,
                        command.copy(
                            id = UUID.nameUUIDFromBytes("manual-ready:${command.id}".toByteArray()).toString(),
                            action = PickupAction.CALL
                        ),
                        requireNotNull(origin.fence).leaderSn,
                        { requireHost(origin) }
                    ) { fact ->
                        persist(origin, PickupStore.factKey(origin.token.shopId, command.orderId), JSON.toJSONString(fact))
                    }
                }
                saved
            }
        })
        // Only a recorded change makes cached snapshots stale.
        if (changed) dirty.incrementAndGet()
        // The ready-triggered call wins. Otherwise only a changed CALL produces a call. A READY
        // under NO_CALL, or a replayed receipt, returns null.
        val called = readyCall ?: stored?.takeIf { changed && command.action == PickupAction.CALL }
        if (called != null) {
            return PickupCall(
                id = called.commandId,
                shopId = origin.token.shopId,
                orderId = command.orderId,
                takeNo = target,
                createdAt = called.lastCalledAt,
                times = PickupStore.rules(origin.db, origin.token)?.voiceCallTimes ?: 0,
                splitSequence = splitSequence,
                deskName = desk,
                orderSn = sourceOrderSn
            )
        }
        return null
    }

    internal fun saveScreens(origin: Origin, parsed: List<PickupScreenConfig>) {
        requireHost(origin)
        // Screen sns must be unique and non-blank, displayMinutes must be in 0..1440, and the
        // language must match a supported AppLanguage name; otherwise IllegalArgumentException.
        require(
            parsed.map { it.sn }.distinct().size == parsed.size &&
                parsed.all {
                    it.sn.isNotBlank() && it.displayMinutes in 0..1_440 &&
                        AppLanguage.supportedLanguages.any { language -> language.name == it.language }
                }
        )
        // Only screens present in a fresh read of peers may be saved.
        val known = read(origin).screens.map { it.sn }.toSet()
        require(parsed.all { screen -> screen.sn in known })
        // An empty list is still validated but writes nothing and leaves dirty unchanged.
        if (parsed.isEmpty()) return
        ShopScopedDatabaseTransaction.run(origin.db, origin.token, { requireHost(origin) }, {
            CdsScreenAssignments.save(origin.db, origin.token, CdsScreenPurpose.PICKUP, parsed)
        })
        dirty.incrementAndGet()
    }

    internal fun saveAutoRule(origin: Origin, value: String) {
        require(value in setOf("NO_CALL", "DISH_READY", "ORDER_READY"))
        requireHost(origin)
        // The host is checked again after the remote read, so a host change during the request
        // stops the save.
        val rules = PickupRulesApi.read()
        requireHost(origin)
        require(rules.deptId == origin.token.shopId)
        // The value returned by the remote save is applied locally, not the locally built copy.
        applyRules(origin, PickupRulesApi.save(rules.copy(autoCallRule = value)))
    }

    private fun applyRules(origin: Origin, incoming: PickupRules): Boolean {
        requireHost(origin)
        // Allowed ranges: display range 1..24 hours, voice calls 0..10, timeout above 0, one of
        // three auto-call rules, and only the listed order types.
        require(incoming.deptId == origin.token.shopId && incoming.displayTimeRangeHours in 1..24)
        require(incoming.voiceCallTimes in 0..10 && incoming.orderTimeoutMinutes > 0)
        require(incoming.autoCallRule in setOf("NO_CALL", "DISH_READY", "ORDER_READY"))
        require(
            incoming.supportedOrderTypes.all {
                it in setOf("TABLE_ORDER", "NO_TABLE_ORDER", "GRABFOOD", "FOODPANDA", "SHOPEE_FOOD")
            }
        )
        val changed = ShopScopedDatabaseTransaction.run(origin.db, origin.token, { requireHost(origin) }, {
            // Equal rules skip both the key-value write and the fact, so reapplying the same rules
            // sends nothing to peers.
            if (PickupStore.rules(origin.db, origin.token) == incoming) {
                false
            } else {
                val text = JSON.toJSONString(incoming)
                origin.db.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(PickupStore.rulesKey(origin.token.shopId), text)
                )
                // The stored rules and their fact are written in the same transaction.
                persist(origin, PickupStore.rulesKey(origin.token.shopId), text)
                true
            }
        })
        if (changed) dirty.incrementAndGet()
        return changed
    }

    internal fun autoCall(origin: Origin, snapshot: PickupSnapshot) {
        // Without stored rules no automatic call is made, and observedKitchen is left untouched.
        PickupStore.rules(origin.db, origin.token) ?: return
        val now = System.nanoTime()
        if (autoOrigin != origin) observedKitchen.clear()
        // Events not seen for more than 30 s (30_000_000_000 ns) are forgotten and would count as
        // new if they came back.
        observedKitchen.entries.removeAll { now - it.value > 30_000_000_000L }
        val previous = observedKitchen.keys.toSet()
        // Completion keys may list several comma-separated events. Each one is stamped with the
        // current time.
        snapshot.orders.flatMap { it.completionEventKey.split(',') }
            .filter(String::isNotBlank)
            .forEach { observedKitchen[it] = now }
        if (autoOrigin != origin) {
            autoOrigin = origin
            return
        }
        if (snapshot.rules.autoCallRule == "NO_CALL") return
        // An order qualifies when it is not collected, has completed dishes, has an event not seen
        // in the previous round, and finished in the kitchen 0–15 s ago. Under ORDER_READY it must
        // also be ready. With previous = {a} and key "a,b" finished 5 s ago, event b qualifies.
        snapshot.orders.filter { order ->
            order.fact.collectedAt == 0L && order.completedDishes > 0 &&
                order.completionEventKey.isNotBlank() &&
                order.completionEventKey.split(',').any { event ->
                    event !in previous && System.currentTimeMillis() - order.lastKitchenCompletionAt in 0..15_000 &&
                        (snapshot.rules.autoCallRule == "DISH_READY" || order.ready)
                }
        }.forEach { order ->
            val commandId = UUID.nameUUIDFromBytes(
                "auto:${snapshot.rules.autoCallRule}:${order.orderId}:${order.completionEventKey}".toByteArray()
            ).toString()
            try {
                execute(
                    origin,
                    PickupCommand(commandId, order.orderId, PickupAction.CALL),
                    expected = order
                )?.let { call ->
                    CoreLogger.i("PickupSync", "厨房自动叫号已提交 order=$order call=$call")
                    // The announcement runs on the scope, so sending to peers does not hold up
                    // this loop.
                    scope.launchIsolated { AutoCallAnnounce(origin, call)() }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e("PickupSync", "自动叫号本轮失败 order=$order commandId=$commandId", error)
                // 释放本轮新出现的出餐事件，让下一轮可以重试。
                order.completionEventKey.split(',')
                    .filter { it !in previous }
                    .forEach(observedKitchen::remove)
            }
        }
    }

    internal fun announce(origin: Origin, call: PickupCall) {
        requireHost(origin)
        // The local runtime hears the call before any peer is contacted.
        PickupRuntime.called(call)
        val assignments = CdsScreenAssignments.read(origin.db, origin.token)
        val rawPeers = origin.manager.businessPeers
        // Peers must be in the same shop. Ad displays need an effective pickup assignment that is
        // enabled or has voice; other devices must be able to play pickup calls.
        val targets = rawPeers
            .map { it.profile }
            .filter { peer ->
                peer.shopId == origin.token.shopId && when (peer.deviceType) {
                    SyncDeviceType.AD_DISPLAY -> assignments
                        .effective(CdsScreenPurpose.PICKUP, peer.sn)
                        ?.let { it.enabled || it.voice }
                        ?: false
                    else -> canPlayPickupOnTerminal(peer)
                }
            }
            .map { it.sn }
        CoreLogger.i(
            "PickupSync",
            "实时叫号开始 call=$call targets=$targets peers=$rawPeers"
        )
        // Each target is sent separately, so one failed delivery is logged and the others still
        // get the call. Cancellation is rethrown.
        targets.distinct().forEach { target ->
            try {
                send(
                    origin,
                    BusinessMessageType.PICKUP_CALL,
                    JSONObject().apply {
                        put("fence", origin.fence)
                        put("call", call)
                        put("session", sourceSession(origin))
                    }.toJSONString(),
                    target
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                CoreLogger.e("PickupSync", "实时叫号未投递 target=$target call=$call", error)
            }
        }
    }

    /**
     * && binds tighter than ||: a POS always qualifies, and a sub-device qualifies only with the
     * PASS responsibility.
     */
    private fun canPlayPickupOnTerminal(profile: SyncDeviceProfile) =
        profile.deviceType == SyncDeviceType.POS ||
            profile.deviceType == SyncDeviceType.SUB_DEVICE &&
            profile.kdsWorkResponsibilities.contains(KdsWorkResponsibility.PASS)

    private fun kitchenConfigured(origin: Origin): Boolean {
        requireHost(origin)
        // Either a sub-device business peer or a KDS count above zero in the registry marks the
        // kitchen as configured.
        return origin.manager.businessPeers.any { it.profile.deviceType == SyncDeviceType.SUB_DEVICE } ||
            KdsSystemWorkRegistry.readSummary(appContext).kdsCount > 0
    }

    internal fun fence(json: JSONObject): SyncLeaderFenceToken = json.getJSONObject("fence").run {
        SyncLeaderFenceToken(
            shopId = getLongValue("shopId"),
            leaderSn = getString("leaderSn"),
            epoch = getLongValue("epoch"),
            leaseId = getString("leaseId")
        )
    }

    private fun sourceSession(origin: Origin): Long {
        // Fast path without the lock. The value is read again under the lock, so concurrent first
        // callers share one increase.
        sourceSession?.takeIf { it.first == origin }?.let { return it.second }
        return synchronized(sourceSessionLock) {
            sourceSession?.takeIf { it.first == origin }?.second ?: run {
                requireHost(origin)
                val store = CorePreferenceStorage.preferences(appContext, "pickup_source_session")
                // The counter is kept per base URL, shop, leader sn and epoch, so each new origin
                // under the same leader and epoch gets the next number, and the number survives
                // restarts.
                val key = "${CoreNetwork.currentBaseUrl()}:${origin.token.shopId}:" +
                    "${requireNotNull(origin.fence).leaderSn}:${origin.fence.epoch}"
                val value = Math.addExact(store.getLong(key, 0L), 1L)
                // commit() writes synchronously; a false result throws IllegalStateException
                // before the value is used. A stored 3 becomes 4.
                check(store.edit().putLong(key, value).commit())
                // Checked again after the preference write so a session is not cached for an
                // origin that stopped being host meanwhile.
                requireHost(origin)
                value.also { sourceSession = origin to it }
            }
        }
    }
}
