/*
 * Issues unique negative ids for cart lines from one atomic counter shared by every caller.
 */
package com.selvero.xyxpos.pos.bean.startorder

import java.util.concurrent.atomic.AtomicLong

object StartOrderCartLineIdentity {
    private val sequence = AtomicLong(0)

    // Hands out decreasing negative ids: -1, -2, ...
    fun next(): Long = sequence.decrementAndGet()
}
