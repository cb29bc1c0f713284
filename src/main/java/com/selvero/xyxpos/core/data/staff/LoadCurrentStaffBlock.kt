/*
 * Returns the staff account whose id equals the staff id stored in the key-value table. The staff
 * list is refreshed only when the cached list is empty.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager

internal suspend fun loadCurrentStaffBlock(): PosStaffAccount? {
    val staffs = PosStaffSession.cachedLoginStaffAccounts.ifEmpty {
        PosStaffSession.refreshLoginStaffAccounts()
    }
    val currentId = CoreDatabaseManager.getDatabase()
        .coreKeyValueDao()
        .getByKey(PosStaffSession.CURRENT_STAFF_ID_KEY)
        ?.value
        ?.toLongOrNull()
    // Returns the first matching account, or null.
    return staffs.firstOrNull { it.id == currentId }
}
