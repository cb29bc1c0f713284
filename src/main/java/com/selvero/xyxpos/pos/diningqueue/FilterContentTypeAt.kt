/*
 * Returns the content type computed for the DiningQueueGroup at an index; out-of-range indices
 * throw.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueGroup

internal class FilterContentTypeAt(
    private val contentType: (DiningQueueGroup) -> Any?,
    private val items: List<DiningQueueGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
