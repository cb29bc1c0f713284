/*
 * Decides how a banner carousel handles a list refresh and how long each image stays on screen.
 * resolveDataUpdate matches the showing item by key in the new list, and keeps it playing only if
 * the item at the chosen index is equal to it. The duration functions take positive milliseconds
 * first, then positive seconds, then a default; failure holds have a floor.
 */
package com.selvero.xyxpos.core.media

internal object CoreSelfBannerPlaybackPolicy {
    private const val DEFAULT_IMAGE_DURATION_MILLIS = 3_000L
    private const val MIN_FAILURE_HOLD_MILLIS = 3_000L

    data class DataUpdateDecision(
        val currentIndex: Int,
        val preserveCurrentPlayback: Boolean,
    )

    fun <T> resolveDataUpdate(
        previousItems: List<T>,
        previousIndex: Int,
        nextItems: List<T>,
        keySelector: (T) -> String,
    ): DataUpdateDecision {
        if (nextItems.isEmpty()) {
            return DataUpdateDecision(0, false)
        }
        val currentItem = previousItems.getOrNull(previousIndex)
        val currentKey = currentItem?.let(keySelector)
        // Without a current item playback restarts at the first entry.
        val nextIndex =
            if (currentKey != null) {
                // Example: if the key is gone, previousIndex is 5 and there are 3 new items, the
                // index becomes 2.
                nextItems.indexOfFirst { item -> keySelector(item) == currentKey }
                    .takeIf { index -> index >= 0 }
                    ?: previousIndex.coerceAtMost(nextItems.lastIndex)
            } else {
                0
            }
        /**
         * Equality is by equals, so an item with the same key but changed content restarts
         * playback.
         */
        val preserveCurrentPlayback =
            currentItem != null &&
                currentItem == nextItems[nextIndex]
        return DataUpdateDecision(nextIndex, preserveCurrentPlayback)
    }

    fun resolveImageDurationMillis(
        durationMillis: Long?,
        durationSeconds: Int,
    ): Long {
        // Example: null millis and 4 seconds give 4000; zero millis and zero seconds give the
        // default.
        return durationMillis
            ?.takeIf { it > 0 }
            ?: if (durationSeconds > 0) {
                durationSeconds * 1_000L
            } else {
                DEFAULT_IMAGE_DURATION_MILLIS
            }
    }

    fun resolveFailureHoldMillis(
        durationMillis: Long?,
        durationSeconds: Int,
    ): Long = resolveImageDurationMillis(durationMillis, durationSeconds).coerceAtLeast(MIN_FAILURE_HOLD_MILLIS)
}
