/*
 * Shows a dialog for changing an order's diner count, with minus and plus steppers and cancel and
 * confirm buttons, and hands the chosen count to a suspending callback. The public composable owns
 * two pieces of state, the count and a submitting flag, and passes enabled flags down to the two
 * private button composables. On confirm it sets submitting, launches a coroutine that runs
 * onConfirm inside orderActionWithNotice, and dismisses only when the outcome is true. A finally
 * block clears submitting. While the flag is set, stepping, cancelling, closing and confirming are
 * all disabled.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.icon.CoreQuantityActionIcon
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.order.orderActionWithNotice
import com.selvero.xyxpos.pos.R as PosR

@Composable
fun OrderDinerNumberDialog(
    initialCount: Int,
    onDismiss: () -> Unit,
    onConfirm: suspend (Int) -> Boolean,
    submissionContext: String = ""
) {
    val context = LocalContext.current
    // Keyed on initialCount, so a new initial value resets the count. Values below 1 start at 1,
    // so 0 or -3 both show 1. The upper bound of 99 is enforced only by the plus button.
    var dinerCount by remember(initialCount) { mutableIntStateOf(initialCount.coerceAtLeast(1)) }
    // Not keyed, so an in-flight submission stays flagged even if initialCount changes. It also
    // switches the confirm label to the saving text.
    var submitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Dismissal is blocked while a submission is in flight
    val dismissDialog = { if (!submitting) onDismiss() }
    // Both dialog layers get the same guarded dismissDialog, so no dismiss path can close the
    // dialog mid-submission.
    AutoSizeDialog(onDismiss = dismissDialog) {
        BaseDialog(
            onDismiss = dismissDialog,
            config = BaseDialogConfig(
                true,
                Color(0xB3121119),
                false,
                widthDp = 620f,
                cornerRadiusDp = 18f,
                background = DialogBackground.ColorBackground(Color.White))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 34.sdp, vertical = 32.sdp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CoreDialogTitleRow(
                    onClose = dismissDialog,
                    closeEnabled = !submitting,
                    title = {
                        Text(text = stringResource(PosR.string.pos_modify_the_number_of_people2))
                    }
                )

                Spacer(modifier = Modifier.height(28.sdp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(26.sdp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Disabled at 1, and coerceAtLeast guards the value as well. From 2 a tap
                    // gives 1, and the button then greys out.
                    DinerCountRoundButton(
                        plus = false,
                        enabled = !submitting && dinerCount > 1,
                        onClick = {
                            dinerCount = (dinerCount - 1).coerceAtLeast(1)
                        }
                    )
                    Box(
                        modifier = Modifier
                            .width(130.sdp)
                            .height(82.sdp)
                            .clip(RoundedCornerShape(18.sdp))
                            .background(Color(0xFFFFF5EE)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = dinerCount.toString(),
                            color = Color(0xFFFF5C00),
                            fontSize = 36.ssp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // Clamped rather than disabled at the top. From 98 a tap gives 99, and further
                    // taps leave 99 unchanged while the button stays enabled.
                    DinerCountRoundButton(
                        plus = true,
                        enabled = !submitting,
                        onClick = {
                            dinerCount = (dinerCount + 1).coerceAtMost(99)
                        }
                    )
                }

                Spacer(modifier = Modifier.height(28.sdp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.sdp),
                    verticalAlignment = Alignment.Top
                ) {
                    DinerCountActionButton(
                        text = stringResource(R.string.core_common_cancel),
                        primary = false,
                        enabled = !submitting,
                        modifier = Modifier.weight(1f),
                        onClick = dismissDialog
                    )
                    DinerCountActionButton(
                        text = stringResource(
                            if (submitting) PosR.string.pos_saving else R.string.core_common_ok
                        ),
                        primary = true,
                        enabled = !submitting,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (submitting) return@DinerCountActionButton
                            submitting = true
                            scope.launchIsolated {
                                // Tapping twice is blocked twice: by enabled = !submitting and by
                                // the early return above. The try/finally resets submitting even
                                // if the wrapped action throws, so the controls come back for a
                                // retry.
                                try {
                                    // The action context joins a fixed label, submissionContext
                                    // and the count at launch. With count 4 and the default empty
                                    // submissionContext, it ends in "dinerCount=4". failureMessage
                                    // is the string resource handed over for the failure notice.
                                    val result = orderActionWithNotice(
                                        context = context,
                                        actionContext = "修改人数 $submissionContext dinerCount=$dinerCount",
                                        failureMessage = PosR.string.pos_failed_to_modify_the_number_of_people
                                    ) {
                                        // dinerCount is read when the block runs. Stepping is
                                        // disabled from the moment submitting is set, so this is
                                        // the value the user confirmed.
                                        onConfirm(dinerCount)
                                    }
                                    // A false result or a failed result (getOrDefault gives false)
                                    // keeps the dialog open for another try. onDismiss is called
                                    // directly because submitting is still true here, and
                                    // dismissDialog would ignore the call.
                                    if (result.getOrDefault(false)) {
                                        onDismiss()
                                    }
                                } finally {
                                    submitting = false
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
 * Renders a round stepper button that shows a plus or minus icon depending on plus. Clip comes
 * before clickable so the touch area and ripple stay circular. When disabled, the fill turns light
 * grey and the icon tint dark grey, and clickable ignores taps.
 */
@Composable
private fun DinerCountRoundButton(
    plus: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .size(74.sdp)
            .clip(CircleShape)
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        shape = CircleShape,
        color = if (enabled) Color(0xFFFF690A) else Color(0xFFE5E7EB)
    ) {
        Box(contentAlignment = Alignment.Center) {
            CoreQuantityActionIcon(
                isIncrease = plus,
                modifier = Modifier.size(34.sdp),
                tint = if (enabled) Color.White else Color(0xFF9CA3AF)
            )
        }
    }
}

/**
 * Renders a pill-shaped action button. A primary button is filled orange with white text and no
 * border. A secondary button is white with a grey border and dark text. The caller's modifier is
 * applied first, so the weight(1f) passed in for both buttons splits the row evenly before the
 * minimum height and click handling are added.
 */
@Composable
private fun DinerCountActionButton(
    text: String,
    primary: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Surface(
        modifier = modifier
            .heightIn(min = 72.sdp)
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        shape = RoundedCornerShape(36.sdp),
        color = if (primary) Color(0xFFFF690A) else Color.White,
        border = if (primary) null else BorderStroke(1.sdp, Color(0xFFD1D5DC))
    ) {
        Box(contentAlignment = Alignment.Center) {
            CoreActionButtonText(
                text = text,
                modifier = Modifier.padding(horizontal = 10.sdp, vertical = 12.sdp),
                color = if (primary) Color.White else Color(0xFF364153),
                fontSize = 24.ssp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Preview that starts at 5 and uses a confirm callback that always returns true, so confirming
 * would dismiss right away.
 */
@Preview
@Composable
private fun OrderDinerNumberDialogPreview() {
    OrderSystemTheme {
        OrderDinerNumberDialog(
            initialCount = 5,
            onDismiss = {},
            onConfirm = { true }
        )
    }
}
