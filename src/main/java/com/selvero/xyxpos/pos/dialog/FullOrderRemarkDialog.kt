/*
 * Shows a dialog for editing a whole-order remark as a set of quick-note tags plus free text, and
 * submits the combined string through a suspend callback. The incoming remark is split into
 * selected tag labels and custom text using labels and a default note taken from the shop notes in
 * ShopInfoManager. Chip taps and text edits change local state, and each recomposition rebuilds
 * the final remark from it. A submitting flag, set before the save coroutine starts and cleared in
 * a finally block, disables every control and blocks dismissal while a save is running.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.rememberCoroutineScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.data.shop.toDefaultShopNoteText
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.core.ui.widght.CoreRemarkFieldStyle
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRemarkTagUiState
import com.selvero.xyxpos.pos.bean.opendesk.createOpenDeskRemarkTags
import com.selvero.xyxpos.pos.bean.opendesk.toOpenDeskRemarkLabels
import com.selvero.xyxpos.pos.order.orderActionWithNotice

@Composable
fun FullOrderRemarkDialog(
    currentRemark: String,
    onDismiss: () -> Unit,
    onConfirm: suspend (String) -> Boolean,
    submissionContext: String = ""
) {
    // Stays true from the confirm click until the save coroutine ends. Every dismiss path and
    // every control checks it, so a second submit or a close cannot happen during a save.
    var submitting by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Collected with lifecycle awareness, so a change to the shop notes recomposes the dialog and
    // invalidates the remembered values keyed on them below.
    val shopNoteState by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    val shopNotes = shopNoteState
    // Labels are held as a set for parsing, so duplicate labels from the shop notes collapse into
    // one entry.
    val tagLabels = remember(shopNotes) {
        shopNotes.toOpenDeskRemarkLabels().toSet()
    }
    // The note text for the table-or-order type is passed to the parser as defaultRemark, together
    // with the remark and labels.
    val defaultRemark = remember(shopNotes) {
        shopNotes.toDefaultShopNoteText(ShopNoteType.TABLE_OR_ORDER_NOTE)
    }
    // The first value is the set of selected labels and the second is the leftover custom text.
    // The state below is seeded from it only once, because those remember calls have no keys.
    val parsed = remember(currentRemark, tagLabels, defaultRemark) {
        parseFullOrderRemark(currentRemark, tagLabels, defaultRemark)
    }

    var selectedOptions by remember { mutableStateOf(parsed.first) }
    var customRemark by remember { mutableStateOf(parsed.second) }
    // Becomes true on the first chip tap or text edit. After that, the effect below stops
    // overwriting local state when the remark or shop notes change.
    var hasUserInteracted by remember { mutableStateOf(false) }

    // Keep in sync with the incoming remark until the user starts editing.
    CoreLaunchedEffect(currentRemark, tagLabels, defaultRemark) {
        // Once the user has edited anything, newer incoming values are ignored, so their selection
        // and text are never replaced.
        if (hasUserInteracted) {
            return@CoreLaunchedEffect
        }

        val reparsed = parseFullOrderRemark(
            currentRemark = currentRemark,
            availableLabels = tagLabels,
            defaultRemark = defaultRemark
        )
        selectedOptions = reparsed.first
        customRemark = reparsed.second
    }

    // Tags follow the order of the shop notes and are marked selected by label. A selected label
    // that is not among the shop notes produces no chip.
    val displayTags = remember(shopNotes, selectedOptions) {
        createOpenDeskRemarkTags(shopNotes, selectedOptions)
    }
    // Recomputed on every recomposition. The confirm lambda uses the value from the latest
    // composition, which is the value shown on screen.
    val finalRemark = buildFullOrderRemark(displayTags, customRemark)

    // Both the outer and inner dismiss requests are ignored while a save is running.
    AutoSizeDialog(onDismiss = { if (!submitting) onDismiss() }) {
        BaseDialog(
            onDismiss = { if (!submitting) onDismiss() },
            config = BaseDialogConfig(
                true,
                Color(0x66221D1F),
                widthDp = 900f,
                heightDp = 680f,
                cornerRadiusDp = 18f,
                background = DialogBackground.ColorBackground(
                    color = Color.White
                )
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.sdp()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                CoreDialogTitleRow(onClose = { if (!submitting) onDismiss() }, closeEnabled = !submitting) {
                    Text(
                        text = "Remarks",
                        color = Color(0xFF1F1F1F),
                        fontSize = 28.ssp(),
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.height(24.sdp()))

                // weight(1f) with verticalScroll lets the tags and text field take the remaining
                // height and scroll, so the button row stays visible in the fixed-height dialog.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // With no tags the whole quick-notes section, including its header and
                    // spacing, is left out.
                    if (displayTags.isNotEmpty()) {
                        Text(
                            text = stringResource(R.string.pos_quick_notes),
                            color = Color(0xFF272B33),
                            fontSize = 24.ssp(),
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(modifier = Modifier.height(16.sdp()))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(14.sdp()),
                            verticalArrangement = Arrangement.spacedBy(14.sdp())
                        ) {
                            displayTags.forEach { tagState ->
                                FullOrderRemarkChip(
                                    tagState = tagState,
                                    enabled = !submitting,
                                    onClick = {
                                        hasUserInteracted = true
                                        selectedOptions = if (tagState.selected) {
                                            selectedOptions - tagState.label
                                        } else {
                                            selectedOptions + tagState.label
                                        }
                                    }
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(28.sdp()))
                    }

                    Text(
                        text = stringResource(R.string.pos_custom_notes),
                        color = Color(0xFF272B33),
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(14.sdp()))

                    CoreManagedOutlinedTextField(
                        value = customRemark,
                        onValueChange = {
                            hasUserInteracted = true
                            customRemark = OrderProcessDescriptionPolicy.limitReasonInput(it)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        minHeightDp = 144f,
                        enabled = !submitting,
                        placeholder = { Text(stringResource(R.string.vip_input_remark_placeholder)) },
                        textStyle = CoreRemarkFieldStyle.textStyle().copy(color = CoreRemarkFieldStyle.textColor),
                        shape = CoreRemarkFieldStyle.shape(),
                        colors = CoreRemarkFieldStyle.outlinedColors()
                    )
                }

                Spacer(modifier = Modifier.height(24.sdp()))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel calls onDismiss directly with no submitting check. It is kept inert
                    // during a save only by enabled = !submitting.
                    DialogButton(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                        primary = false,
                        enabled = !submitting,
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    )
                    // Padding of 8 on each side of an empty Spacer gives a 16 sdp gap between the
                    // buttons.
                    Spacer(modifier = Modifier.padding(8.sdp()))
                    DialogButton(
                        text = if (submitting) {
                            stringResource(com.selvero.xyxpos.core.R.string.core_common_processing)
                        } else {
                            stringResource(com.selvero.xyxpos.core.R.string.core_common_confirm)
                        },
                        primary = true,
                        enabled = !submitting,
                        onClick = {
                            if (submitting) {
                                return@DialogButton
                            }
                            submitting = true
                            coroutineScope.launchIsolated {
                                try {
                                    // The call wraps onConfirm with a log message carrying
                                    // submissionContext and the final remark, plus a string
                                    // resource for the save failure notice. It returns a Result.
                                    val saved = orderActionWithNotice(
                                        context,
                                        "整单备注 $submissionContext remark=$finalRemark",
                                        R.string.pos_note_saving_failed
                                    ) {
                                        onConfirm(finalRemark)
                                    }
                                    // The dialog closes only when the Result succeeds with true. A
                                    // failure or a false result keeps it open so the user can
                                    // retry.
                                    if (saved.getOrDefault(false)) {
                                        onDismiss()
                                    }
                                } finally {
                                    // Runs on success, failure or cancellation, so the controls
                                    // are always enabled again. This happens even after onDismiss
                                    // has been called.
                                    submitting = false
                                }
                            }
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Draws one toggleable tag whose fill, border colour and width, and text colour all depend on
 * tagState.selected. The click is disabled while a save is running.
 */
