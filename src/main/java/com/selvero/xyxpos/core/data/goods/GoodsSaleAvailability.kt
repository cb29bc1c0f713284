package com.selvero.xyxpos.core.data.goods

/**
 * 状态未关闭且未标记为专属时，商品可独立销售。
 */
internal fun GoodsInfoEntity.isStandaloneSaleAvailable(): Boolean =
    status != false && exclusive != true
