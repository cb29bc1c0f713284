/*
 * Returns money plus presented when both are non-null, otherwise falls back to totalAmount as
 * given.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

fun resolveMemberAccountBalance(
    money: BigDecimal?,
    presented: BigDecimal?,
    totalAmount: BigDecimal?
): BigDecimal? {
    return if (money != null && presented != null) money + presented else totalAmount
}
