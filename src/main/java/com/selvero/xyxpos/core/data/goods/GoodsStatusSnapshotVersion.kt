package com.selvero.xyxpos.core.data.goods

/** 商品状态快照版本：term 与 sequence。 */
data class GoodsStatusSnapshotVersion(
    val term: String,
    val sequence: Long,
)
