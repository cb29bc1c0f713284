/*
 * Applies the values chosen in a KDS pickup picker. Rule and language choices go through
 * PickupRuntime hooks, while local voice language and screen choices are saved with
 * PickupLocalSettings and copied into their Compose state. Clearing pickerState afterwards closes
 * the picker.
 */
package com.selvero.xyxpos.setting.component

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

internal suspend fun applyKdsPickerChange(
    picker: KdsPickupPicker,
    values: Set<String>,
    selected: List<PickupScreenConfig>,
    context: Context,
    prefs: PickupKdsPreferences?,
    voiceState: MutableState<PickupScreenConfig?>,
    localState: MutableState<PickupKdsPreferences?>,
    pickerState: MutableState<KdsPickupPicker?>,
) {
    when (picker) {
        // values.single() throws unless exactly one value was picked, and requireNotNull throws if
        // the runtime hook is unset.
        KdsPickupPicker.RULE -> requireNotNull(PickupRuntime.saveAutoCallRule)(values.single())
        // Every selected screen gets the same language.
        KdsPickupPicker.LANGUAGE -> requireNotNull(PickupRuntime.saveScreens)(
            selected.map { it.copy(language = values.single()) },
        )
        KdsPickupPicker.LOCAL_VOICE_LANGUAGE -> {
            val value = requireNotNull(voiceState.value)
            val next = value.copy(language = values.single())
            PickupLocalSettings.saveVoice(context, next, forKds = true)
            voiceState.value = next
        }
        KdsPickupPicker.SCREENS -> {
            val value = requireNotNull(prefs)
            val next = value.copy(screenSns = values)
            PickupLocalSettings.saveKds(context, next)
            localState.value = next
        }
    }
    // This is reached only if no branch threw, so a failed save leaves the picker open.
    pickerState.value = null
}
