/*
 * Shows the login screen's empty-account state: an illustration, a title, a guidance line and a
 * pill-shaped retry button stacked in a centered, scrollable column. BoxWithConstraints reads the
 * available height, and the column scales only the gaps between items so the content fits shorter
 * screens before it needs to scroll. While syncing is true, the button ignores taps and shows a
 * syncing label instead of the reload label.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * onRetry is only reached through the button, and only while syncing is false.
 */
@Composable
fun LoginEmptyAccountState(
    syncing: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The box supplies maxHeight, which the spacing scale below depends on.
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The pill is drawn at the visual height, while the tap target uses the larger touch
        // height.
        val buttonVisualHeight = sdpAtLeast(56, 32f)
        val buttonTouchHeight = sdpAtLeast(56, 44f)
        // 按钮单独处理最小高度。
        val fixedCompactHeight = sdp(180) + buttonTouchHeight
        // 只压缩按钮上方的空白。
        val spacingScale = ((maxHeight - fixedCompactHeight) / sdp(81))
            .coerceIn(0f, 1f)

        // widthIn comes before fillMaxWidth, so the column fills the width but stops at sdp(620).
        Column(
            modifier = Modifier
                .widthIn(max = sdp(620))
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = sdp(23) * spacingScale),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 图片超出容器尺寸并偏移绘制。
            Box(
                modifier = Modifier.size(sdp(108)),
                contentAlignment = Alignment.Center,
            ) {
                // requiredSize ignores the box's sdp(108) constraint, so layout reserves only 108
                // of height while 187 is drawn.
                Image(
                    painter = painterResource(R.drawable.login_empty_account),
                    contentDescription = null,
                    modifier = Modifier
                        .requiredSize(sdp(187))
                        .offset(x = sdp(1.5f), y = sdp(16.5f)),
                )
            }
            Spacer(modifier = Modifier.height(sdp(22) * spacingScale))
            Text(
                text = stringResource(R.string.login_no_available_accounts),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = ssp(30),
                textAlign = TextAlign.Center,
                lineHeight = ssp(42),
            )
            Spacer(modifier = Modifier.height(sdp(9) * spacingScale))
            Text(
                text = stringResource(R.string.login_empty_accounts_guidance),
                color = Color.White.copy(alpha = 0.55f),
                fontSize = ssp(20),
                textAlign = TextAlign.Center,
                lineHeight = ssp(30),
            )
            Spacer(modifier = Modifier.height(sdp(27) * spacingScale))
            // Because clickable comes before the padding, taps register across the whole touch
            // height. The clip and background apply after the padding, so the orange pill covers
            // only the visual height, for example touch 56 with visual 32 leaves 12 of padding on
            // each side.
            Box(
                modifier = Modifier
                    .widthIn(min = sdp(280))
                    .heightIn(min = buttonTouchHeight)
                    .clickable(
                        enabled = !syncing,
                        role = Role.Button,
                        onClick = onRetry,
                    )
                    .padding(vertical = (buttonTouchHeight - buttonVisualHeight) / 2)
                    .clip(CircleShape)
                    .background(Color(0xFFFF5C00))
                    .padding(horizontal = sdp(34), vertical = sdp(10)),
                contentAlignment = Alignment.Center,
            ) {
                // The label resource follows syncing, so the disabled button still explains why it
                // cannot be tapped.
                Text(
                    text = stringResource(
                        if (syncing) R.string.login_syncing_staff_data
                        else R.string.login_reload_accounts
                    ),
                    color = Color.White,
                    fontSize = ssp(22),
                    textAlign = TextAlign.Center,
                    lineHeight = ssp(32),
                )
            }
        }
    }
}

@Preview
@Composable
private fun LoginEmptyAccountStatePreview() {
    // The preview renders only the idle state, with no retry action.
    OrderSystemTheme(1920f) {
        LoginEmptyAccountState(
            syncing = false,
            onRetry = {},
        )
    }
}
