/*
 * Draws a tappable white rounded card for one self-order mode, with that mode's icon above its
 * title, and calls onClick when it is tapped. The orientation from the current configuration picks
 * the layout: landscape uses fixed larger sizes, while portrait multiplies vertical padding, icon
 * size and spacer height by a clamped scale. Two previews show a tall unscaled dine-in card and a
 * short take-out card at the lowest scale.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfOrderMode

/**
 * The caller's modifier comes first in the chain, so a size it sets, such as a height, frames the
 * clipped, clickable card.
 */
@Composable
fun SelfChooseModeCard(
    mode:     SelfOrderMode,
    onClick:  () -> Unit,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Portrait cards shrink with the given scale; landscape always uses full size
    val contentScale = if (isLandscape) 1f else scale.coerceIn(0.68f, 1f)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(11.sdp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(
                horizontal = if (isLandscape) 18.sdp else 8.sdp,
                vertical = if (isLandscape) 32.sdp else (22.sdp * contentScale),
            ),
        horizontalAlignment   = Alignment.CenterHorizontally,
        verticalArrangement   = Arrangement.Center,
    ) {
        // The when has no else branch, so a new SelfOrderMode value needs its own icon here before
        // this compiles.
        val iconRes = when (mode) {
            SelfOrderMode.DINE_IN   -> R.drawable.ic_self_choose_dine_in
            SelfOrderMode.TAKE_OUT  -> R.drawable.ic_self_choose_take_out
        }
        Icon(
            painter            = painterResource(iconRes),
            contentDescription = null,
            modifier           = Modifier.size(if (isLandscape) 120.sdp else 80.sdp * contentScale),
            tint               = Color.Unspecified,
        )
        Spacer(modifier = Modifier.height(if (isLandscape) 18.sdp else 9.sdp * contentScale))
        CoreActionButtonText(
            text        = stringResource(mode.titleResId),
            fontSize    = if (isLandscape) 38.ssp else 28.ssp,
            minFontSize = if (isLandscape) 22.ssp else 18.ssp,
            fontWeight  = FontWeight.Normal,
            maxLines    = 2,
        )
    }
}

@Preview
@Composable
private fun SelfChooseModeCardPreview() = OrderSystemTheme(430f) {
    Box(Modifier.fillMaxWidth()) {
        SelfChooseModeCard(
            mode = SelfOrderMode.DINE_IN,
            onClick = {},
            modifier = Modifier.height(232.sdp),
        )
    }
}

@Preview
@Composable
private fun SelfChooseModeCardShortPreview() = OrderSystemTheme(430f) {
    Box(Modifier.fillMaxWidth()) {
        // This preview passes 0.68, the lowest value the clamp keeps, so it shows the smallest
        // portrait layout.
        SelfChooseModeCard(
            mode = SelfOrderMode.TAKE_OUT,
            onClick = {},
            modifier = Modifier.height(120.sdp),
            scale = 0.68f,
        )
    }
}
