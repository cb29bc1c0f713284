/*
 * Renders one selectable card per practice option in a flow row. The selection is held as a set of
 * ids in shared state, and each card's click toggles its id through a remembered action.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SelfProductPracticeChips(
    options: List<SelfProductPracticeOptionUiState>,
    selectedPracticeIds: MutableState<Set<Long>>,
    product: SelfOrderProductUiState,
    uiState: SelfProductOptionDialogUiState
) {
    options.forEach { practice ->
        val selected = selectedPracticeIds.value.contains(practice.id)
        // The keys cover every value the action captures, so a new product, dialog state or option
        // rebuilds it instead of keeping old captures.
        val toggleAction = remember(selectedPracticeIds, product, uiState, practice) {
            PracticeOptionToggleAction(
                product = product,
                uiState = uiState,
                option = practice,
                selectedPracticeIds = selectedPracticeIds
            )
        }
        SelfProductPracticeCard(
            option = practice,
            selected = selected,
            onClick = toggleAction
        )
    }
}
