/*
 * Shows a kitchen-display notice about a changed order as a modal dialog: a title picked by the
 * notice's action, the table name with an action label, the new table for a move, a scrollable
 * list of the affected items and a confirm button. Nothing is kept in state here. The caller owns
 * the notice and decides when to drop the dialog, and every close path goes through the single
 * onDismiss callback.
 */
package com.selvero.xyxpos.kds.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.core.kds.KdsNoticeText
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

import java.math.BigDecimal

/**
 * The caller must remove this composable from composition when onDismiss fires, because nothing
 * here hides it. The notice is read as given on each recomposition.
 */
@Composable
fun KdsOrderChangeNoticeDialog(
    notice: KdsNotice,
    onDismiss: () -> Unit,
) {
    AutoSizeDialog(onDismiss = onDismiss) {
        // With dismissOnClickOutside set to false, a tap on the scrim does not close the dialog.
        // The orange button calls onDismiss, which is also passed to both dialog wrappers.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                background = DialogBackground.ColorBackground(Color.White),
                scrimColor = Color(0x66000000),
                dismissOnClickOutside = false,
                maxWidthDp = 760f,
                maxHeightDp = null,
                cornerRadiusDp = 16f,
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.sdp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title, and the label in the next text, both come from the notice's action
                // through KdsNoticeText, so each action needs both resources mapped.
                Text(
                    text = stringResource(KdsNoticeText.titleResource(notice.action)),
                    color = Color(0xFF4B5563),
                    fontSize = 24.sspAtLeast(minSp = 18f),
                    lineHeight = 32.sspAtLeast(minSp = 24f),
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(20.sdp))
                // The table action string is formatted with two arguments in order: the table
                // name, then the already resolved action label.
                Text(
                    text = stringResource(
                        R.string.core_kds_notice_table_action,
                        notice.tableName,
                        stringResource(KdsNoticeText.labelResource(notice.action)),
                    ),
                    color = Color.Black,
                    fontSize = 30.sspAtLeast(minSp = 22f),
                    lineHeight = 40.sspAtLeast(minSp = 30f),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // Only a table move has a destination, so the arrow line with newTableName appears
                // just for MOVE_TABLE.
                if (notice.action == KdsNoticeAction.MOVE_TABLE) {
                    Text(
                        text = "→ ${notice.newTableName}",
                        fontSize = 30.sspAtLeast(minSp = 22f),
                        lineHeight = 40.sspAtLeast(minSp = 30f),
                        textAlign = TextAlign.Center,
                    )
                }
                // weight with fill = false lets the list take only the space left in the column,
                // and heightIn caps it at 480.sdp. A long item list then scrolls instead of
                // pushing the button out of view.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .heightIn(max = 480.sdp)
                        .padding(vertical = 24.sdp),
                    verticalArrangement = Arrangement.spacedBy(16.sdp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // itemId is the LazyColumn key, so item ids must be unique within
                    // notice.items. Compose rejects duplicate keys. A blank name falls back to the
                    // unnamed-item string. stripTrailingZeros with toPlainString prints 2.50 as
                    // 2.5 and 20 as 20 rather than 2E+1.
                    items(notice.items, key = { it.itemId }) { item ->
                        Text(
                            text = "${item.name.ifBlank { stringResource(R.string.core_common_unnamed_item) }} × ${item.quantity.stripTrailingZeros().toPlainString()}",
                            color = Color.Black,
                            fontSize = 30.sspAtLeast(minSp = 20f),
                            lineHeight = 40.sspAtLeast(minSp = 28f),
                            textAlign = TextAlign.Center,
                        )
                        // Child lines show the child quantity scaled by the parent quantity. For a
                        // parent of 2 and a child of 3, the line reads "× 6", and for a parent of
                        // 1.5 and a child of 2 it reads "× 3". They are emitted inside the
                        // parent's lazy item, so the parent and its children scroll together.
                        item.children.forEach { child ->
                            Text(
                                text = "${child.name} × ${
                                    item.quantity.multiply(BigDecimal(child.quantity))
                                        .stripTrailingZeros()
                                        .toPlainString()
                                }",
                                fontSize = 24.sspAtLeast(minSp = 16f),
                                lineHeight = 32.sspAtLeast(minSp = 22f),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                // The button's minimum height is 72.sdp but never below 56 dp. The whole box is
                // clickable, so a tap anywhere on the orange area dismisses the dialog.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 72f.sdpAtLeast(minDp = 56f))
                        .background(Color(0xFFFF6500), RoundedCornerShape(8.sdp))
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label's padding sets the button's inner spacing. Its line height is
                    // passed through a TextStyle rather than as a direct argument.
                    CoreActionButtonText(
                        text = stringResource(R.string.core_common_got_it),
                        modifier = Modifier.padding(horizontal = 20.sdp, vertical = 16.sdp),
                        color = Color.White,
                        fontSize = 24.sspAtLeast(minSp = 18f),
                        style = TextStyle(lineHeight = 32.sspAtLeast(minSp = 24f)),
                    )
                }
            }
        }
    }
}
