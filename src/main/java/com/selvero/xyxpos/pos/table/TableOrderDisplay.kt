package com.selvero.xyxpos.pos.table

import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.pos.bean.table.TableStatusFilterItemUiState

/**
 * 桌台点餐页可直接渲染的 UI 状态集合。
 */
internal data class TableOrderDisplay(
    /** 页面展示信息。 */
    val presentation: TableOrderPresentation,
    /** 当前选择状态。 */
    val selection: TableOrderSelection,
    /** 要显示的桌台列表。 */
    val tables: List<DeskInfoEntity>,
    /** 状态筛选按钮。 */
    val filters: List<TableStatusFilterItemUiState>
)
