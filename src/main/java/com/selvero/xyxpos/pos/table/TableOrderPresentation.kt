/*
 * Derives the table page's display data from one desk query. Tables are filtered to enabled ones
 * in visible areas, then sorted and counted by status. Area options, model options and active
 * records are built from that visible set once, at construction. select then narrows the
 * precomputed list by area, model, status and keyword on each call.
 */
package com.selvero.xyxpos.pos.table

import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.isRuntimeActive
import com.selvero.xyxpos.core.data.desk.sortedByCateringXDeskOrder
import com.selvero.xyxpos.pos.bean.table.TableStatusFilter
import com.selvero.xyxpos.pos.bean.table.TableStatusFilterItemUiState
import com.selvero.xyxpos.pos.bean.table.TableUseStatus
import kotlin.collections.eachCount

internal class TableOrderPresentation(
    val source: DeskQueryResult,
    val areaSettings: TableDisplayAreaSettings,
    val bindingGeneration: Long,
    val shopId: Long?,
) {
    /**
     * Kotlin initialises these in declaration order, so each derived property must stay below the
     * ones it reads.
     */
    private val enabledTables: List<DeskInfoEntity> =
        source.desks.filter(DeskInfoEntity::isEnabledForTablePage)
    private val availableTables: List<DeskInfoEntity> =
        enabledTables.filter { table -> areaSettings.isAreaVisible(table.areaId) }
            .sortedByCateringXDeskOrder()
    /**
     * Counts cover availableTables, not the current selection, and a status with no table has no
     * key.
     */
    private val statusCounts: Map<TableUseStatus, Int> =
        availableTables.groupingBy(DeskInfoEntity::useStatusEnum).eachCount()

    val areas: List<DeskAreaEntity> = buildAreaOptions(
        areas = source.areas,
        visibleTables = availableTables,
        shopId = shopId,
    )
    /**
     * A source model that already uses ALL_MODEL_ID is dropped, so the synthetic all-models entry
     * appears once, in first place.
     */
    val models: List<DeskModelEntity> = listOf(DeskModelEntity(ALL_MODEL_ID, "全部", null, shopId, null)) +
        source.models.filterNot { it.id == ALL_MODEL_ID }
    /**
     * Keyed by table id. A table in any other status gets no entry even when the map holds a
     * record for it, and a record that isRuntimeActive rejects is skipped.
     */
    val activeRecords: Map<Long, DeskRecordEntity> = buildMap {
        availableTables.forEach { table ->
            when (table.useStatusEnum()) {
                TableUseStatus.USING,
                TableUseStatus.DINING,
                TableUseStatus.TO_BE_CLEANED,
                -> source.activeDeskRecordMap[table.id]
                    ?.takeIf(DeskRecordEntity::isRuntimeActive)
                    ?.let { put(table.id, it) }

                else -> Unit
            }
        }
    }

    /**
     * Reads enabledTables, which comes before the area filter, so this stays true even when
     * areaSettings hides every area.
     */
    val hasEnabledTables: Boolean get() = enabledTables.isNotEmpty()

    fun select(requested: TableOrderSelection): TableOrderDisplay {
        // An area that is no longer offered falls back to all areas
        val selection = requested.takeIf { it.areaId in areas.mapTo(mutableSetOf(), DeskAreaEntity::id) }
            ?: requested.copy(areaId = ALL_AREA_ID)
        // A selection equal to a default-constructed TableOrderSelection returns availableTables
        // as is, skipping the per-table checks.
        val filteredTables = if (selection == TableOrderSelection()) {
            availableTables
        } else {
            availableTables.filter { table ->
                (selection.areaId == ALL_AREA_ID || table.areaId == selection.areaId) &&
                    (selection.modelId == ALL_MODEL_ID || table.modelId == selection.modelId) &&
                    table.matchesStatusFilter(
                        selectedStatusFilter = selection.status,
                    ) &&
                    table.matchesDeskNumberKeyword(
                        keyword = selection.keyword,
                    )
            }
        }
        return TableOrderDisplay(
            presentation = this,
            selection = selection,
            tables = filteredTables,
            filters = TableStatusFilter.entries
                .filterNot { it == TableStatusFilter.RESERVED }
                .map { filter ->
                    TableStatusFilterItemUiState(
                        filter = filter,
                        count = if (filter == TableStatusFilter.ALL) availableTables.size else filter.useStatus?.let { status -> statusCounts[status] } ?: 0,
                        dotColor = filter.toCardAccentColor(),
                        dotBackgroundColor = filter.toCardToneColor(),
                        selected = selection.status == filter,
                    )
                },
        )
    }
}
