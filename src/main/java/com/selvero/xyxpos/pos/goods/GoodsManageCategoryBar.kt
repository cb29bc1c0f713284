package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCategorySelectionUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageFilterChipUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderCategorySelectionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderCategoryUiState
import com.selvero.xyxpos.pos.order.StartOrderCategoryBar

@Composable
fun GoodsManageCategoryBar( // Reuse the start-order category layout for the goods manage page.
    selectionUiState: GoodsManageCategorySelectionUiState,
    onPrimaryCategoryClick: (GoodsManageFilterChipUiState) -> Unit,
    onSecondaryCategoryClick: (GoodsManageFilterChipUiState) -> Unit,
    onDisplaySettingClick: () -> Unit
) {
    // The shared bar only ever sees this converted model. The original chips stay in
    // selectionUiState so the click lookups below can return them.
    val baseSelectionUiState = selectionUiState.toStartOrderSelectionUiState() // Convert manage-page selection state into the shared layout model first.
    // Taps come back as shared row models, so each is mapped to the manage-page chip by id. If no
    // chip in the current list has that id, the tap is dropped and the callback never runs. With
    // duplicate ids, the first chip in list order wins.
    StartOrderCategoryBar(
        selectionUiState = baseSelectionUiState,
        onPrimaryCategoryClick = { selected -> // Map the layout callback back to the manage-page filter-chip ui state.
            selectionUiState.primaryCategories.firstOrNull { it.id == selected.id }?.let(onPrimaryCategoryClick)
        },
        onSecondaryCategoryClick = { selected -> // Map secondary taps back to the manage-page filter-chip ui state.
            selectionUiState.secondaryCategories.firstOrNull { it.id == selected.id }?.let(onSecondaryCategoryClick)
        },
        onDisplaySettingClick = onDisplaySettingClick,
    )
}

/**
 * The lists keep their order and size, one row per chip. The selection ids are passed through
 * as-is, so highlighting follows whatever the manage-page state resolved.
 */
private fun GoodsManageCategorySelectionUiState.toStartOrderSelectionUiState(): StartOrderCategorySelectionUiState {
    return StartOrderCategorySelectionUiState(
        primaryCategories = primaryCategories.map { it.toStartOrderCategoryUiState() }, // Convert each first-level chip into the shared row model.
        secondaryCategories = secondaryCategories.map { it.toStartOrderCategoryUiState() }, // Convert each second-level chip into the shared row model.
        selectedPrimaryCategoryId = selectedPrimaryCategoryId, // Forward the selected first-level id untouched.
        selectedSecondaryCategoryId = selectedSecondaryCategoryId, // Forward the selected second-level id untouched.
        effectiveCategoryId = effectiveCategoryId, // Forward the effective category id untouched.
        effectiveFilterCategoryIds = effectiveFilterCategoryIds, // Forward the effective filter category ids untouched.
    )
}

/**
 * This is a field-by-field copy. The id must survive unchanged, or the click lookups in
 * GoodsManageCategoryBar can no longer find the matching chip.
 */
private fun GoodsManageFilterChipUiState.toStartOrderCategoryUiState(): StartOrderCategoryUiState {
    return StartOrderCategoryUiState(
        id = id, // Preserve the category id needed for manage-page selection callbacks.
        label = label, // Preserve fallback text.
        selected = selected, // Forward selected state into the shared layout shell.
        filterCategoryIds = filterCategoryIds, // Preserve grouped category ids.
        parentId = parentId, // Keep the hierarchy relationship intact.
        countText = countText, // Forward the count badge text.
        labelResId = labelResId, // Preserve the label resource id.
        labelArguments = labelArguments, // Keep formatted label arguments.
    )
}

@Composable
@Preview(
    name = "StoreMateGoodsCategory2026Preview_01",
    group = "StoreMateGoodsCategory2026",
    showBackground = true,
    backgroundColor = 0xFFF3F2EE,
    widthDp = 1280,
    heightDp = 220,
)
private fun GoodsManageCategoryBarPreview() {
    // Chip 1 lists 11 and 12 in filterCategoryIds, and both of those chips name 1 as parentId.
    // This gives the resolver one parent with two children to group.
    val previewCategories = listOf( // Build representative first- and second-level chips to preview the category bar.
        GoodsManageFilterChipUiState(id = 0L, label = "All 12", selected = false, filterCategoryIds = emptySet()), // Preview the first-level ALL row.
        GoodsManageFilterChipUiState(id = 1L, label = "Coffee 7", selected = false, filterCategoryIds = setOf(1L, 11L, 12L)), // Preview one real first-level category with grouped children ids.
        GoodsManageFilterChipUiState(id = 2L, label = "Tea 5", selected = false), // Preview a second real first-level category.
        GoodsManageFilterChipUiState(id = 11L, label = "Cold 4", selected = false, parentId = 1L), // Preview one grouped second-level row.
        GoodsManageFilterChipUiState(id = 12L, label = "Hot 3", selected = false, parentId = 1L), // Preview sibling second-level spacing.
    )

    OrderSystemTheme { // Apply the shared pos app theme before rendering the helper.
        // The preview passes 1L as the selected first-level id and null for the second level.
        GoodsManageCategoryBar( // Preview the category wrapper used by the manage page.
            selectionUiState = GoodsManageCategorySelectionUiState.resolve(
                previewCategories, // Supply representative chips for the selection resolver.
                1L, // Preview one active first-level chip to validate the highlighted state.
                null, // Leave the second-level selection empty.
            ),
            onPrimaryCategoryClick = {}, // Keep preview primary taps inert because this is a render-only harness.
            onSecondaryCategoryClick = {}, // Keep preview secondary taps inert because this is a render-only harness.
            onDisplaySettingClick = {}, // Keep the preview display-setting action inert.
        )
    }
}
