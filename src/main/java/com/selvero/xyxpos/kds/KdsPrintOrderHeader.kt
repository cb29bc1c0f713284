/*
 * Builds the header lines for one order's print job. On the IO dispatcher it loads the order and
 * its desk summary, then returns the order-number line plus a table line only when a desk name is
 * present. Any failure, including a missing order, is logged and yields null.
 */
package com.selvero.xyxpos.kds

import android.content.Context
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object KdsPrintOrderHeader {
    suspend fun lines(context: Context, orderId: Long): List<String>? = withContext(Dispatchers.IO) {
        try {
            val repository = LocalTableOrderRepository()
            val order = requireNotNull(repository.loadOrderById(orderId))
            val deskSummary = repository.loadOrderDeskSearchSummaries(listOf(order))[orderId]
            buildList {
                add(context.getString(R.string.print_order_format, order.orderSn.orEmpty()))
                deskSummary?.deskName.orEmpty().takeIf { it.isNotBlank() }?.let { deskName ->
                    add(context.getString(R.string.print_table_format, deskName))
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine is not swallowed by the generic
            // catch below.
            throw error
        } catch (error: Exception) {
            CoreLogger.e("KdsPrintOrderHeader", "KDS 打印表头读取失败 orderId=$orderId", error)
            null
        }
    }
}
