/*
 * Submits a print job for the activity's current order after payment and logs a warning instead of
 * throwing when submission fails. Cancellation is still rethrown.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterDocumentType

import java.util.concurrent.CancellationException

internal fun SelfPayTypeActivity.requestPrintAfterPayment(
    documentType: PrinterDocumentType,
    printShopToken: ShopDataScopeToken
) {
    val failure = runCatching {
        val coordinator = CorePrintCoordinatorStore.get()
        // BILL and PRE_CHECK return whether the coordinator accepted the job. Any other type
        // counts as submitted, so nothing is printed or logged.
        val submitted = when (documentType) {
            PrinterDocumentType.BILL -> coordinator.printSelfPaidBillOrder(orderId, printShopToken)
            PrinterDocumentType.PRE_CHECK -> coordinator.printPreCheckOrder(orderId, true)
            else -> true
        }
        // A false result becomes an IllegalStateException, so it reaches the same warning as a
        // thrown error.
        check(submitted) { "打印任务提交失败" }
    }
        // Cancellation is propagated instead of being logged as a print failure
        .onFailure { if (it is CancellationException) throw it }
        .exceptionOrNull() ?: return
    CoreLogger.w(
        "SelfPayTypeActivity",
        "自助支付打印任务提交失败 orderId=$orderId documentType=$documentType error=${failure.message.orEmpty()}"
    )
}
