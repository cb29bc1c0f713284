/*
 * Edits the settings of one or more pickup or dining-queue screens in a single dialog. A draft
 * list holds the edits, a baseline list holds the last incoming list, and a set of serial numbers
 * marks which screens are selected. Each control writes its change to every selected screen
 * through update, and it shows a value only when all selected screens agree on it. On confirm, any
 * typed duration is checked, only the screens that differ from initial are passed to save, and a
 * success or error notice follows. The diningQueue flag changes the texts, styling and grid
 * columns, and it leaves out the advanced duration section.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField

/**
 * The default save calls PickupRuntime.saveScreens, and requireNotNull throws if that is unset.
 * The throw happens inside the try block of the confirm handler, so the user sees the save-failed
 * notice instead of a crash.
 */
@Composable
fun PickupScreenSettingsDialog(
    initial: List<PickupScreenConfig>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    diningQueue: Boolean = false,
    save: suspend (List<PickupScreenConfig>) -> Unit = { requireNotNull(PickupRuntime.saveScreens).invoke(it) },
) {
    // Remembered without a key, so a new initial does not reset the edits. The effect below merges
    // new input into the draft instead.
    val draft = remember { mutableStateOf(initial) }
    // Holds the list that the draft was last merged against. A draft field that differs from it
    // counts as a user edit.
    val baseline = remember { mutableStateOf(initial) }
    // Holds the serial numbers of the selected screens. It starts with the first screen, or stays
    // empty when there are no screens.
    val selected = remember {
        mutableStateOf(initial.firstOrNull()?.let { setOf(it.sn) } ?: emptySet())
    }
    // Stays true while save runs. It disables the buttons, the rows and every control.
    val busy = remember { mutableStateOf(false) }
    val advanced = remember { mutableStateOf(false) }
    // Holds the raw text typed into the minutes field. Null means the field shows the value shared
    // by the selected screens, and selecting or deselecting a screen resets it.
    val duration = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // When the incoming list changes, keep the fields the user already edited and take the rest from the new list.
    CoreLaunchedEffect(initial) {
        // For example, baseline voice=true and draft voice=false mean the user turned voice off.
        // If the new list has voice=true and a changed language, the merged entry keeps
        // voice=false and takes the new language.
        val previous = baseline.value.associateBy { it.sn }
        val current = draft.value.associateBy { it.sn }
        draft.value = initial.map { screen ->
            val old = previous[screen.sn]
            val edit = current[screen.sn]
            // A screen that appears for the first time, or that has no draft entry, is taken from
            // the new list unchanged.
            if (old == null || edit == null) return@map screen
            // Only these five fields can keep an edit. Every other field, such as the name, always
            // comes from the new list.
            screen.copy(
                enabled = if (edit.enabled != old.enabled) edit.enabled else screen.enabled,
                voice = if (edit.voice != old.voice) edit.voice else screen.voice,
                language = if (edit.language != old.language) edit.language else screen.language,
                layout = if (edit.layout != old.layout) edit.layout else screen.layout,
                displayMinutes = if (edit.displayMinutes != old.displayMinutes) edit.displayMinutes else screen.displayMinutes,
            )
        }
        // The first screen is selected by default only when nothing was loaded or selected before.
        // Otherwise the selection keeps just the serials still present, so it can become empty.
        selected.value = when {
            baseline.value.isEmpty() && selected.value.isEmpty() -> {
                initial.firstOrNull()?.let { setOf(it.sn) } ?: emptySet()
            }
            else -> selected.value.intersect(initial.map { it.sn }.toSet())
        }
        // Updated last, so the next merge compares the draft against this list.
        baseline.value = initial
    }
    // Screens that are not selected pass through untouched. With an empty selection, nothing
    // changes.
    fun update(transform: (PickupScreenConfig) -> PickupScreenConfig) {
        draft.value = draft.value.map { if (it.sn in selected.value) transform(it) else it }
    }

    val active = draft.value.filter { it.sn in selected.value }
    // distinct().singleOrNull() gives the shared value, or null when the selected screens disagree
    // or none are selected. For example, [true, false] gives null, and [true, true] gives true.
    val enabled = active.map { it.enabled }.distinct().singleOrNull()
    val voice = active.map { it.voice }.distinct().singleOrNull()
    val language = active.map { it.language }.distinct().singleOrNull()
    val layout = active.map { it.layout }.distinct().singleOrNull()
    // Controls need at least one selected screen and no save in progress.
    val controlsEnabled = !busy.value && selected.value.isNotEmpty()
    // Only the four values shown as choices are checked here. A difference in displayMinutes alone
    // does not switch the description to the mixed text.
    val mixed = active.size > 1 && listOf(enabled, voice, language, layout).any { it == null }
    // This is null outside dining-queue mode, so each use falls back to its own default style.
    val pickupTextStyle = diningQueueTextStyle.takeIf { diningQueue }

    PickupDialogFrame(
        title = stringResource(if (diningQueue) R.string.dining_queue_screen_settings else R.string.pickup_screen_settings),
        description = stringResource(
            when {
                mixed -> R.string.pickup_mixed
                diningQueue -> R.string.dining_queue_screen_description
                else -> R.string.pickup_screen_description
            },
        ),
        width = 1120f,
        height = 1000f,
        busy = busy.value,
        onDismiss = onDismiss,
        titleFontSizeSp = if (diningQueue) 36 else 34,
        diningQueue = diningQueue,
        actions = {
            PickupButton(
                text = stringResource(R.string.pickup_cancel),
                enabled = !busy.value,
                modifier = Modifier.weight(1f),
                heightDp = 64f,
                textStyle = pickupTextStyle ?: TextStyle.Default,
                onClick = onDismiss,
            )
            PickupButton(
                text = stringResource(R.string.pickup_confirm),
                style = PickupButtonStyle.PRIMARY,
                enabled = !busy.value && draft.value.isNotEmpty(),
                modifier = Modifier.weight(1f),
                heightDp = 64f,
                textStyle = pickupTextStyle ?: TextStyle.Default,
                onClick = {
                    duration.value?.let { input ->
                        val minutes = input.toIntOrNull()
                        // Checked only when the minutes field was typed into since the selection
                        // last changed. An empty field gives null and is rejected, and "2000" is
                        // rejected as out of range.
                        if (minutes == null || minutes !in 0..1440) {
                            CoreProminentNoticeManager.showError(context.getString(R.string.pickup_duration_invalid))
                            // Returns from the click lambda, so nothing is saved and busy stays
                            // false.
                            return@PickupButton
                        }
                    }
                    val changed = draft.value.filter { screen -> initial.firstOrNull { it.sn == screen.sn } != screen }
                    busy.value = true
                    scope.launchIsolated {
                        // busy is cleared in finally and again in the completion handler, so it is
                        // also reset when the block never reaches finally.
                        try {
                            save(changed)
                            CoreProminentNoticeManager.showSuccess(context.getString(if (diningQueue) R.string.dining_queue_screen_settings_saved else R.string.pickup_screen_settings_saved))
                            // Called only after save returns without throwing.
                            onSaved()
                        } catch (_: Exception) {
                            CoreProminentNoticeManager.showError(context.getString(if (diningQueue) R.string.dining_queue_screen_settings_save_failed else R.string.pickup_screen_settings_save_failed))
                        } finally {
                            busy.value = false
                        }
                    }.invokeOnCompletion { busy.value = false }
                },
            )
        },
    ) {
        val dialogTextStyle = pickupTextStyle ?: LocalTextStyle.current
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(80.sdp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.sdp), horizontalAlignment = Alignment.Start) {
                Text(stringResource(if (diningQueue) R.string.dining_queue_screen_display else R.string.pickup_display_switch), fontSize = 24.ssp, lineHeight = 36.ssp, style = dialogTextStyle)
                // Receives null when the selected screens disagree or none are selected.
                PickupEnableChoices(
                    enabled,
                    { update { screen -> screen.copy(enabled = it) } },
                    enabled = controlsEnabled,
                    modifier = Modifier.width(316.sdp).testTag("pickup-mode"),
                    textStyle = pickupTextStyle,
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.sdp), horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.pickup_voice), fontSize = 24.ssp, lineHeight = 36.ssp, style = dialogTextStyle)
                PickupEnableChoices(
                    voice,
                    { update { screen -> screen.copy(voice = it) } },
                    enabled = controlsEnabled,
                    modifier = Modifier.width(316.sdp),
                    textStyle = pickupTextStyle,
                )
            }
        }
        Spacer(Modifier.height(36.sdp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.pickup_language),
                modifier = Modifier.width(272.sdp),
                fontSize = 24.ssp,
                lineHeight = 36.ssp,
                style = dialogTextStyle,
            )
            PickupLanguageSelector(
                language,
                { update { screen -> screen.copy(language = it) } },
                enabled = controlsEnabled,
                modifier = Modifier.weight(1f),
                textStyle = pickupTextStyle,
            )
        }
        Spacer(Modifier.height(28.sdp))
        Text(stringResource(R.string.pickup_select_screens), fontSize = 24.ssp, lineHeight = 36.ssp, style = dialogTextStyle)
        Spacer(Modifier.height(12.sdp))
        // The grid below is still composed, but with no items.
        if (draft.value.isEmpty()) {
            Text(stringResource(if (diningQueue) R.string.dining_queue_no_screens else R.string.pickup_no_screens), fontSize = 22.ssp, lineHeight = 33.ssp, style = dialogTextStyle)
        }
        CoreEqualWidthSelectionGrid(
            items = draft.value,
            columns = if (diningQueue && isPortraitWindow()) 1 else 2,
            horizontalSpacing = 24.sdp,
            verticalSpacing = 16.sdp,
        ) { screen, modifier ->
            key(screen.sn) {
                // Checked against the selection on every recomposition, so the border, color and
                // icon follow the set.
                val check = screen.sn in selected.value
                Surface(
                    shape = RoundedCornerShape(16.sdp),
                    color = Color.White,
                    border = BorderStroke(if (check) 2.sdp else 1.sdp, if (check) pickupOrange else Color(0xFFE4E4E4)),
                    modifier = modifier.heightIn(min = if (diningQueue) 64.sdp else sdpAtLeast(64, 44f)),
                ) {
                    Row(
                        Modifier
                            .clickable(enabled = !busy.value) {
                                // The selection allows several screens at once. duration is reset
                                // so the minutes field shows the new selection's shared value
                                // instead of stale text.
                                selected.value = if (check) selected.value - screen.sn else selected.value + screen.sn
                                duration.value = null
                            }
                            .padding(horizontal = 20.sdp, vertical = 12.sdp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            val rowTextStyle = diningQueueTextStyle.takeIf { diningQueue } ?: TextStyle.Default
                            // Falls back to the serial number when the name is blank.
                            val primaryName = screen.name.ifBlank { screen.sn }
                            CoreEqualWidthSelectionText(
                                text = primaryName,
                                color = if (diningQueue && check) pickupOrange else Color.Unspecified,
                                fontSize = 24.ssp,
                                textAlign = TextAlign.Start,
                                style = rowTextStyle,
                            )
                            // The serial is shown as a second line only when a distinct, non-blank
                            // name takes the first line.
                            if (screen.name.isNotBlank() && screen.name != screen.sn) {
                                Text(screen.sn, color = Color(0xFF828487), fontSize = 16.ssp, lineHeight = 24.ssp, style = dialogTextStyle)
                            }
                        }
                        Spacer(Modifier.width(12.sdp))
                        Icon(
                            painterResource(if (check) R.drawable.pickup_selected else R.drawable.pickup_unselected),
                            null,
                            Modifier.size(28.sdp),
                            tint = Color.Unspecified,
                        )
                    }
                }
            }
        }
        // Shown only when screens exist but none is selected, which explains why the controls are
        // disabled.
        if (selected.value.isEmpty() && draft.value.isNotEmpty()) {
            Text(stringResource(R.string.pickup_select_first), color = Color(0xFF828487), fontSize = 20.ssp, lineHeight = 30.ssp, style = dialogTextStyle)
        }
        Spacer(Modifier.height(32.sdp))
        Text(stringResource(R.string.pickup_layout), fontSize = 24.ssp, lineHeight = 36.ssp, style = dialogTextStyle)
        Text(
            stringResource(if (diningQueue) R.string.dining_queue_screen_layout_hint else R.string.pickup_layout_description),
            color = Color(0xFF828487),
            fontSize = 20.ssp,
            lineHeight = 30.ssp,
            style = dialogTextStyle,
            modifier = Modifier.padding(top = if (diningQueue) 4.sdp else 0.sdp),
        )
        Spacer(Modifier.height(14.sdp))
        CoreEqualWidthSelectionGrid(PickupLayout.entries, columns = 3, horizontalSpacing = 24.sdp) { option, modifier ->
            PickupLayoutChoice(
                option,
                layout == option,
                { if (controlsEnabled) update { screen -> screen.copy(layout = option) } },
                modifier,
                enabled = controlsEnabled,
                description = when {
                    // Descriptions appear only in dining-queue mode. FULL gets its own text, and
                    // every other layout shares the half text.
                    !diningQueue -> null
                    option == PickupLayout.FULL -> R.string.dining_queue_screen_full
                    else -> R.string.dining_queue_screen_half
                },
                diningQueue = diningQueue,
            )
        }
        // Dining-queue mode stops here. duration therefore stays null there, and confirm skips the
        // minutes check.
        if (diningQueue) return@PickupDialogFrame
        Spacer(Modifier.height(20.sdp))
        Text(
            stringResource(R.string.pickup_advanced),
            modifier = Modifier.fillMaxWidth().heightIn(min = sdpAtLeast(44, 44f)).clickable(enabled = controlsEnabled) { advanced.value = !advanced.value }.padding(vertical = 8.sdp),
            color = pickupOrange,
            fontSize = 20.ssp,
            lineHeight = 30.ssp,
        )
        if (advanced.value) {
            // Shows the typed text first. Without typed text it shows the shared displayMinutes,
            // or an empty field when the selected screens disagree.
            val value = duration.value ?: active.map { it.displayMinutes }.distinct().singleOrNull()?.toString().orEmpty()
            CoreManagedOutlinedTextField(
                value = value,
                onValueChange = {
                    val digits = it.filter(Char::isDigit).take(4)
                    duration.value = digits
                    val minutes = digits.toIntOrNull()
                    if (minutes in 0..1440) update { screen -> screen.copy(displayMinutes = minutes!!) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = controlsEnabled,
                singleLine = true,
                textStyle = TextStyle(fontSize = 24.ssp, lineHeight = 36.ssp),
                suffix = { Text(stringResource(R.string.pickup_minutes)) },
            )
        }
    }
}
