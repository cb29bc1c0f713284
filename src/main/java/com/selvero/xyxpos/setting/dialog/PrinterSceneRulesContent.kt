/*
 * Renders the printer-purpose settings panel as two cards, one for the front desk cashier and one
 * for the kitchen, each with an output title, summary lines and a checkbox. The panel holds no
 * state of its own. Every tap builds a copy of PrinterConfigDialogUiState and passes it to
 * onUiStateChange, so nothing on screen changes until the caller feeds that state back in. Tapping
 * a card's text column opens an editor by setting the overlay field. Tapping its checkbox flips
 * that scene's enabled flag, but never in a way that leaves both scenes disabled.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.toSettingLabel
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogOverlay
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState

/**
 * Palette shared by the section titles, the edit label, the summary lines, the enabled-card border
 * and the checked checkbox.
 */
private val PrinterPurposeOrange = Color(0xFFFF5C00)
private val PrinterPurposeOrangeSoft = Color(0xFFFFB889)
private val PrinterPurposePrimary = Color(0xFF3E4653)
private val PrinterPurposeSecondary = Color(0xFF727B89)
private val PrinterPurposeMuted = Color(0xFF9BA2AE)

/**
 * Stacks the cashier card above the kitchen card, 24 sdp apart, and turns each card's callbacks
 * into new copies of the whole dialog state.
 */
@Composable
fun PrinterSceneRulesContent(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(24.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        // Cashier card: the area line always shows the "all" string, and with extra set to null it
        // has only two summary lines. In the toggle, if the cashier is on and the kitchen is off,
        // the tap returns with no state change. If both are on, only frontDeskScene.enabled
        // becomes false. Edit opens the DocumentRules overlay for CASHIER.
        PrinterPurposeSection(
            title = stringResource(R.string.setting_ui_front_desk_cashier),
            output = stringResource(R.string.setting_ui_cashier_output),
            state = uiState.frontDeskScene,
            area = stringResource(R.string.setting_ui_print_area_format, stringResource(R.string.setting_ui_all)),
            documents = stringResource(R.string.setting_ui_print_documents_format, uiState.frontDeskScene.documentRules.toPurposeSummary()),
            extra = null,
            onToggle = {
                // At least one scene must stay enabled
                if (uiState.frontDeskScene.enabled && !uiState.kitchenScene.enabled) return@PrinterPurposeSection
                onUiStateChange(
                    uiState.copy(
                        frontDeskScene = uiState.frontDeskScene.copy(enabled = !uiState.frontDeskScene.enabled)
                    )
                )
            },
            onEdit = {
                onUiStateChange(uiState.copy(overlay = PrinterConfigDialogOverlay.DocumentRules(PrinterSceneType.CASHIER)))
            }
        )
        // Kitchen card: the area line uses the outlet format, and a third line shows the dispatch
        // policy label. Edit opens the KitchenConfig overlay rather than the document-rules
        // overlay. Its toggle guard mirrors the cashier's, with the two scenes swapped.
        PrinterPurposeSection(
            title = stringResource(R.string.setting_ui_kitchen),
            output = stringResource(R.string.setting_ui_kitchen_output),
            state = uiState.kitchenScene,
            area = stringResource(R.string.setting_ui_print_outlet_format, stringResource(R.string.setting_ui_all)),
            documents = stringResource(R.string.setting_ui_print_documents_format, uiState.kitchenScene.documentRules.toPurposeSummary()),
            extra = stringResource(
                R.string.setting_ui_print_policy_format,
                uiState.kitchenScene.dispatchPolicy.toSettingLabel()
            ),
            onToggle = {
                // At least one scene must stay enabled
                if (uiState.kitchenScene.enabled && !uiState.frontDeskScene.enabled) return@PrinterPurposeSection
                onUiStateChange(
                    uiState.copy(
                        kitchenScene = uiState.kitchenScene.copy(enabled = !uiState.kitchenScene.enabled)
                    )
                )
            },
            onEdit = {
                onUiStateChange(uiState.copy(overlay = PrinterConfigDialogOverlay.KitchenConfig))
            }
        )
    }
}

