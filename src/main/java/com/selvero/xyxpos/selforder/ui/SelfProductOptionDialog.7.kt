package com.selvero.xyxpos.selforder.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientGroupUiState
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeGroupUiState
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductSpecificationOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfSelectedIngredientUiState

// Builds a stable id for a configured cart line from the product, the chosen
// specification and the sorted practice and ingredient selections.
private fun buildConfiguredLineId(
    productId: Long,
    selectedSpec: SelfProductSpecificationOptionUiState?,
    selectedPractices: List<SelfProductPracticeOptionUiState>,
    selectedIngredients: List<SelfSelectedIngredientUiState>
): String {
    // Sorting makes the token independent of the order in which practices were tapped, so the same
    // choices give the same id. An empty list gives an empty token, and a repeated id appears
    // twice.
    val practiceToken = selectedPractices
        .map { practice -> practice.id }
        .sorted()
        .joinToString(separator = ",")
    // Each ingredient carries its count, so the same ingredient at different counts yields
    // different ids. Sorting by option id keeps the token order-independent.
    val ingredientToken = selectedIngredients
        .sortedBy { item -> item.option.id }
        .joinToString(separator = ",") { item -> "${item.option.id}x${item.count}" }
    // A null specification is written as 0. Example: product 1, spec 2, practices [12, 10],
    // ingredient 21 twice gives "p:1|s:2|pr:10,12|in:21x2".
    return "p:$productId|s:${selectedSpec?.id ?: 0L}|pr:$practiceToken|in:$ingredientToken"
}

@Preview(showBackground = true, widthDp = 860, heightDp = 640)
@Composable
private fun SelfProductOptionDialogPreview() {
    OrderSystemTheme(430f) {
        Surface(color = Color.Transparent) {
            // The preview's defaultSpecificationId (1) matches the id of the first specification
            // option. The callbacks do nothing, so confirming or dismissing has no effect here.
            SelfProductOptionContent(
                product = SelfProductOptionUiModel(
                    productId = 1L,
                    productName = "烤火腿",
                    productImageUrl = "",
                    defaultSpecificationId = 1L,
                    specificationOptions = listOf(
                        SelfProductSpecificationOptionUiState(1L, "小份", 15.0, true),
                        SelfProductSpecificationOptionUiState(2L, "中份", 20.0),
                        SelfProductSpecificationOptionUiState(3L, "大份", 25.0)
                    ),
                    practiceGroups = listOf(
                        SelfProductPracticeGroupUiState(
                            groupName = "做法",
                            practiceOptions = listOf(
                                SelfProductPracticeOptionUiState(10L, "微辣", 0.0, true),
                                SelfProductPracticeOptionUiState(11L, "不辣", 0.0),
                                SelfProductPracticeOptionUiState(12L, "中辣", 0.0)
                            )
                        )
                    ),
                    ingredientGroups = listOf(
                        SelfProductIngredientGroupUiState(
                            groupName = "加料",
                            ingredientOptions = listOf(
                                SelfProductIngredientOptionUiState(20L, "干菜", 2.5),
                                SelfProductIngredientOptionUiState(21L, "加辣", 2.5),
                                SelfProductIngredientOptionUiState(22L, "加蒜", 2.5)
                            )
                        )
                    ),
                ),
                onDismissRequest = {},
                onConfirm = {}
            )
        }
    }
}

@Preview(showBackground = true, widthDp = 860, heightDp = 640)
@Composable
private fun SelfPackageOptionDialogPreview() {
    OrderSystemTheme(430f) {
        Surface(color = Color.Transparent) {
            // Confirmation is reported as a Map<Long, Long> through onConfirmAsync. The preview
            // ignores it, and image URLs are empty strings.
            SelfPackageOptionContent(
                model = SelfPackageOptionUiModel(
                    packageName = "工作日套餐",
                    packageImageUrl = "",
                    groups = listOf(
                        SelfPackageOptionGroupUiModel(
                            groupName = "主食",
                            options = listOf(
                                SelfPackageProductOptionUiModel(1L, "烤火腿", ""),
                                SelfPackageProductOptionUiModel(2L, "卤肉饭", ""),
                                SelfPackageProductOptionUiModel(3L, "卤香腿", "")
                            )
                        ),
                        SelfPackageOptionGroupUiModel(
                            groupName = "小炒",
                            options = listOf(
                                SelfPackageProductOptionUiModel(4L, "苦瓜炒蛋", ""),
                                SelfPackageProductOptionUiModel(5L, "干煸四季豆", ""),
                                SelfPackageProductOptionUiModel(6L, "酸辣土豆丝", "")
                            )
                        )
                    )
                ),
                onDismissRequest = {},
                onConfirmAsync = { _: Map<Long, Long> -> }
            )
        }
    }
}
