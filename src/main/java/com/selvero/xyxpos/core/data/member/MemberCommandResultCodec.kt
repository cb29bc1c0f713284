/*
 * Maps fastjson objects from member command results into MemUserEntity and
 * MemberBalanceRecordEntity. balance decodes a record and passes its nested member object through
 * member. A missing member key therefore yields a null member instead of failing.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSONObject

object MemberCommandResultCodec {
    /**
     * Returns null for a null payload. id is read with getLongValue, so a missing id becomes 0.
     * The other numeric and boolean fields use boxed getters and stay null when absent.
     */
    fun member(payload: JSONObject?): MemUserEntity? {
        val body = payload ?: return null
        return MemUserEntity(
            id = body.getLongValue("id"),
            name = body.getString("name"),
            mobile = body.getString("mobile"),
            userNo = body.getString("userNo"),
            email = body.getString("email"),
            avatar = body.getString("avatar"),
            idCard = body.getString("idCard"),
            startTime = body.getString("startTime"),
            endTime = body.getString("endTime"),
            sex = body.getString("sex"),
            birthday = body.getString("birthday"),
            source = body.getString("source"),
            password = body.getString("password"),
            address = body.getString("address"),
            status = body.getBoolean("status"),
            remark = body.getString("remark"),
            deptId = body.getLong("deptId"),
            shopName = body.getString("shopName"),
            totalAmount = body.getBigDecimal("totalAmount"),
            money = body.getBigDecimal("money"),
            presented = body.getBigDecimal("presented"),
            points = body.getLong("points"),
            couponCount = body.getInteger("couponCount"),
            createTime = body.getString("createTime"),
            createBy = body.getString("createBy"),
            updateTime = body.getString("updateTime"),
            updateBy = body.getString("updateBy")
        )
    }

    /**
     * Unlike member, this requires a non-null payload. shopId and id default to 0 when missing,
     * while memberId and amount stay null. toMemberBalanceHistorySummary later skips a record with
     * a null amount.
     */
    fun balance(payload: JSONObject): MemberBalanceRecordEntity {
        return MemberBalanceRecordEntity(
            shopId = payload.getLongValue("shopId"),
            id = payload.getLongValue("id"),
            memberId = payload.getLong("memberId"),
            createBy = payload.getString("createBy"),
            createTime = payload.getString("createTime"),
            source = payload.getString("source"),
            payNo = payload.getString("payNo"),
            action = payload.getString("action"),
            type = payload.getString("type"),
            amount = payload.getBigDecimal("amount"),
            remark = payload.getString("remark"),
            shopName = payload.getString("shopName"),
            member = member(payload.getJSONObject("member")),
            balanceBucket = payload.getString("balanceBucket")
        )
    }
}
