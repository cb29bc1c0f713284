/*
 * Holds one master-data table's rows and optional row selector; malformed rows and unreadable raw
 * table JSON stay in memory and are skipped by fastjson.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.annotation.JSONField

data class MasterDataTableSnapshot(
    val tableName: String,
    val rows: List<Map<String, Any?>> = emptyList(),
    val rowSelector: MasterDataRowSelector? = null,
    @get:JSONField(serialize = false, deserialize = false)
    val malformedRows: List<MasterDataMalformedRow> = emptyList(),
    @get:JSONField(serialize = false, deserialize = false)
    val unreadableTableJson: String? = null,
)
