package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * GoodsManageRowActionDialog - 列表行操作浮层的预览内容。
 */
internal val goodsManageRowActionDialogPreview = composableLambdaInstance(
    key = 1934204518,
    tracked = false,
    block = @Composable {
        // All three callbacks are no-ops, so the modify action, the delete action and dismissing
        // change nothing in the preview.
        GoodsManageRowActionDialog(
            onModify = {},
            onDelete = {},
            onDismiss = {},
        )
    },
)

/** CoreDialogScaffold 的空内容插槽。 */
internal val goodsManageRowActionEmptyContent = composableLambdaInstance(
    key = -1018854712,
    tracked = false,
    block = @Composable { _: ColumnScope ->
    },
)
