package com.selvero.xyxpos.selforder.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfPayResultStatus
import com.selvero.xyxpos.selforder.bean.SelfPayResultUiState

import java.math.BigDecimal

import kotlinx.coroutines.delay

/**
 * Top-level result page that stacks the header, a detail panel and a footer, and owns the
 * auto-return countdown. When uiState.autoReturnSeconds is set, the footer shows the remaining
 * seconds and onDismiss fires when they run out. When it is null, the footer shows a button that
 * calls onDismiss instead.
 */
@Composable
internal fun SelfPayResultScreen(
    uiState: SelfPayResultUiState,
    onDismiss: () -> Unit
) {
    val autoReturnSeconds = uiState.autoReturnSeconds
    // Keyed on uiState, so a uiState different from the last one restarts the count from its own
    // autoReturnSeconds. A null value seeds 0, which is never shown, because the footer then shows
    // a button and the effect returns early.
    var countdown by remember(uiState) { mutableIntStateOf(autoReturnSeconds ?: 0) }
    val metrics = LocalComposeWindowMetrics.current
    // Scrolling is only turned on when a real height is known and it is below sdp(700). A height
    // of 0.dp leaves the panel unscrollable and lets it use weighted spacing.
    val scrollable = metrics.availableHeight > 0.dp && metrics.availableHeight < sdp(700)
    // The handler only intercepts back presses in button mode. There, SUCCESS and WARNING presses
    // are consumed and do nothing, while FAILURE dismisses. In countdown mode the handler is
    // disabled, so back presses fall through to whatever else handles them.
    BackHandler(enabled = autoReturnSeconds == null) {
        if (uiState.status == SelfPayResultStatus.FAILURE) {
            onDismiss()
        }
    }
    // Ticks once per second; relaunched on every countdown change until it reaches zero
    CoreLaunchedEffect(autoReturnSeconds, countdown) {
        // Without an auto-return value, no timer runs and the screen stays until the footer button
        // is tapped.
        if (autoReturnSeconds == null) return@CoreLaunchedEffect

        // Worked example for autoReturnSeconds = 3. Each pass waits a second and lowers countdown,
        // 3→2→1→0. The relaunch at 0 then calls onDismiss, about three seconds in. A start value
        // of 0 or below dismisses at once. At 0 the keys stop changing, so onDismiss runs once
        // unless uiState or the value changes.
        if (countdown <= 0) {
            onDismiss()
        } else {
            delay(1_000)
            countdown -= 1
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFF7EC)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ResultHeader(
            title = uiState.title,
            message = uiState.message,
            status = uiState.status,
            subtitle = uiState.headerSubtitle
        )
        // The weight gives the panel all the height left between the fixed-height header and the
        // footer.
        ResultDetailPanel(
            state = uiState,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = sdp(32)),
            scrollable = scrollable
        )
        // This gets the live countdown value, so the "return after N s" text recomposes every
        // second.
        ResultFooter(
            remainingSeconds = countdown,
            showButton = autoReturnSeconds == null,
            status = uiState.status,
            onAction = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(24))
                .padding(top = sdp(12), bottom = sdp(32))
        )
    }
}


/**
 * Coloured banner of fixed height sdp(293). It holds a status icon, a subtitle line and a title
 * line in a row, with the message laid over the lower part of the same Box.
 */
