/*
 * Builds a preview of GoodsManageStatusChangeDialog for the Goods tab with newIsPublish set to
 * true, held in a top-level composable lambda.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.selvero.xyxpos.pos.bean.goods.GoodsManageTab

/**
 * GoodsManageStatusChangeDialog - 状态变更入口弹窗的预览内容。
 */
internal val goodsManageStatusChangeDialogPreview = composableLambdaInstance(
    key = 681620646,
    tracked = false,
    block = @Composable {
        // onDismiss and onConfirm are empty lambdas, so the preview changes no state.
        GoodsManageStatusChangeDialog(
            tab = GoodsManageTab.Goods,
            goodsName = "香辣鸡腿堡",
            newIsPublish = true,
            onDismiss = {},
            onConfirm = {},
        )
    },
)
