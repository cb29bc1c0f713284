/*
 * Writes the current staff login session to the key-value table, optionally with the staff login
 * registry snapshot, while holding the shared login persistence mutex. The session is read under
 * currentLoginSessionLock and must still match the given session id and the token's shop. Its
 * generation is captured so the write transaction throws and rolls back if the session changes
 * meanwhile. With the registry, persistCurrentSnapshotWith passes its extra entities to the write
 * callback; without it, the callback gets an empty list. Afterwards, any account list marked
 * pending for this session is stored and the marker cleared.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

@Suppress("LongParameterList", "LongMethod", "NestedBlockDepth")
internal suspend fun persistCurrentSession(
    withRegistry: Boolean,
    token: ShopDataScopeToken,
    session: PosStaffLoginSession
) {
    if (withRegistry) {
        StaffLoginSessionRegistry.initialize()
    }
    // Holding loginPersistenceMutex serializes this with saveCurrentStaff and
    // saveForcedLogoutNotice, which take the same mutex.
    PosStaffSession.loginPersistenceMutex.withLock {
        val context = coroutineContext
        val database = CoreDatabaseManager.database
        // Opens the writable database up front.
        database.openHelper.writableDatabase
        // Cancellation is checked once the database is open and before the session is read.
        context.ensureActive()
        val (persistedSession, generation) = ShopDataScope.withUnchanged(token) {
            synchronized(PosStaffSession.currentLoginSessionLock) {
                val current = PosStaffSession.cachedCurrentLoginSession
                checkNotNull(current) {
                    "登录会话已清空 sessionId=${session.sessionId}"
                }
                check(current.sessionId == session.sessionId && current.shopId == token.shopId) {
                    "登录会话已被更新，拒绝持久化旧会话 sessionId=${session.sessionId}"
                }
                // The cached session object is persisted rather than the argument, after
                // confirming that both share a sessionId.
                current to PosStaffSession.currentLoginSessionGeneration
            }
        }
        val writeSnapshot: (List<CoreKeyValueEntity>) -> Unit = { registryEntities ->
            ShopDataScope.withUnchanged(token) {
                database.runInTransaction {
                    database.coreKeyValueDao().insertOrReplaceAll(
                        with(PosStaffSession) { persistedSession.toPersistenceEntities() } + registryEntities
                    )
                    // A throw here, whether from cancellation or a generation mismatch, makes
                    // runInTransaction roll back the inserted rows.
                    context.ensureActive()
                    synchronized(PosStaffSession.currentLoginSessionLock) {
                        check(PosStaffSession.currentLoginSessionGeneration == generation) {
                            "登录保存期间会话已变化，回滚旧写入 sessionId=${session.sessionId}"
                        }
                    }
                }
            }
        }
        if (withRegistry) {
            StaffLoginSessionRegistry.persistCurrentSnapshotWith(
                persistedSession,
                writeSnapshot
            )
        } else {
            writeSnapshot(emptyList())
        }
        ShopDataScope.withUnchanged(token) {
            val pendingAccounts = synchronized(PosStaffSession.currentLoginSessionLock) {
                PosStaffSession.cachedLoginStaffAccounts?.takeIf {
                    PosStaffSession.accountSnapshotPendingSessionId == session.sessionId
                }
            }
            if (pendingAccounts != null) {
                PosStaffAccountSnapshotStore.replace(token, pendingAccounts)
                // The marker is checked again after replace, and cleared only if it still equals
                // this session id.
                synchronized(PosStaffSession.currentLoginSessionLock) {
                    if (PosStaffSession.accountSnapshotPendingSessionId == session.sessionId) {
                        PosStaffSession.accountSnapshotPendingSessionId = null
                    }
                }
            }
        }
    }
}
