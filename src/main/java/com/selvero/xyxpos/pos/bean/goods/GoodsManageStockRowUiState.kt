/*
 * Immutable display state for one row of a goods stock list, where each text can come as a plain
 * string or as an optional string resource id with argument lists.
 */
package com.selvero.xyxpos.pos.bean.goods

import androidx.annotation.StringRes

/**
 * Only id and title are required; the rest default to null, false, empty text or empty lists, so a
 * caller sets only what a row shows; the tag colours are held as Long values.
 */
data class GoodsManageStockRowUiState(
    val id: Long,
    val title: String,
    val subtitle: String? = null,
    val tagText: String? = null,
    /** 标识标签：前景色 */
    val tagTextColorHex: Long? = null,
    /** 标识标签：描边色 */
    val tagBorderColorHex: Long? = null,
    val totalCountText: String? = null,
    val dailyLimitText: String? = null,
    val remainCountText: String = "",
    val actionText: String? = null,
    val isHeader: Boolean = false,
    @StringRes val subtitleResId: Int? = null,
    @StringRes val titleResId: Int? = null,
    val titleArguments: List<String> = emptyList(),
    val subtitleArguments: List<String> = emptyList(),
    val subtitleParts: List<GoodsManageStockSubtitlePartUiState> = emptyList(),
    /** 标识标签标题本地化 */
    @StringRes val tagTextResId: Int? = null,
    /** 库存文案本地化 */
    @StringRes val remainCountTextResId: Int? = null
)
