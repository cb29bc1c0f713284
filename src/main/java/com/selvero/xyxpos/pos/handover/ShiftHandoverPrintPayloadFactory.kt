/*
 * Maps a prepared handover submission and the current shift session into the payload the receipt
 * printer consumes. Counts and amounts are copied straight from the submit stats and their
 * printSummary, and the shop name comes from stored shop info. Times are converted from storage
 * format to shop time, and a null conversion becomes an empty string.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.print.request.HandoverPrintPayload
import com.selvero.xyxpos.core.util.CoreTimeManager

internal fun PreparedShiftHandoverSubmit.toHandoverPrintPayload(shift: PosShiftSessionSnapshot): HandoverPrintPayload {
    val printStats = stats.printSummary
    val receiptShop = ShopInfoManager.loadShopInfo()
    // A missing shop record or a blank name prints as "Order System".
    val shopName = receiptShop?.name.orEmpty().ifBlank { "Order System" }
    // A blank staff name falls back to the staff id as text.
    val staffName = shift.staffName.ifBlank { shift.staffId.toString() }
    return HandoverPrintPayload(
        shopName = shopName,
        handoverPerson = staffName,
        shiftStartTime = CoreTimeManager.storageDateTimeToShop(beginTimeText).orEmpty(),
        shiftEndTime = CoreTimeManager.storageDateTimeToShop(endTimeText).orEmpty(),
        includeMemberBalance = includeMemberBalance,

        openOrderCount = stats.unpaidOrderCount,
        totalPayment = stats.totalPayment,
        cashierPayment = stats.cashierPayment,
        otherPayment = stats.otherPayment,

        openingCash = stats.cashReserve,

        cashPayment = stats.cashPayment,
        expectedHandoverCash = stats.originalHandoverCash,
        actualHandoverCash = stats.handoverCash,
        cashDifference = stats.handoverCash.subtract(stats.originalHandoverCash),

        businessReceiptAmount = printStats.businessReceiptAmount,
        businessReceiptCount = printStats.businessReceiptCount,
        memberRechargeAmount = printStats.memberRechargeAmount,
        memberRechargeCount = printStats.memberRechargeCount,
        receiptAmount = printStats.receiptAmount,
        receiptCount = printStats.receiptCount,
        refundAmount = printStats.refundAmount,
        refundCount = printStats.refundCount,
        netReceivedAmount = printStats.netReceivedAmount,
        scanAmount = printStats.scanAmount,
        scanCount = printStats.scanCount,
        kioskAmount = printStats.kioskAmount,
        kioskCount = printStats.kioskCount,

        printTime = CoreTimeManager.storageDateTimeToShop(
            createTimeText.ifBlank { endTimeText }
        ).orEmpty()
    )
}
