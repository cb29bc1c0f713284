/*
 * Builds one preview of GoodsManageClearConfirmDialog with a fixed title and message, held in a
 * top-level composable lambda.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * GoodsManageClearConfirmDialog - 数量清除确认浮层的预览内容。
 *
 * 包级用途：[GoodsManageClearConfirmDialog] 全量清空库存的二次确认。
 */
internal val goodsManageClearConfirmDialogPreview = composableLambdaInstance(
    key = -1891106580,
    tracked = false,
    block = @Composable {
        // Both callbacks are empty lambdas, so confirming or dismissing changes no state.
        GoodsManageClearConfirmDialog(
            title = "清除全部库存",
            message = "确认将当前类别库存恢复为不限量？",
            onConfirm = {},
            onDismiss = {},
        )
    },
)
