/*
 * Shows a dialog where the user picks how many product columns appear per row and whether pictures
 * are shown. Both choices live in local Compose state, seeded from initialPreference. A new
 * ProductListDisplayPreference goes to onConfirm only when save is tapped. The two selection grids
 * write into the state holders, and the save handler reads them at click time. Cancel and
 * dismissal call onDismiss and pass nothing back. The private helpers supply the section heading,
 * the pill-shaped option and the footer button used by the dialog.
 */
package com.selvero.xyxpos.pos.productdisplay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R.string as CoreString
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

@Suppress("FunctionName")
@Composable
fun ProductListDisplaySettingDialog(
    initialPreference: ProductListDisplayPreference,
    onDismiss: () -> Unit,
    onConfirm: (ProductListDisplayPreference) -> Unit
) {
    // Portrait windows offer fewer columns; the stored value is clamped to the allowed maximum.
    val maxColumns = if (isPortraitWindow()) 2 else 8
    // Keyed on maxColumns as well as initialPreference, so a rotation that changes the maximum
    // rebuilds and re-clamps the choice. For example, a stored 5 becomes 2 in portrait. This also
    // drops any column pick the user made before rotating.
    val selectedColumns = remember(initialPreference, maxColumns) {
        mutableStateOf(initialPreference.columns.coerceAtMost(maxColumns))
    }
    // Keyed only on initialPreference, so the picture choice survives an orientation change,
    // unlike the column choice.
    val showImage = remember(initialPreference) {
        mutableStateOf(initialPreference.showImage)
    }

    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            maxWidthDp = 620f,
            cornerRadiusDp = 18f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        CoreDialogScaffold(
            title = stringResource(id = R.string.pos_dishes_list_display),
            onClose = onDismiss,
            showCloseButton = false,
            horizontalPadding = 28.dp,
            contentSpacing = 22.dp,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel reuses onDismiss, the same path as dismissing the dialog, so no
                    // preference is emitted.
                    DialogActionButton(
                        text = stringResource(id = CoreString.core_common_cancel),
                        primary = false,
                        onClick = onDismiss
                    )
                    Spacer(modifier = Modifier.width(12.sdp()))
                    // Save only calls onConfirm. Closing the dialog afterwards is left to the
                    // caller.
                    DialogActionButton(
                        text = stringResource(id = CoreString.core_common_save),
                        primary = true,
                        onClick = remember(onConfirm, selectedColumns, showImage) {
                            {
                                // The lambda holds the state objects rather than their values, so
                                // it submits whatever is selected at the moment of the click, not
                                // what was selected when it was composed.
                                onConfirm(
                                    ProductListDisplayPreference(
                                        columns = selectedColumns.value,
                                        showImage = showImage.value
                                    )
                                )
                            }
                        }
                    )
                }
            }
        ) {
            // Options run from 1 to maxColumns and share one row of equal cells: eight pills in
            // landscape, two in portrait.
            SettingBlock(title = stringResource(id = R.string.pos_items_per_row)) {
                CoreEqualWidthSelectionGrid(
                    items = (1..maxColumns).toList(),
                    columns = maxColumns,
                    horizontalSpacing = 10.sdp(),
                ) { value, modifier ->
                    SelectablePill(
                        text = value.toString(),
                        selected = selectedColumns.value == value,
                        modifier = modifier,
                        onClick = remember(selectedColumns, value) {
                            {
                                // Writing the state recomposes the grid, so only the pill whose
                                // value matches is drawn as selected.
                                selectedColumns.value = value
                            }
                        }
                    )
                }
            }

            // Each item pairs the Boolean stored into showImage with its label, and the item
            // lambda destructures that pair.
            SettingBlock(title = stringResource(id = R.string.pos_picture_mode)) {
                CoreEqualWidthSelectionGrid(
                    items = listOf(
                        true to stringResource(id = R.string.pos_pictures),
                        false to stringResource(id = R.string.pos_no_picture)
                    ),
                    columns = 2,
                ) { (value, label), modifier ->
                    SelectablePill(
                        text = label,
                        selected = showImage.value == value,
                        modifier = modifier,
                        onClick = remember(showImage, value) {
                            {
                                showImage.value = value
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Stacks a section heading above its content with fixed spacing, so both settings sections look
 * the same.
 */
@Composable
private fun SettingBlock(
    title: String,
    content: @Composable () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = Color(0xFF4D5360),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Medium
        )
        content()
    }
}

/**
 * Selection is shown only through colour: orange fill tint, border and text when selected, white
 * with grey border otherwise. The caller's modifier comes first, so the grid's equal-width sizing
 * is kept before the fixed height and click handling are added.
 */
@Composable
private fun SelectablePill(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Surface(
        modifier = modifier
            .height(56.sdp())
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(999.sdp()),
        color = if (selected) Color(0xFFFFF1E8) else Color.White,
        border = BorderStroke(
            width = 1.sdp(),
            color = if (selected) Color(0xFFFF5C00) else Color(0xFFE4E4E4)
        )
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // A minimum font size is passed alongside the 24 size, floored at 8 by sspAtLeast, for
            // labels that are long relative to narrow cells.
            CoreEqualWidthSelectionText(
                text = text,
                modifier = Modifier.padding(horizontal = 12.sdp()),
                color = if (selected) Color(0xFFFF5C00) else Color(0xFF19191C),
                fontSize = 24.ssp(),
                minFontSize = 18.sspAtLeast(8f),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Footer button whose look depends on primary: primary uses the filled container colours,
 * secondary uses the secondary container with an outline.
 */
@Composable
private fun DialogActionButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = CoreButtonTokens.pillShape,
        color = if (primary) CoreButtonTokens.primaryContainer else CoreButtonTokens.secondaryContainer,
        border = if (primary) {
            // Only the secondary button gets a border, drawn in the outline token at one scaled
            // dp.
            null
        } else {
            BorderStroke(1.sdp(), CoreButtonTokens.outline)
        }
    ) {
        // softWrap is off so the label stays on one line inside the pill.
        CoreActionButtonText(
            text = text,
            modifier = Modifier.padding(horizontal = 28.sdp(), vertical = 12.sdp()),
            color = if (primary) CoreButtonTokens.primaryContent else CoreButtonTokens.secondaryContent,
            fontWeight = FontWeight.Medium,
            softWrap = false
        )
    }
}

@Preview(device = Devices.PIXEL_C)
@Composable
private fun ProductListDisplaySettingDialogPreview() {
    OrderSystemTheme {
        // Starts from five columns with pictures on. Five stays unclamped only when the preview
        // window is not portrait; in portrait it shows as 2.
        ProductListDisplaySettingDialog(
            initialPreference = ProductListDisplayPreference(columns = 5, showImage = true),
            onDismiss = {},
            onConfirm = {}
        )
    }
}
