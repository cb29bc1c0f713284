/*
 * Renders the dining-queue panel for taking a ticket: a guest-count field and a phone field, an
 * on-screen keypad that types into whichever field was focused last, a hint line and a take
 * button. Every edit goes up as a copy of DiningQueueInput through onInput. The panel itself keeps
 * only which field is active, so the caller must pass the updated input back in. The guest count
 * picks a group from state.config, and that group, the waiting list and the desk capacities drive
 * the hint and whether a ticket can be taken. Sizes follow orientation, self-service mode, the
 * wide flag and the measured height, and QueueKeypadSpace fits the keys into the height left over.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvero.xyxpos.core.diningqueue.diningQueueAheadForDisplay
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.pickupOrange
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.pos.R

/**
 * Key order for the three-column keypad grid, which gives four rows. The words "clear" and "erase"
 * act as command keys: onKey clears or shortens the active field for them, and every other entry
 * is appended as a digit.
 */
private val QueueKeys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "clear", "0", "erase")

/**
 * Lays out the header, the input form with its hint, the keypad and the action area inside one
 * rounded white surface. It hands edits and the take action back through onInput and onTake. In
 * wide mode, reserve is the height the keypad block tries to keep clear of, after subtracting what
 * the action block already covers.
 */
@Composable
fun DiningQueueTakePanel(
    state: DiningQueuePageState,
    input: DiningQueueInput,
    selfService: Boolean,
    showPrint: Boolean,
    onInput: (DiningQueueInput) -> Unit,
    onTake: () -> Unit,
    modifier: Modifier,
    wide: Boolean = false,
    reserve: Dp = 0.dp,
) {
    // True when the keypad writes into the phone field, false for the guest field. The remember
    // keys reset it to the guest field whenever formRevision or selfService changes.
    var phoneGroupId by remember(input.formRevision, selfService) { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val portrait = isPortraitWindow()
    // An empty or non-numeric guest string counts as 0 people.
    val numberOfPeople = input.guests.toIntOrNull() ?: 0
    val snapshot = state.snapshot
    // Null when there is no config or no group matches. A null group blocks submission and
    // switches the hint to the fallback messages.
    val group = state.config?.groupForIssue(numberOfPeople, selfService)
    val canTake = snapshot.accepting && state.writable && !state.busy
    // A phone number must have 3 to 20 digits. Typing alone cannot go past 20, but shorter values
    // keep the button disabled.
    val canSubmit = canTake && group != null && input.phone.length in 3..20
    // Number of waiting entries already queued in the chosen group. It is recomputed only when the
    // group id or the waiting list changes.
    val sameGroupCount = remember(group?.id, snapshot.waiting) {
        group?.let { target -> snapshot.waiting.count { it.queueId == target.id } } ?: 0
    }
    // Counts desks whose configured capacity for this group is at least the guest count, with a
    // missing capacity read as 0. For 4 guests and capacities 2, 4 and 6 this gives 2. With 0
    // guests every desk counts.
    val usableDesks = remember(group, numberOfPeople, state.desks) {
        group?.let { target ->
            state.desks.count { desk ->
                (target.configuredDeskCapacity(desk.id, desk.deskModelId, desk.capacity) ?: 0) >= numberOfPeople
            }
        } ?: 0
    }
    // Nullable. When it is null, the hint falls back to the available-desk message, or to nothing.
    val ahead = diningQueueAheadForDisplay(sameGroupCount, usableDesks)
    // Corner radius of the panel surface, which also depends on the wide flag and orientation.
    val sdpGroup = if (wide) sdpAtLeast(30, 12f) else sdp(if (portrait) 16 else 10)
    val surface = modifier
        .clip(RoundedCornerShape(sdpGroup))
        .background(Color.White)

    BoxWithConstraints(modifier = surface) {
        // Self-service in a portrait window gets the largest spacing, field and button sizes.
        val tall = portrait && selfService
        // Compact mode shrinks paddings and gaps when the panel is shorter than the threshold for
        // its mode.
        val compact = maxHeight < sdp(if (tall) 1260 else 964)
        val horizontalPadding = sdpAtLeast(if (tall) 48 else if (portrait) 28 else 45, 12f)
        val formSpacing = sdpAtLeast(if (compact) 10 else if (tall) 24 else 20, 4f)
        val hintTop = sdpAtLeast(if (compact) 10 else if (tall) 24 else 14, 4f)
        val keypadGap = sdpAtLeast(if (compact) 10 else if (tall) 31 else 12, 4f)
        // When compact and a group is matched, the hint takes an extra line, so the top gap drops
        // to its minimum.
        val contentTop = if (compact && group != null) {
            sdpAtLeast(6, 2f)
        } else {
            sdpAtLeast(if (compact) 10 else if (tall) 31 else 35, 4f)
        }
        val fieldHeight = if (wide) sdpAtLeast(100, 44f) else sdp(if (!compact && tall) 104 else 88)
        val fieldTextSize = if (tall) 26 else 22
        // Raw size number passed to DiningQueueButton, not a Dp value.
        val takeHeight = if (!tall) 84f else if (compact) 88f else 104f
        val actionTop = sdp(if (compact && group == null) 8 else 4)
        val actionBottom = sdp(if (compact) 10 else 22)
        // Part of the reserved area that the action block does not already cover.
        val keypadReserve = if (wide) {
            // Example: if reserve is 200dp, the 10 term resolves to 10dp and the action block is
            // 130dp, the keypad must avoid 80dp. A reserve smaller than the action block gives 0.
            val actionHeight = sdpAtLeast(takeHeight, 44f) + actionTop + actionBottom
            (reserve + sdpAtLeast(10, 4f) - actionHeight).coerceAtLeast(0.dp)
        } else 0.dp

        // Both field lambdas pick the active field on focus and hide the soft keyboard, because
        // digits come from the on-screen keypad.
        val guestsField: @Composable (Modifier) -> Unit = { inputModifier ->
            QueueNumberInput(
                value = input.guests,
                promptRes = R.string.queue_guest_prompt,
                iconRes = R.drawable.queue_guests,
                height = fieldHeight,
                selected = !phoneGroupId && canTake,
                enabled = canTake,
                modifier = inputModifier,
                textSize = fieldTextSize,
                labelRes = R.string.queue_guests.takeIf { wide },
                onFocus = {
                    phoneGroupId = false
                    keyboardController?.hide()
                },
                onValueChange = { raw ->
                    onInput(input.copy(guests = raw.filter { it in '0'..'9' }.take(3)))
                },
            )
        }
        // Typed or pasted text is reduced to digits and cut to 20 characters, the same limit the
        // keypad uses.
        val phoneField: @Composable (Modifier) -> Unit = { inputModifier ->
            QueueNumberInput(
                value = input.phone,
                promptRes = R.string.queue_phone_prompt,
                iconRes = R.drawable.queue_phone,
                height = fieldHeight,
                selected = phoneGroupId && canTake,
                enabled = canTake,
                modifier = inputModifier,
                textSize = fieldTextSize,
                labelRes = R.string.queue_phone.takeIf { wide },
                onFocus = {
                    phoneGroupId = true
                    keyboardController?.hide()
                },
                onValueChange = { raw ->
                    onInput(input.copy(phone = raw.filter { it in '0'..'9' }.take(20)))
                },
            )
        }
        // Builds the two fields plus the hint. Both layout branches below reuse it with different
        // modifiers.
        val inputsForm: @Composable (Modifier) -> Unit = { fieldModifier ->
            Column(modifier = fieldModifier) {
                // Wide mode puts the fields side by side, with the phone field taking the larger
                // share; otherwise they stack.
                if (wide) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(formSpacing),
                    ) {
                        guestsField(Modifier.weight(0.85f))
                        phoneField(Modifier.weight(1.15f))
                    }
                } else {
                    guestsField(Modifier)
                    Spacer(Modifier.height(formSpacing))
                    phoneField(Modifier)
                }
                Column(modifier = Modifier.padding(top = hintTop)) {
                    // The ahead-count hint is shown only while the queue accepts tickets and a
                    // group matches.
                    if (state.snapshot.accepting && group != null) {
                        if (ahead != null) {
                            QueueText(
                                text = stringResource(R.string.queue_ahead, ahead),
                                color = pickupOrange,
                                fontSize = sspAtLeast(20, 12f),
                                lineHeight = sspAtLeast(30, 15f),
                            )
                        } else if (usableDesks > 0) {
                            QueueText(
                                text = stringResource(R.string.queue_has_available_desk),
                                color = queueMuted,
                                fontSize = sspAtLeast(18, 11f),
                                lineHeight = sspAtLeast(24, 14f),
                            )
                        }
                    } else {
                        // Picks the first reason that applies: the queue is closed, there is no
                        // config or group list, the guest count matches no group, or no guest
                        // count has been entered yet.
                        val message = when {
                            !state.snapshot.accepting -> stringResource(R.string.queue_closed)
                            state.config?.groups.isNullOrEmpty() -> stringResource(R.string.queue_no_config)
                            numberOfPeople > 0 -> stringResource(R.string.queue_no_match)
                            else -> stringResource(R.string.queue_match_hint)
                        }
                        QueueText(
                            text = message,
                            color = queueMuted,
                            fontSize = sspAtLeast(20, 12f),
                            lineHeight = sspAtLeast(30, 15f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // Keypad input edits the active field directly. "clear" empties it and "erase" drops its
        // last character, with an empty field staying empty. A digit is appended and the result
        // cut to the field limit, so with guests "123" a fourth digit leaves "123".
        val keypad: @Composable (Modifier, Dp, Dp) -> Unit = { keypadModifier, keyHeight, keySpacing ->
            QueueKeypad(
                enabled = canTake,
                cellHeight = keyHeight,
                cellSpacing = keySpacing,
                modifier = keypadModifier,
                wide = wide,
                tall = tall,
                onKey = { card ->
                    val line = if (phoneGroupId) input.phone else input.guests
                    val maxLen = if (phoneGroupId) 20 else 3
                    val updated = when (card) {
                        "clear" -> ""
                        "erase" -> line.dropLast(1)
                        else -> (line + card).take(maxLen)
                    }
                    if (phoneGroupId) {
                        onInput(input.copy(phone = updated))
                    } else {
                        onInput(input.copy(guests = updated))
                    }
                },
            )
        }

        Column(modifier = Modifier.fillMaxSize()) {
            // Minimum header height in raw units, chosen by compactness, then tall mode, then
            // orientation.
            val headerMinHeight = if (!compact && tall) 112 else if (!compact) 118 else if (portrait) 62 else 88
            // The wide header shows the walk-in title with the print option on its right;
            // otherwise the title is centered and the print option moves to the action area.
            if (wide) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = sdpAtLeast(104, 44f))
                        .padding(horizontal = horizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(sdpAtLeast(20, 8f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    QueueText(
                        text = stringResource(R.string.queue_walk_in),
                        modifier = Modifier.weight(1f),
                        color = queueInk,
                        fontSize = sspAtLeast(30, 16f),
                        lineHeight = sspAtLeast(38, 20f),
                        weight = FontWeight.SemiBold,
                    )
                    if (showPrint) {
                        QueuePrintOption(
                            checked = input.print,
                            enabled = !state.busy,
                            wide = true,
                            onCheckedChange = { onInput(input.copy(print = it)) },
                        )
                    }
                }
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = sdpAtLeast(headerMinHeight, 32f))
                        .padding(horizontal = horizontalPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    // Self-service panels use their own title, and all others use the walk-in
                    // title.
                    QueueText(
                        text = stringResource(if (selfService) R.string.queue_self_service_title else R.string.queue_walk_in),
                        modifier = Modifier.padding(vertical = sdp(8)),
                        color = queueInk,
                        fontSize = sspAtLeast(if (tall) 32 else 26, 11f),
                        weight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            HorizontalDivider(thickness = sdpAtLeast(1, 0.5f), color = queueBorder)
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = horizontalPadding, top = contentTop, end = horizontalPadding),
            ) {
                // Height needed to stack the form above the keypad: two fields, the form spacing,
                // the hint gap, the keypad gap and a fixed 158dp for the keypad and hint.
                val stackedHeight = fieldHeight * 2 + formSpacing + hintTop + keypadGap + 158.dp
                // Form and keypad side by side when the stacked layout does not fit.
                if (!wide && (portrait && !selfService || maxHeight < stackedHeight)) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(formSpacing),
                    ) {
                        // The form scrolls here, because a narrow column can be shorter than the
                        // fields plus the hint.
                        inputsForm(Modifier.weight(0.85f).verticalScroll(rememberScrollState()))
                        QueueKeypadSpace(
                            modifier = Modifier.weight(1.15f).fillMaxHeight(),
                            tall = tall,
                            keypad = keypad,
                        )
                    }
                } else {
                    // Stacked layout: the keypad fills whatever height the form leaves.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(keypadGap),
                    ) {
                        inputsForm(Modifier.fillMaxWidth())
                        // Only the wide, centered keypad gets a reserve to lift away from.
                        QueueKeypadSpace(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            tall = tall,
                            keypad = keypad,
                            centered = wide,
                            topReserve = keypadReserve,
                        )
                    }
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = horizontalPadding, top = actionTop, end = horizontalPadding, bottom = actionBottom),
                verticalArrangement = Arrangement.spacedBy(sdp(if (compact) 4 else if (tall) 24 else 10)),
            ) {
                // The print checkbox sits here only for narrow staff panels, because wide panels
                // show it in the header.
                if (!wide && !selfService && showPrint) {
                    QueuePrintOption(
                        checked = input.print,
                        enabled = !state.busy,
                        wide = false,
                        onCheckedChange = { onInput(input.copy(print = it)) },
                    )
                }
                // Focus is cleared and the keyboard hidden before onTake, so no field stays
                // highlighted while the ticket is issued.
                DiningQueueButton(
                    text = stringResource(R.string.queue_take),
                    onClick = {
                        focus.clearFocus()
                        keyboardController?.hide()
                        onTake()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("dining-queue-take"),
                    style = PickupButtonStyle.PRIMARY,
                    enabled = canSubmit,
                    height = takeHeight,
                    textSize = if (portrait) 30 else 24,
                    stableSize = false,
                )
                // Shown only for tall self-service panels that offer printing.
                if (tall && showPrint) {
                    QueueText(
                        text = stringResource(R.string.queue_pickup_receipt_hint),
                        modifier = Modifier.fillMaxWidth(),
                        color = queueMuted,
                        fontSize = sspAtLeast(24, 11f),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Checkbox row for the print flag. The whole row is the toggle target and reports itself as a
 * checkbox. Each change is sent through onCheckedChange.
 */
@Composable
private fun QueuePrintOption(
    checked: Boolean,
    enabled: Boolean,
    wide: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .heightIn(min = if (wide) sdpAtLeast(88, 44f) else sdpAtLeast(44, 32f))
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (wide) sdpAtLeast(14, 5f) else sdp(12)),
    ) {
        // The indicator gets no click handler of its own, so the row's toggleable is the only
        // click target and taps never double-toggle.
        CoreDialogCheckboxIndicator(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.size(sdpAtLeast(32, if (wide) 18f else 20f)),
        )
        QueueText(
            text = stringResource(R.string.queue_print),
            color = queueInk,
            fontSize = sspAtLeast(24, 13f),
            lineHeight = sspAtLeast(36, 17f),
            weight = FontWeight.Medium,
        )
    }
}

/**
 * Fits the four keypad rows into the measured height, picking the key spacing and key height. In
 * centered mode it may shift the keypad upward to keep clear of topReserve.
 */
@Composable
private fun QueueKeypadSpace(
    modifier: Modifier,
    tall: Boolean,
    keypad: @Composable (Modifier, Dp, Dp) -> Unit,
    centered: Boolean = false,
    topReserve: Dp = 0.dp,
) {
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = if (centered) Alignment.Center else Alignment.TopStart,
    ) {
        val preferredSpacing = sdpAtLeast(if (tall) 24 else 16, 6f)
        val maxKeyHeight = if (centered) sdpAtLeast(146, 52f) else sdpAtLeast(if (tall) 134 else 88, 44f)
        // The preferred gap is kept only when four full-size rows and three preferred gaps fit.
        // Otherwise the rows use a tight gap.
        val keySpacing = if (maxHeight >= maxKeyHeight * 4 + preferredSpacing * 3) {
            preferredSpacing
        } else {
            sdpAtLeast(6, 4f)
        }
        // Splits the height left after three gaps and 2dp of slack across four rows, then clamps
        // it. Example: 400dp with 16dp gaps gives (400 - 48 - 2) / 4 = 87.5dp, which stays as long
        // as the maximum is at least that.
        val keyHeight = ((maxHeight - keySpacing * 3 - 2.dp) / 4).coerceIn(36.dp, maxKeyHeight)
        // Half of the unused height, which is the space above a centered keypad. In the example
        // above, (400 - 350 - 48) / 2 = 1dp.
        val freeSpace = (maxHeight - keyHeight * 4 - keySpacing * 3).coerceAtLeast(0.dp) / 2
        // Lift the keypad into its free space so it stays clear of the reserved area.
        val lift = (topReserve - freeSpace).coerceIn(0.dp, freeSpace)
        val liftModifier = if (lift > 0.dp) Modifier.offset(y = -lift) else Modifier
        // If the 36dp minimum key height makes the grid taller than the space, the vertical scroll
        // keeps the lower keys reachable.
        keypad(
            Modifier
                .fillMaxWidth()
                .then(liftModifier)
                .verticalScroll(rememberScrollState()),
            keyHeight,
            keySpacing,
        )
    }
}

/**
 * Single-line digit field that shows its own placeholder and reports only focus gains through
 * onFocus. It is highlighted with a thicker orange border when selected.
 */
@Composable
private fun QueueNumberInput(
    value: String,
    promptRes: Int,
    iconRes: Int,
    height: Dp,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    textSize: Int,
    labelRes: Int? = null,
    onFocus: () -> Unit,
    onValueChange: (String) -> Unit,
) {
    val prompt = stringResource(promptRes)
    val label = labelRes?.let { stringResource(it) }
    // In wide mode the short label replaces the prompt as the placeholder. The prompt is still
    // used as the accessibility description.
    val placeholder = label ?: prompt
    // A labelled field keeps a larger minimum font size, 13 instead of 10.
    val fontSize = sspAtLeast(textSize, if (labelRes == null) 10f else 13f)
    // showKeyboardOnFocus is false, so focusing a field selects it for keypad input without
    // raising the system keyboard.
    CoreManagedBasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .onFocusChanged { focus ->
                if (focus.isFocused) onFocus()
            }
            .semantics { contentDescription = prompt },
        enabled = enabled,
        singleLine = true,
        textStyle = diningQueueTextStyle.copy(
            color = queueInk,
            fontSize = fontSize,
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, showKeyboardOnFocus = false),
        decorationBox = { inner ->
            Surface(
                shape = if (labelRes != null) diningQueueControlShape(true) else RoundedCornerShape(sdp(44)),
                color = Color.White,
                border = BorderStroke(
                    width = sdp(if (selected) 2f else 1.5f),
                    color = if (selected) pickupOrange else queueBorder,
                ),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = height)
                        .padding(horizontal = sdpAtLeast(26, 8f)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sdpAtLeast(20, 6f)),
                ) {
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(sdpAtLeast(32, 14f)),
                        tint = Color.Unspecified,
                    )
                    // The placeholder and the real text field share this box, so the placeholder
                    // appears under the empty field.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The placeholder is drawn only while the value is empty and disappears
                        // with the first digit.
                        if (value.isEmpty()) {
                            QueueText(
                                text = placeholder,
                                color = queuePlaceholder,
                                fontSize = fontSize,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        inner()
                    }
                }
            }
        },
    )
}

/**
 * Draws the 4x3 key grid and reports every tap as the key's string through onKey. Every key is
 * disabled when enabled is false.
 */
@Composable
private fun QueueKeypad(
    enabled: Boolean,
    cellHeight: Dp,
    cellSpacing: Dp,
    modifier: Modifier,
    wide: Boolean,
    tall: Boolean,
    onKey: (String) -> Unit,
) {
    val eraseDescription = stringResource(R.string.pos_backspace)
    // Wide panels share the form's control shape, and other panels use fully rounded keys.
    val buttonShape = if (wide) diningQueueControlShape(true) else RoundedCornerShape(50)
    val keyTextSize = sspAtLeast(if (tall) 56 else 36, 16f)
    val density = LocalDensity.current
    // Caps the digit size at two thirds of the cell height in sp, so short keys do not clip the
    // digit. For example, a 48dp cell at font scale 1 gives 32sp, so a 36sp size drops to 32sp.
    val compactKeyTextSize = minOf(keyTextSize.value, with(density) { cellHeight.toSp() }.value / 1.5f).sp
    CoreEqualWidthSelectionGrid(
        items = QueueKeys,
        columns = 3,
        modifier = modifier,
        horizontalSpacing = sdpAtLeast(20, 6f),
        verticalSpacing = cellSpacing,
    ) { key, cell ->
        val contentDescription = if (key == "clear") stringResource(R.string.pos_clear) else key
        // The erase key gets a separate background color so it stands apart from the digit tiles.
        Box(
            modifier = cell
                .height(cellHeight)
                .testTag("dining-queue-key-$key")
                .clip(buttonShape)
                .background(if (key == "erase") Color(0xFFFFF1EF) else queueTile)
                .clickable(enabled = enabled, role = Role.Button) { onKey(key) }
                .padding(horizontal = sdpAtLeast(4, 2f)),
            contentAlignment = Alignment.Center,
        ) {
            // The erase key shows an icon, the clear key a two-line action label, and the digit
            // keys the scaled size worked out above.
            when (key) {
                "erase" -> Icon(
                    painter = painterResource(com.selvero.xyxpos.core.R.drawable.pickup_backspace),
                    contentDescription = eraseDescription,
                    modifier = Modifier.size(sdpAtLeast(36, 16f)),
                    tint = Color.Unspecified,
                )
                "clear" -> CoreActionButtonText(
                    text = contentDescription,
                    color = queueInk,
                    fontSize = sspAtLeast(24, 10f),
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    style = diningQueueTextStyle,
                )
                else -> QueueText(
                    text = contentDescription,
                    color = queueInk,
                    fontSize = compactKeyTextSize,
                )
            }
        }
    }
}
