/*
 * Finds a display name for the operator of a member recharge transaction in the current shop. It
 * tries these sources in order: the local record's staff name, then the employee linked by the
 * record's staff id, then the employee matched by the createBy audit reference, and last a
 * shift-based lookup.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun resolveTransactionOperatorName(
    payNo: String?,
    createBy: String?,
    createTime: String?,
): String? {
    CoreDatabaseManager.awaitInitialized()
    val shopId = ShopDataScope.requireCurrentShopId()
    val db = CoreDatabaseManager.database
    // A null or blank payNo becomes null, which skips the local record lookup.
    val resolvedPayNo = payNo.orEmpty().trim().takeIf(String::isNotBlank)
    val localRecord = resolvedPayNo?.let { db.memberRechargeRecordDao().getByPayNo(it, shopId) }
    val resolvedCreateBy = createBy?.trim()?.takeIf(String::isNotBlank)
    val staffUser = localRecord?.staffId?.let { db.employeeUserDao().getById(it, shopId) }
    val referenceUser = resolvedCreateBy?.let { db.employeeUserDao().getByAuditReference(it, shopId) }
    // The shift lookup runs only when every other source is empty and createBy is non-blank.
    val inferredOperator = if (
        localRecord?.staffName.isNullOrBlank() &&
        staffUser == null &&
        referenceUser == null &&
        resolvedCreateBy != null
    ) {
        MemberRechargeLocalRepository.resolveShiftOperatorName(resolvedCreateBy, createTime)
    } else {
        null
    }
    // Throws if the current shop changed during the lookups, so a name is never returned under
    // another shop.
    ShopDataScope.requireUnchanged(shopId)
    // A staff name made only of whitespace falls through to the next source.
    return localRecord?.staffName?.trim()?.takeIf(String::isNotBlank)
        ?: staffUser?.displayName()
        ?: referenceUser?.displayName()
        ?: inferredOperator
}
