package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.handover.HandoverDataRevision

/**
 * shopId 是资源分区，不足以证明当前绑定代；handover revision 只在同一绑定代内比较。
 */
internal data class HandoverDetailRefreshKey(
    val shopId: Long,
    val bindingGeneration: Long,
    val revision: HandoverDataRevision,
)
