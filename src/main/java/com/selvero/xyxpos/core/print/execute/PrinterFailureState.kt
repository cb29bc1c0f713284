/*
 * One device's last failure, its message, and when it may be retried.
 */
package com.selvero.xyxpos.core.print.execute

internal data class PrinterFailureState(
    val reason: String,
    val retryAtElapsedMillis: Long?,
    val failure: Throwable,
)
