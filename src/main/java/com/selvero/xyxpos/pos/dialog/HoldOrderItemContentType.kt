/*
 * Lets callers that only have a position get an item's content type, instead of passing the
 * HoldOrderEntity itself.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.order.HoldOrderEntity

// 内容类型提供器：按索引取出条目，并用 contentType 函数生成该条目的内容类型。
private class HoldOrderItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<HoldOrderEntity>
) : (Int) -> Any? {
    /**
     * An index outside the items list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
