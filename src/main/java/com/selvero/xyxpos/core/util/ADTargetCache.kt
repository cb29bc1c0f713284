/*
 * Groups plan caches under one target source string.
 */
package com.selvero.xyxpos.core.util

data class ADTargetCache(
    val targetSrc: String,
    val plans: List<ADPlanCache>
)
