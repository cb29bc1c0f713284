/*
 * Bundles a path or resource, size, pixel radius and sample into one value-equal record.
 */
package com.selvero.xyxpos.core.ui.image

internal data class BackgroundImageKey(
    val path: String?,
    val resource: Int,
    val width: Int,
    val height: Int,
    val radiusPx: Float,
    val sample: Int,
)
