/*
 * Builds the updateTime string for a local desk record change so that it falls after the client
 * clock and after any existing record's time. It takes the latest parsable business time among the
 * records and formats the chosen millis in UTC with millisecond precision.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.Locale

/**
 * 中文说明：生成桌台记录本地变更版本的单调递增时钟。
 */
object DeskRecordMutationPolicy {
    private const val MUTATION_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS"

    /**
     * 生成一个晚于客户端当前时间和本地已有桌台记录业务时间的更新时间。
     *
     * @param currentTimeMillis 客户端当前 UTC 毫秒。
     * @param existingRecords 写入前的本地记录。
     * @return UTC 存储格式的桌台记录更新时间；已有记录时间不早于当前时间时会在其基础上推进 1 毫秒。
     */
    fun nextLocalMutationTime(
        currentTimeMillis: Long,
        existingRecords: List<DeskRecordEntity>,
    ): String {
        // An existing time only matters if it is at or after now. For example, with now at 1000, a
        // latest time of 1000 gives 1001, while a latest time of 900 gives 1000.
        val existingVersionMillis = existingRecords
            .mapNotNull { record -> businessTimeMillis(record) }
            .maxOrNull()
            ?.takeIf { latest -> latest >= currentTimeMillis }

        val mutationMillis = when {
            existingVersionMillis == null -> currentTimeMillis
            // Stops the +1 step from overflowing past Long.MAX_VALUE.
            existingVersionMillis >= Long.MAX_VALUE -> error("桌台记录更新时间已达到上限")
            else -> existingVersionMillis + 1L
        }

        return CoreTimeManager.formatUtcDateTime(
            mutationMillis,
            MUTATION_TIME_PATTERN,
            Locale.US,
        )
    }

    /**
     * 提取记录的业务时间：优先取非空白的更新时间，否则取非空白的创建时间。
     *
     * @param record 参与版本锚点比较的桌台记录。
     * @return 可解析的 UTC 毫秒时间。
     */
    private fun businessTimeMillis(record: DeskRecordEntity): Long? {
        // A blank updateTime falls back to createTime. A null parse result leaves the record out
        // through mapNotNull above.
        val businessTime = record.updateTime?.takeIf { updateTime -> updateTime.isNotBlank() }
            ?: record.createTime?.takeIf { createTime -> createTime.isNotBlank() }
        return CoreTimeManager.parseStorageDateTimeMillis(businessTime)
    }
}
