/*
 * Builds a fixed preview of OrderProductOptionDialog from hand-written UI state, so the dialog can
 * be rendered without loading any product. The state pairs one product with its specification,
 * practice and ingredient option lists. Each option carries both a numeric price and a separate
 * display string. Ids are kept apart by range, 10s for specifications, 20s for practices and 30
 * for the ingredient, with relationId 100 as a further key. The Regular specification price equals
 * the product unitPrice of 7.2, and Large raises it to 9.8.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.startorder.StartOrderIngredientOptionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPracticeOptionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSpecificationOptionUiState
import java.math.BigDecimal

/**
 * MagicNumber is suppressed because the sample ids, prices, counts and tint are literal numbers. A
 * specification's id and its specificationId hold different values, for example 10 and 1 for
 * Regular. The ingredient also uses categoryId 1, but it sits in its own list apart from the
 * practices. Its priceText carries a leading "+", unlike the specification and practice strings.
 */
@Suppress("detekt.ComposableLambdaParameterPosition", "detekt.MagicNumber")
internal object `ComposableSingletonsOrderProductOptionDialogKt` {
    /**
     * Sample state covering each option kind: two specifications in separate groups, two
     * zero-priced practices sharing group 1, and one ingredient with maxQuantity 2. Prices use the
     * BigDecimal string constructor, so 7.2 stays exact. Each priceText is written by hand and is
     * not computed from its price. The product has variants, practices and add-ons, with 3 left.
     * onDismiss and onConfirm are no-ops, so the dialog never closes or submits.
     */
    internal val productOptionDialogPreview: @Composable () -> Unit = {
        OrderProductOptionDialog(
            state = StartOrderProductOptionDialogUiState(
                product = StartOrderProductUiState(
                    id = 1L,
                    categoryId = 1L,
                    name = "Chicken Rice",
                    unitPrice = BigDecimal("7.2"),
                    priceText = "$ 7.20",
                    imageTintArgb = 0xFFE6A97CL,
                    hasSpecification = true,
                    hasPractice = true,
                    hasIngredient = true,
                    availableCount = BigDecimal("3")
                ),
                specifications = listOf(
                    StartOrderSpecificationOptionUiState(
                        id = 10L,
                        specificationId = 1L,
                        name = "Regular",
                        price = BigDecimal("7.2"),
                        priceText = "$ 7.20"
                    ),
                    StartOrderSpecificationOptionUiState(
                        id = 11L,
                        specificationId = 2L,
                        name = "Large",
                        price = BigDecimal("9.8"),
                        priceText = "$ 9.80"
                    )
                ),
                practices = listOf(
                    StartOrderPracticeOptionUiState(
                        id = 20L,
                        categoryId = 1L,
                        categoryName = "辣度",
                        name = "微辣",
                        priceType = "NO_PRICE",
                        price = BigDecimal.ZERO,
                        priceText = "$ 0.00"
                    ),
                    StartOrderPracticeOptionUiState(
                        id = 21L,
                        categoryId = 1L,
                        categoryName = "辣度",
                        name = "中辣",
                        priceType = "NO_PRICE",
                        price = BigDecimal.ZERO,
                        priceText = "$ 0.00"
                    )
                ),
                ingredients = listOf(
                    StartOrderIngredientOptionUiState(
                        id = 30L,
                        relationId = 100L,
                        categoryId = 1L,
                        categoryName = "加料",
                        name = "Egg",
                        price = BigDecimal.ONE,
                        priceText = "+ $ 1.00",
                        maxCount = 2
                    )
                )
            ),
            onDismiss = {},
            onConfirm = {}
        )
    }
}