@Composable
private fun FullOrderRemarkChip(
    tagState: OpenDeskRemarkTagUiState,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val background = if (tagState.selected) {
        Color(0xFFFFECDD)
    } else {
        Color(0xFFFFFFFF)
    }
    val border = if (tagState.selected) {
        Color(0xFFFF8A3D)
    } else {
        Color(0xFFE7EAF1)
    }
    // A selected chip gets a 2 sdp border and an unselected one gets 1 sdp, so selection shows in
    // stroke weight as well as colour.
    val borderWidth = if (tagState.selected) 2.sdp() else 1.sdp()
    val textColor = if (tagState.selected) {
        Color(0xFFFF6A00)
    } else {
        Color(0xFF596171)
    }

    // The clip comes before background so the fill follows the rounded corners. Padding comes
    // after clickable so the whole padded chip responds to taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.sdp()))
            .background(background)
            .border(
                width = borderWidth,
                color = border,
                shape = RoundedCornerShape(16.sdp())
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.sdp(), vertical = 14.sdp()),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = tagState.label,
            color = textColor,
            fontSize = 24.ssp(),
            fontWeight = FontWeight.Medium,
            lineHeight = 36.ssp()
        )
    }
}


/**
 * Converts the label set to a list for parseDishRemarkSelection and repacks its result as
 * (selected labels, custom text), the pair the dialog state expects.
 */
private fun parseFullOrderRemark(
    currentRemark: String,
    availableLabels: Set<String>,
    defaultRemark: String? = null
): Pair<Set<String>, String> {
    val selection = parseDishRemarkSelection(
        currentRemark,
        availableOptions = availableLabels.toList(),
        defaultOption = defaultRemark
    )
    return selection.selectedOptions to selection.customRemark
}

/**
 * Collects the selected labels into a set and passes every display label, in shop-note order, as
 * orderedLabels. For example, tags [A✓, B, C✓] with custom text "no ice" become set {A, C} with
 * order [A, B, C], and buildDishRemark joins them with the text.
 */
private fun buildFullOrderRemark(
    displayTags: List<OpenDeskRemarkTagUiState>,
    customRemark: String
): String {
    return buildDishRemark(
        selectedOptions = displayTags
            .filter { it.selected }
            .map { it.label }
            .toSet(),
        customRemark = customRemark,
        availableOptions = displayTags.map { it.label }
    )
}

/**
 * The preview draws only the theme with empty content, so the dialog itself does not appear in it.
 */
@Preview(showBackground = true, widthDp = 1280, heightDp = 800)
@Composable
private fun FullOrderRemarkDialogPreview() {
    OrderSystemTheme {
    }
}