/**
 * Draws one titled card from strings the caller has already resolved. It reads only state.enabled,
 * which drives both the border and the checkbox.
 */
@Composable
private fun PrinterPurposeSection(
    title: String,
    output: String,
    state: PrinterSceneEditorUiState,
    area: String,
    documents: String,
    extra: String?,
    onToggle: () -> Unit,
    onEdit: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = PrinterPurposeSecondary,
            fontSize = 24.ssp(),
            fontWeight = FontWeight.Medium
        )
        // The border is always drawn 2 sdp wide, orange when enabled and transparent otherwise, so
        // toggling changes only its colour. The card is at least 158 sdp tall and grows if its
        // content needs more.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 158.sdp())
                .background(Color.White, RoundedCornerShape(8.sdp()))
                .border(
                    width = 2.sdp(),
                    color = if (state.enabled) PrinterPurposeOrangeSoft else Color.Transparent,
                    shape = RoundedCornerShape(8.sdp())
                )
                .padding(horizontal = 28.sdp(), vertical = 20.sdp()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(24.sdp())
        ) {
            // weight(1f) gives this column all the width the checkbox leaves, so the checkbox
            // keeps its fixed size. The whole column is the onEdit tap target, so the "edit" text
            // is a label, not a separate button.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onEdit),
                verticalArrangement = Arrangement.spacedBy(7.sdp()),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(18.sdp())
                ) {
                    Text(
                        text = output,
                        color = PrinterPurposePrimary,
                        fontSize = 26.ssp(),
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(R.string.setting_ui_edit),
                        color = PrinterPurposeOrange,
                        fontSize = 21.ssp(),
                        fontWeight = FontWeight.Medium
                    )
                }
                PurposeSummaryText(area, PrinterPurposeSecondary)
                PurposeSummaryText(documents, PrinterPurposeMuted)
                // The third summary line is added only when extra is non-null, which here means
                // the kitchen card.
                extra?.let { PurposeSummaryText(it, PrinterPurposeMuted) }
            }
            PrinterPurposeCheckbox(
                checked = state.enabled,
                onClick = onToggle
            )
        }
    }
}

/**
 * Each summary is cut to one line with an ellipsis, so a long document list cannot make the card
 * taller.
 */
@Composable
private fun PurposeSummaryText(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontSize = 19.ssp(),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Custom 36 sdp checkbox. When checked it has an orange fill and orange border. When unchecked it
 * has a white fill and a grey border.
 */
@Composable
private fun PrinterPurposeCheckbox(
    checked: Boolean,
    onClick: () -> Unit
) {
    val borderColor = if (checked) PrinterPurposeOrange else Color(0xFFCFD4DC)

    Box(
        modifier = Modifier
            .size(36.sdp())
            .background(
                if (checked) PrinterPurposeOrange else Color.White,
                RoundedCornerShape(5.sdp())
            )
            .border(2.sdp(), borderColor, RoundedCornerShape(5.sdp()))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The check mark is drawn only when checked. It is white on the orange fill and has a null
        // content description.
        if (checked) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(24.sdp()),
                tint = Color.White
            )
        }
    }
}

/**
 * Builds the documents summary as "label*copies" items joined by " / ". Copies below 1 are shown
 * as 1, so rules with 2 and 0 copies give "A*2 / B*1". An empty rule list gives an empty string.
 */
@Composable
private fun List<PrinterDocumentRuleEditorUiState>.toPurposeSummary(): String {
    return map { rule ->
        "${rule.documentType.toSettingLabel()}*${rule.copies.coerceAtLeast(1)}"
    }.joinToString(" / ")
}

@Preview
@Composable
private fun PrinterSceneRulesContentPreview() {
    OrderSystemTheme {

    }
}
