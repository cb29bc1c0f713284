/*
 * Lists the scenes a printer binding can serve, plus UNKNOWN.
 */
package com.selvero.xyxpos.core.print.model

enum class PrinterSceneType {
    CASHIER,
    KITCHEN,
    KDS,
    LABEL,
    UNKNOWN,
}
