/*
 * Builds a preview of GoodsManageMultiInventoryDialog from a fixed two-row list of
 * per-specification inventory states, held in a top-level composable lambda.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.selvero.xyxpos.pos.bean.goods.GoodsManageMultiInventoryRowUiState
import java.math.BigDecimal

/**
 * GoodsManageMultiInventoryDialog - 多规格商品改库存浮层的预览内容。
 *
 * 第二行以 -1 表示不限量库存。
 */
internal val goodsManageMultiInventoryDialogPreview = composableLambdaInstance(
    key = 1419871460,
    tracked = false,
    block = @Composable {
        // The first row is limited, with a fractional count of 10.5 and supportsDecimal set to
        // true. The second row pairs isUnlimited set to true with a currentCount of −1.
        val rows = listOf(
            GoodsManageMultiInventoryRowUiState(specificationId = 1, specificationName = "Cumi-cumi 小份", currentCount = BigDecimal("10.5"), isUnlimited = false, supportsDecimal = true),
            GoodsManageMultiInventoryRowUiState(specificationId = 2, specificationName = "Cumi-cumi 大份", currentCount = -BigDecimal.ONE, isUnlimited = true, supportsDecimal = true),
        )
        // onDismiss and onConfirm are empty lambdas, so nothing is saved or closed.
        GoodsManageMultiInventoryDialog(
            goodsName = "Cumi-cumi",
            rows = rows,
            onDismiss = {},
            onConfirm = {},
        )
    },
)
