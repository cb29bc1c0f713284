/*
 * Saves a shop-wide choice of whether member balance counts in the handover, reads the stored flag
 * back and pushes it into Compose state so the handover detail reloads. On success it marks the
 * loaded UI as refreshing, sets includeMemberBalance from the read-back value rather than the
 * requested one, then bumps dataRefreshSerial. On failure it logs and shows an error notice.
 * savingMemberPolicy is set back to false on every exit path.
 */
package com.selvero.xyxpos.pos.handover

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.shop.MemberBalanceHandoverSettingsCoordinatorRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SetMemberPolicyAction(
    private val runtimeScope: ShiftHandoverRuntimeScope?,
    private val context: Context,
    private val token: ShopDataScopeToken,
    private val included: Boolean,
    private val loadedRuntimeUiState: MutableState<ShiftHandoverDetailUiState>,
    private val includeMemberBalance: MutableState<Boolean>,
    private val dataRefreshSerial: MutableIntState,
    private val savingMemberPolicy: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            runtimeScope?.let { ensureShiftHandoverRuntimeScopeActive(it) }
            requireNotNull(MemberBalanceHandoverSettingsCoordinatorRegistry.coordinator).save(
                context.applicationContext,
                token,
                included
            )
            // The flag is read back on the IO dispatcher after the save, so the UI shows what was
            // actually stored.
            val savedValue = withContext(Dispatchers.IO) {
                SavedMemberBalanceReader(token)()
            }
            // The scope and runtime are checked again after the suspending save and read, before
            // any UI state is written.
            ShopDataScope.requireUnchanged(token)
            runtimeScope?.let { ensureShiftHandoverRuntimeScopeActive(it) }
            // refreshing is set before the serial bump so the old figures show as loading until the
            // refresh lands.
            loadedRuntimeUiState.value = loadedRuntimeUiState.value.copy(refreshing = true)
            includeMemberBalance.value = savedValue
            dataRefreshSerial.intValue += 1
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            CoreLogger.e(
                "ShiftHandover",
                "修改全店会员交班口径失败 shopId=${token.shopId} included=$included",
                exception
            )
            // Falls back to the generic save-failed string when the exception yields no request
            // failure text.
            val message = exception.requestFailureTextOrNull()
                ?.resolve(context)
                ?: context.getString(R.string.pos_save_failed_please_try_again)
            CoreProminentNoticeManager.showError(message)
        } finally {
            savingMemberPolicy.value = false
        }
    }
}
