/*
 * Builds the cash drawer settings page state from the current reserve amount and from whether the
 * initial amount may be edited.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.setting.bean.CashDrawerSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import java.math.BigDecimal

internal object SettingCashDrawerUiStateFactory {
    /**
     * Returns a page with two rows, always in this order: the current shift's initial amount, then
     * open drawer.
     */
    fun build(
        context: Context,
        cashReserveAmount: BigDecimal?,
        canEditInitialAmount: Boolean
    ): CashDrawerSettingPageUiState {
        // A null cashReserveAmount shows as "--". When canEditInitialAmount is false, the amount
        // row is disabled, has no chevron and gets a null rowAction. The open drawer row keeps its
        // chevron and OPEN_CASH_DRAWER action either way.
        return CashDrawerSettingPageUiState(
            title = context.getString(com.selvero.xyxpos.core.R.string.core_common_cash_drawer),
            rows = listOf(
                SettingRowUiState(
                    title = context.getString(R.string.setting_current_shift_cash_initial_amount),
                    valueText = cashReserveAmount?.let { CoreMoneyFormatter.format(it) } ?: "--",
                    enabled = canEditInitialAmount,
                    showChevron = canEditInitialAmount,
                    rowAction = SettingRowAction.EDIT_CASH_DRAWER_INITIAL_AMOUNT.takeIf { canEditInitialAmount }
                ),
                SettingRowUiState(
                    title = context.getString(com.selvero.xyxpos.core.R.string.core_common_open_drawer),
                    showChevron = true,
                    rowAction = SettingRowAction.OPEN_CASH_DRAWER
                )
            )
        )
    }
}
