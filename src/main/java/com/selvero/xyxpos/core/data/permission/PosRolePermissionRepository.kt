/*
 * Holds the per-shop role-permission snapshot that permission decisions read, and keeps confirmed
 * roles in PosRolePermissionStore. The snapshot can be seeded from the database, then refreshed
 * either by this device loading the backend role list and per-role menus (local authority) or by
 * importing from the master (remote authority). Each write re-checks the refresh generation, shop
 * token, authority mode and, on the local path, the access token, so results of a superseded
 * refresh are dropped. clear and requestRefresh advance the generation to invalidate work in
 * flight. Keyed gates serialize restores, master refreshes and replica imports that share a key.
 */
package com.selvero.xyxpos.core.data.permission

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.canRetryBackendProjectionFailure
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Requires a successful response whose data array holds only non-blank strings. Codes are trimmed
 * and duplicates collapse, so [" A", "A"] gives {"A"}. Any other item throws
 * IllegalArgumentException, and an empty array gives an empty set.
 */
fun parsePosRolePermissions(raw: String): Set<String> {
    val data = CoreResponseBodyParser.requireSuccess(raw).body.getJSONArray("data")
        ?: throw IllegalArgumentException("角色权限响应缺少 data")
    return data.map { item ->
        require(item is String && item.isNotBlank()) { "角色权限编码格式无效" }
        item.trim()
    }.toSet()
}

/**
 * Each item must be an object whose roleId, read as text, parses to a positive Long: "12" or 12
 * gives 12. A value of 0, -3 or a missing roleId throws and fails the whole list.
 */
fun parsePosRoleIds(raw: String): Set<Long> {
    val data = CoreResponseBodyParser.requireSuccess(raw).body.getJSONArray("data")
        ?: throw IllegalArgumentException("App 角色列表缺少 data")
    return data.map { item ->
        val role = item as? JSONObject
            ?: throw IllegalArgumentException("App 角色列表项格式无效")
        role.get("roleId")?.toString()?.toLongOrNull()?.takeIf { it > 0 }
            ?: throw IllegalArgumentException("App 角色列表缺少有效 roleId")
    }.toSet()
}

object PosRolePermissionRepository {
    /**
     * SupervisorJob keeps one failed child from cancelling the other collectors launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("PosRolePermissionRepository"))
    /**
     * Guards snapshot publication, the started flags, restoredToken and generation increments.
     */
    internal val lock = Any()
    private val mutableSnapshot = MutableStateFlow(PosPermissionSnapshot())
    /**
     * Read-only view; every publish raises revision by one, even when the content is unchanged.
     */
    val snapshots: StateFlow<PosPermissionSnapshot> = mutableSnapshot.asStateFlow()

    private var localStarted = false
    private var started = false
    /**
     * Shop token whose database cache has already been merged. publishInitialCache skips a second
     * merge for it, and clear resets it.
     */
    internal var restoredToken: ShopDataScopeToken? = null
    /**
     * Advanced by requestRefresh and clear. The refresh paths capture it and discard their result
     * once it differs.
     */
    internal val refreshGeneration = MutableStateFlow(0L)

    internal val restoreGate = KeyedSuspendOperationGate<ShopDataScopeToken>()
    /**
     * Keys combine shop token, access token and generation, so calls differing in any of them use
     * distinct keys.
     */
    internal val networkGate = KeyedSuspendOperationGate<Triple<ShopDataScopeToken, String, Long>>()
    private val replicaGate = KeyedSuspendOperationGate<Pair<ShopDataScopeToken, Long>>()

    /**
     * Captures the generation before the gated load, so a clear or requestRefresh during the load
     * makes publishInitialCache drop the stale result.
     */
    suspend fun initializeFromDatabase(): Unit = withContext(Dispatchers.IO) {
        val token = ShopDataScope.captureToken()
        val generation = synchronized(lock) { refreshGeneration.value }
        restoreGate.runExclusive(token) {
            val confirmed = PosRolePermissionStore.loadConfirmed(token)
            publishInitialCache(token, generation, confirmed)
        }
    }

