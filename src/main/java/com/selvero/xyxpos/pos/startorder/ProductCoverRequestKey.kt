/*
 * Equality key for one cover image request: its URL plus optional pixel width and height.
 */
package com.selvero.xyxpos.pos.startorder

internal data class ProductCoverRequestKey(
    val coverUrl: String,
    val widthPx: Int?,
    val heightPx: Int?
)
