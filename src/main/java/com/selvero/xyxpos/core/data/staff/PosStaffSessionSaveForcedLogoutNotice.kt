/*
 * Stores a forced-logout notice as four key-value entries: staff id, staff name, login device name
 * and creation time. It first waits on CoreDatabaseManager.awaitInitialized, then works under the
 * shared login persistence mutex. The notice's shop must be in the current ShopDataScope, or
 * require throws IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import kotlinx.coroutines.sync.withLock

internal suspend fun saveForcedLogoutNotice(
    notice: StaffForcedLogoutNotice,
    isCurrent: () -> Boolean
) {
    CoreDatabaseManager.awaitInitialized()
    PosStaffSession.loginPersistenceMutex.withLock {
        require(ShopDataScope.contains(notice.shopId)) {
            "强制退出提示店铺不匹配：actual=${notice.shopId}"
        }
        // isCurrent is checked inside the mutex, so a notice that is no longer current is dropped
        // without any write.
        if (!isCurrent()) return
        val dao = CoreDatabaseManager.database.coreKeyValueDao()
        with(PosStaffSession) {
            dao.saveValue(
                PosStaffSession.FORCED_LOGOUT_STAFF_ID_KEY,
                notice.staffId.toString()
            )
        }
        with(PosStaffSession) {
            dao.saveValue(
                PosStaffSession.FORCED_LOGOUT_STAFF_NAME_KEY,
                notice.staffName
            )
        }
        with(PosStaffSession) {
            dao.saveValue(
                PosStaffSession.FORCED_LOGOUT_DEVICE_NAME_KEY,
                notice.loginDeviceName
            )
        }
        with(PosStaffSession) {
            dao.saveValue(
                PosStaffSession.FORCED_LOGOUT_CREATED_AT_KEY,
                notice.createdAtMillis.toString()
            )
        }
    }
}
