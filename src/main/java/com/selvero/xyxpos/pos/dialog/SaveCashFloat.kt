/*
 * Saves the cash float on the IO dispatcher through initializeCashReserveChecked. On success it
 * closes the dialog; on failure it logs the error and shows a toast. The submitting state is
 * cleared on every exit but is never set here.
 */
package com.selvero.xyxpos.pos.dialog

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.hjq.toast.Toaster

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCashFloat(
    isCurrent: () -> Boolean,
    session: PosStaffLoginSession?,
    shopToken: ShopDataScopeToken?,
    cashReserveAmount: BigDecimal,
    onDismiss: () -> Unit,
    context: Context,
    submitting: MutableState<Boolean>,
) {
    try {
        // The inner catch turns every error except cancellation into a Result, including failed
        // shift checks, so a single failure path handles them all.
        val result = try {
            Result.success(
                withContext(Dispatchers.IO) {
                    initializeCashReserveChecked(
                        isCurrent = isCurrent,
                        session = session,
                        shopToken = shopToken,
                        cashReserveAmount = cashReserveAmount,
                    )
                }
            )
        } catch (error: Throwable) {
            // Cancellation must propagate instead of being reported as a save failure.
            if (error is CancellationException) throw error
            Result.failure(error)
        }
        result.onSuccess {
            // The returned Boolean is not inspected, so any run that does not throw dismisses.
            onDismiss()
        }
        result.onFailure { error ->
            Log.e("MenuCashFloatDialog", "保存备用金失败", error)
            // Uses the request failure text when the error yields one, and falls back to the
            // generic save-failed string otherwise.
            val message = requestFailureTextOrNull(error)?.resolve(context)
                ?: context.getString(R.string.pos_cash_float_save_failed)
            Toaster.show(message)
        }
    } finally {
        // Runs even when cancellation is rethrown, so the caller's submitting state is always
        // released.
        submitting.value = false
    }
}
