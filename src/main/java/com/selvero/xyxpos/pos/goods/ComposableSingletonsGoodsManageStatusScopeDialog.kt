package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStatusScopeTargetUiState

/**
 * GoodsManageStatusScopeDialog - 状态变更范围选择浮层的预览内容。
 */
internal val `lambda1587844262` = composableLambdaInstance(
    key = 1587844262,
    tracked = false,
    block = @Composable {
        // leaf2CategoryId 101 is also the first entry of descendantChildIds. Both
        // hasDescendantChild and hasAttrChild are true for this target.
        val target = GoodsManageStatusScopeTargetUiState(
            id = 1,
            name = "香辣鸡腿堡",
            leaf2CategoryId = 101,
            leaf2CategoryName = "香辣鸡腿堡-大份",
            descendantChildIds = listOf(101L, 102L, 103L),
            hasDescendantChild = true,
            hasAttrChild = true,
        )
        // Selecting a scope or dismissing runs empty callbacks, so nothing changes.
        GoodsManageStatusScopeDialog(
            target = target,
            onSelectScope = {},
            onDismiss = {},
        )
    },
)
