package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 无限库存写库 IO worker。
 */
internal suspend fun GoodsManageMultiInventoryContent.unlimitedInventorySetIoBlock(
    targetType: GoodsInventoryTargetType,
    rowId: Long,
    specId: Long?
) = withContext(
    Dispatchers.IO,
    unlimitedInventorySetWork(
        targetType = targetType,
        rowId = rowId,
        specId = specId
    )
)
