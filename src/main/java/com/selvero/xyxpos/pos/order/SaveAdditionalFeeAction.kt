/*
 * Saves manual additional-fee amounts for the page's order. It runs saveAdditionalFees on the IO
 * dispatcher inside orderActionWithNotice, passing the discount, diner-count and erase-config
 * states through. Only a true result stores the amounts in manualAdditionalFeeAmountsState.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 保存手动附加费金额，成功后更新页面状态，失败时提示。
 */
internal class SaveAdditionalFeeAction(
    private val pageParams: OrderDetailPageParams,
    private val context: Context,
    private val settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    private val activeSettlementDiscountState: MutableState<OrderSettlementDiscount>,
    private val runtimeSettlementDinerCountState: MutableState<Int>,
    private val selectedEraseConfigIdState: MutableState<Long?>,
    private val manualAdditionalFeeAmountsState: MutableState<Map<Long, BigDecimal>>
) {
    suspend operator fun invoke(amounts: Map<Long, BigDecimal>): Boolean {
        val orderId = pageParams.pageState.orderId
        // Without an order id nothing is saved, and the error is shown with false returned.
        if (orderId == null) {
            CoreProminentNoticeManager.showError(
                context.getString(R.string.pos_save_failed_please_try_again)
            ); return false
        }
        val result = orderActionWithNotice(
            context,
            "保存附加费 orderId=$orderId amounts=$amounts",
            R.string.pos_save_failed_please_try_again
        ) {
            // The save is moved to Dispatchers.IO, and its result is read back in the caller's
            // context.
            withContext(Dispatchers.IO) {
                saveAdditionalFees(
                    orderId,
                    settlementReceivedPayments,
                    amounts,
                    activeSettlementDiscountState,
                    runtimeSettlementDinerCountState,
                    selectedEraseConfigIdState
                )
            }
        }
        // Success needs an explicit true. A failed Result gives null from getOrNull, so it counts
        // as false.
        val success = (result.getOrNull() == true)
        if (result.getOrNull() == true) {
            manualAdditionalFeeAmountsState.value = amounts
        } else if (result.getOrNull() == false) {
            CoreProminentNoticeManager.showError(
                context.getString(R.string.pos_save_failed_please_try_again)
            )
        }
        return success
    }
}
