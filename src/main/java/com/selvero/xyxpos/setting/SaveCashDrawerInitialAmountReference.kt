/*
 * Function object handing a BigDecimal amount unchanged to the activity's
 * saveCashDrawerInitialAmount.
 */
package com.selvero.xyxpos.setting

import java.math.BigDecimal

private class SaveCashDrawerInitialAmountReference(
    private val receiver: SettingActivity
) : (BigDecimal) -> Unit {
    override fun invoke(p1: BigDecimal) {
        receiver.saveCashDrawerInitialAmount(p1)
    }
}
