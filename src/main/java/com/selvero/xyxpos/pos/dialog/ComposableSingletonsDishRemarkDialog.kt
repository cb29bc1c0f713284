/*
 * Holds reusable composable lambdas for the item-note dialog: a title, a placeholder and a
 * preview. The placeholder takes its look from the shared remark field style, so it stays in line
 * with other remark inputs.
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

/**
 * Title text is near-black and semibold, sized by ssp(30), and its wording comes from a string
 * resource.
 */
internal val dishRemarkTitle: @Composable (() -> Unit) = {
    Text(
        text = stringResource(R.string.pos_item_note),
        color = Color(0xFF19191C),
        fontSize = ssp(30),
        fontWeight = FontWeight.SemiBold
    )
}

internal val dishRemarkPlaceholder: @Composable (() -> Unit) = {
    Text(
        stringResource(R.string.pos_enter_item_note),
        style = CoreRemarkFieldStyle.textStyle()
    )
}

/**
 * The preview starts with a non-empty current remark, so the dialog opens with text already filled
 * in rather than showing the placeholder.
 */
internal val dishRemarkDialogPreview: @Composable (() -> Unit) = {
    DishRemarkDialog(
        currentRemark = "少辣",
        onDismiss = {},
        onConfirm = { }
    )
}
