/*
 * Builds three preview composables for GoodsManageCard, each held in a top-level val so its lambda
 * is created once, with a fixed key and tracked set to false. Each block builds one
 * GoodsManageCardUiState and passes it to the card together with showImage. The three cards cover
 * these cases: only the id, title and price; both BigDecimal quantity fields; and a unit, an
 * originalPriceText and no image.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import java.math.BigDecimal

/**
 * GoodsManageCard 预览内容。
 */
internal val goodsManageCardPreview = composableLambdaInstance(
    key = -51207437,
    tracked = false,
    block = @Composable {
        // Only id, title and priceText are passed, so every other GoodsManageCardUiState field
        // keeps its default.
        GoodsManageCard(
            card = GoodsManageCardUiState(id = 1L, title = "\u9999\u8fa3\u9e21\u817f\u5821", priceText = "\$ 12.80"),
            showImage = true,
        )
    },
)

/** 预览 2：英文名称，带两个数量值。 */
internal val goodsManageCardQuantityPreview = composableLambdaInstance(
    key = 1839762990,
    tracked = false,
    block = @Composable {
        // Quantities are BigDecimal values. inventoryCount is 8.0 while remainingCount is zero, so one of
        // the two quantities is shown at zero.
        GoodsManageCard(
            card = GoodsManageCardUiState(
                id = 2L,
                title = "Nasi Goreng Special",
                priceText = "\$ 8.50",
                inventoryCount = BigDecimal("8.0"),
                remainingCount = BigDecimal.ZERO,
            ),
            showImage = true,
        )
    },
)

/** 预览 3：带单价单位（"/份"）与第二价格，不显示选择框。 */
internal val goodsManageCardUnitPricePreview = composableLambdaInstance(
    key = -320537618,
    tracked = false,
    block = @Composable {
        // This is the only one of the three previews with showImage set to false. Its
        // remainingCount of 12.0 is below its inventoryCount of 20.0.
        GoodsManageCard(
            card = GoodsManageCardUiState(
                id = 3L,
                title = "\u9171\u70e7\u5c0f\u9ec4\u9c7c",
                priceText = "\$ 15.30",
                unitText = "/\u4efd",
                originalPriceText = "\$ 18.90",
                inventoryCount = BigDecimal("20.0"),
                remainingCount = BigDecimal("12.0"),
            ),
            showImage = false,
        )
    },
)
