/*
 * Bundles the area, model, status and keyword choices for filtering tables, each with a default.
 */
package com.selvero.xyxpos.pos.table

import com.selvero.xyxpos.pos.bean.table.TableStatusFilter

data class TableOrderSelection(
    val areaId: Long = -1L,
    val modelId: Long = -1L,
    val status: TableStatusFilter = TableStatusFilter.ALL,
    val keyword: String = ""
)
