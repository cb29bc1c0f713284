/*
 * Holds one ad entry: image URL, display duration in milliseconds, and an optional video URL.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfAdItemUiState(
    val id: Long,
    val imageUrl: String,
    val durationMillis: Long,
    val isVideo: Boolean,
    val videoUrl: String? = null
)
