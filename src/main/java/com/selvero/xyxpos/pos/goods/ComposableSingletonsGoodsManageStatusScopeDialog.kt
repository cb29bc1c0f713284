/*
 * Builds a preview of GoodsManageStatusScopeDialog from one GoodsManageStatusScopeTargetUiState,
 * held in a top-level composable lambda.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStatusScopeTargetUiState

/**
 * GoodsManageStatusScopeDialog - 状态变更范围选择浮层的预览内容。
 */
internal val goodsManageStatusScopeDialogPreview = composableLambdaInstance(
    key = 1587844262,
    tracked = false,
    block = @Composable {
        // specificationId 101 is the first of the three allSpecificationIds, and both
        // currentEnabled and singleSpecificationEnabled are true.
        val target = GoodsManageStatusScopeTargetUiState(
            goodsId = 1,
            goodsName = "香辣鸡腿堡",
            specificationId = 101,
            specificationName = "香辣鸡腿堡-大份",
            allSpecificationIds = listOf(101L, 102L, 103L),
            currentEnabled = true,
            singleSpecificationEnabled = true,
        )
        // onSelect and onDismiss are empty lambdas, so picking a scope changes nothing.
        GoodsManageStatusScopeDialog(
            state = target,
            onSelect = {},
            onDismiss = {},
        )
    },
)
