/*
 * Holds reusable composable lambdas for the whole-order remark dialog: a title, a placeholder and
 * a preview. They follow the same pattern as the item-note lambdas, with the same title styling
 * and the shared remark field text style, and differ only in their string resources and preview
 * data.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreRemarkFieldStyle
import com.selvero.xyxpos.pos.R

internal val fullOrderRemarkTitle: @Composable (() -> Unit) = {
    Text(
        text = stringResource(R.string.pos_remark),
        color = Color(0xFF19191C),
        fontSize = ssp(30),
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The placeholder wording asks for remarks on the entire order, which sets it apart from the
 * per-item note prompt.
 */
internal val fullOrderRemarkPlaceholder: @Composable (() -> Unit) = {
    Text(
        stringResource(R.string.pos_please_enter_the_entire_order_remarks),
        style = CoreRemarkFieldStyle.textStyle()
    )
}

/**
 * This preview's onConfirm returns true, while the item-note preview's onConfirm returns nothing.
 * The remark is prefilled so the dialog opens with existing text.
 */
internal val fullOrderRemarkDialogPreview: @Composable (() -> Unit) = {
    FullOrderRemarkDialog(
        currentRemark = "靠窗、先上饮品、不要香菜",
        onDismiss = {},
        onConfirm = { true }
    )
}
