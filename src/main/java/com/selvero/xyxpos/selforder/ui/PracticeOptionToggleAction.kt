/*
 * Click callback for a practice card that replaces the selected id set with the result of
 * togglePracticeOption. That function is given the product, every practice in the dialog state,
 * the current selection and the clicked option.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState

internal class PracticeOptionToggleAction(
    private val product: SelfOrderProductUiState,
    private val uiState: SelfProductOptionDialogUiState,
    private val option: SelfProductPracticeOptionUiState,
    private val selectedPracticeIds: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        selectedPracticeIds.value = togglePracticeOption(
            product = product,
            allPractices = uiState.practices,
            selectedIds = selectedPracticeIds.value,
            option = option
        )
    }
}
