/*
 * Carries a shift-handover summary as one tagged string so it can travel as untyped data and be
 * turned back into typed values. encode turns every field into a JSON object under a fixed key and
 * puts a marker prefix in front of it. decode checks for that marker, removes it, parses the rest
 * with decimal-preserving parsing and rebuilds the object field by field. It returns null when
 * anything fails. The key constants and the prefix in the companion are shared by both directions,
 * so a value encoded here decodes back to an equal payload only while those constants stay the
 * same.
 */
package com.selvero.xyxpos.core.print.request

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.parser.Feature
import java.math.BigDecimal

/**
 * Holds one shift's totals: amounts as BigDecimal, counts as Int and times as preformatted
 * strings. All fields are non-null, which is why decode rejects a payload that lacks any key.
 */
data class HandoverPrintPayload(
    val shopName: String,
    val handoverPerson: String,
    val shiftStartTime: String,
    val shiftEndTime: String,
    val includeMemberBalance: Boolean,
    val openOrderCount: Int,
    val totalPayment: BigDecimal,
    val cashierPayment: BigDecimal,
    val otherPayment: BigDecimal,
    val openingCash: BigDecimal,
    val cashPayment: BigDecimal,
    val expectedHandoverCash: BigDecimal,
    val actualHandoverCash: BigDecimal,
    val cashDifference: BigDecimal,
    val businessReceiptAmount: BigDecimal,
    val businessReceiptCount: Int,
    val memberRechargeAmount: BigDecimal,
    val memberRechargeCount: Int,
    val receiptAmount: BigDecimal,
    val receiptCount: Int,
    val refundAmount: BigDecimal,
    val refundCount: Int,
    val netReceivedAmount: BigDecimal,
    val scanAmount: BigDecimal,
    val scanCount: Int,
    val kioskAmount: BigDecimal,
    val kioskCount: Int,
    val printTime: String
) {
    /**
     * Produces the prefix followed by JSON text, for example
     * "__HANDOVER_PRINT_V2__:{"shopName":...}". Fields are found by key and not by position, so
     * decode does not depend on the order of keys in the output.
     */
    fun encode(): String {
        // String concatenation calls toString on the finished JSONObject, which renders it as JSON
        // text. BigDecimal values are written as JSON numbers, not quoted strings.
        return PAYLOAD_PREFIX + JSONObject()
            .fluentPut(KEY_SHOP_NAME, shopName)
            .fluentPut(KEY_HANDOVER_PERSON, handoverPerson)
            .fluentPut(KEY_SHIFT_START_TIME, shiftStartTime)
            .fluentPut(KEY_SHIFT_END_TIME, shiftEndTime)
            .fluentPut(KEY_INCLUDE_MEMBER_BALANCE, includeMemberBalance)
            .fluentPut(KEY_OPEN_ORDER_COUNT, openOrderCount)
            .fluentPut(KEY_TOTAL_PAYMENT, totalPayment)
            .fluentPut(KEY_CASHIER_PAYMENT, cashierPayment)
            .fluentPut(KEY_OTHER_PAYMENT, otherPayment)
            .fluentPut(KEY_OPENING_CASH, openingCash)
            .fluentPut(KEY_CASH_PAYMENT, cashPayment)
            .fluentPut(KEY_EXPECTED_HANDOVER_CASH, expectedHandoverCash)
            .fluentPut(KEY_ACTUAL_HANDOVER_CASH, actualHandoverCash)
            .fluentPut(KEY_CASH_DIFFERENCE, cashDifference)
            .fluentPut(KEY_BUSINESS_RECEIPT_AMOUNT, businessReceiptAmount)
            .fluentPut(KEY_BUSINESS_RECEIPT_COUNT, businessReceiptCount)
            .fluentPut(KEY_MEMBER_RECHARGE_AMOUNT, memberRechargeAmount)
            .fluentPut(KEY_MEMBER_RECHARGE_COUNT, memberRechargeCount)
            .fluentPut(KEY_RECEIPT_AMOUNT, receiptAmount)
            .fluentPut(KEY_RECEIPT_COUNT, receiptCount)
            .fluentPut(KEY_REFUND_AMOUNT, refundAmount)
            .fluentPut(KEY_REFUND_COUNT, refundCount)
            .fluentPut(KEY_NET_RECEIVED_AMOUNT, netReceivedAmount)
            .fluentPut(KEY_SCAN_AMOUNT, scanAmount)
            .fluentPut(KEY_SCAN_COUNT, scanCount)
            .fluentPut(KEY_KIOSK_AMOUNT, kioskAmount)
            .fluentPut(KEY_KIOSK_COUNT, kioskCount)
            .fluentPut(KEY_PRINT_TIME, printTime)
    }

    companion object {
        /**
         * decode accepts only text that starts with this marker. If it is changed, strings
         * produced with the old value no longer decode and come back as null.
         */
        private const val PAYLOAD_PREFIX = "__HANDOVER_PRINT_V2__:"

        /**
         * Each key is used once in encode and once in decode. Renaming one constant changes both
         * sides together, but the rename alone is enough to stop older encoded strings from being
         * read.
         */
        private const val KEY_SHOP_NAME = "shopName"
        private const val KEY_HANDOVER_PERSON = "handoverPerson"
        private const val KEY_SHIFT_START_TIME = "shiftStartTime"
        private const val KEY_SHIFT_END_TIME = "shiftEndTime"
        private const val KEY_INCLUDE_MEMBER_BALANCE = "includeMemberBalance"
        private const val KEY_OPEN_ORDER_COUNT = "openOrderCount"
        private const val KEY_TOTAL_PAYMENT = "totalPayment"
        private const val KEY_CASHIER_PAYMENT = "cashierPayment"
        private const val KEY_OTHER_PAYMENT = "otherPayment"
        private const val KEY_OPENING_CASH = "openingCash"
        private const val KEY_CASH_PAYMENT = "cashPayment"
        private const val KEY_EXPECTED_HANDOVER_CASH = "expectedHandoverCash"
        private const val KEY_ACTUAL_HANDOVER_CASH = "actualHandoverCash"
        private const val KEY_CASH_DIFFERENCE = "cashDifference"
        private const val KEY_BUSINESS_RECEIPT_AMOUNT = "businessReceiptAmount"
        private const val KEY_BUSINESS_RECEIPT_COUNT = "businessReceiptCount"
        private const val KEY_MEMBER_RECHARGE_AMOUNT = "memberRechargeAmount"
        private const val KEY_MEMBER_RECHARGE_COUNT = "memberRechargeCount"
        private const val KEY_RECEIPT_AMOUNT = "receiptAmount"
        private const val KEY_RECEIPT_COUNT = "receiptCount"
        private const val KEY_REFUND_AMOUNT = "refundAmount"
        private const val KEY_REFUND_COUNT = "refundCount"
        private const val KEY_NET_RECEIVED_AMOUNT = "netReceivedAmount"
        private const val KEY_SCAN_AMOUNT = "scanAmount"
        private const val KEY_SCAN_COUNT = "scanCount"
        private const val KEY_KIOSK_AMOUNT = "kioskAmount"
        private const val KEY_KIOSK_COUNT = "kioskCount"
        private const val KEY_PRINT_TIME = "printTime"

        // Returns null for anything that is not a prefixed payload or misses a field.
        fun decode(rawPayload: Any?): HandoverPrintPayload? {
            // The parameter is Any?, so a value of any type can be passed in. Anything that is not
            // a String, null included, stops here with null.
            val payloadText = rawPayload as? String ?: return null
            // Text without the marker is rejected before any parsing happens, so unrelated strings
            // never reach the JSON parser.
            if (!payloadText.startsWith(PAYLOAD_PREFIX)) return null
            // Every failure inside is turned into null by getOrNull. This covers malformed JSON
            // and an absent key, because a null from a getter cannot be passed to a non-null
            // parameter and throws.
            return runCatching {
                // UseBigDecimal makes the parser read decimal numbers as BigDecimal instead of
                // double. That way the amounts keep the decimal digits they had in the text when
                // they are read back.
                JSON.parseObject(payloadText.removePrefix(PAYLOAD_PREFIX), Feature.UseBigDecimal).run {
                    // Each getter converts the stored JSON value to the parameter's type. A wrong
                    // type that cannot be converted throws, and that makes decode return null.
                    HandoverPrintPayload(
                        shopName = getString(KEY_SHOP_NAME),
                        handoverPerson = getString(KEY_HANDOVER_PERSON),
                        shiftStartTime = getString(KEY_SHIFT_START_TIME),
                        shiftEndTime = getString(KEY_SHIFT_END_TIME),
                        includeMemberBalance = getBoolean(KEY_INCLUDE_MEMBER_BALANCE),
                        openOrderCount = getInteger(KEY_OPEN_ORDER_COUNT),
                        totalPayment = getBigDecimal(KEY_TOTAL_PAYMENT),
                        cashierPayment = getBigDecimal(KEY_CASHIER_PAYMENT),
                        otherPayment = getBigDecimal(KEY_OTHER_PAYMENT),
                        openingCash = getBigDecimal(KEY_OPENING_CASH),
                        cashPayment = getBigDecimal(KEY_CASH_PAYMENT),
                        expectedHandoverCash = getBigDecimal(KEY_EXPECTED_HANDOVER_CASH),
                        actualHandoverCash = getBigDecimal(KEY_ACTUAL_HANDOVER_CASH),
                        cashDifference = getBigDecimal(KEY_CASH_DIFFERENCE),
                        businessReceiptAmount = getBigDecimal(KEY_BUSINESS_RECEIPT_AMOUNT),
                        businessReceiptCount = getInteger(KEY_BUSINESS_RECEIPT_COUNT),
                        memberRechargeAmount = getBigDecimal(KEY_MEMBER_RECHARGE_AMOUNT),
                        memberRechargeCount = getInteger(KEY_MEMBER_RECHARGE_COUNT),
                        receiptAmount = getBigDecimal(KEY_RECEIPT_AMOUNT),
                        receiptCount = getInteger(KEY_RECEIPT_COUNT),
                        refundAmount = getBigDecimal(KEY_REFUND_AMOUNT),
                        refundCount = getInteger(KEY_REFUND_COUNT),
                        netReceivedAmount = getBigDecimal(KEY_NET_RECEIVED_AMOUNT),
                        scanAmount = getBigDecimal(KEY_SCAN_AMOUNT),
                        scanCount = getInteger(KEY_SCAN_COUNT),
                        kioskAmount = getBigDecimal(KEY_KIOSK_AMOUNT),
                        kioskCount = getInteger(KEY_KIOSK_COUNT),
                        printTime = getString(KEY_PRINT_TIME)
                    )
                }
            }.getOrNull()
        }
    }
}
