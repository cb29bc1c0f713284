/*
 * Shows the kitchen printer output settings as a summary dialog built over a local draft copy of
 * the scene. Tapping a summary row hides the summary and opens one of three detail dialogs in its
 * place. A detail dialog's confirm copies its result into the draft and returns to the summary.
 * Only the summary's confirm passes the draft to onConfirm. Dismissing the summary calls onDismiss
 * and never hands the draft out. Shop stalls are loaded once in the background to name the
 * selected stalls and to fill the stall picker.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.toSettingLabel
import com.selvero.xyxpos.setting.bean.printer.KitchenConfigDetail
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PrinterKitchenConfigDialog(
    scene: PrinterSceneEditorUiState,
    onDismiss: () -> Unit,
    onConfirm: (PrinterSceneEditorUiState) -> Unit,
) {
    // The draft is keyed on scene, so a new scene from the caller resets it and drops any
    // unconfirmed edits.
    var draft by remember(scene) { mutableStateOf(scene) }
    // Null means the summary is shown; a non-null value picks which detail dialog replaces it,
    // since the summary is drawn only while this is null.
    var detail by remember { mutableStateOf<KitchenConfigDetail?>(null) }
    // Starts empty, so until the load finishes the stall names read as an empty string and the
    // picker gets no stalls.
    var stalls by remember { mutableStateOf<List<ShopStallEntity>>(emptyList()) }
    val inspectionMode = LocalInspectionMode.current

    CoreLaunchedEffect(Unit) {
        // In previews no loading happens and the stall list stays empty.
        if (inspectionMode) return@CoreLaunchedEffect
        runCatching {
            withContext(Dispatchers.IO) {
                // Only stalls of the current shop; the result is rejected if the shop scope changed while loading.
                val token = ShopDataScope.captureToken()
                // Only records with a positive id whose deptId matches the captured shop are kept;
                // with shopId 5, a record with deptId 5 and id 0 is dropped.
                val records = ShopInfoManager.loadShopStalls().filter { it.deptId == token.shopId && it.id > 0L }
                ShopDataScope.requireUnchanged(token)
                records
            }
        }.onFailure {
            // Cancellation is rethrown so it still reaches the coroutine; any other failure is
            // ignored and the stall list keeps its previous value.
            if (it is CancellationException) throw it
        }.onSuccess {
            stalls = it
        }
    }

    if (detail == null) {
        PrinterDetailDialog(
            title = stringResource(R.string.setting_ui_kitchen_output_config),
            onDismiss = onDismiss,
            onConfirm = { onConfirm(draft) },
            itemSpacing = 20,
        ) {
            item(key = "stalls") {
                KitchenConfigSummaryRow(
                    title = stringResource(R.string.setting_printer_stall_selection),
                    value = if (draft.printItemsMode == PrinterKitchenPrintItemsMode.ALL) {
                        stringResource(com.selvero.xyxpos.core.R.string.core_common_all_stations)
                    } else {
                        // Names follow the loaded list's order, not the selection's, and ids
                        // missing from that list are skipped; stalls A(1), B(2), C(3) with
                        // selection {3, 1} give "A / C".
                        stalls.filter { draft.selectedStallIds.contains(it.id) }.joinToString(" / ") { it.name.orEmpty() }
                    },
                    expanded = true,
                    onClick = { detail = KitchenConfigDetail.Stalls },
                )
            }
            item(key = "documents") {
                KitchenConfigSummaryRow(
                    title = stringResource(R.string.setting_ui_documents_copies),
                    value = stringResource(R.string.setting_printer_configured_document_types, draft.documentRules.size),
                    onClick = { detail = KitchenConfigDetail.Documents },
                )
            }
            item(key = "policy") {
                KitchenConfigSummaryRow(
                    title = stringResource(R.string.setting_ui_print_policy),
                    value = draft.dispatchPolicy.toSettingLabel(),
                    onClick = { detail = KitchenConfigDetail.Policy },
                )
            }
        }
    }

    // Every detail branch sets detail back to null on dismiss or confirm, which brings the summary
    // back. Confirm first replaces the matching draft fields through copy.
    when (detail) {
        KitchenConfigDetail.Stalls -> PrinterStallSelectionDialog(
            stalls = stalls,
            initialMode = draft.printItemsMode,
            initialIds = draft.selectedStallIds,
            onDismiss = { detail = null },
            onConfirm = { mode, selectedIds ->
                draft = draft.copy(printItemsMode = mode, selectedStallIds = selectedIds)
                detail = null
            },
        )

        KitchenConfigDetail.Documents -> PrinterDocumentRuleDialog(
            rules = draft.documentRules,
            onDismiss = { detail = null },
            onConfirm = { rules ->
                draft = draft.copy(documentRules = rules)
                detail = null
            },
            onAction = { detail = null },
        )

        KitchenConfigDetail.Policy -> PrinterPrintPolicyDialog(
            selectedPolicy = draft.dispatchPolicy,
            onDismiss = { detail = null },
            onConfirm = { policy ->
                draft = draft.copy(dispatchPolicy = policy)
                detail = null
            },
            onExtra = { detail = null },
        )

        // While the summary is shown, no detail dialog is drawn.
        null -> Unit
    }
}

/**
 * Draws one tappable summary row. The title takes 40% of the width and the right-aligned value
 * 60%, followed by a chevron.
 */
@Composable
private fun KitchenConfigSummaryRow(
    title: String,
    value: String,
    expanded: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 82.sdp)
            .background(Color.White, RoundedCornerShape(7.sdp))
            .clickable(onClick = onClick)
            .padding(horizontal = 24.sdp, vertical = 12.sdp),
        horizontalArrangement = Arrangement.spacedBy(12.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(0.40f),
            color = Color(0xFF555D6A),
            fontSize = 26.ssp,
            fontWeight = FontWeight.Medium,
            lineHeight = 39.ssp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.60f),
            color = Color(0xFF343B47),
            fontSize = 23.ssp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            lineHeight = 34.5f.ssp,
        )
        Icon(
            painter = painterResource(
                if (expanded) R.drawable.ic_setting_chevron_down else R.drawable.ic_setting_chevron_right,
            ),
            contentDescription = null,
            modifier = Modifier.size(24.sdp),
            tint = Color(0xFF8C94A2),
        )
    }
}
