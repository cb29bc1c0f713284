/*
 * Holds two Compose preview lambdas that build sample KDS screen state through KdsPreviewData and
 * render KdsScreen with empty callbacks, so taps, search edits and settings clicks do nothing in
 * the preview. The two previews differ only in the selected stage and service filter.
 */
package com.selvero.xyxpos.kds

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsScreenUiState
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabType

/**
 * 厨显预览函数集合。
 */
object ComposableSingletonsKdsScreenKt {
    /**
     * Previews the wait-cooking stage in dish view, with both the service filter and the quick
     * filter set to ALL.
     */
    val cookingPreview: @Composable () -> Unit = {
        val state: KdsScreenUiState = KdsPreviewData.buildScreenUiState(
            selectedStage = KdsStageTabType.WAIT_COOKING,
            selectedView = KdsViewTabType.DISH,
            selectedServiceFilter = KdsServiceFilterType.ALL,
            selectedQuickFilter = KdsQuickFilterType.ALL
        )
        KdsScreen(
            uiState = state,
            onStageTabClick = {},
            onQuickFilterClick = {},
            onViewTabClick = {},
            onServiceFilterClick = {},
            onSearchClick = {},
            onSearchDraftChange = {},
            onSearchSubmit = {},
            onSearchDismiss = {},
            onSearchClear = {},
            onSettingClick = {}
        )
    }

    /**
     * Matches cookingPreview except that it selects the wait-pass stage and narrows the service
     * filter to dine-in; the view and quick filter stay the same.
     */
    val passPreview: @Composable () -> Unit = {
        val state: KdsScreenUiState = KdsPreviewData.buildScreenUiState(
            selectedStage = KdsStageTabType.WAIT_PASS,
            selectedView = KdsViewTabType.DISH,
            selectedServiceFilter = KdsServiceFilterType.DINE_IN,
            selectedQuickFilter = KdsQuickFilterType.ALL
        )
        KdsScreen(
            uiState = state,
            onStageTabClick = {},
            onQuickFilterClick = {},
            onViewTabClick = {},
            onServiceFilterClick = {},
            onSearchClick = {},
            onSearchDraftChange = {},
            onSearchSubmit = {},
            onSearchDismiss = {},
            onSearchClear = {},
            onSettingClick = {}
        )
    }
}
