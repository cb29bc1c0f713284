/*
 * Holds one press: where it landed, when it went down, and a release time that stays -1 until lift
 * and is read as Compose state by the ripple drawing.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * 一次按住-抬起的触点。touch-down 时间写进不可变的 [downMillis]，[upMillis] 留给抬起时补写；
 * 抬起后波纹还会渐出一段时间。
 */
internal class DiningQueueStaffTouch(
    val position: Offset,
    val downMillis: Long,
) {
    var upMillis: Long by mutableLongStateOf(-1L) // touch-down 后为 -1，抬起后补成实际时间
}
