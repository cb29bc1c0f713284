/*
 * Renders one lazy-list row for one ingredient group: it picks the group by index, derives a
 * section title, and lays the group's options out as wrapping chips beneath that title. The chips
 * receive the shared ingredientCounts map and quantity state directly. Changes the chips make to
 * those states are therefore seen by every other reader of the same state objects.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState

internal class SelfProductIngredientGroupContent(
    private val items: List<List<SelfProductIngredientOptionUiState>>,
    private val product: SelfOrderProductUiState,
    private val uiState: SelfProductOptionDialogUiState,
    private val ingredientCounts: MutableState<Map<Long, Int>>,
    private val quantity: MutableIntState,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, or this lookup throws.
        val group = items[index]
        // 【中文注释】小料按分类分组展示，分类为空时归到“小料”。
        val groupTitle = group.firstOrNull()?.categoryName.orEmpty().ifBlank {
            stringResource(R.string.core_common_extras)
        }
        androidx.compose.foundation.layout.Column(
            verticalArrangement = Arrangement.spacedBy(7.sdp()),
        ) {
            SelfProductOptionSectionTitle(groupTitle)
            // Chips wrap onto new lines when the width runs out, with 9.sdp gaps both across and
            // between lines.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(9.sdp()),
                verticalArrangement = Arrangement.spacedBy(9.sdp()),
            ) {
                SelfProductIngredientChips(
                    options = group,
                    product = product,
                    uiState = uiState,
                    ingredientCounts = ingredientCounts,
                    quantity = quantity,
                )
            }
        }
    }
}
