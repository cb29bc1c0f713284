/*
 * Renders one lazy-list row for one group of practice options: it selects the group by index,
 * takes a title from the first option's category, and shows the options as wrapping chips. The
 * chips receive selectedPracticeIds as a mutable set state. Any selection they make writes into
 * that shared state, so every holder of the same state sees the change.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState

internal class SelfProductPracticeGroupContent(
    private val items: List<List<SelfProductPracticeOptionUiState>>,
    private val selectedPracticeIds: MutableState<Set<Long>>,
    private val product: SelfOrderProductUiState,
    private val uiState: SelfProductOptionDialogUiState,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val group = items[index]
        // 【中文注释】做法选项按分类分组展示，没有分类时统一归到“做法”。
        val groupTitle = group.firstOrNull()?.categoryName.orEmpty().ifBlank {
            stringResource(R.string.core_common_preparation)
        }
        androidx.compose.foundation.layout.Column(
            verticalArrangement = Arrangement.spacedBy(7.sdp()),
        ) {
            SelfProductOptionSectionTitle(groupTitle)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(9.sdp()),
                verticalArrangement = Arrangement.spacedBy(9.sdp()),
            ) {
                SelfProductPracticeChips(
                    options = group,
                    selectedPracticeIds = selectedPracticeIds,
                    product = product,
                    uiState = uiState,
                )
            }
        }
    }
}
