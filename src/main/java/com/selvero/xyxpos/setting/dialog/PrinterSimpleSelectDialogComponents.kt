/*
 * Builds a printer selection dialog from two composables: a layout that puts a list of options
 * inside the shared dialog scaffold with cancel and confirm buttons, and a row that draws one
 * option with a radio indicator. The caller supplies the rows through the LazyListScope content
 * lambda. It also owns the selected value, because rows only report clicks and the layout only
 * forwards dismiss and confirm.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold

/**
 * Closing the scaffold and pressing cancel both call onDismiss, so the two exits behave the same.
 * Only confirm calls onConfirm.
 */
@Composable
internal fun PrinterSimpleSelectDialogLayout(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    CoreDialogScaffold(
        title = title,
        onClose = onDismiss,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight(1f), so they split the row width equally after the 16
                // sdp gap.
                PrinterDialogOutlineButton(
                    text = stringResource(R.string.core_common_cancel),
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                )
                PrinterDialogPrimaryButton(
                    text = stringResource(R.string.core_common_confirm),
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                )
            }
        },
    ) {
        // The max height caps the list, so options beyond 420 sdp of content scroll inside the
        // list instead of growing the dialog.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.sdp()),
            verticalArrangement = Arrangement.spacedBy(12.sdp()),
            content = content,
        )
    }
}

@Composable
internal fun PrinterSingleChoiceRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after clickable in the chain, so the padded area is part of the click target,
    // and the grey background fills it too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 60.sdpAtLeast(44.dp))
            .background(Color(0xFFF7F7F8), RoundedCornerShape(16.sdp()))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.sdp(), vertical = 14.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator gets the same onClick as the row, so tapping either one fires a single
        // callback for this option.
        CoreDialogRadioIndicator(
            selected = selected,
            onClick = onClick,
        )
        // The title takes the remaining width with weight(1f), which keeps the selected badge
        // pinned to the end of the row.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.sdp()),
            color = Color(0xFF111827),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Medium,
        )
        // The badge appears only on the selected row. Which row that is depends entirely on the
        // caller's selected flag.
        if (selected) {
            Text(
                text = stringResource(R.string.core_common_selected),
                modifier = Modifier
                    .padding(start = 12.sdp())
                    .background(Color(0xFFFFEAD9), CircleShape)
                    .padding(horizontal = 8.sdp(), vertical = 2.sdp()),
                color = Color(0xFFFF6A00),
                fontSize = 16.ssp(),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
