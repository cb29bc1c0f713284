/*
 * Shows a dialog that edits a pickup voice configuration, namely whether voice is on and which
 * language it uses, and previews a sample call sentence in that language. The controls edit a
 * local draft copy of the configuration. Confirm runs the suspend `save` with that draft and then
 * calls `onSaved`. Any failure is logged and shown as an error notice. A `busy` flag disables both
 * buttons and all inputs while a save is running.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupCallText
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import java.util.concurrent.CancellationException

@Composable
fun PickupVoiceDialog(
    initial: PickupScreenConfig,
    onSaved: (PickupScreenConfig) -> Unit,
    onDismiss: () -> Unit,
    save: suspend (PickupScreenConfig) -> Unit,
) {
    // Draft that the controls edit. Because `remember` has no key, `initial` is read only on first
    // composition, and later changes to that parameter do not reset the draft.
    var value by remember { mutableStateOf(initial) }
    // Passed to the frame and used to disable every input and both buttons until the save
    // coroutine finishes.
    var busy by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed only when the context or the draft language changes. A language name that matches
    // no `AppLanguage` entry falls back to ENGLISH, so an unrecognised name still produces a
    // sample.
    val sentence = remember(context, value.language) {
        PickupCallText.sentence(
            context = context,
            language = AppLanguage.entries.firstOrNull { it.name == value.language } ?: AppLanguage.ENGLISH,
            number = "C0019"
        )
    }
    // The height is the larger of 660 and 360 divided by the scale factor. For example, a factor
    // of 0.5 gives 720, so 720 is used, while a factor of 1 gives 360, so the floor of 660
    // applies.
    PickupDialogFrame(
        title = stringResource(R.string.pickup_voice_settings),
        description = stringResource(R.string.pickup_voice_description),
        width = 880f,
        height = maxOf(660f, 360f / currentComposeAutoSize().scaleFactor),
        busy = busy,
        onDismiss = onDismiss,
        actions = {
            PickupButton(
                stringResource(R.string.pickup_cancel),
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                enabled = !busy,
                heightDp = 64f
            )
            PickupButton(
                stringResource(R.string.pickup_confirm),
                onClick = {
                    val target = value
                    busy = true
                    scope.launchIsolated {
                        // `target` is the draft captured at click time. `onSaved` runs only if
                        // `save` returns without throwing.
                        try {
                            save(target)
                            onSaved(target)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that it is neither logged nor shown to
                            // the user as a save failure.
                            throw e
                        } catch (e: Exception) {
                            // Other errors are logged with the attempted config and shown as a
                            // generic failure notice. `onSaved` is skipped, so the dialog stays
                            // open with the draft intact.
                            CoreLogger.e("PickupVoice", "本机语音配置保存失败 value=$target", e)
                            CoreProminentNoticeManager.showError(
                                context.getString(R.string.pickup_failed)
                            )
                        } finally {
                            // `busy` is cleared both here and in `invokeOnCompletion`, so the
                            // controls are re-enabled whether the save succeeds, fails or is
                            // cancelled.
                            busy = false
                        }
                    }.invokeOnCompletion { busy = false }
                },
                modifier = Modifier.weight(1f),
                style = PickupButtonStyle.PRIMARY,
                enabled = !busy,
                heightDp = 64f
            )
        }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                stringResource(R.string.pickup_voice),
                Modifier.weight(1f),
                fontSize = 24.ssp(),
                lineHeight = 36.ssp()
            )
            // Changes only the draft. Nothing is saved until Confirm is pressed.
            PickupEnableChoices(
                value = value.voice,
                onEnabled = { value = value.copy(voice = it) },
                modifier = Modifier.width(316.sdp()),
                enabled = !busy
            )
        }
        Spacer(Modifier.height(34.sdp()))
        Text(
            stringResource(R.string.pickup_language),
            fontSize = 24.ssp(),
            lineHeight = 36.ssp()
        )
        Spacer(Modifier.height(12.sdp()))
        // The language is held as a name string, and that same string is matched against
        // `AppLanguage` entries when the sample sentence is built.
        PickupLanguageSelector(
            language = value.language,
            onLanguage = { value = value.copy(language = it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy
        )
        Spacer(Modifier.height(32.sdp()))
        // A preview panel showing the sample sentence for the currently selected draft language.
        Column(
            Modifier.fillMaxWidth()
                .background(Color(0xFFF8F9FD), RoundedCornerShape(16.sdp()))
                .padding(horizontal = 24.sdp(), vertical = 14.sdp()),
            verticalArrangement = Arrangement.spacedBy(8.sdp()),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                stringResource(R.string.pickup_sample),
                color = Color(0xFF828487), fontSize = 20.ssp(), lineHeight = 30.ssp()
            )
            Text(sentence, color = Color(0xFF19191C), fontSize = 24.ssp(), lineHeight = 36.ssp())
        }
    }
}
