/*
 * Reports two trace records for the goods management page: a visibility event with the selected
 * tab and both viewport flags, and a content-draw trace with item counts. Reading the `State`
 * values here makes the traces follow viewport changes.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.base.ContentDrawTrace
import com.selvero.xyxpos.core.base.FlowTraceContent
import com.selvero.xyxpos.pos.bean.goods.GoodsManageTab

@Composable
internal fun GoodsManageContentReadiness(
    selectedTab: GoodsManageTab,
    visible: Boolean,
    viewportReady: State<Boolean>,
    viewportStable: State<Boolean>,
    goodsCount: Int,
    ingredientCount: Int,
) {
    FlowTraceContent(
        name = "goods.visible_state",
        details = "tab=$selectedTab leftAttached=true viewportReady=${viewportReady.value} viewportStable=${viewportStable.value}",
    )
    // Stability is only logged, not required. Content counts as ready only when `viewportReady` is
    // true and the page is visible, so ready but hidden reports false.
    ContentDrawTrace(
        isContentReady = viewportReady.value && visible,
        pageName = "goods_manage",
        detail = "goods=$goodsCount ingredients=$ingredientCount",
    )
}
