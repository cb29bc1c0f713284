/*
 * Thrown when a printer is skipped because its failure circuit is open.
 */
package com.selvero.xyxpos.core.print.execute

internal class PrinterCircuitOpenException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
