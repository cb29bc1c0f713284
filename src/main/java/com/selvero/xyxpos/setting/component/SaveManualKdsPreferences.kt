package com.selvero.xyxpos.setting.component

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import com.selvero.xyxpos.core.pickup.PickupLocalSettings

internal suspend fun saveManualKdsPreferences(
    prefs: PickupKdsPreferences?,
    manual: Boolean,
    context: Context,
    localState: MutableState<PickupKdsPreferences?>,
) {
    val value = requireNotNull(prefs)
    // The flag is stored inverted: manual is the current value, so manual = true turns manual
    // calling off.
    val next = value.copy(manualEnabled = !manual)
    PickupLocalSettings.saveKds(context, next)
    // The state changes only after saveKds returns, so a failed save leaves the UI unchanged.
    localState.value = next
}
