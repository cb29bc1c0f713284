/*
 * Holds the process-wide staff login state for a POS terminal: the staff accounts offered at
 * login, the current login session, and the key-value entries that persist that session per shop.
 * Most public calls capture a ShopDataScopeToken first, and cached accounts are used only while
 * their stored token equals the current one, so switching shop hides the previous shop's data.
 * Every change to the in-memory session happens under currentLoginSessionLock and bumps
 * currentLoginSessionGeneration, so slower suspending paths can tell that a login or logout
 * happened while they were suspended. Database work runs on Dispatchers.IO through aliased
 * top-level functions of this package. A publication returns a snapshot that
 * rollbackLoginSessionInMemory can later use to undo it.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderProcessUploadQueue
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore
import java.util.UUID
import com.selvero.xyxpos.core.data.staff.clearCurrentStaffIfMatches as clearCurrentStaffIfMatchesIo
import com.selvero.xyxpos.core.data.staff.clearForDevicePurposeChange as clearForDevicePurposeChangeIo
import com.selvero.xyxpos.core.data.staff.consumeForcedLogoutNotice as consumeForcedLogoutNoticeIo
import com.selvero.xyxpos.core.data.staff.persistCurrentSession as persistCurrentSessionIo
import com.selvero.xyxpos.core.data.staff.preloadLoginStaffAccounts as loadPreloadedLoginStaffAccounts
import com.selvero.xyxpos.core.data.staff.saveForcedLogoutNotice as saveForcedLogoutNoticeIo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PosStaffSession {
    private const val TAG = "PosStaffSession"

    /**
     * True only together with a matching loginStaffAccountsToken; isLoginStaffAccountsCacheReady
     * checks both, so a ready flag left over from another shop reads as not ready.
     */
    @Volatile
    private var loginStaffAccountsCacheReady = false
    @Volatile
    private var loginStaffAccountsToken: ShopDataScopeToken? = null
    /**
     * Serializes ensure and refresh loads so that two callers cannot run the IO load at the same
     * time; preloadLoginStaffAccounts does not take it.
     */
    private val loginAccountsLoadMutex = Mutex()

    /**
     * Backs both loginSessionState and cachedCurrentLoginSession, so every assignment to
     * cachedCurrentLoginSession is emitted to collectors of loginSessionState.
     */
    private val mutableLoginSession = MutableStateFlow<PosStaffLoginSession?>(null)
    val loginSessionState: StateFlow<PosStaffLoginSession?> = mutableLoginSession.asStateFlow()

    // Avatar background / border color pairs (ARGB).
    private val STAFF_COLOR_PALETTE = listOf(
        4294362288L to 4286534727L,
        4288133588L to 4282206555L,
        4294367394L to 4286211408L,
        4292658850L to 4285158733L,
        4294302153L to 4286274128L
    )

    /**
     * Fallback account returned by getDefaultStaff when no accounts are known; its id of 0 is
     * never matched by resolveCurrentStaffAccount or shouldClearCurrentStaffSessionLocked, which
     * both require an id above 0.
     */
    private val EMPTY_STAFF = PosStaffAccount(
        id = 0L,
        name = "",
        avatarText = "--",
        role = "",
        avatarStartColor = 4294362288L,
        avatarEndColor = 4286534727L
    )

    internal var cachedCurrentLoginSession: PosStaffLoginSession?
        get() = mutableLoginSession.value
        set(value) {
            mutableLoginSession.value = value
        }
    @Volatile
    internal var cachedLoginStaffAccounts: List<PosStaffAccount> = emptyList()
    internal val currentLoginSessionLock = Any()
    /**
     * Incremented on every publish, rollback or clear of the current session; it is read and
     * written only inside currentLoginSessionLock.
     */
    internal var currentLoginSessionGeneration = 0L
    @Volatile
    internal var loginEstablishedInProcess = false
    @Volatile
    internal var accountSnapshotPendingSessionId: String? = null
    internal val loginPersistenceMutex = Mutex()

    /**
     * Each key is rebuilt on every read by appending the current shop id, e.g.
     * pos.current_staff_id.42 for shop 42, so it follows the shop that is current at that moment,
     * not a token captured earlier.
     */
    internal val CURRENT_STAFF_ID_KEY: String
        get() = scopedKey("pos.current_staff_id")
    internal val CURRENT_STAFF_NAME_KEY: String
        get() = scopedKey("pos.current_staff_name")
    private val CURRENT_SESSION_ID_KEY: String
        get() = scopedKey("pos.current_staff_session_id")
    private val CURRENT_SESSION_SN_KEY: String
        get() = scopedKey("pos.current_staff_session_sn")
    private val CURRENT_SESSION_DEVICE_NAME_KEY: String
        get() = scopedKey("pos.current_staff_session_device_name")
    private val CURRENT_SESSION_STARTED_AT_KEY: String
        get() = scopedKey("pos.current_staff_session_started_at")

    /**
     * Forced-logout notice keys, scoped per shop in the same way as the session keys above.
     */
    internal val FORCED_LOGOUT_STAFF_ID_KEY: String
        get() = scopedKey("pos.forced_logout_staff_id")
    internal val FORCED_LOGOUT_STAFF_NAME_KEY: String
        get() = scopedKey("pos.forced_logout_staff_name")
    internal val FORCED_LOGOUT_DEVICE_NAME_KEY: String
        get() = scopedKey("pos.forced_logout_device_name")
    internal val FORCED_LOGOUT_CREATED_AT_KEY: String
        get() = scopedKey("pos.forced_logout_created_at")

    /**
     * Returns an empty list when no shop is in scope. The cached list counts only if its token
     * matches; when the cache is not ready and holds nothing for this shop, the persisted snapshot
     * store is consulted instead.
     */
    fun getLoginStaffAccounts(): List<PosStaffAccount> {
        val token = ShopDataScope.captureTokenOrNull() ?: return emptyList()
        val cachedAccounts = cachedLoginStaffAccounts.takeIf { loginStaffAccountsToken == token }.orEmpty()
        return if (!isLoginStaffAccountsCacheReady() && cachedAccounts.isEmpty()) {
            PosStaffAccountSnapshotStore.peek(token)
        } else {
            cachedAccounts
        }
    }

    /**
     * The token is captured before the readiness check so that the IO loader is bound to the shop
     * that was current when the call started.
     */
    suspend fun preloadLoginStaffAccounts(): List<PosStaffAccount> {
        val token = ShopDataScope.captureToken()
        if (isLoginStaffAccountsCacheReady()) return getLoginStaffAccounts()
        return withContext(Dispatchers.IO) { loadPreloadedLoginStaffAccounts(token) }
    }

    /**
     * First entry of getLoginStaffAccounts, so the same fallback order applies; EMPTY_STAFF when
     * the list is empty.
     */
    fun getDefaultStaff(): PosStaffAccount = getLoginStaffAccounts().firstOrNull() ?: EMPTY_STAFF

    suspend fun ensureLoginStaffAccountsReady(): List<PosStaffAccount> {
        return loadLoginStaffAccounts(forceRefresh = false)
    }

    suspend fun refreshLoginStaffAccounts(): List<PosStaffAccount> {
        return loadLoginStaffAccounts(forceRefresh = true)
    }

    /**
     * The token is captured only after the mutex is acquired, so a load that waited behind another
     * one uses the shop current at that point. With forceRefresh the ready cache is skipped and
     * the load always runs.
     */
    private suspend fun loadLoginStaffAccounts(forceRefresh: Boolean): List<PosStaffAccount> {
        return loginAccountsLoadMutex.withLock {
            if (!forceRefresh && isLoginStaffAccountsCacheReady()) return@withLock getLoginStaffAccounts()
            val token = ShopDataScope.captureToken()
            withContext(Dispatchers.IO) { loadLoginStaffAccountsBlock(forceRefresh, token) }
        }
    }

    /**
     * Rebuilds the login list from a full employee list. The three cache fields are set together
     * under the session lock so that publish and rollback, which read them under the same lock,
     * never see a list paired with another shop's token. The permission repository gets its own
     * filtered list, which need not equal the login list.
     */
    internal fun replaceLoginStaffAccountsFromAuthoritativeEmployees(
        token: ShopDataScopeToken,
        employees: List<EmployeeUserEntity>,
    ) {
        // Fails the whole replacement if the shop changed since the token was captured, before
        // anything is written.
        val shopId = ShopDataScope.requireUnchanged(token)
        val accounts = employees.loginEligibleEmployees(shopId)
            .map { it.toPosStaffAccount() }
        PosStaffAccountSnapshotStore.replace(token, accounts)
        synchronized(currentLoginSessionLock) {
            cachedLoginStaffAccounts = accounts
            loginStaffAccountsToken = token
            loginStaffAccountsCacheReady = true
        }
        PosRolePermissionRepository.onEmployeesChanged(
            shopId,
            employees.authorizationEligibleEmployees(shopId).map { it.toPosStaffAccount() },
        )
        publishTopBarAvatar(accounts, peekCurrentLoginSession()?.staffId)
    }

    /**
     * Both the flag and the token must agree with the shop that is current now.
     */
    fun isLoginStaffAccountsCacheReady(): Boolean {
        val token = ShopDataScope.captureTokenOrNull() ?: return false
        return loginStaffAccountsCacheReady && loginStaffAccountsToken == token
    }

    /**
     * Drops permissions, the in-memory snapshot and the cached list; persisted snapshots stay, see
     * clearLoginStaffAccountSnapshots.
     */
    fun clearLoginStaffAccountsCache() {
        PosRolePermissionRepository.clear()
        PosStaffAccountSnapshotStore.clearMemory()
        cachedLoginStaffAccounts = emptyList()
        loginStaffAccountsToken = null
        loginStaffAccountsCacheReady = false
    }

    /**
     * The finally block clears the memory caches even when removing the persisted snapshots
     * throws; the exception still reaches the caller.
     */
    internal fun clearLoginStaffAccountSnapshots() {
        EmployeeInfoManager.clearMemoryCache()
        try {
            PosStaffAccountSnapshotStore.clearPersisted()
        } finally {
            clearLoginStaffAccountsCache()
        }
    }

    /**
     * Bumping the generation makes an ensureCurrentLoginSession that is still suspended return
     * without republishing the old session.
     */
    fun clearCurrentLoginSessionCache() {
        synchronized(currentLoginSessionLock) {
            cachedCurrentLoginSession = null
            currentLoginSessionGeneration += 1L
            accountSnapshotPendingSessionId = null
            loginEstablishedInProcess = false
        }
    }

    /**
     * The generation is read on the caller's thread before the IO switch and handed to the IO
     * overload together with the token.
     */
    suspend fun saveCurrentStaff(staff: PosStaffAccount) {
        val token = ShopDataScope.captureToken()
        val generation = synchronized(currentLoginSessionLock) { currentLoginSessionGeneration }
        withContext(Dispatchers.IO) { saveCurrentStaff(token, staff, generation) }
    }

    /**
     * By default each call gets a fresh random UUID as session id and the current wall-clock time
     * as start.
     */
    fun publishLoginSessionInMemory(
        staff: PosStaffAccount,
        sn: String,
        deviceName: String,
        sessionId: String = UUID.randomUUID().toString(),
        startedAtMillis: Long = System.currentTimeMillis(),
    ): PosStaffLoginSession {
        return publishLoginSessionInMemory(
            staff,
            createLoginSession(staff, sn, deviceName, sessionId, startedAtMillis),
        )
    }

    /**
     * The shop id comes from the current scope, not from a token;
     * publishLoginSessionInMemoryWithRollback later rejects the session if the scope changed in
     * between.
     */
    fun createLoginSession(
        staff: PosStaffAccount,
        sn: String,
        deviceName: String,
        sessionId: String = UUID.randomUUID().toString(),
        startedAtMillis: Long = System.currentTimeMillis(),
    ): PosStaffLoginSession = PosStaffLoginSession(
        shopId = ShopDataScope.requireCurrentShopId(),
        staffId = staff.id,
        staffName = staff.name,
        sessionId = sessionId,
        sn = sn,
        deviceName = deviceName,
        startedAtMillis = startedAtMillis,
    )

    fun publishLoginSessionInMemory(
        staff: PosStaffAccount,
        session: PosStaffLoginSession,
    ): PosStaffLoginSession {
        publishLoginSessionInMemoryWithRollback(staff, session)
        return session
    }

    /**
     * Publishes the session and, if needed, inserts the staff into the cached list, returning both
     * the previous and the published state. Example: the cache holds ids [3, 7] for this shop and
     * staff 5 logs in, so the list becomes [3, 5, 7], the cache is marked ready and the pending
     * session id is set. If staff 3 logs in, the list is left as it is.
     */
    fun publishLoginSessionInMemoryWithRollback(
        staff: PosStaffAccount,
        session: PosStaffLoginSession,
    ): PosStaffSessionMemoryPublication {
        val token = ShopDataScope.captureToken()
        val shopId = token.shopId
        // Throws IllegalArgumentException when the session belongs to another shop or staff.
        require(session.shopId == shopId && session.staffId == staff.id) {
            "登录会话与当前店铺或员工不匹配"
        }
        return synchronized(currentLoginSessionLock) {
            val previousSession = cachedCurrentLoginSession
            val previousAccounts = cachedLoginStaffAccounts
            val previousAccountsToken = loginStaffAccountsToken
            val previousAccountsCacheReady = loginStaffAccountsCacheReady
            val previousPendingSessionId = accountSnapshotPendingSessionId
            cachedCurrentLoginSession = session
            currentLoginSessionGeneration += 1L
            loginEstablishedInProcess = true
            // A list cached for another shop counts as empty here, so publishing replaces it with
            // a list holding only this staff.
            val accounts = cachedLoginStaffAccounts.takeIf { loginStaffAccountsToken == token }.orEmpty()
            // Make sure the logged-in staff is part of the cached account list.
            if (accounts.none { it.id == staff.id }) {
                cachedLoginStaffAccounts = (listOf(staff) + accounts)
                    .distinctBy { it.id }
                    .sortedBy { it.id }
                loginStaffAccountsToken = token
                loginStaffAccountsCacheReady = true
                accountSnapshotPendingSessionId = session.sessionId
            }
            PosStaffSessionMemoryPublication(
                session = session,
                previousSession = previousSession,
                previousAccounts = previousAccounts,
                previousAccountsToken = previousAccountsToken,
                previousAccountsCacheReady = previousAccountsCacheReady,
                previousPendingSessionId = previousPendingSessionId,
                publishedAccounts = cachedLoginStaffAccounts,
                publishedAccountsToken = loginStaffAccountsToken,
                publishedAccountsCacheReady = loginStaffAccountsCacheReady,
                publishedPendingSessionId = accountSnapshotPendingSessionId,
            )
        }
    }

    /**
     * Returns false and changes nothing unless the shop is still the published one and the
     * published session is still current. The session is always restored, but the account fields
     * are restored only when they are still exactly what this publication set; the list is
     * compared by reference, so a reload in between is kept.
     */
    fun rollbackLoginSessionInMemory(publication: PosStaffSessionMemoryPublication): Boolean {
        val activeShopId = ShopDataScope.currentShopIdOrNull()
        synchronized(currentLoginSessionLock) {
            if (!canRollbackPublishedStaffSession(activeShopId, cachedCurrentLoginSession, publication)) return false
            cachedCurrentLoginSession = publication.previousSession
            currentLoginSessionGeneration += 1L
            val accountsUnchanged = cachedLoginStaffAccounts === publication.publishedAccounts &&
                loginStaffAccountsToken == publication.publishedAccountsToken &&
                loginStaffAccountsCacheReady == publication.publishedAccountsCacheReady &&
                accountSnapshotPendingSessionId == publication.publishedPendingSessionId
            if (accountsUnchanged) {
                cachedLoginStaffAccounts = publication.previousAccounts
                loginStaffAccountsToken = publication.previousAccountsToken
                loginStaffAccountsCacheReady = publication.previousAccountsCacheReady
                accountSnapshotPendingSessionId = publication.previousPendingSessionId
            }
        }
        return true
    }

    /**
     * A cached session from another shop is hidden rather than cleared.
     */
    fun peekCurrentLoginSession(): PosStaffLoginSession? {
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return null
        return cachedCurrentLoginSession?.takeIf { it.shopId == shopId }
    }

    fun isLoginEstablishedInCurrentProcess(): Boolean {
        return loginEstablishedInProcess && peekCurrentLoginSession() != null
    }

    /**
     * Clears only when both staff id and session id match; unlike clearCurrentLoginSessionCache it
     * leaves accountSnapshotPendingSessionId as it is.
     */
    fun clearCurrentLoginSessionMemoryIfMatches(
        staffId: Long,
        expectedSessionId: String,
    ): Boolean {
        synchronized(currentLoginSessionLock) {
            val cached = cachedCurrentLoginSession ?: return false
            if (cached.staffId != staffId || cached.sessionId != expectedSessionId) return false
            cachedCurrentLoginSession = null
            currentLoginSessionGeneration += 1L
            loginEstablishedInProcess = false
            return true
        }
    }

    /**
     * The upload queue is woken only after the persistence call returns, so a write that throws
     * skips the wake-up.
     */
    suspend fun persistPublishedLoginSessionWithRegistry(
        session: PosStaffLoginSession,
    ) {
        persistCurrentSession(session, withRegistry = true)
        OrderProcessUploadQueue.wakeUp()
    }

    /**
     * require throws if the session's shop differs from the shop current at call time.
     */
    private suspend fun persistCurrentSession(
        session: PosStaffLoginSession,
        withRegistry: Boolean,
    ) {
        val token = ShopDataScope.captureToken()
        require(token.shopId == session.shopId)
        withContext(Dispatchers.IO) { persistCurrentSessionIo(withRegistry, token, session) }
    }

    /**
     * A session in memory for the current shop is returned without touching the database.
     */
    suspend fun loadCurrentLoginSession(): PosStaffLoginSession? {
        peekCurrentLoginSession()?.let { return it }
        return loadCurrentLoginSession(
            token = ShopDataScope.captureToken(),
            databaseProvider = CoreDatabaseManager::database,
        )
    }

    /**
     * The database is passed on as a provider, not resolved here, and goes to the IO block along
     * with the token.
     */
    internal suspend fun loadCurrentLoginSession(
        token: ShopDataScopeToken,
        databaseProvider: () -> CoreRoomDatabase,
    ): PosStaffLoginSession? =
        withContext(Dispatchers.IO) { loadCurrentLoginSessionBlock(token, databaseProvider) }

    /**
     * The generation is read before any suspension. A loaded session with the same sn and device
     * name is returned as it is; one with different values is copied and rewritten by the IO
     * block. With no session, the current staff is loaded and a session is republished with
     * startedAtMillis 0 and loginEstablishedInProcess reset to false, then persisted without the
     * registry.
     */
    suspend fun ensureCurrentLoginSession(
        sn: String,
        deviceName: String,
    ): PosStaffLoginSession? {
        val token = ShopDataScope.captureToken()
        val generation = synchronized(currentLoginSessionLock) { currentLoginSessionGeneration }
        val currentSession = loadCurrentLoginSession()
        // Throws if the shop changed while the session was being loaded.
        ShopDataScope.requireUnchanged(token)
        when {
            currentSession != null &&
                currentSession.sn == sn &&
                currentSession.deviceName == deviceName -> return currentSession

            currentSession != null -> {
                val updated = currentSession.copy(sn = sn, deviceName = deviceName)
                return withContext(Dispatchers.IO) {
                    ensureCurrentLoginSessionBlock(
                        token = token,
                        currentSession = currentSession,
                        refreshedSession = updated,
                    )
                }
            }
        }
        // Another login/logout happened meanwhile; keep whatever it published.
        synchronized(currentLoginSessionLock) {
            if (currentLoginSessionGeneration != generation) return cachedCurrentLoginSession
        }
        // Null when no current staff can be found, and then no session is created.
        val staff = loadCurrentStaff() ?: return null
        // The generation is checked again under the lock because loadCurrentStaff may have
        // suspended; if it changed, null falls through to returning whatever session is current
        // now.
        val session = ShopDataScope.withUnchanged(token) {
            synchronized(currentLoginSessionLock) {
                if (currentLoginSessionGeneration != generation) return@synchronized null
                // Called while already holding currentLoginSessionLock; JVM monitors are
                // reentrant, so taking the lock again inside is allowed.
                publishLoginSessionInMemory(
                    staff = staff,
                    sn = sn,
                    deviceName = deviceName,
                    startedAtMillis = 0L,
                ).also { loginEstablishedInProcess = false }
            }
        } ?: return peekCurrentLoginSession()
        persistCurrentSession(session, withRegistry = false)
        return session
    }

    suspend fun clearCurrentStaffIfMatches(
        staffId: Long,
        expectedSessionId: String,
    ): Boolean {
        val token = ShopDataScope.captureToken()
        return withContext(Dispatchers.IO) {
            clearCurrentStaffIfMatchesIo(token, staffId, expectedSessionId)
        }
    }

    /**
     * With the default isCurrent the IO function always sees the call as current.
     */
    suspend fun clearForDevicePurposeChange(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        isCurrent: () -> Boolean = { true },
    ): PosStaffLoginSession? {
        return withContext(Dispatchers.IO) {
            clearForDevicePurposeChangeIo(
                database = database,
                isCurrent = isCurrent,
                token = token,
            )
        }
    }

    suspend fun saveForcedLogoutNotice(
        notice: StaffForcedLogoutNotice,
        isCurrent: () -> Boolean = { true },
    ) {
        withContext(Dispatchers.IO) {
            // The notice's shop must be the current one; isCurrent is rechecked under the
            // persistence lock before anything is written.
            saveForcedLogoutNoticeIo(notice, isCurrent)
        }
    }

    /**
     * Runs entirely on the IO dispatcher.
     */
    suspend fun consumeForcedLogoutNotice(): StaffForcedLogoutNotice? {
        return withContext(Dispatchers.IO) { consumeForcedLogoutNoticeIo() }
    }

    /**
     * When no current staff exists, the default account is saved and getDefaultStaff is read again
     * after the save, and that value is returned from the function. With no accounts at all,
     * EMPTY_STAFF is saved.
     */
    suspend fun ensureCurrentStaff(): PosStaffAccount {
        return loadCurrentStaff() ?: getDefaultStaff().also { defaultStaff ->
            saveCurrentStaff(defaultStaff)
            return getDefaultStaff()
        }
    }

    /**
     * A memory session only short-cuts when its staff is in the cached list; otherwise the staff
     * is read on the IO dispatcher.
     */
    suspend fun loadCurrentStaff(): PosStaffAccount? {
        val memorySession = peekCurrentLoginSession()
        if (memorySession != null) {
            getLoginStaffAccounts().firstOrNull { it.id == memorySession.staffId }?.let { return it }
        }
        return withContext(Dispatchers.IO) { loadCurrentStaffBlock() }
    }

    /**
     * Builds the key strings from token.shopId instead of scopedKey, so the read uses the token's
     * shop, and checks the token before and after the read. Persisted id "0" or a non-number gives
     * null for the whole pair; a blank name gives a null name.
     */
    internal fun loadCurrentStaffIdentitySnapshot(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ): Pair<Long, String?>? {
        ShopDataScope.requireUnchanged(token)
        val memorySession = peekCurrentLoginSession()
        val identity = if (memorySession != null && memorySession.staffId > 0L) {
            memorySession.staffId to memorySession.staffName.trim().takeIf { it.isNotEmpty() }
        } else {
            val idKey = "pos.current_staff_id.${token.shopId}"
            val nameKey = "pos.current_staff_name.${token.shopId}"
            val values = database.coreKeyValueDao().getByKeys(listOf(idKey, nameKey))
                .associateBy { it.key }
            val staffId = values[idKey]?.value?.toLongOrNull()?.takeIf { it > 0L }
            val staffName = values[nameKey]?.value?.takeIf { it.isNotBlank() }
            staffId?.let { it to staffName }
        }
        ShopDataScope.requireUnchanged(token)
        return identity
    }

    /**
     * Always yields a String: the trimmed memory name, else the persisted name, else an empty
     * string.
     */
    internal fun loadCurrentStaffNameSnapshot(): String? {
        return resolveCurrentStaffNameSnapshot(
            memoryName = peekCurrentLoginSession()?.staffName,
        ) {
            CoreDatabaseManager.database.coreKeyValueDao().getByKey(CURRENT_STAFF_NAME_KEY)?.value
        }
    }

    internal fun loadCurrentStaffNameForPrint(): String? = loadCurrentStaffNameSnapshot()

    /**
     * Name falls back from name to nickname to username to an empty string, and the role from
     * roleName to roleCode. Colour example: userId 12 with five palette pairs gives 12 % 5 = 2,
     * the third pair; with no id the name's hash chooses the pair.
     */
    private fun EmployeeUserEntity.toPosStaffAccount(): PosStaffAccount {
        val name = name?.takeIf { it.isNotBlank() }
            ?: nickname?.takeIf { it.isNotBlank() }
            ?: username
            ?: ""
        val roleLabel = roleName?.takeIf { it.isNotBlank() }
            ?: roleCode?.takeIf { it.isNotBlank() }
            ?: ""
        // Color is chosen from the user id, or from the name when there is no id.
        val stableKey = userId.takeIf { it > 0 } ?: name.hashCode().toLong()
        // abs keeps the index non-negative when the hash-based key is negative.
        val colorPair = STAFF_COLOR_PALETTE[(kotlin.math.abs(stableKey) % STAFF_COLOR_PALETTE.size).toInt()]
        return PosStaffAccount(
            id = userId,
            name = name,
            avatarText = toAvatarText(name),
            role = roleLabel,
            avatarStartColor = colorPair.first,
            avatarEndColor = colorPair.second,
            avatarUrl = PosNetworkConfig.resolveImageUrl(avatar),
            jobNumber = username.orEmpty(),
            phone = phone.orEmpty(),
            shortPassword = shortPassword.orEmpty(),
            roleId = roleId,
        )
    }

    /**
     * Updates the top bar only for a login made in this process and only when the current staff id
     * is above 0 and present in the given list.
     */
    internal fun publishTopBarAvatar(accounts: List<PosStaffAccount>, currentStaffId: Long?) {
        if (!loginEstablishedInProcess) return
        val staff = resolveCurrentStaffAccount(accounts, currentStaffId) ?: return
        PosTopBarSharedStateStore.updateStaffAvatar(
            avatarText = staff.avatarText,
            avatarUrl = staff.avatarUrl,
        )
    }

    /**
     * Examples: "Mary-Ann Lee" splits into Mary, Ann and Lee, giving "MA"; "alice" has one token
     * and gives "AL"; a blank input gives "--".
     */
    private fun toAvatarText(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return "--"

        val tokens = trimmed.split(' ', '-', '_').filter { it.isNotBlank() }
        if (tokens.size >= 2) {
            return tokens.take(2).joinToString("") { token ->
                token.first().uppercaseChar().toString()
            }
        }
        return trimmed.take(2).uppercase()
    }

    internal fun CoreKeyValueDao.saveValue(key: String, value: String) {
        insertOrReplace(
            CoreKeyValueEntity(
                key = key,
                value = value,
            ),
        )
    }

    /**
     * Writes all six entries from toPersistenceEntities in a single insertOrReplaceAll call.
     */
    internal fun CoreKeyValueDao.saveLoginSession(session: PosStaffLoginSession) {
        insertOrReplaceAll(session.toPersistenceEntities())
    }

    /**
     * Each key resolves the current shop at call time, so the session's own shopId is not used
     * here.
     */
    internal fun PosStaffLoginSession.toPersistenceEntities(): List<CoreKeyValueEntity> {
        return listOf(
            CoreKeyValueEntity(CURRENT_STAFF_ID_KEY, staffId.toString()),
            CoreKeyValueEntity(CURRENT_STAFF_NAME_KEY, staffName),
            CoreKeyValueEntity(CURRENT_SESSION_ID_KEY, sessionId),
            CoreKeyValueEntity(CURRENT_SESSION_SN_KEY, sn),
            CoreKeyValueEntity(CURRENT_SESSION_DEVICE_NAME_KEY, deviceName),
            CoreKeyValueEntity(CURRENT_SESSION_STARTED_AT_KEY, startedAtMillis.toString()),
        )
    }

    internal fun CoreKeyValueDao.clearLoginSessionValues() {
        deleteByKeys(currentLoginSessionKeys())
    }

    /**
     * Only the four session entries are listed, so the staff id and name keys are not among the
     * keys cleared by clearLoginSessionValues.
     */
    internal fun currentLoginSessionKeys(): List<String> {
        return listOf(
            CURRENT_SESSION_ID_KEY,
            CURRENT_SESSION_SN_KEY,
            CURRENT_SESSION_DEVICE_NAME_KEY,
            CURRENT_SESSION_STARTED_AT_KEY,
        )
    }

    /**
     * Reads the shop id from the current scope on every call.
     */
    private fun scopedKey(key: String): String {
        return "$key.${ShopDataScope.requireCurrentShopId()}"
    }
}

