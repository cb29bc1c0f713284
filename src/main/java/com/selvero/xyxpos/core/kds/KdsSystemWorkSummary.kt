/*
 * Count of registered kitchen devices plus the union of their responsibilities.
 */
package com.selvero.xyxpos.core.kds

data class KdsSystemWorkSummary(
    val kdsCount: Int,
    val responsibilities: Set<KdsWorkResponsibility>
)
