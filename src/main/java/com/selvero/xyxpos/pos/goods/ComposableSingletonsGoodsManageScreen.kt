package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * [GoodsManageContent] 的预览内容，使用关联页示例数据。
 */
internal val `lambda-1847573086` = composableLambdaInstance(
    key = -1847573086,
    tracked = false,
    block = @Composable {
        // Each page comes from its own sample builder, so the category, ingredient and practice
        // pages are all filled.
        GoodsManageContent(
            pages = GoodsManageRuntimePages(
                goods = relationGoodsPage(),
                ingredient = relationIngredientPage(),
                practice = relationPracticePage(),
            ),
        )
    },
)
