/*
 * Groups flat dish rows into per-batch UI states and turns each batch's stored time string into
 * millis and display text. Dishes with a null batchId are dropped; each group takes its number,
 * operator, source, reason and time from its first dish, but its approval status from the first
 * dish that has one. The parsed millis feed both startedAtMillis and the formatted text, so an
 * unparseable time leaves startedAtMillis null.
 */
@file:JvmName("OrderDishBatchUiStateKt")

package com.selvero.xyxpos.pos.bean.order

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.Date
import java.util.Locale

private val ORDER_BATCH_TIME_PATTERNS = listOf(
    "yyyy-MM-dd HH:mm:ss.SSS",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd HH:mm",
    "yyyy-MM-dd'T'HH:mm:ss.SSS",
    "yyyy-MM-dd'T'HH:mm:ss",
    "dd/MM/yyyy HH:mm:ss.SSS",
    "dd/MM/yyyy HH:mm:ss",
    "dd/MM/yyyy HH:mm"
)

/**
 * The result is sorted by batchNumber, with the group key breaking ties between batches sharing a
 * number.
 */
fun List<OrderDishUiState>.toOrderDishBatchUiStateList(): List<OrderDishBatchUiState> {
    // The key doubles as the batch's id, e.g. a batchId of 7 gives "batch_id_7".
    return filter { it.batchId != null }
        .groupBy { "batch_id_" + it.batchId }
        .map { (key, batchDishes) ->
            val first = batchDishes.first()
            val startedAtMillis = first.batchTime.toOrderBatchDate()?.time
            OrderDishBatchUiState(
                id = key,
                batchNumber = first.batchNumber,
                timeText = first.batchTime.toOrderBatchTimeText(startedAtMillis),
                startedAtMillis = startedAtMillis,
                settleUserName = first.batchOperatorName,
                sourceType = first.batchSourceType,
                approvalStatus = batchDishes.firstNotNullOfOrNull { it.approvalStatus },
                dishes = batchDishes,
                approvalReason = first.approvalReason
            )
        }
        .sortedWith(compareBy<OrderDishBatchUiState>({ it.batchNumber }, { it.id }))
}

/**
 * Formats parsed millis in shop time as "dd/MM HH:mm"; otherwise it shows the trimmed raw string,
 * or "--:--" when that is blank.
 */
private fun String.toOrderBatchTimeText(startedAtMillis: Long?): String {
    return startedAtMillis?.let {
        CoreTimeManager.formatShopDateTime(it, "dd/MM HH:mm", Locale.getDefault())
    } ?: trim().ifBlank { "--:--" }
}

// Batch times are stored in UTC; the first matching pattern wins.
private fun String.toOrderBatchDate(): Date? {
    val value = trim()
    // Blank input returns null before any pattern is tried.
    if (value.isEmpty()) return null
    return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value,
        ORDER_BATCH_TIME_PATTERNS,
        CoreTimeManager.utcTimeZone(),
        Locale.getDefault(),
        false,
        true
    )
}
