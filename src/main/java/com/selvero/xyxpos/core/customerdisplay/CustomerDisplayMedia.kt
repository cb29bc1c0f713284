/*
 * Immutable description of one media item for the customer display, as a URI, a video flag and a
 * duration in seconds.
 */
package com.selvero.xyxpos.core.customerdisplay

data class CustomerDisplayMedia(
    val uri: String,
    val isVideo: Boolean,
    val durationSeconds: Int,
    val key: String = "",
    val previewUri: String = ""
)