    /**
     * Runs the one-time merge and then a wholesale reload, with validateOrigin checked before each
     * so the caller can abort between steps; token is used only for the log line.
     */
    suspend fun prepareInitialBusinessPermissions(token: ShopDataScopeToken, validateOrigin: () -> Unit) {
        withContext(Dispatchers.IO) {
            validateOrigin()
            initializeFromDatabase()
            validateOrigin()
            reloadConfirmedFromDatabase()
            CoreLogger.i(TAG, "门店角色权限初始化完成 shopId=${token.shopId}")
        }
    }

    internal fun publishInitialCache(
        token: ShopDataScopeToken,
        generation: Long,
        confirmed: ConfirmedRolePermissions
    ) = ShopDataScope.withUnchanged(token) {
        synchronized(lock) {
            // A moved generation means clear or requestRefresh ran after the capture, and a token
            // already restored must not be merged twice.
            if (generation != refreshGeneration.value) return@withUnchanged
            if (restoredToken == token) return@withUnchanged
            // Database roles go under current ones, so a role refreshed in memory keeps its newer
            // permissions: db {1:a, 2:b} plus memory {1:c} gives {1:c, 2:b}. confirmedRoleIds
            // likewise prefers the in-memory set when it is present.
            val current = mutableSnapshot.value.takeIf { it.token == token } ?: PosPermissionSnapshot(token = token)
            publish(current.copy(
                roles = confirmed.roles + current.roles,
                confirmedRoleIds = current.confirmedRoleIds ?: confirmed.confirmedRoleIds
            ))
            restoredToken = token
            CoreLogger.i(TAG, "数据库权限缓存初始化完成 shopId=${token.shopId} roles=${confirmed.roles.keys}")
        }
    }

    /**
     * Reads the store before taking the lock and checks neither the generation nor restoredToken,
     * so it applies even after a refresh was requested.
     */
    fun reloadConfirmedFromDatabase() {
        val token = ShopDataScope.captureToken()
        val confirmed = PosRolePermissionStore.loadConfirmed(token)
        ShopDataScope.withUnchanged(token) {
            synchronized(lock) {
                // Unlike the initial restore, this replaces roles and confirmedRoleIds wholesale
                // with the database content and clears the refreshing flag.
                val current = mutableSnapshot.value.takeIf { it.token == token } ?: PosPermissionSnapshot(token = token)
                publish(current.copy(
                    roles = confirmed.roles,
                    refreshing = false,
                    confirmedRoleIds = confirmed.confirmedRoleIds
                ))
                restoredToken = token
            }
        }
    }

    /**
     * Runs once under lock and launches two collectors: one reruns refreshRoles for each
     * generation, and the other drives authority-based refreshes through collectPermissionStart.
     */
    fun start() {
        synchronized(lock) {
            if (started) return
            started = true
            scope.launch {
                // collectLatest cancels an in-flight refreshRoles when the generation advances; a
                // missing access or shop token just waits for the next generation.
                refreshGeneration.collectLatest { generation ->
                    val accessToken = CoreAccessTokenStore.accessTokenState.value ?: return@collectLatest
                    val token = ShopDataScope.captureTokenOrNull() ?: return@collectLatest
                    refreshRoles(accessToken, token, generation)
                }
            }
            scope.launch { collectPermissionStart() }
        }
    }

    fun startLocalCache() {
        synchronized(lock) {
            if (localStarted) return
            localStarted = true
            scope.launch { initializeFromDatabase() }
        }
    }

    /**
     * requireMaster runs first, then a missing access token returns false. Otherwise the load runs
     * inside networkGate under the captured generation, and any non-cancellation failure is logged
     * and reported as false.
     */
    internal suspend fun refreshOnMaster(token: ShopDataScopeToken, validateOrigin: () -> Unit = {}): Boolean {
        validateOrigin()
        RolePermissionCommands.requireMaster(token)
        val accessToken = CoreAccessTokenStore.accessTokenState.value ?: return false
        val generation = refreshGeneration.value
        return networkGate.runExclusive(Triple(token, accessToken, generation)) {
            validateOrigin()
            try {
                // The master loads the roles itself from the backend (local authority).
                refreshOnMasterIfCurrent(validateOrigin, token, accessToken, generation)
            } catch (expected: CancellationException) {
                throw expected
            } catch (error: Exception) {
                CoreLogger.e(TAG, "总机刷新门店权限失败 shopId=${token.shopId}", error)
                false
            }
        }
    }

