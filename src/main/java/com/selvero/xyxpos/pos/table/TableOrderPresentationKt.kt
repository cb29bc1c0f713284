/*
 * Supplies the -1 sentinel meaning no area or model restriction. It also builds area options: an
 * all-areas entry carrying shopId, then the input areas that hold a visible table, in input order.
 */
package com.selvero.xyxpos.pos.table

import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity

internal const val ALL_AREA_ID = -1L

internal const val ALL_MODEL_ID = -1L

internal fun buildAreaOptions(
    areas: List<DeskAreaEntity>,
    visibleTables: List<DeskInfoEntity>,
    shopId: Long?,
): List<DeskAreaEntity> {
    val visibleAreaIds = visibleTables.mapNotNullTo(HashSet(), DeskInfoEntity::areaId)
    return listOf(DeskAreaEntity(ALL_AREA_ID, "全部区域", null, shopId)) + areas.filter { area ->
        area.id != ALL_AREA_ID && area.id in visibleAreaIds
    }
}
