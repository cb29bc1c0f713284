/*
 * Holds a guard's query text plus encoded before and after rows.
 */
package com.selvero.xyxpos.core.data.order

data class MutationRowGuard(
    val query: String,
    val before: String?,
    val after: String?
)