    suspend fun refreshForStoreConfiguration(token: ShopDataScopeToken, validateOrigin: () -> Unit): Boolean {
        validateOrigin()
        return refreshOnMaster(token, validateOrigin)
    }

    /**
     * Import path, serialized per shop token and generation. It returns false when no access token
     * is set.
     */
    suspend fun refreshFromMaster(
        token: ShopDataScopeToken,
        generation: Long = refreshGeneration.value,
        refreshBackend: Boolean = false,
        requireFresh: Boolean = false,
        validateOrigin: () -> Unit = {},
    ): Boolean = replicaGate.runExclusive(token to generation) {
        validateOrigin()
        val accessToken = CoreAccessTokenStore.accessTokenState.value ?: return@runExclusive false
        refreshFromMasterIfCurrent(validateOrigin, token, generation, refreshBackend, requireFresh)
    }

    /** 在同一 token 与 generation 下导入手工收集的门店配置。 */
    suspend fun applyManualStoreConfiguration(
        response: JSONObject,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ): Boolean {
        // The generation is captured before entering the gate, so a bump while waiting makes
        // publishRemoteConfirmed reject the import.
        val generation = refreshGeneration.value
        return replicaGate.runExclusive(token to generation) {
            validateOrigin()
            // decodeConfirmed receives an org.json copy built from the fastjson text.
            val confirmed = RolePermissionCommands.decodeConfirmed(
                org.json.JSONObject(response.toJSONString()),
                token,
                requireFresh = false,
            )
            publishRemoteConfirmed(token, generation, confirmed, validateOrigin)
        }
    }

    /**
     * Returns whether the import was still current at publish time. The store write takes
     * isCurrent as its guard, and the snapshot takes whatever replaceConfirmed reports as
     * persisted rather than the input.
     */
    internal fun publishRemoteConfirmed(
        token: ShopDataScopeToken,
        generation: Long,
        confirmed: ConfirmedRolePermissions,
        validateOrigin: () -> Unit
    ): Boolean {
        fun isCurrent(): Boolean = isCurrent(validateOrigin, generation, token)

        // 写库与发布都只在 generation、门店和远端权威仍有效时生效。
        val persisted = PosRolePermissionStore.replaceConfirmed(
            token,
            confirmed.roles,
            confirmed.confirmedRoleIds
        ) { isCurrent() }
        return ShopDataScope.withUnchanged(token) {
            synchronized(lock) {
                // Checked again under lock, because the generation or authority may have changed
                // while the store was being written.
                val current = isCurrent()
                if (current) {
                    val base = mutableSnapshot.value.takeIf { it.token == token } ?: PosPermissionSnapshot(token = token)
                    publish(
                        base.copy(
                            roles = persisted.roles,
                            refreshing = false,
                            confirmedRoleIds = persisted.confirmedRoleIds
                        )
                    )
                }
                current
            }
        }
    }

    /** True while [generation], the shop token and remote authority are all still in force. */
    internal fun isCurrent(validateOrigin: () -> Unit, generation: Long, token: ShopDataScopeToken): Boolean {
        validateOrigin()
        return refreshGeneration.value == generation &&
            ShopDataScope.captureTokenOrNull() == token &&
            OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.REMOTE_AUTHORITY
    }

    /** @return 推进前的 generation。 */
    fun requestRefresh(): Long = synchronized(lock) {
        // Post-increment: if the generation was 4, the caller gets 4 and the flow now holds 5.
        refreshGeneration.value++
    }

    /**
     * Falls back to an empty snapshot when the published one's token differs from the currently
     * bound shop token.
     */
    fun peek(): PosPermissionSnapshot = mutableSnapshot.value.takeIf { it.token == ShopDataScope.captureTokenOrNull() }
        ?: PosPermissionSnapshot()

    fun decision(staffId: Long, code: String): PosPermissionDecision = peek().decision(staffId, code)

