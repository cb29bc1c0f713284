/*
 * Clears the current staff login keys and the forced-logout notice keys when the device purpose
 * changes, and returns the session that was removed. Under the mutex and an unchanged shop scope,
 * a single transaction reads the stored keys. It picks the cached session if it belongs to the
 * same shop, otherwise it rebuilds one from the stored values, then records it through
 * StaffPurposeRemovalStore and deletes the keys. Before commit it rechecks isCurrent and the
 * generation snapshot, and any change throws so the transaction rolls back. The process cache is
 * cleared only after commit, and only if the generation is unchanged.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/**
 * 设备用途切换后清理当前员工登录态与强制下线通知，返回被清理的登录会话。
 */
internal suspend fun PosStaffSession.clearForDevicePurposeChange(
    database: CoreRoomDatabase,
    isCurrent: () -> Boolean,
    token: ShopDataScopeToken,
): PosStaffLoginSession? = PosStaffSession.loginPersistenceMutex.withLock {
    database.openHelper.writableDatabase
    val taskContext = coroutineContext
    taskContext.ensureActive()
    // Returns null without touching any data when the purpose target is no longer current.
    if (!isCurrent()) return@withLock null
    ShopDataScope.withUnchanged(token) {
        val loginSessionGeneration = synchronized(currentLoginSessionLock) { currentLoginSessionGeneration }
        val readKeys = listOf(
            CURRENT_STAFF_ID_KEY,
            CURRENT_STAFF_NAME_KEY,
        ) + currentLoginSessionKeys()
        val noticeKeys = listOf(
            FORCED_LOGOUT_STAFF_ID_KEY,
            FORCED_LOGOUT_STAFF_NAME_KEY,
            FORCED_LOGOUT_DEVICE_NAME_KEY,
            FORCED_LOGOUT_CREATED_AT_KEY,
        )
        var clearedSession: PosStaffLoginSession? = null
        database.runInTransaction {
            val coreKeyValueDao = database.coreKeyValueDao()
            val values = coreKeyValueDao.getByKeys(readKeys)
                .associateBy({ it.key }, { it.value })
            val cachedSession = synchronized(currentLoginSessionLock) {
                cachedCurrentLoginSession?.takeIf { it.shopId == token.shopId }
            }
            // 缓存中没有同店铺会话时，从键值表还原被清理的会话。
            val storedStaffId = values[readKeys[0]]?.toLongOrNull()?.takeIf { it > 0L }
            val storedSessionId = values[readKeys[2]]?.takeIf { it.isNotBlank() }
            // The fallback needs both a positive staff id and a non-blank session id. The
            // remaining fields default to an empty string or 0.
            val fallbackSession = if (storedStaffId != null && storedSessionId != null) {
                PosStaffLoginSession(
                    token.shopId,
                    storedStaffId,
                    values[readKeys[1]].orEmpty(),
                    storedSessionId,
                    values[readKeys[3]].orEmpty(),
                    values[readKeys[4]].orEmpty(),
                    values[readKeys[5]]?.toLongOrNull() ?: 0L,
                )
            } else {
                null
            }
            // The cached session wins over the stored values when both exist.
            val sessionToClear = cachedSession ?: fallbackSession
            if (!isCurrent()) {
                // Throwing here aborts the transaction before anything is recorded or deleted.
                error("用途已再次变化，不清理新的员工身份 token=$token")
            }
            // The removed session is recorded before the delete, inside the same transaction
            // block.
            sessionToClear?.let {
                StaffPurposeRemovalStore.record(
                    database = database,
                    token = token,
                    session = it,
                )
            }
            // Notice keys are deleted along with the login keys, so no forced-logout notice
            // outlives the purpose change.
            coreKeyValueDao.deleteByKeys(readKeys + noticeKeys)
            taskContext.ensureActive()
            if (!isCurrent()) {
                error("用途清理期间目标已变化 token=$token")
            }
            synchronized(currentLoginSessionLock) {
                if (currentLoginSessionGeneration != loginSessionGeneration) {
                    error("用途切换清理期间员工登录已变化 token=$token")
                }
            }
            clearedSession = sessionToClear
        }
        // 清写库完成前不清空进程级缓存。
        synchronized(currentLoginSessionLock) {
            if (currentLoginSessionGeneration == loginSessionGeneration) {
                // Skipped when the generation moved after commit, which leaves a newer login's
                // cache untouched.
                clearCurrentLoginSessionCache()
            }
        }
        // This is null when there was neither a cached session nor a valid stored one, although
        // the keys were still deleted.
        clearedSession
    }
}
