package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings

/**
 * 桌位显示区域弹窗数据：区域列表与显示区域设置。
 */
internal data class TableDisplayAreaDialogData(
    val areas: List<DeskAreaEntity>,
    val settings: TableDisplayAreaSettings,
)
