/*
 * Decides which change amount a printed document shows; only bills get one.
 */
package com.selvero.xyxpos.core.print.execute

import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal

internal object PrinterChangeAmountPolicy {
    fun resolve(documentType: PrinterDocumentType, changeAmount: BigDecimal?): BigDecimal? {
        if (documentType != PrinterDocumentType.BILL) return null
        val rounded = changeAmount
            ?.coerceAtLeast(BigDecimal.ZERO)
            ?.let(CoreMoneyFormatter::round)
            ?: BigDecimal.ZERO
        // Null, negative or zero input all end as zero here, so null is returned.
        return rounded.takeIf { it > BigDecimal.ZERO }
    }
}
