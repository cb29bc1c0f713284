/*
 * Reduces four-sided pixel padding to the two edges along a collection's scroll axis. Start is the
 * edge where scrolling begins, so a reversed layout swaps the two values.
 */
package com.selvero.xyxpos.core.ui.reorder

import androidx.compose.foundation.gestures.Orientation

internal data class CollectionScrollPadding(
    /** 在滚动方向的起始边距 */
    val start: Float,
    /** 在滚动方向的末尾边距 */
    val end: Float,
) {

    companion object {

        val Zero = CollectionScrollPadding(0f, 0f)

        fun fromAbsolutePixelPadding(
            orientation: Orientation,
            padding: AbsolutePixelPadding,
            reverseLayout: Boolean,
        ): CollectionScrollPadding {
            // A vertical list takes top and bottom, and a horizontal one takes start and end;
            // padding on the cross axis is dropped.
            val scrollPadding = when(orientation) {
                Orientation.Vertical -> {
                    CollectionScrollPadding(
                        start = padding.top,
                        end = padding.bottom,
                    )
                }
                Orientation.Horizontal -> {
                    CollectionScrollPadding(
                        start = padding.start,
                        end = padding.end,
                    )
                }
            }

            // A reversed layout starts from the far edge, so the values trade places. For example,
            // vertical padding with top 10 and bottom 30 and reverseLayout set gives start 30 and
            // end 10.
            return when(reverseLayout) {
                true -> CollectionScrollPadding(
                    start = scrollPadding.end,
                    end = scrollPadding.start,
                )
                false -> scrollPadding
            }
        }
    }

}
