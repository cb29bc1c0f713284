/*
 * Shows a white modal dialog that offers two actions on a goods row, edit and delete, as a pair of
 * equal pill buttons. A button tap only forwards to the caller's onModify or onDelete callback and
 * does not close the dialog. Back press, the scaffold's close control and an outside tap all route
 * to onDismiss, so the caller owns the shown state and must hide the dialog after handling either
 * action.
 */
package com.selvero.xyxpos.pos.goods

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

@Composable
fun GoodsManageRowActionDialog(
    onModify: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Routes the system back press to the same onDismiss the dialog uses, so every way out takes
    // one path.
    BackHandler(onBack = onDismiss)
    // A fixed 820 dp width with an outside-tap dismiss; that tap also goes to onDismiss.
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            dismissOnClickOutside = true,
            widthDp = 820f,
            cornerRadiusDp = 20f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        // The buttons sit in the actions slot and the content lambda is empty, so the title and
        // the button row make up the whole dialog.
        CoreDialogScaffold(
            title = stringResource(R.string.pos_actions),
            onClose = onDismiss,
            showDivider = false,
            horizontalPadding = 48.sdp,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(24.sdp()),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both boxes take weight 1f, so each gets half of the row width left after the
                    // 24 sdp gap. The corner radius of 44 is half the minimum height of 88, which
                    // gives round ends at that height. Clip comes before background and clickable
                    // so the fill and the touch ripple both follow the pill shape. Padding comes
                    // after clickable, so the padded edge is tappable too.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 88.sdp())
                            .clip(RoundedCornerShape(44.sdp()))
                            .background(Color(0xFFF8F9FD))
                            .clickable(onClick = onModify)
                            .padding(horizontal = 16.sdp(), vertical = 12.sdp()),
                        contentAlignment = Alignment.Center,
                    ) {
                        CoreActionButtonText(
                            text = stringResource(R.string.pos_edit_2),
                            color = Color(0xFF19191C),
                            fontSize = 24.ssp(),
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // Built the same way as the edit button, but with an orange fill and white
                    // text to mark the delete action.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 88.sdp())
                            .clip(RoundedCornerShape(44.sdp()))
                            .background(Color(0xFFFF5C00))
                            .clickable(onClick = onDelete)
                            .padding(horizontal = 16.sdp(), vertical = 12.sdp()),
                        contentAlignment = Alignment.Center,
                    ) {
                        CoreActionButtonText(
                            text = stringResource(com.selvero.xyxpos.corebase.R.string.core_base_delete),
                            color = Color.White,
                            fontSize = 24.ssp(),
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            },
        ) {}
    }
}

@Preview
@Composable
private fun GoodsManageRowActionDialogPreview() {
    // Wraps the dialog in the app theme with no-op callbacks, so it renders in the preview without
    // any caller state.
    OrderSystemTheme {
        GoodsManageRowActionDialog(
            onModify = {},
            onDelete = {},
            onDismiss = {},
        )
    }

}
