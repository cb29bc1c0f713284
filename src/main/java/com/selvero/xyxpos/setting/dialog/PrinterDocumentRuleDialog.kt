/*
 * Shows a dialog for setting how many copies to print for each document type. The rules are copied
 * into a local state list, and the plus and minus buttons change that list in place. Changes only
 * reach the caller when onConfirm receives a snapshot of the list, so dismissing discards them.
 * Rows are emitted through itemsIndexed inside the PrinterDetailDialog content lambda, and each
 * row reuses the private QuantityActionButton.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.toSettingLabel
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState

@Composable
fun PrinterDocumentRuleDialog(
    rules: List<PrinterDocumentRuleEditorUiState>,
    onDismiss: () -> Unit,
    onConfirm: (List<PrinterDocumentRuleEditorUiState>) -> Unit,
    onAction: (() -> Unit)? = null
) {
    // The list is rebuilt whenever the caller passes a different rules list, which throws away any
    // unconfirmed edits. Copying into mutableStateListOf keeps the caller's list untouched and
    // makes index assignments trigger recomposition.
    val editableRules = remember(rules) { mutableStateListOf<PrinterDocumentRuleEditorUiState>().apply { addAll(rules) } }

    PrinterDetailDialog(
        title = stringResource(R.string.setting_ui_documents_copies),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(editableRules.toList()) },
        onBack = onAction
    ) {
        // Rows are keyed by document type name, so each documentType may appear only once; lazy
        // lists reject duplicate keys.
        itemsIndexed(
            items = editableRules,
            key = { _, rule -> rule.documentType.name },
            contentType = { _, _ -> "document_copies" }
        ) { index, rule ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 76.sdp)
                    .background(
                        color = Color.White,
                        shape = RoundedCornerShape(8.sdp)
                    )
                    .padding(horizontal = 24.sdp, vertical = 10.sdp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) lets the label take all leftover width, which pushes the counter and
                // buttons to the right edge.
                Text(
                    text = rule.documentType.toSettingLabel(),
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 12.sdp),
                    color = Color(0xFF495160),
                    fontSize = 23.ssp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 34.5f.ssp
                )

                // Minus is disabled at one copy, so copies cannot drop below 1 here; for example,
                // 2 becomes 1 and the button then turns off.
                QuantityActionButton(
                    isPlus = false,
                    enabled = rule.copies > 1
                ) {
                    // The rule is replaced by a copy at its index rather than mutated, which is
                    // what notifies the state list; coerceAtLeast(1) also guards against going
                    // below one.
                    editableRules[index] = rule.copy(copies = (rule.copies - 1).coerceAtLeast(1))
                }
                Text(
                    modifier = Modifier.widthIn(min = 72.sdp),
                    text = rule.copies.toString(),
                    color = Color(0xFF303846),
                    fontSize = 22.ssp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 33.ssp
                )
                // Plus is always enabled and sets no upper limit on copies.
                QuantityActionButton(
                    isPlus = true,
                    enabled = true
                ) {
                    editableRules[index] = rule.copy(copies = rule.copies + 1)
                }
            }
        }
    }
}

/**
 * Draws a round plus or minus button. The outer Box sized with sdpAtLeast(44f) is the clickable
 * area, and the inner 44.sdp circle is only drawn. enabled changes clickability but not colours,
 * and isPlus picks both the icon and the colour pair.
 */
@Composable
private fun QuantityActionButton(
    isPlus: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(44.sdpAtLeast(44f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(44.sdp)
                .background(
                    color = if (isPlus) Color(0xFFFF5C00) else Color(0xFFFFF1E8),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                modifier = Modifier.size(21.sdp),
                imageVector = if (isPlus) Icons.Filled.Add else Icons.Filled.Remove,
                contentDescription = null,
                tint = if (isPlus) Color(0xFFFFFFFF) else Color(0xFFFF5C00)
            )
        }
    }
}
