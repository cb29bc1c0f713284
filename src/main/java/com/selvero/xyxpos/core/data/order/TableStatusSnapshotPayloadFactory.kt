package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskRuntimeSnapshotPolicy
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.isRuntimeActive

/**
 * Builds the JSON full-snapshot table-status payload from desk records, closed unordered terminal
 * records and an exact per-desk use-status map, stamped with the authority, creation time and
 * sequence. Every input is checked with require first, so any violation throws
 * IllegalArgumentException before any JSON is built. The terminal records are then cut to one per
 * desk. The records are serialized with an EMPTY override, and the status map is emitted with
 * string keys in ascending desk-id order.
 */
object TableStatusSnapshotPayloadFactory {
    /**
     * Written as the payload's action field.
     */
    const val ACTION = "FULL_SNAPSHOT"
    /**
     * Key under which the deduplicated terminal unordered records are placed.
     */
    const val TERMINAL_UNORDERED_RECORDS_KEY = "terminalUnorderedRecords"

    /**
     * exactUseStatusByDeskId serves twice: it drives the EMPTY override on records and becomes
     * useStatusByDeskId, with each status written as its remoteValue.
     */
    fun create(
        records: List<DeskRecordEntity>,
        terminalUnorderedRecords: List<DeskRecordEntity>,
        exactUseStatusByDeskId: Map<Long, DeskStatusEnum>,
        authority: TableStatusSnapshotAuthority,
        snapshotCreatedAtMillis: Long,
        snapshotSequence: Long,
    ): JSONObject {
        // These three checks match the positive-sequence rule that
        // TableStatusSnapshotAuthorityPolicy.accepts applies on receipt.
        require(authority.isValid()) { "\u684c\u6001\u5168\u91cf\u5feb\u7167\u7f3a\u5c11\u6709\u6548\u4e3b\u673a Fence" }
        require(snapshotCreatedAtMillis > 0L) { "\u684c\u6001\u5168\u91cf\u5feb\u7167\u7f3a\u5c11\u751f\u6210\u65f6\u95f4" }
        require(snapshotSequence > 0L) { "\u684c\u6001\u5feb\u7167\u7f3a\u5c11\u6355\u83b7\u5e8f\u53f7" }
        // A single record from another shop fails the whole snapshot.
        records.forEach { record ->
            require(record.deptId == authority.shopId) { "\u684c\u6001\u5168\u91cf\u5feb\u7167\u5305\u542b\u8de8\u5e97\u8bb0\u5f55 recordId=${record.id}" }
        }
        // Null ids are skipped, so a terminal record with a null id is never treated as already
        // present.
        val orderedRecordIds = records.mapNotNull(DeskRecordEntity::id).toSet()
        terminalUnorderedRecords.forEach { record ->
            require(record.deptId == authority.shopId) {
                "\u684c\u6001\u5168\u91cf\u5feb\u7167\u5305\u542b\u8de8\u5e97\u7ec8\u6001\u8bb0\u5f55 recordId=${record.id}"
            }
            // A null orderId counts as 0, so it passes as unordered. This non-null deskId check is
            // what makes the later requireNotNull grouping succeed.
            require(record.deskId != null && (record.orderId ?: 0L) <= 0L) {
                "\u684c\u6001\u5168\u91cf\u5feb\u7167\u7ec8\u6001\u8bb0\u5f55\u4e0d\u662f\u684c\u53f0\u672a\u4e0b\u5355\u8bb0\u5f55 recordId=${record.id}"
            }
            require(
                !record.closeTime.isNullOrBlank() &&
                    !record.isRuntimeActive(),
            ) {
                "\u684c\u6001\u5168\u91cf\u5feb\u7167\u7ec8\u6001\u8bb0\u5f55\u4ecd\u627f\u8f7d\u8fd0\u884c\u6001 recordId=${record.id}"
            }
        }
        // Drops terminal records already among the main records, groups the rest by desk, keeps
        // one per desk through DeskRuntimeSnapshotPolicy.preferredRecord, and orders them by desk
        // id. Example: terminal records for desks 7, 2 and 7, with one desk-7 record already in
        // records, yield desk 2's record, then desk 7's remaining one.
        val retainedTerminalUnorderedRecords = terminalUnorderedRecords
            .filterNot { record -> record.id in orderedRecordIds }
            .groupBy { record -> requireNotNull(record.deskId) }
            .mapValues { (_, deskRecords) ->
                DeskRuntimeSnapshotPolicy.preferredRecord(deskRecords)
            }
            .toSortedMap()
            .values
            .toList()
        // The entity lists go through toJSONString and then parseArray, becoming JSONArrays of
        // plain JSON objects. A null parse result falls back to an empty array.
        return JSONObject()
            .fluentPut("action", ACTION)
            .fluentPut("snapshotCreatedAtMillis", snapshotCreatedAtMillis)
            .fluentPut("snapshotSequence", snapshotSequence)
            .fluentPut(
                "authority",
                JSONObject()
                    .fluentPut("shopId", authority.shopId)
                    .fluentPut("leaderSn", authority.leaderSn)
                    .fluentPut("epoch", authority.epoch)
                    .fluentPut("leaseId", authority.leaseId),
            )
            .fluentPut(
                "records",
                JSON.parseArray(
                    JSON.toJSONString(
                        records.map { record ->
                            val exactStatus = record.deskId?.let(exactUseStatusByDeskId::get)
                            // Only EMPTY overrides. A null deskId, a desk missing from the map, or
                            // any other status leaves the record unchanged. Example: desk 4 mapped
                            // to EMPTY is emitted with status false and deskFlowStatus EMPTY.
                            if (exactStatus == DeskStatusEnum.EMPTY) {
                                // The exact use status overrides the record's own occupancy state.
                                record.copy(status = false, deskFlowStatus = "EMPTY")
                            } else {
                                record
                            }
                        },
                    ),
                ) ?: JSONArray(),
            )
            .fluentPut(
                TERMINAL_UNORDERED_RECORDS_KEY,
                JSON.parseArray(JSON.toJSONString(retainedTerminalUnorderedRecords)) ?: JSONArray(),
            )
            .fluentPut(
                "useStatusByDeskId",
                JSONObject().fluentPutAll(
                    exactUseStatusByDeskId
                        .toSortedMap()
                        .mapKeys { (deskId, _) -> deskId.toString() }
                        .mapValues { (_, status) -> status.remoteValue },
                ),
            )
    }
}
