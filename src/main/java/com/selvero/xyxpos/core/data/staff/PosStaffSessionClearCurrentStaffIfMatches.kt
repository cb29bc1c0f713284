/*
 * Clears the persisted current-staff login, but only when the stored and cached state still match
 * the given staff id and session id. The work runs under the login persistence mutex and inside
 * ShopDataScope.withUnchanged for the token. It snapshots the login generation first. If that
 * generation moves at any point, the call either returns false or throws so the delete rolls back.
 * The in-process cache is reset only after the delete has committed.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/**
 * 目标会话匹配成功后再清登录态；真正清库后整套登录缓存必须整体失效。
 */
internal suspend fun PosStaffSession.clearCurrentStaffIfMatches(
    token: ShopDataScopeToken,
    staffId: Long,
    expectedSessionId: String,
): Boolean = PosStaffSession.loginPersistenceMutex.withLock {
    val taskContext = coroutineContext
    val database = CoreDatabaseManager.getDatabase()
    // Accessing writableDatabase opens the database before any scoped or locked reads begin.
    database.openHelper.writableDatabase
    taskContext.ensureActive()
    ShopDataScope.withUnchanged(token) {
        // This is the generation that every later check compares against; a different value means
        // the login changed meanwhile.
        val loginSessionGeneration = synchronized(currentLoginSessionLock) { currentLoginSessionGeneration }
        val coreKeyValueDao = database.coreKeyValueDao()
        val currentLoginKeys = currentLoginSessionKeys()
        val readKeys = listOf(
            CURRENT_STAFF_ID_KEY,
            CURRENT_STAFF_NAME_KEY,
        ) + currentLoginKeys
        val values = coreKeyValueDao.getByKeys(readKeys)
            .associateBy({ it.key }, { it.value })
        val cachedSession = synchronized(currentLoginSessionLock) {
            // Returns false before anything is deleted if the generation moved while the keys were
            // being read, so stale values never drive a delete.
            if (currentLoginSessionGeneration != loginSessionGeneration) return@withUnchanged false
            cachedCurrentLoginSession
        }
        val currentStaffId = values[CURRENT_STAFF_ID_KEY]?.toLongOrNull()
        // The third read key, the first one from currentLoginSessionKeys, is taken as the session
        // id; a missing row becomes an empty string.
        val currentSessionId = values[readKeys[2]].orEmpty()
        // 删除前再核对一次 sessionId。
        if (!shouldClearCurrentStaffSessionLocked(
                cachedSession,
                currentStaffId,
                currentSessionId,
                staffId,
                expectedSessionId,
            )
        ) return@withUnchanged false
        // Both the cancellation check and the failed generation check throw inside the
        // transaction, which rolls back the delete and propagates the exception to the caller.
        database.runInTransaction {
            coreKeyValueDao.deleteByKeys(readKeys)
            // 在锁内校验代数，登录已变化时抛出以回滚事务
            taskContext.ensureActive()
            synchronized(currentLoginSessionLock) {
                check(currentLoginSessionGeneration == loginSessionGeneration) {
                    "退出清理期间登录已变化 sessionId=$expectedSessionId"
                }
            }
        }
        // The generation is checked again after commit. Only the matching login has its cache
        // cleared and its generation bumped, and the bump makes other work holding the old
        // snapshot abort.
        synchronized(currentLoginSessionLock) {
            if (currentLoginSessionGeneration == loginSessionGeneration) {
                cachedCurrentLoginSession = null
                currentLoginSessionGeneration++
                loginEstablishedInProcess = false
                // The pending snapshot id is dropped only when it belongs to the session being
                // cleared.
                if (accountSnapshotPendingSessionId == expectedSessionId) {
                    accountSnapshotPendingSessionId = null
                }
            }
        }
        // True means the rows were deleted, even if a newer login made the cache reset above be
        // skipped.
        true
    }
}
