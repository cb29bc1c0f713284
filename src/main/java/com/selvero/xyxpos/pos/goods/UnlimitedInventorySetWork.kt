package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import kotlinx.coroutines.CoroutineScope

/**
 * 无限库存设置写库 worker。
 */
internal fun unlimitedInventorySetWork(
    targetType: GoodsInventoryTargetType,
    rowId: Long,
    specId: Long?
): suspend CoroutineScope.() -> Unit = {
    // currentCount 不传，沿用 setUnlimited 的默认值；没有规格 id 时传 0。
    GoodsInventoryManager.setUnlimited(
        targetType = targetType,
        targetId = rowId,
        specId = specId ?: 0L
    )
}