    /**
     * Ignored unless shopId matches the bound shop. Equal accounts under the same token publish
     * nothing. A snapshot of another token is rebased onto this one with roles and
     * confirmedRoleIds cleared. Duplicate account ids keep the last account.
     */
    fun onEmployeesChanged(shopId: Long, accounts: List<PosStaffAccount>) {
        val token = ShopDataScope.captureTokenOrNull()?.takeIf { it.shopId == shopId } ?: return
        ShopDataScope.withUnchanged(token) {
            synchronized(lock) {
                val current = mutableSnapshot.value
                val nextAccounts = accounts.associateBy { account -> account.id }
                if (current.token == token && current.accountsById == nextAccounts) return@withUnchanged
                publish(
                    current.copy(
                        token = token,
                        accountsById = nextAccounts,
                        roles = if (current.token == token) current.roles else emptyMap(),
                        confirmedRoleIds = current.confirmedRoleIds.takeIf { current.token == token }
                    )
                )
            }
        }
    }

    fun clear(): Long = synchronized(lock) {
        // Clearing restoredToken lets the next initializeFromDatabase merge the database cache
        // again.
        restoredToken = null
        // 先发布空快照，再推进 generation；返回推进前的 generation。
        publish(PosPermissionSnapshot())
        refreshGeneration.value++
    }

    /**
     * 加载 App 角色列表及各角色权限，失败时按退避重试；同 shop、access token 和 generation
     * 任一变化都会丢弃结果。
     */
    internal suspend fun refreshRoles(
        accessToken: String,
        token: ShopDataScopeToken,
        generation: Long,
        reuseConfirmed: Boolean = false,
        validateOrigin: () -> Unit = {}
    ): Boolean {
        try {
            // Merges the stored cache first, so roles already saved are visible before the network
            // pass.
            initializeFromDatabase()
            val service = CoreNetwork.createService(PosRolePermissionApiService::class.java, CoreNetwork.currentBaseUrl())
            val snapshot = peek()
            // 仅复用尚未拿到权限详情的已确认角色。
            var roleIds: Set<Long>? = if (reuseConfirmed) snapshot.confirmedRoleIds?.minus(snapshot.roles.keys) else null
            // When reuseConfirmed is set and every confirmed role already has permissions, no
            // request is made; the result only says whether the refresh is still current.
            if (roleIds?.isEmpty() == true) return refreshCurrent(validateOrigin, accessToken, token, generation)
            // Set when a role's menu fails with a non-retryable error; the loop can still end, but
            // the result is then false.
            val incomplete = AtomicBoolean()
            var attempt = 0
            while (true) {
                if (!refreshCurrent(validateOrigin, accessToken, token, generation)) return false
                // attempt is post-incremented, so passes run with attempt 0, 1 and 2. On the
                // fourth entry it is 3 and the refresh gives up, which allows three passes with 5
                // s delays between them.
                if (attempt++ >= REFRESH_RETRY_COUNT) return false
                currentCoroutineContext().ensureActive()
                if (!refreshCurrent(validateOrigin, accessToken, token, generation)) return false
                updateRefreshTarget(token, validateOrigin, accessToken, generation) { current -> current.copy(refreshing = true) }
                // The role list is fetched until it succeeds once; after that, later passes only
                // retry the roles that failed.
                if (roleIds == null) {
                    try {
                        CoreLogger.i(TAG, "加载 App 角色列表 shopId=${token.shopId} generation=$generation")
                        val rolePayload = awaitNetworkText(service.listRoles())
                        val remoteRoleIds = parsePosRoleIds(rolePayload)
                        if (!refreshCurrent(validateOrigin, accessToken, token, generation)) return false
                        PosRolePermissionStore.retainRoles(token, remoteRoleIds) {
                            refreshCurrent(validateOrigin, accessToken, token, generation)
                        }
                        roleIds = remoteRoleIds
                        // Keeps only listed roles' permissions and takes the list as
                        // confirmedRoleIds: roles {1,2,3} with list {2,4} leave role 2 and
                        // confirmed {2,4}.
                        updateRefreshTarget(
                            token,
                            validateOrigin,
                            accessToken,
                            generation
                        ) { snapshot -> snapshot.copy(roles = snapshot.roles.filterKeys(remoteRoleIds::contains), confirmedRoleIds = remoteRoleIds) }
                        RolePermissionCommands.requestPublicationRecovery(token)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        CoreLogger.e(TAG, "App 角色列表加载失败 shopId=${token.shopId}", error)
                        // A non-retryable list failure ends the refresh with false. A retryable
                        // one falls through with roleIds still null, so the next pass fetches the
                        // list again.
                        if (!canRetryBackendProjectionFailure(error)) return false
                    }
                }
                // 返回仍需重试的角色。
                val failed = coroutineScope {
                    // Menus are fetched one at a time in set order. Each success is saved and
                    // merged into the snapshot at once, so a later failure does not lose it.
                    roleIds.orEmpty().filterTo(LinkedHashSet()) { roleId ->
                        try {
                            val payload = awaitNetworkText(service.getRoleMenu(roleId))
                            val permissions = parsePosRolePermissions(payload)
                            PosRolePermissionStore.save(token, roleId, permissions) { refreshCurrent(validateOrigin, accessToken, token, generation) }
                            updateRefreshTarget(token, validateOrigin, accessToken, generation) { current -> current.copy(roles = current.roles + (roleId to permissions)) }
                            false
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            val retryable = canRetryBackendProjectionFailure(error)
                            // Non-retryable failures leave the role out of the retry set but mark
                            // the whole refresh incomplete.
                            if (!retryable) incomplete.set(true)
                            retryable
                        }
                    }
                }
                // Only failed roles carry into the next pass: with list {2,4} and 4 failing
                // retryably, only {4} is retried.
                if (roleIds != null) roleIds = failed
                updateRefreshTarget(token, validateOrigin, accessToken, generation) { current -> current.copy(refreshing = false) }
                val remaining = roleIds
                // Success needs every role done, the context still current and no non-retryable
                // failure; an empty remote list also ends here.
                if (remaining != null && remaining.isEmpty()) {
                    return refreshCurrent(validateOrigin, accessToken, token, generation) && !incomplete.get()
                }
                if (attempt < REFRESH_RETRY_COUNT) delay(REFRESH_RETRY_DELAY_MS)
            }
        } finally {
            // 结束时清除同一 generation 与 access token 下的 pending 标记。
            synchronized(lock) {
                // Unlike refreshCurrent, this skips the shop-token and authority checks, so the
                // flag is cleared even after local authority is lost, as long as the snapshot
                // belongs to this token.
                if (refreshGeneration.value == generation &&
                    CoreAccessTokenStore.accessTokenState.value == accessToken
                ) {
                    mutableSnapshot.value.takeIf { it.token == token }?.let { current ->
                        publish(
                            current.copy(
                                refreshing = false
                            )
                        )
                    }
                }
            }
            // Publication recovery is requested on every exit that is still current, failures
            // included.
            if (refreshCurrent(validateOrigin, accessToken, token, generation)) {
                RolePermissionCommands.requestPublicationRecovery(token)
            }
        }
    }

