/*
 * Lays out the member recharge dialog as a white rounded BaseDialog sized by orientation, with the
 * header on top and the member and amount panels beneath. Each panel is passed in as a composable
 * that takes a Modifier, so this layout fixes the panels' sizes and the caller supplies their
 * content.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground

//会员充值弹窗布局：竖屏上下排列，横屏左右排列
@Composable
fun MemberRechargeDialogLayout(
    onDismiss: () -> Unit,
    header: @Composable () -> Unit,
    memberPanel: @Composable (modifier: Modifier) -> Unit,
    amountPanel: @Composable (modifier: Modifier) -> Unit,
) {
    // The same flag picks both the dialog size and the panel arrangement, so the two always match.
    val isPortrait = LocalComposeWindowMetrics.current.isPortrait
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            widthDp = if (isPortrait) 700f else 1280f,
            heightDp = if (isPortrait) 1240f else 980f,
            cornerRadiusDp = 14f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            header()
            if (isPortrait) {
                Column(modifier = Modifier.weight(1f)) {
                    // In portrait the member panel has a fixed height, and the amount panel takes
                    // the remaining vertical space.
                    memberPanel(Modifier.fillMaxWidth().height(390.sdp()))
                    amountPanel(Modifier.fillMaxWidth().weight(1f))
                }
            } else {
                Row(modifier = Modifier.weight(1f)) {
                    // In landscape the member panel has a fixed width, the dashed divider sits
                    // next to it, and the amount panel fills the remaining width.
                    memberPanel(Modifier.width(620.sdp()).fillMaxHeight())
                    MemberRechargeDashedDivider()
                    amountPanel(Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}
