package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.BusinessDecimalSnapshotEquality

fun mergeMemberRechargeRecord(
    existing: MemberRechargeRecordEntity?,
    incoming: MemberRechargeRecordEntity,
): MemberRechargeRecordEntity? {
    // A null, zero or negative store ID is rejected.
    val deptId = incoming.deptId?.takeIf { it > 0L }
        ?: throw IllegalArgumentException("会员充值记录缺少有效门店")
    if (existing != null && existing.id != incoming.id) {
        throw IllegalArgumentException("会员充值记录 ID 不匹配")
    }
    // A stored record without a store accepts any valid incoming store.
    if (existing?.deptId != null && existing.deptId != deptId) {
        throw IllegalArgumentException("会员充值记录门店不匹配")
    }
    // Keep the locally known creation time and handover link when present.
    val merged = incoming.copy(
        createTime = existing?.createTime?.takeIf { it.isNotBlank() } ?: incoming.createTime,
        handoverId = existing?.handoverId ?: incoming.handoverId,
    )
    // Returns null when the merged record is the same snapshot as the stored one, meaning nothing
    // changed.
    return merged.takeUnless { BusinessDecimalSnapshotEquality.same(merged, existing) }
}
