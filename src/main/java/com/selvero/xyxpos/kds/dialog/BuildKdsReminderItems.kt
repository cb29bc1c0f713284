/*
 * Turns stored KDS reminder records into row UI states in one pass. A blank table name becomes
 * "--", and the creation time is formatted as shop date-time text with a fixed pattern and the US
 * locale.
 */
package com.selvero.xyxpos.kds.dialog

import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.kds.bean.KdsReminderItemUiState
import com.selvero.xyxpos.kds.bean.KdsReminderRecord
import java.util.Locale

/**
 * Output keeps the input's order and size, so an empty list gives an empty list.
 */
internal fun buildKdsReminderItems(records: List<KdsReminderRecord>): List<KdsReminderItemUiState> {
    return records.map { record ->
        KdsReminderItemUiState(
            recordId = record.recordId,
            type = record.type,
            tableName = record.tableName.ifBlank { "--" },
            dishName = record.dishName,
            targetTableName = record.targetTableName,
            createdTimeText = CoreTimeManager.formatShopDateTime(
                record.createdAtMillis,
                "yyyy-MM-dd HH:mm:ss",
                Locale.US,
            ),
            workResponsibilities = record.workResponsibilities,
            fromProcess = record.fromProcess,
            toProcess = record.toProcess,
        )
    }
}
