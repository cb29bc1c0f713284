/*
 * Builds an OrderInfoEntity from a fastjson JSONObject by reading each field under its matching
 * key with a typed getter. There is no validation step: missing keys produce null fields, and only
 * three fields get defaults. The single decode call is the whole path from parsed JSON to entity,
 * so new entity fields must be added here by hand.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject

/**
 * Holds no state; decode depends only on its argument.
 */
internal object OrderInfoJsonCodec {

    /**
     * Values stored under a different JSON type, such as a number written as a string, go through
     * fastjson's conversion in getLong, getBigDecimal and the other getters; a value it cannot
     * convert makes the getter throw, and that exception leaves decode unhandled.
     */
    fun decode(value: JSONObject): OrderInfoEntity {
        // Defaults apply only when the getter returns null: currencyPoint becomes 2,
        // currencyCalculation becomes ROUND and reported becomes false. For example, JSON without
        // currencyPoint decodes to 2, while an explicit 0 stays 0. Every other Boolean, such as
        // calculate or locked, stays null when absent.
        return OrderInfoEntity(
            id = value.getLong("id"),
            orderSn = value.getString("orderSn"),
            takeNo = value.getString("takeNo"),
            orderType = value.getString("orderType"),
            orderMethod = value.getString("orderMethod"),
            diningType = value.getString("diningType"),
            orderStatus = value.getString("orderStatus"),
            orderSource = value.getString("orderSource"),
            vipMemId = value.getLong("vipMemId"),
            phone = value.getString("phone"),
            totalAmount = value.getBigDecimal("totalAmount"),
            couponAmount = value.getBigDecimal("couponAmount"),
            discountAmount = value.getBigDecimal("discountAmount"),
            payAmount = value.getBigDecimal("payAmount"),
            eraseAmount = value.getBigDecimal("eraseAmount"),
            changeAmount = value.getBigDecimal("changeAmount"),
            actualAmount = value.getBigDecimal("actualAmount"),
            discountType = value.getString("discountType"),
            discountValue = value.getBigDecimal("discountValue"),
            discountDiffAmount = value.getBigDecimal("discountDiffAmount"),
            serviceRate = value.getBigDecimal("serviceRate"),
            serviceFee = value.getBigDecimal("serviceFee"),
            mealEndTime = value.getString("mealEndTime"),
            remark = value.getString("remark"),
            payType = value.getString("payType"),
            deskRecordId = value.getLong("deskRecordId"),
            deskId = value.getLong("deskId"),
            deskAreaId = value.getLong("deskAreaId"),
            taxNo = value.getString("taxNo"),
            serviceStaffId = value.getLong("serviceStaffId"),
            serviceStaffName = value.getString("serviceStaffName"),
            additionalFeeItem = value.getString("additionalFeeItem"),
            reason = value.getString("reason"),
            settleAmount = value.getBigDecimal("settleAmount"),
            settleTime = value.getString("settleTime"),
            deptId = value.getLong("deptId"),
            revision = value.getInteger("revision"),
            createBy = value.getString("createBy"),
            createTime = value.getString("createTime"),
            updateBy = value.getString("updateBy"),
            updateTime = value.getString("updateTime"),
            orderMode = value.getString("orderMode"),
            additionalFee = value.getBigDecimal("additionalFee"),
            taxAmount = value.getBigDecimal("taxAmount"),
            goodsIncome = value.getBigDecimal("goodsIncome"),
            calculate = value.getBoolean("calculate"),
            currencyPoint = value.getInteger("currencyPoint") ?: 2,
            currencyCalculation = value.getString("currencyCalculation") ?: "ROUND",
            receptionPay = value.getBoolean("receptionPay"),
            billingDate = value.getString("billingDate"),
            handoverId = value.getLong("handoverId"),
            reported = value.getBoolean("reported") ?: false,
            deviceSn = value.getString("deviceSn"),
            autoSettle = value.getBoolean("autoSettle"),
            settleUserId = value.getLong("settleUserId"),
            settleSource = value.getString("settleSource"),
            locked = value.getBoolean("locked")
        )
    }
}
