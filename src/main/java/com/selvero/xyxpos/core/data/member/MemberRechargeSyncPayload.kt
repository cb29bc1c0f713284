/*
 * Carries one member recharge between the stored entity and a JSON sync body, and refuses any
 * record without a positive id, shop and member, a positive amount and a non-blank completion
 * time. fromEntity and decode both build through the constructor, so the init checks run on every
 * way in. encode and toEntity lead back out, with shopId stored as deptId.
 * mergeMemberRechargeRecord combines an incoming entity with the stored one and returns null when
 * BusinessDecimalSnapshotEquality.same judges the result equal to it.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSONObject
import java.math.BigDecimal
import com.selvero.xyxpos.core.data.BusinessDecimalSnapshotEquality

data class MemberRechargeSyncPayload(
    val id: Long,
    val shopId: Long,
    val memberId: Long,
    val staffId: Long?,
    val staffName: String?,
    val amount: BigDecimal,
    val payTypeCode: String?,
    val payTypeName: String?,
    val paymentMethodId: Long?,
    val payChannelId: Long?,
    val payNo: String?,
    val createTime: String,
    val handoverId: Long? = null
) {
    /**
     * Each failed check throws IllegalArgumentException; decode and fromEntity depend on this,
     * since they put 0, ZERO or an empty string in place of missing values.
     */
    init {
        require(id > 0L) { "会员充值同步缺少有效记录 ID" }
        require(shopId > 0L) { "会员充值同步缺少有效门店" }
        require(memberId > 0L) { "会员充值同步缺少有效会员 ID" }
        require(amount > BigDecimal.ZERO) { "会员充值同步金额无效" }
        require(createTime.isNotBlank()) { "会员充值同步缺少完成时间" }
        // A zero or negative handoverId is rejected, not treated as absent.
        require(handoverId == null || handoverId > 0L) { "会员充值同步交班标识无效" }
    }

    /**
     * Writes each field under its property name, the same keys that decode reads back.
     */
    fun encode(): String = JSONObject()
        .fluentPut("id", id)
        .fluentPut("shopId", shopId)
        .fluentPut("memberId", memberId)
        .fluentPut("staffId", staffId)
        .fluentPut("staffName", staffName)
        .fluentPut("amount", amount)
        .fluentPut("payTypeCode", payTypeCode)
        .fluentPut("payTypeName", payTypeName)
        .fluentPut("paymentMethodId", paymentMethodId)
        .fluentPut("payChannelId", payChannelId)
        .fluentPut("payNo", payNo)
        .fluentPut("createTime", createTime)
        .fluentPut("handoverId", handoverId)
        .toJSONString()

    /**
     * shopId becomes deptId, the only renamed field; fromEntity reverses it.
     */
    fun toEntity(): MemberRechargeRecordEntity = MemberRechargeRecordEntity(
        id = id,
        deptId = shopId,
        memberId = memberId,
        staffId = staffId,
        staffName = staffName,
        amount = amount,
        payTypeCode = payTypeCode,
        payTypeName = payTypeName,
        paymentMethodId = paymentMethodId,
        payChannelId = payChannelId,
        payNo = payNo,
        createTime = createTime,
        handoverId = handoverId
    )

    companion object {
        // A null or non-positive deptId fails here with its own message; a null createTime becomes
        // empty and is then rejected by init.
        fun fromEntity(entity: MemberRechargeRecordEntity): MemberRechargeSyncPayload =
            MemberRechargeSyncPayload(
                id = entity.id,
                shopId = requireNotNull(entity.deptId?.takeIf { it > 0L }) { "会员充值记录缺少有效门店" },
                memberId = entity.memberId,
                staffId = entity.staffId,
                staffName = entity.staffName,
                amount = entity.amount,
                payTypeCode = entity.payTypeCode,
                payTypeName = entity.payTypeName,
                paymentMethodId = entity.paymentMethodId,
                payChannelId = entity.payChannelId,
                payNo = entity.payNo,
                createTime = entity.createTime.orEmpty(),
                handoverId = entity.handoverId
            )

        // Missing id, shopId or memberId read as 0 and a missing amount as ZERO, so such a body
        // fails init; nullable fields read through getLong or getString and stay null.
        fun decode(body: String): MemberRechargeSyncPayload {
            val jsonObject = JSONObject.parseObject(body)
            return MemberRechargeSyncPayload(
                id = jsonObject.getLongValue("id"),
                shopId = jsonObject.getLongValue("shopId"),
                memberId = jsonObject.getLongValue("memberId"),
                staffId = jsonObject.getLong("staffId"),
                staffName = jsonObject.getString("staffName"),
                amount = jsonObject.getBigDecimal("amount") ?: BigDecimal.ZERO,
                payTypeCode = jsonObject.getString("payTypeCode"),
                payTypeName = jsonObject.getString("payTypeName"),
                paymentMethodId = jsonObject.getLong("paymentMethodId"),
                payChannelId = jsonObject.getLong("payChannelId"),
                payNo = jsonObject.getString("payNo"),
                createTime = jsonObject.getString("createTime").orEmpty(),
                handoverId = jsonObject.getLong("handoverId")
            )
        }
    }
}

fun mergeMemberRechargeRecord(
    existing: MemberRechargeRecordEntity?,
    incoming: MemberRechargeRecordEntity,
): MemberRechargeRecordEntity? {
    // The incoming shop is checked first, so a bad deptId throws even when existing is null.
    val deptId = incoming.deptId?.takeIf { it > 0L }
        ?: throw IllegalArgumentException("会员充值记录缺少有效门店")
    // A mismatch throws instead of merging two records; an existing row with a null deptId takes
    // the incoming shop.
    if (existing != null && existing.id != incoming.id) {
        throw IllegalArgumentException("会员充值记录 ID 不匹配")
    }
    if (existing?.deptId != null && existing.deptId != deptId) {
        throw IllegalArgumentException("会员充值记录门店不匹配")
    }
    // Keep the locally known creation time and handover link when present.
    val merged = incoming.copy(
        createTime = existing?.createTime?.takeIf { it.isNotBlank() } ?: incoming.createTime,
        handoverId = existing?.handoverId ?: incoming.handoverId,
    )
    // Returns null when the merged copy counts as the same as existing. Example: an existing row
    // with a blank createTime and handoverId 7, merged with an incoming row with handoverId 9,
    // keeps the incoming createTime and handoverId 7.
    return merged.takeUnless { BusinessDecimalSnapshotEquality.same(merged, existing) }
}
