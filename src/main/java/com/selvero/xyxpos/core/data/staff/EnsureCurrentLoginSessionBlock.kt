/*
 * Writes a refreshed login session and puts it in the in-memory cache, but only if the cached
 * session is still the one the caller started from. A generation counter, read and bumped under
 * currentLoginSessionLock, detects a login change at three points: the first check, the write, and
 * the cache update. loginPersistenceMutex makes concurrent callers of this path run one at a time.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun ensureCurrentLoginSessionBlock(
    token: ShopDataScopeToken,
    currentSession: PosStaffLoginSession,
    refreshedSession: PosStaffLoginSession,
): PosStaffLoginSession? {
    return PosStaffSession.loginPersistenceMutex.withLock {
        val taskContext = coroutineContext
        val database = CoreDatabaseManager.getDatabase()
        // Make sure the writable database is open before the shop scope check
        database.openHelper.writableDatabase
        taskContext.ensureActive()
        ShopDataScope.withUnchanged(token) {
            // If the cache no longer holds currentSession, nothing is written and the caller gets
            // the newer cached session instead.
            val generation = synchronized(PosStaffSession.currentLoginSessionLock) {
                if (PosStaffSession.cachedCurrentLoginSession != currentSession) {
                    return@withUnchanged PosStaffSession.cachedCurrentLoginSession
                }
                PosStaffSession.currentLoginSessionGeneration
            }
            database.runInTransaction {
                val dao = database.coreKeyValueDao()
                with(PosStaffSession) { dao.saveLoginSession(refreshedSession) }
                taskContext.ensureActive()
                synchronized(PosStaffSession.currentLoginSessionLock) {
                    // A failed check throws IllegalStateException inside runInTransaction, so Room
                    // rolls back the saved session.
                    check(PosStaffSession.currentLoginSessionGeneration == generation) {
                        "节点刷新期间登录已变化 sessionId=${currentSession.sessionId}"
                    }
                }
            }
            synchronized(PosStaffSession.currentLoginSessionLock) {
                // The lock was released during the transaction, so the generation is checked
                // again. For example, if 5 is still current, the cache takes refreshedSession and
                // the counter becomes 6. Otherwise the cache is left as it is.
                if (PosStaffSession.currentLoginSessionGeneration == generation) {
                    PosStaffSession.cachedCurrentLoginSession = refreshedSession
                    PosStaffSession.currentLoginSessionGeneration += 1
                }
                PosStaffSession.cachedCurrentLoginSession
            }
        }
    }
}
