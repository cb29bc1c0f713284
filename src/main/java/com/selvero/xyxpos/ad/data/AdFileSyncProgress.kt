/*
 * Holds sync progress counts, overall and split into images and videos.
 */
package com.selvero.xyxpos.ad.data

data class AdFileSyncProgress(
    val currentIndex: Int,
    val totalCount: Int,
    val imageCurrent: Int,
    val imageTotal: Int,
    val videoCurrent: Int,
    val videoTotal: Int,
)
