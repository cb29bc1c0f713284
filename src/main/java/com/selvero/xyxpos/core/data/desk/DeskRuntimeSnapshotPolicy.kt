/*
 * Builds one record per desk. It first takes the preferred latest record for each desk, then
 * replaces it with the preferred runtime-active record when one exists. The result is ordered by
 * desk id.
 */
package com.selvero.xyxpos.core.data.desk

object DeskRuntimeSnapshotPolicy {
    fun mergeLatestWithActive(
        latestRecords: List<DeskRecordEntity>,
        activeRecords: List<DeskRecordEntity>
    ): List<DeskRecordEntity> {
        // Keyed by desk id. Records with a null deskId are dropped in both passes.
        val merged = linkedMapOf<Long, DeskRecordEntity>()
        latestRecords
            .mapNotNull { record -> record.deskId?.let { deskId -> deskId to record } }
            .groupBy({ it.first }, { it.second })
            .forEach { (deskId, records) ->
                merged[deskId] = preferredRecord(records)
            }

        // Active records override the latest snapshot for the same desk.
        activeRecords
            .filter { it.deskId != null && it.isRuntimeActive() }
            .groupBy { requireNotNull(it.deskId) }
            .forEach { (deskId, records) ->
                merged[deskId] = preferredRecord(records)
            }

        return merged
            .entries
            .sortedBy { it.key }
            .map { it.value }
    }

    fun preferredRecord(records: List<DeskRecordEntity>): DeskRecordEntity {
        require(records.isNotEmpty()) { "餐桌快照候选记录不能为空" }
        // Ranks records by updateTime, or by createTime when updateTime is blank, compared as
        // strings. Ties go to the larger id, and a null id ranks lowest.
        return checkNotNull(records.maxWithOrNull(
            compareBy<DeskRecordEntity> { record ->
                record.updateTime.orEmpty().ifBlank { record.createTime.orEmpty() }
            }.thenBy { record ->
                record.id ?: Long.MIN_VALUE
            }
        )) { "餐桌快照候选记录解析失败" }
    }
}