/**
 * A memory name that is blank after trimming falls through to the loader; any exception thrown by
 * the loader gives an empty string.
 */
internal fun resolveCurrentStaffNameSnapshot(
    memoryName: String?,
    persistedNameLoader: () -> String?,
): String {
    return memoryName?.trim()?.takeIf { it.isNotEmpty() }
        ?: runCatching { persistedNameLoader()?.trim().orEmpty() }.getOrDefault("")
}

/**
 * Both the active shop and the cached session id must match the publication; a null shop never
 * matches.
 */
internal fun canRollbackPublishedStaffSession(
    currentShopId: Long?,
    currentSession: PosStaffLoginSession?,
    publication: PosStaffSessionMemoryPublication,
): Boolean = currentShopId == publication.session.shopId &&
    currentSession?.sessionId == publication.session.sessionId

/**
 * Rejects a non-positive staff id or a blank session id. A session in memory alone decides; the
 * persisted values are compared only when no session is in memory.
 */
internal fun shouldClearCurrentStaffSessionLocked(
    memorySession: PosStaffLoginSession?,
    persistedStaffId: Long?,
    persistedSessionId: String,
    expectedStaffId: Long,
    expectedSessionId: String,
): Boolean {
    if (expectedStaffId <= 0L || expectedSessionId.isBlank()) {
        return false
    }
    if (memorySession != null) {
        return memorySession.staffId == expectedStaffId &&
            memorySession.sessionId == expectedSessionId
    }
    return persistedStaffId == expectedStaffId &&
        persistedSessionId == expectedSessionId
}

/**
 * Null for a missing or non-positive id, or when no account has that id.
 */
internal fun resolveCurrentStaffAccount(
    accounts: List<PosStaffAccount>,
    currentStaffId: Long?,
): PosStaffAccount? = currentStaffId
    ?.takeIf { it > 0L }
    ?.let { staffId -> accounts.firstOrNull { account -> account.id == staffId } }
