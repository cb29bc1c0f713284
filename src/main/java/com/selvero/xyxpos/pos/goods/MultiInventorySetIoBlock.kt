package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 多规格库存设置请求列表的 IO worker。
 */
internal suspend fun GoodsManageMultiInventoryContent.multiInventorySetIoBlock(
    requests: List<GoodsInventorySetRequest>
) = withContext(Dispatchers.IO, multiInventorySetIoWork(requests))
