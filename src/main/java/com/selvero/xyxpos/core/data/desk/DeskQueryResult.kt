/*
 * Result of one desk query; the record and order-id maps are keyed by desk id.
 */
package com.selvero.xyxpos.core.data.desk

data class DeskQueryResult(
    val areas: List<DeskAreaEntity>,
    val models: List<DeskModelEntity>,
    val desks: List<DeskInfoEntity>,
    val activeDeskRecordMap: Map<Long, DeskRecordEntity>,
    val activeOrderIdsByDeskId: Map<Long, List<Long>> = emptyMap()
)
