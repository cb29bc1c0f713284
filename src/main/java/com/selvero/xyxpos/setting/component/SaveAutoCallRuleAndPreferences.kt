/*
 * Turns automatic calling on or off through PickupRuntime, then stores the rule to restore in the
 * local KDS preferences.
 */
package com.selvero.xyxpos.setting.component

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import java.util.concurrent.CancellationException

internal suspend fun saveAutoCallRuleAndPreferences(
    auto: Boolean,
    current: PickupSnapshot?,
    prefs: PickupKdsPreferences?,
    context: Context,
    origin: ShopDataScopeToken,
    localState: MutableState<PickupKdsPreferences?>,
) {
    // Parsed as else (prefs?.lastAutoRule ?: "ORDER_READY"). For example, auto = false with no
    // prefs saves ORDER_READY.
    val nextLast = if (auto) requireNotNull(current).rules.autoCallRule else prefs?.lastAutoRule ?: "ORDER_READY"
    // Switching off stores NO_CALL and keeps the current rule locally so it can be restored later
    requireNotNull(PickupRuntime.saveAutoCallRule)(if (auto) "NO_CALL" else nextLast)
    // With no prefs the remote rule is already saved, and nothing is stored locally.
    val value = prefs ?: return
    val next = value.copy(lastAutoRule = nextLast)
    try {
        PickupLocalSettings.saveKds(context, next)
        localState.value = next
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CoreLogger.e(
            tag = "KdsPickupSettings",
            message = "自动叫号规则已保存，本机选择偏好保存失败 token=$origin value=$next",
            throwable = e,
        )
    }
}
