/*
 * Flips the KDS voice flag of the config in voiceState, saves it locally, then publishes it.
 */
package com.selvero.xyxpos.setting.component

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

internal suspend fun toggleVoice(
    context: Context,
    voiceState: MutableState<PickupScreenConfig?>,
) {
    val value = requireNotNull(voiceState.value)
    // A null voice counts as off, so it becomes true.
    val next = value.copy(voice = voiceState.value?.voice != true)
    PickupLocalSettings.saveVoice(context, next, forKds = true)
    voiceState.value = next
}
