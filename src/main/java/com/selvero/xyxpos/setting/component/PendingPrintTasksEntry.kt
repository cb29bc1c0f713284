/*
 * Shows a tappable settings entry that opens the pending print tasks dialog.
 * PendingPrintTasksEntry keeps a remembered boolean that the button sets to true. While the
 * boolean is true the dialog is composed, and the dialog's onDismiss sets it back to false so the
 * next recomposition drops the dialog. PendingPrintTasksButton holds no state and only draws the
 * label and forwards taps.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.dialog.PendingPrintTasksDialog

@Composable
fun PendingPrintTasksEntry() {
    // Plain remember keeps the flag across recompositions only, so the flag starts false again
    // whenever this entry re-enters composition.
    var showDialog by remember {
        mutableStateOf(false)
    }
    PendingPrintTasksButton(
        onClick = {
            showDialog = true
        }
    )
    // The button stays composed while the dialog is open, and a second tap only sets the flag to
    // true again.
    if (showDialog) {
        PendingPrintTasksDialog(
            onDismiss = {
                showDialog = false
            }
        )
    }
}

@Composable
private fun PendingPrintTasksButton(onClick: () -> Unit) {
    // clickable comes before padding, so taps on the horizontal padding also reach onClick.
    Box(
        modifier = Modifier
            .heightIn(min = 44.sdpAtLeast(44f))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.sdp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.setting_pending_prints),
            color = Color(0xFFFF5C00),
            fontSize = 20.ssp,
        )
    }
}

@Preview
@Composable
private fun PendingPrintTasksButtonPreview() {
    PendingPrintTasksButton(onClick = {})
}
