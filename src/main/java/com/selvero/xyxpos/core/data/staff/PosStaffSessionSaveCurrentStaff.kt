/*
 * Records the selected staff member as current staff and clears the stored login session values in
 * one transaction, under the shared login persistence mutex. The caller's generation must still
 * equal currentLoginSessionGeneration at the end of the transaction, or it throws and rolls back.
 * After commit, the in-memory login session cache is cleared only if the generation is still
 * unchanged.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

internal suspend fun saveCurrentStaff(
    token: ShopDataScopeToken,
    staff: PosStaffAccount,
    generation: Long
) {
    PosStaffSession.loginPersistenceMutex.withLock {
        val context = coroutineContext
        val database = CoreDatabaseManager.database
        // Opens the writable database up front.
        database.openHelper.writableDatabase
        context.ensureActive()
        ShopDataScope.withUnchanged(token) {
            database.runInTransaction {
                val dao = database.coreKeyValueDao()
                dao.insertOrReplaceAll(
                    listOf(
                        CoreKeyValueEntity(PosStaffSession.CURRENT_STAFF_ID_KEY, staff.id.toString()),
                        CoreKeyValueEntity(PosStaffSession.CURRENT_STAFF_NAME_KEY, staff.name)
                    )
                )
                // Clearing happens in the same transaction as the staff write, so a rollback
                // undoes both.
                with(PosStaffSession) { dao.clearLoginSessionValues() }
                context.ensureActive()
                synchronized(PosStaffSession.currentLoginSessionLock) {
                    check(PosStaffSession.currentLoginSessionGeneration == generation) {
                        "员工选择期间登录已变化 staffId=${staff.id}"
                    }
                }
            }
            // The generation is rechecked after commit, so a cache whose generation has changed is
            // left intact.
            synchronized(PosStaffSession.currentLoginSessionLock) {
                if (PosStaffSession.currentLoginSessionGeneration == generation) {
                    PosStaffSession.clearCurrentLoginSessionCache()
                }
            }
        }
    }
}
