/*
 * Shows a modal editor for one dish's remark. It combines quick-note chips, taken from the shop's
 * single-item note configuration, with a free-text field. parseDishRemarkSelection splits the
 * incoming remark into chip selections and custom text, and buildDishRemark merges the user's
 * edits back on every recomposition. Confirming hands that merged string to
 * submitDishRemarkSafely. A shared submitting flag disables every input and the dismiss path until
 * the save coroutine ends, so the remark cannot change and the dialog cannot close mid-save.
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
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.data.shop.toDefaultShopNoteText
import com.selvero.xyxpos.core.data.shop.toShopNoteTexts
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.core.ui.widght.CoreRemarkFieldStyle
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.order.showOrderActionFailure

/**
 * currentRemark seeds the editor, and onSubmit is the optional suspend save step. onConfirm is
 * wired as the onSaved continuation of submitDishRemarkSafely. When onSubmit is null, the submit
 * step invokes nothing.
 */
@Composable
fun DishRemarkDialog(
    currentRemark: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    onSubmit: (suspend (String) -> Unit)? = null
) {
    // Captured here so the failure handlers, which run in a coroutine outside composition, can
    // resolve string resources.
    val context = LocalContext.current
    // Scope tied to this composition; the save coroutine is started from it through
    // launchIsolated.
    val coroutineScope = rememberCoroutineScope()
    // True from the confirm tap until the save coroutine's finally block; every interactive
    // element checks it.
    var submitting by remember { mutableStateOf(false) }
    // The outer dialog, the title close button and Cancel all share this one dismiss path, so even
    // a tap outside the dialog is ignored during a save.
    val dismiss = {
        if (!submitting) {
            onDismiss()
        }
    }
    // Collected from the shop-wide state flow, so the options recompute if the configuration
    // changes while the dialog is open.
    val shopNoteConfig by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    // Recomputed only when the config value changes; its order is the order in which the chips are
    // laid out.
    val noteOptions = remember(shopNoteConfig) {
        shopNoteConfig.toShopNoteTexts(ShopNoteType.SINGLE_ITEM_NOTE)
    }
    val defaultNotes = remember(shopNoteConfig) {
        shopNoteConfig.toDefaultShopNoteText(ShopNoteType.SINGLE_ITEM_NOTE)
    }
    // Parse result for the first composition, keyed on all three inputs so it reflects the latest
    // configuration.
    val initialSelection = remember(currentRemark, noteOptions, defaultNotes) {
        parseDishRemarkSelection(
            currentRemark = currentRemark,
            availableOptions = noteOptions,
            defaultOption = defaultNotes
        )
    }
    // Keyed only on currentRemark, so a config change keeps this state instead of recreating it;
    // the effect below re-seeds it while the user has not edited.
    var selectedOptions by remember(currentRemark) {
        mutableStateOf(initialSelection.selectedOptions)
    }
    var customRemark by remember(currentRemark) {
        mutableStateOf(initialSelection.customRemark)
    }
    // Starts false for each new currentRemark; once set, later config updates no longer overwrite
    // the chips or the text.
    var hasUserEdited by remember(currentRemark) { mutableStateOf(false) }

    // Runs on open and whenever the remark, options or defaults change; on open it only reassigns
    // the same parse result already used as the initial state.
    CoreLaunchedEffect(currentRemark, noteOptions, defaultNotes) {
        // Skipped after any chip toggle or keystroke, so an asynchronous config update never
        // discards what the user entered.
        if (!hasUserEdited) {
            val selection = parseDishRemarkSelection(
                currentRemark = currentRemark,
                availableOptions = noteOptions,
                defaultOption = defaultNotes
            )
            selectedOptions = selection.selectedOptions
            customRemark = selection.customRemark
        }
    }

    // Rebuilt from current state on each recomposition. The confirm lambda captures the value from
    // the latest composition, and that value stays stable during a save because inputs are
    // disabled.
    val mergedRemark = buildDishRemark(
        selectedOptions = selectedOptions,
        customRemark = customRemark,
        availableOptions = noteOptions
    )

    AutoSizeDialog(
        onDismiss = dismiss
    ) {
        // Semi-transparent dark scrim, width capped at 900, 18 corner radius and a plain white
        // panel.
        BaseDialog(
            onDismiss = dismiss,
            config = BaseDialogConfig(
                true,
                Color(0x66221D1F),
                maxWidthDp = 900f,
                cornerRadiusDp = 18f,
                background = DialogBackground.ColorBackground(Color.White)
            )
        ) {
            Column(
                modifier = Modifier.padding(32.sdp)
            ) {
                // 标题
                CoreDialogTitleRow(
                    title = { Text(text = stringResource(R.string.pos_dish_remark)) },
                    closeEnabled = !submitting,
                    onClose = dismiss
                )

                Spacer(Modifier.height(24.sdp))

                // When the shop defines no single-item notes, the header, chips and their spacing
                // are all omitted, leaving only the text field.
                if (noteOptions.isNotEmpty()) {
                    Text(
                        text = stringResource(R.string.pos_quick_notes),
                        fontSize = 22.ssp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF364153)
                    )
                    Spacer(Modifier.height(12.sdp))
                    // Wraps chips onto new lines, with a 12 sdp gap both between chips and between
                    // rows.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.sdp),
                        verticalArrangement = Arrangement.spacedBy(12.sdp)
                    ) {
                        noteOptions.forEach { option ->
                            val selected = option in selectedOptions
                            // Chips take no enabled parameter, so the submitting guard sits inside
                            // onClick instead.
                            DishRemarkOptionChip(
                                label = option,
                                selected = selected,
                                onClick = {
                                    if (!submitting) {
                                        hasUserEdited = true
                                        // Membership is checked against the current state rather
                                        // than the captured selected value, so each tap flips
                                        // whatever is selected now.
                                        selectedOptions = if (option in selectedOptions) {
                                            selectedOptions - option
                                        } else {
                                            selectedOptions + option
                                        }
                                    }
                                }
                            )
                        }
                    }
                    Spacer(Modifier.height(20.sdp))
                }

                // Each change passes through limitReasonInput before being stored, so over-long
                // typed or pasted text is cut at entry rather than at save.
                CoreManagedOutlinedTextField(
                    value = customRemark,
                    onValueChange = {
                        hasUserEdited = true
                        customRemark = OrderProcessDescriptionPolicy.limitReasonInput(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    minHeightDp = 144f,
                    enabled = !submitting,
                    textStyle = CoreRemarkFieldStyle.textStyle().copy(
                        color = CoreRemarkFieldStyle.textColor
                    ),
                    placeholder = { Text(text = stringResource(R.string.pos_dish_remark_placeholder)) },
                    shape = CoreRemarkFieldStyle.shape(),
                    colors = CoreRemarkFieldStyle.outlinedColors(),
                )

                Spacer(Modifier.height(24.sdp))

                // 按钮
                Row(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Both buttons take weight 1f and split the row width left after the spacer
                    // evenly.
                    DialogButton(
                        text = stringResource(CoreR.string.core_common_cancel),
                        primary = false,
                        modifier = Modifier.weight(1f),
                        enabled = !submitting,
                        onClick = dismiss
                    )
                    // Padding on an empty Spacer gives it 8 sdp on each side, which makes a 16 sdp
                    // gap between the two buttons.
                    Spacer(Modifier.padding(8.sdp))
                    DialogButton(
                        text = stringResource(CoreR.string.core_common_confirm),
                        primary = true,
                        modifier = Modifier.weight(1f),
                        enabled = !submitting,
                        onClick = {
                            if (!submitting) {
                                // The flag is set before launching, and the handler itself checks
                                // it. A second tap that lands before recomposition disables the
                                // button is therefore ignored, so no duplicate save starts.
                                submitting = true
                                coroutineScope.launchIsolated {
                                    try {
                                        // submit calls onSubmit with the merged remark when one
                                        // was supplied. onSaved and onFailure are the success and
                                        // error continuations handed to submitDishRemarkSafely.
                                        submitDishRemarkSafely(
                                            submit = { onSubmit?.invoke(mergedRemark) },
                                            onSaved = { onConfirm(mergedRemark) },
                                            onFailure = { error ->
                                                if (isDishRemarkPermissionDenied(error)) {
                                                    // 权限不足：复用授权提示文案
                                                    CoreLogger.e(
                                                        tag = "DishRemark",
                                                        message = "菜品备注保存失败 remark=$mergedRemark",
                                                        throwable = error
                                                    )
                                                    // Shows the shared no-permission text as a prominent
                                                    // error rather than a save-failed message.
                                                    CoreProminentNoticeManager.showError(
                                                        context.getString(
                                                            CoreR.string.core_authorization_this_account_has_no_permission
                                                        )
                                                    )
                                                } else {
                                                    // Every failure that is not a permission denial gets
                                                    // the generic save-failed string, with the remark
                                                    // included in the action-context text.
                                                    showOrderActionFailure(
                                                        context = context,
                                                        actionContext = "菜品备注 remark=$mergedRemark",
                                                        failureMessage = R.string.pos_save_failed_please_try_again,
                                                        failure = error
                                                    )
                                                }
                                            }
                                        )
                                    } finally {
                                        // 无论成功或失败都复位提交状态，避免弹窗锁死。
                                        submitting = false
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Renders one quick-note option as a rounded, tappable box. When selected, its fill, border and
 * text turn orange; otherwise it stays white with a grey border and dark text.
 */
@Composable
private fun DishRemarkOptionChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(12.sdp)
    val bg = if (selected) Color(0xFFFFF4ED) else Color.White
    val borderColor = if (selected) Color(0xFFFF5C00) else Color(0xFFD7DBE2)
    val textColor = if (selected) Color(0xFFFF5C00) else Color(0xFF364153)
    // clickable is applied before padding, so the whole chip, inner padding included, is the tap
    // target. defaultMinSize keeps every chip at least 68 sdp tall, even for one short line.
    Box(
        modifier = Modifier
            .defaultMinSize(minHeight = 68.sdp)
            .background(bg, shape)
            .border(1.sdp, borderColor, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.sdp, vertical = 10.sdp),
        contentAlignment = Alignment.Center
    ) {
        // Starts at 22 ssp and may shrink toward the smaller minimum to fit. Unlimited maxLines
        // with Clip lets long labels wrap instead of being ellipsized.
        CoreAutoSizeText(
            text = label,
            color = textColor,
            maxFontSize = 22.ssp,
            minFontSize = 18.sspAtLeast(8f),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            minLines = 1,
            maxLines = Int.MAX_VALUE,
            overflow = TextOverflow.Clip
        )
    }
}

/**
 * Renders the dialog with a sample remark and no onSubmit, so confirming runs no save step.
 */
@Composable
private fun DishRemarkDialogPreview() {
    OrderSystemTheme {
        DishRemarkDialog(
            currentRemark = "少冰",
            onDismiss = {},
            onConfirm = {}
        )
    }
}
