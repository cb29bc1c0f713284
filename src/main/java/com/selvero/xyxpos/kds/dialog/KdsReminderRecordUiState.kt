package com.selvero.xyxpos.kds.dialog

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.kds.bean.KdsReminderItemUiState
import com.selvero.xyxpos.kds.bean.KdsReminderRecord
import java.util.Date

/**
 * Display form of a stored reminder: the creation time is formatted with [timePattern] in the
 * device time zone and the order id is dropped.
 */
internal fun KdsReminderRecord.toUiState(timePattern: String): KdsReminderItemUiState =
    KdsReminderItemUiState(
        recordId = recordId,
        type = type,
        tableName = tableName,
        dishName = dishName,
        targetTableName = targetTableName,
        createdTimeText = CoreDateTimeFormatter.format(Date(createdAtMillis), timePattern),
        workResponsibilities = workResponsibilities,
        fromProcess = fromProcess,
        toProcess = toProcess,
    )
