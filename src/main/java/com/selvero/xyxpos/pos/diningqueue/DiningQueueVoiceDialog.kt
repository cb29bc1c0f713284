/*
 * Shows a modal dialog for editing the dining queue's voice announcement settings: an on/off
 * choice, a language choice and a sample announcement. Edits go into a local draft of the given
 * voice, and nothing leaves the dialog until Confirm passes that draft to onSave. Cancel and
 * dismissal call onDismiss and drop the draft. When rules are supplied, the sample line is built
 * from them.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.diningqueue.DiningQueueRules
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.PickupDialogFrame
import com.selvero.xyxpos.core.ui.pickup.PickupLanguageSelector
import com.selvero.xyxpos.pos.R

/**
 * The Confirm button's lambda reads the draft when it is clicked, so onSave gets every change made
 * since the dialog opened or since voice last changed.
 */
@Composable
internal fun DiningQueueVoiceDialog(
    voice: DiningQueueVoice,
    rules: DiningQueueRules?,
    onDismiss: () -> Unit,
    onSave: (DiningQueueVoice) -> Unit,
) {
    // The draft is keyed on voice, so a new voice from the caller discards unsaved edits. Each
    // control replaces the whole draft with a modified copy.
    var draft by remember(voice) { mutableStateOf(voice) }
    val context = LocalContext.current
    // Without an explicit language, fall back to the app's current language.
    val selectedLanguage = draft.language ?: LanguageManager.getCurrentLanguage(context)
    val portrait = isPortraitWindow()
    // The scale factor is used only as the floor for the dialog height.
    val scale = currentComposeAutoSize().scaleFactor
    // Height is the larger of the layout value and 320 divided by scale. For example, a landscape
    // window at scale 0.25 gives max(660, 1280) = 1280.
    PickupDialogFrame(
        title = stringResource(R.string.queue_voice),
        description = stringResource(R.string.queue_voice_hint),
        width = if (portrait) 1400f else 880f,
        height = maxOf(if (portrait) 1300f else 660f, 320f / scale),
        busy = true,
        onDismiss = onDismiss,
        actionsBottomPaddingDp = 44f,
        actions = {
            DiningQueueButton(
                stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                onDismiss,
                Modifier.weight(1f),
                height = 64f,
            )
            DiningQueueButton(
                stringResource(com.selvero.xyxpos.core.R.string.core_common_confirm),
                { onSave(draft) },
                Modifier.weight(1f),
                PickupButtonStyle.PRIMARY,
                height = 64f,
            )
        },
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(16)), verticalAlignment = Alignment.CenterVertically) {
            QueueText(stringResource(com.selvero.xyxpos.core.R.string.pickup_voice), Modifier.weight(1f), queueInk, fontSize = sspAtLeast(24, 11f), weight = FontWeight.Medium)
            // Within the outer Row, this pair is sized to 41% of the width, and the weighted label
            // takes what remains.
            Row(
                modifier = Modifier.fillMaxWidth(0.41f),
                horizontalArrangement = Arrangement.spacedBy(sdp(16)),
            ) {
                // The active choice is drawn as OUTLINE and the other as NEUTRAL. Tapping the
                // active one again writes the same value back.
                DiningQueueButton(
                    stringResource(R.string.queue_enable),
                    { draft = draft.copy(enabled = true) },
                    Modifier.weight(1f),
                    if (draft.enabled) PickupButtonStyle.OUTLINE else PickupButtonStyle.NEUTRAL,
                    height = 60f,
                )
                DiningQueueButton(
                    stringResource(R.string.queue_disable),
                    { draft = draft.copy(enabled = false) },
                    Modifier.weight(1f),
                    if (!draft.enabled) PickupButtonStyle.OUTLINE else PickupButtonStyle.NEUTRAL,
                    height = 60f,
                )
            }
        }
        QueueText(
            stringResource(com.selvero.xyxpos.core.R.string.pickup_language),
            Modifier
                .padding(top = sdp(34), bottom = sdp(12)),
            queueInk,
            fontSize = sspAtLeast(24, 11f),
            weight = FontWeight.Medium,
        )
        // The selector works with enum names, and a name matching no AppLanguage entry is ignored.
        // Until a language is picked, the app's current language is highlighted but draft.language
        // stays null, so confirming without a pick saves null.
        PickupLanguageSelector(
            language = selectedLanguage.name,
            onLanguage = { name -> AppLanguage.entries.firstOrNull { it.name == name }?.let { draft = draft.copy(language = it) } },
            modifier = Modifier.fillMaxWidth(),
            textStyle = diningQueueTextStyle,
        )
        // This gap separates the language selector from the sample tile below it.
        Spacer(Modifier.height(sdp(32)))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(queueTile, RoundedCornerShape(sdp(16)))
                .padding(horizontal = sdp(24), vertical = sdp(14)),
            verticalArrangement = Arrangement.spacedBy(sdp(8)),
            horizontalAlignment = Alignment.Start,
        ) {
            QueueText(stringResource(com.selvero.xyxpos.core.R.string.pickup_sample), color = queueMuted, fontSize = sspAtLeast(20, 11f))
            // Without rules, the sample shows the bare number "A12". The announcementFor call
            // receives only that number, so the sample does not follow the draft's language or
            // enabled state.
            QueueText(rules?.announcementFor("A12") ?: "A12", color = queueInk, fontSize = sspAtLeast(24, 11f), weight = FontWeight.Medium)
        }
    }
}
