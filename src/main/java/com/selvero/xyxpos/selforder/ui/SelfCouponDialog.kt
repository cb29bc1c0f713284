/*
 * Shows a modal notice that a coupon is being verified and auto-closes it. A full-screen tinted
 * scrim centres a white card holding a title row, an image and a centred message. Every exit path
 * calls the caller's onDismiss: a tap on the scrim, the title row's onClose, or the timer after
 * AUTO_DISMISS_MILLIS.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R

import kotlinx.coroutines.delay

/**
 * 3000 ms, so the effect below calls onDismiss three seconds after it starts.
 */
private const val AUTO_DISMISS_MILLIS = 3000L

/** 核销中弹窗：显示后在 AUTO_DISMISS_MILLIS 后自动关闭 */
@Composable
fun SelfCouponDialog(
    onDismiss: () -> Unit
) {
    // Keyed on Unit, so the key never changes between recompositions; after the delay the same
    // onDismiss used by the scrim and title row is invoked.
    CoreLaunchedEffect(Unit) {
        delay(AUTO_DISMISS_MILLIS)
        onDismiss()
    }

    // The background colour's alpha byte is 0x66 (102 of 255, about 40% opaque), dimming whatever
    // lies behind. Any click that reaches this box dismisses the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F))
            .clickable(
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.Center
    ) {
        // The width is fixed at 366 scaled units, while the height follows the column's content.
        Surface(
            modifier = Modifier.width(sdp(366)).wrapContentHeight().consumeDialogContentClicks(),
            shape = RoundedCornerShape(sdp(12)),
            color = Color.White,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title row receives onDismiss as onClose and an empty content block, so it
                // carries no title text.
                CoreDialogTitleRow(
                    onClose = onDismiss,
                    modifier = Modifier.padding(horizontal = sdp(16))
                ) {}
                Spacer(modifier = Modifier.height(sdp(16)))
                Image(
                    painter = painterResource(id = R.drawable.ic_self_coupon),
                    contentDescription = null,
                    modifier = Modifier
                        .size(sdp(194))
                )
                // The scaled font size 19 and line height 26 keep multi-line wrapping of this long
                // message evenly spaced and centred.
                Text(
                    modifier = Modifier.padding(sdp(26)),
                    text = stringResource(R.string.self_the_coupon_is_being_verified_and_no_available_write_off),
                    color = Color.Black,
                    fontSize = ssp(19),
                    lineHeight = ssp(26),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * The preview width of 430 dp matches the theme's designWidthDp of 430, so scaled sizes render at
 * their design values.
 */
@Preview(name = "Coupon Dialog", widthDp = 430, heightDp = 400)
@Composable
private fun SelfCouponDialogPreview() {
    OrderSystemTheme(
        designWidthDp = 430f,
    ) {
        SelfCouponDialog(
            onDismiss = {},
        )
    }
}
