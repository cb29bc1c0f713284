/*
 * Supplies two design-time previews of SelfProductOptionDialog. Each builds a
 * SelfProductOptionDialogUiState by hand and passes empty dismiss and confirm callbacks. The first
 * covers a product carrying specifications, practices and ingredients. The second covers a package
 * product whose only extra content is its list of package items.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfPackageContentUiState
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfProductSpecificationOptionUiState
import java.math.BigDecimal

@MultiPreviews
@Composable
private fun SelfProductOptionDialogPreview() {
    // Practices 20 and 21 share category 1, and practice 22 sits alone in category 2, so the state
    // holds two practice groups. This follows the id, categoryId, categoryName order named in
    // SelfProductPracticeCardPreview.
    val state = SelfProductOptionDialogUiState(
        product = SelfOrderProductUiState(
            id = 1L,
            categoryId = 1L,
            name = "Chicken Rice",
            price = 7.20.toBigDecimal(),
            priceText = "$ 7.20",
            imageTintArgb = 0xFFFFE4CF,
            hasSpecification = true,
            hasPractice = true,
            isPackage = true,
            stockCount = 3,
            requiresManualSelection = true,
        ),
        specifications = listOf(
            SelfProductSpecificationOptionUiState(10, 1, "Regular", 7.20.toBigDecimal(), "$ 7.20"),
            SelfProductSpecificationOptionUiState(11, 2, "Large", 9.80.toBigDecimal(), "$ 9.80"),
        ),
        practices = listOf(
            SelfProductPracticeOptionUiState(20, 1, "辣度", "微辣", "NO_PRICE", BigDecimal.ZERO, "$ 0.00"),
            SelfProductPracticeOptionUiState(21, 1, "辣度", "中辣", "NO_PRICE", BigDecimal.ZERO, "$ 0.00"),
            SelfProductPracticeOptionUiState(22, 2, "温度", "少冰", "FIXED_PRICE", 0.50.toBigDecimal(), "+ $ 0.50"),
        ),
        ingredients = listOf(
            SelfProductIngredientOptionUiState(30, 100, 1, "加料", "Cheese", BigDecimal.ONE, "+ $ 1.00", 2),
            SelfProductIngredientOptionUiState(31, 101, 1, "加料", "Egg", 1.20.toBigDecimal(), "+ $ 1.20", 2),
        ),
    )
    // The callbacks do nothing, so confirming or dismissing in the preview leaves the state
    // unchanged.
    SelfProductOptionDialog(
        uiState = state,
        onDismiss = {},
        onConfirm = {},
    )
}

@MultiPreviews
@Composable
private fun SelfProductOptionDialogWithPackagePreview() {
    // Only product and packageItems are passed, so the other lists take their declared defaults.
    // The item totals come to 2 × 6.50 + 1 × 3.50 + 2 × 2.00 = 20.50, against the 18.80 product
    // price. 18.8.toBigDecimal() holds 18.8 at scale 1, and priceText carries the two-decimal
    // string.
    val state = SelfProductOptionDialogUiState(
        product = SelfOrderProductUiState(
            id = -10L,
            categoryId = 1L,
            name = "Family Combo",
            price = 18.8.toBigDecimal(),
            priceText = "$ 18.80",
            targetId = 10L,
            isPackage = true,
            imageTintArgb = 0xFFFFF2B8,
        ),
        packageItems = listOf(
            SelfPackageContentUiState(
                goodsId = 1L,
                name = "Beef Burger",
                count = 2,
                price = 6.50.toBigDecimal(),
            ),
            SelfPackageContentUiState(
                goodsId = 2L,
                name = "French Fries",
                count = 1,
                price = 3.50.toBigDecimal(),
            ),
            SelfPackageContentUiState(
                goodsId = 3L,
                name = "Iced Tea",
                count = 2,
                price = 2.0.toBigDecimal(),
            ),
        ),
    )
    SelfProductOptionDialog(
        uiState = state,
        onDismiss = {},
        onConfirm = {},
    )
}
