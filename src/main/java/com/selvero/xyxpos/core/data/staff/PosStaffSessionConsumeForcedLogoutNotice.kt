/*
 * Builds a forced-logout notice from the four stored notice keys and then deletes those keys. The
 * shop id is taken from the current shop scope rather than from storage.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope

/**
 * 读取并删除强制下线通知；没有有效通知时返回 null。
 */
suspend fun PosStaffSession.consumeForcedLogoutNotice(): StaffForcedLogoutNotice? {
    // The database must finish initializing before getDatabase is called.
    CoreDatabaseManager.awaitInitialized()
    val coreKeyValueDao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
    // A missing or non-numeric staff id returns null and leaves all notice keys in place.
    val staffId = coreKeyValueDao.getByKey(FORCED_LOGOUT_STAFF_ID_KEY)?.value?.toLongOrNull() ?: return null
    val shopId = ShopDataScope.requireCurrentShopId()
    val staffName = coreKeyValueDao.getByKey(FORCED_LOGOUT_STAFF_NAME_KEY)?.value.orEmpty()
    val deviceName = coreKeyValueDao.getByKey(FORCED_LOGOUT_DEVICE_NAME_KEY)?.value.orEmpty()
    // A missing or unparsable timestamp becomes 0.
    val createdAt = coreKeyValueDao.getByKey(FORCED_LOGOUT_CREATED_AT_KEY)?.value?.toLongOrNull() ?: 0L
    val notice = StaffForcedLogoutNotice(
        shopId = shopId,
        staffId = staffId,
        staffName = staffName,
        loginDeviceName = deviceName,
        createdAtMillis = createdAt,
    )
    // The reads and this delete run without a transaction or lock, unlike the clearing functions.
    coreKeyValueDao.deleteByKeys(
        listOf(
            FORCED_LOGOUT_STAFF_ID_KEY,
            FORCED_LOGOUT_STAFF_NAME_KEY,
            FORCED_LOGOUT_DEVICE_NAME_KEY,
            FORCED_LOGOUT_CREATED_AT_KEY,
        ),
    )
    return notice
}
