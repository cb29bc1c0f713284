/*
 * Same index-to-item adaptation for keys, except the key function must return a non-null value.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.order.HoldOrderEntity

// 键提供器：按索引取出条目，并用 key 函数生成该条目的键。
private class HoldOrderItemKey(
    private val key: (Any?) -> Any,
    private val items: List<HoldOrderEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