    /**
     * Applies transform to this token's snapshot, or to a fresh one, only while refreshCurrent
     * holds. The check runs under lock, so it cannot interleave with clear or requestRefresh.
     */
    internal fun updateRefreshTarget(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        accessToken: String,
        generation: Long,
        transform: (PosPermissionSnapshot) -> PosPermissionSnapshot
    ) = ShopDataScope.withUnchanged(token) {
        synchronized(lock) {
            if (!refreshCurrent(validateOrigin, accessToken, token, generation)) return@withUnchanged
            val current = mutableSnapshot.value.takeIf { it.token == token } ?: PosPermissionSnapshot(token = token)
            publish(transform(current))
        }
    }

    /**
     * Local-authority counterpart of isCurrent that also requires the same access token, so a
     * logout or re-login discards the refresh.
     */
    internal fun refreshCurrent(
        validateOrigin: () -> Unit,
        accessToken: String,
        token: ShopDataScopeToken,
        generation: Long
    ): Boolean {
        validateOrigin()
        return refreshGeneration.value == generation &&
            CoreAccessTokenStore.accessTokenState.value == accessToken &&
                ShopDataScope.captureTokenOrNull() == token &&
                OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY
    }

    private fun publish(value: PosPermissionSnapshot) {
        // indexed() is applied on every publish, and revision is one more than the previous
        // snapshot's, even when the new value carries a different token.
        mutableSnapshot.value = value.indexed().copy(revision = mutableSnapshot.value.revision + 1L)
    }

    private const val TAG = "PosRolePermission"
    private const val REFRESH_RETRY_COUNT = 3
    private const val REFRESH_RETRY_DELAY_MS = 5_000L
}