@Composable
private fun ResultHeader(
    title: String,
    message: String,
    status: SelfPayResultStatus,
    subtitle: String?,
    modifier: Modifier = Modifier
) {
    // The when covers all three statuses with no else, so a new SelfPayResultStatus value will not
    // compile until it gets a gradient here.
    val bg = when (status) {
        SelfPayResultStatus.SUCCESS -> Brush.linearGradient(
            listOf(
                Color(0xFFF97316),
                Color(0xFFFFA76A)
            )
        )

        SelfPayResultStatus.WARNING -> Brush.linearGradient(
            listOf(
                Color(0xFFB54708),
                Color(0xFFFFB868)
            )
        )

        SelfPayResultStatus.FAILURE -> Brush.linearGradient(
            listOf(
                Color(0xFFD43D2C),
                Color(0xFFFF8A73)
            )
        )
    }

    // An explicit subtitle wins. Otherwise a status-specific string is picked, for example FAILURE
    // shows the "please try again later" text.
    val defaultSubtitle = subtitle ?: when (status) {
        SelfPayResultStatus.SUCCESS -> stringResource(R.string.self_order_has_been_generated)
        SelfPayResultStatus.WARNING -> stringResource(R.string.self_contact_staff)
        SelfPayResultStatus.FAILURE -> stringResource(R.string.self_please_try_again_later)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(sdp(293))
            .background(
                bg,
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 0.dp,
                    bottomEnd = sdp(16),
                    bottomStart = sdp(16)
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The row and the message are placed by absolute top padding, 73 and 171, inside the
        // 293-high box. Changing the box height or either offset can make them overlap or clip.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = sdp(32), top = sdp(73), end = sdp(24)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The success drawable keeps its own colours via Color.Unspecified. Warning and
            // failure share the outlined error icon tinted white, so they differ only by gradient
            // and text.
            if (status == SelfPayResultStatus.SUCCESS) {
                Icon(
                    painter = painterResource(R.drawable.ic_self_result_checked),
                    contentDescription = null,
                    modifier = Modifier.size(sdp(65)),
                    tint = Color.Unspecified
                )
            } else {
                Icon(
                    imageVector = Icons.Outlined.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(sdp(65)),
                    tint = Color.White
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = sdp(26)),
                verticalArrangement = Arrangement.spacedBy(sdp(3)),
                horizontalAlignment = Alignment.Start
            ) {
                // Both lines shrink from 19sp toward 14sp to stay on a single line.
                CoreAutoSizeText(
                    text = defaultSubtitle,
                    color = Color.White,
                    maxFontSize = ssp(19),
                    minFontSize = ssp(14),
                    maxLines = 1)
                CoreAutoSizeText(
                    text = title,
                    color = Color.White,
                    maxFontSize = ssp(19),
                    minFontSize = ssp(14),
                    maxLines = 1)
            }
        }

        // The message is centred and limited to two lines, shrinking down to 11sp before it is cut
        // off.
        CoreAutoSizeText(
            text = message,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(start = sdp(32), top = sdp(171), end = sdp(32)),
            color = Color.White.copy(alpha = 0.92f),
            maxFontSize = ssp(13),
            minFontSize = ssp(11),
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}


/**
 * Bottom area that shows either a tappable button or the countdown text, never both. The choice
 * comes from showButton, which the caller sets true exactly when there is no auto-return.
 */
@Composable
private fun ResultFooter(
    remainingSeconds: Int,
    showButton: Boolean,
    status: SelfPayResultStatus,
    onAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    if (showButton) {
        // The label only changes wording: "retry" for FAILURE, "home" for SUCCESS and WARNING.
        // Both run the same onAction, which is onDismiss from the screen.
        val label = if (status == SelfPayResultStatus.FAILURE) {
            stringResource(R.string.self_retry)
        } else {
            stringResource(R.string.self_home)
        }
        Box(
            modifier = modifier
                .height(sdp(44))
                .clip(RoundedCornerShape(sdp(22)))
                .background(Color(0xFFFF5C00))
                .clickable(onClick = onAction),
            contentAlignment = Alignment.Center
        ) {
            CoreActionButtonText(
                text = label,
                modifier = Modifier.padding(horizontal = sdp(24)),
                color = Color.White,
                fontSize = ssp(15),
                minFontSize = ssp(12),
                fontWeight = FontWeight.Bold
            )
        }
    } else {
        // remainingSeconds is fed into a format string, so the resource must take one integer
        // argument.
        CoreAutoSizeText(
            text = stringResource(
                R.string.self_return_to_homepage_after_s_format,
                remainingSeconds
            ),
            modifier = modifier,
            color = Color(0xFF666666),
            maxFontSize = ssp(13),
            minFontSize = ssp(11),
            textAlign = TextAlign.Center,
            maxLines = 1)
    }
}


/**
 * Rounded white-to-amber card with the big title, the pickup number, a status line and three order
 * info rows. When scrollable, its content scrolls inside the card's fixed bounds.
 */
@Composable
private fun ResultDetailPanel(
    state: SelfPayResultUiState,
    modifier: Modifier = Modifier,
    scrollable: Boolean = false
) {
    // rememberScrollState is only called in the scrollable branch. If scrollable flips between
    // recompositions, the scroll position is not kept.
    val scrollModifier = if (scrollable) {
        Modifier.verticalScroll(rememberScrollState())
    } else {
        Modifier
    }
    // Modifier order matters here. clip and background come before the scroll, so the gradient
    // stays fixed to the card. The padding comes after it, so the padding scrolls with the
    // content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(
                RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 0.dp,
                    bottomEnd = sdp(16),
                    bottomStart = sdp(16)
                )
            )
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White,
                        Color.White,
                        Color(0xFFFED180)
                    )
                )
            ).then(scrollModifier)
            .padding(horizontal = sdp(16), vertical = sdp(28)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CoreAutoSizeText(
            text = state.title,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF461304),
            maxFontSize = ssp(28),
            minFontSize = ssp(18),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1)

        Spacer(Modifier.height(sdp(9)))

        // Failures have no pickup number, so the 4 + 13 spacing around it is replaced by a single
        // 18 gap to keep the status line near the same height.
        if (state.status != SelfPayResultStatus.FAILURE) {
            Text(
                text = stringResource(R.string.self_pickup_no),
                color = Color(0xFF666666),
                fontSize = ssp(13)
            )
            Spacer(Modifier.height(sdp(4)))
            Text(
                text = state.takeNo.ifBlank { "--" },
                color = Color(0xFF461304),
                fontSize = ssp(22),
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(sdp(13)))
        } else {
            Spacer(Modifier.height(sdp(18)))
        }
        // A blank detailStatusText falls back to the failure message for FAILURE and to the
        // "printing receipt" text otherwise. On failure, the same message can appear both in the
        // header and here.
        val detailStatusText = state.detailStatusText.ifBlank {
            if (state.status == SelfPayResultStatus.FAILURE) {
                state.message
            } else {
                stringResource(R.string.self_printing_receipt)
            }
        }

        CoreAutoSizeText(
            text = detailStatusText,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF19191C),
            maxFontSize = ssp(15),
            minFontSize = ssp(12),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1)

        // A weighted spacer needs bounded height, which a vertical scroll does not give. So the
        // scrolling layout uses a fixed 16 gap. The static layout uses the weight to push the info
        // rows to the bottom of the card.
        if (scrollable) {
            Spacer(Modifier.height(sdp(16)))
        } else {
            Spacer(Modifier.weight(1f))
        }

        // Blank order number and time show "--", so the rows never collapse to an empty value.
        ResultInfoRow(
            label = stringResource(R.string.self_order_number),
            value = state.orderSn.ifBlank { "--" }
        )
        Spacer(Modifier.height(sdp(24)))
        ResultInfoRow(
            label = stringResource(R.string.self_order_time),
            value = state.orderTimeText.ifBlank { "--" }
        )
        Spacer(Modifier.height(sdp(24)))
        ResultInfoRow(
            label = stringResource(R.string.self_amount_payable),
            value = state.amountText.ifBlank { CoreMoneyFormatter.format(BigDecimal.ZERO, true) }
        )
    }
}

/**
 * Label and value pair on one line. The label keeps its natural width. The value takes the rest,
 * right-aligned, and wraps to at most two lines, so long order numbers do not push the label away.
 */
@Composable
private fun ResultInfoRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color(0xFF666666),
            fontSize = ssp(13)
        )
        Text(
            text = value,
            modifier = Modifier
                .weight(1f)
                .padding(start = sdp(16)),
            color = Color(0xFF461304),
            fontSize = ssp(13),
            textAlign = TextAlign.End,
            maxLines = 2
        )
    }
}

@Preview(
    widthDp = 430,
    heightDp = 932,
    showBackground = true
)
@Composable
private fun SelfPayResultScreenPreview() {
    OrderSystemTheme(430f) {

    }
}
