/*
 * Holds a daily settlement's source data: the order candidate snapshot plus member recharge
 * records.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity

internal data class DailySettlementDataSnapshot(
    val orderCandidates: DailySettlementOrderCandidateSnapshot,
    val rechargeRecords: List<MemberRechargeRecordEntity>
)
