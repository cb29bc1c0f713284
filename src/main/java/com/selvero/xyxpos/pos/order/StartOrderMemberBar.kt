/*
 * Draws a full-width, fixed-height clickable bar that shows either the current member's text or a
 * localized member-login prompt, and passes taps straight to the caller's onClick. The icon comes
 * from a shared bitmap store: the bar collects the store's icon state with lifecycle awareness and
 * starts a preload keyed on the application context. The image appears once the store holds a
 * non-null bitmap, and a same-sized spacer holds its place until then.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState

@Composable
fun StartOrderMemberBar(
    info: StartOrderOpenDeskInfoUiState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A member counts as present if it has an id or non-blank text, so an id with blank memberText
    // shows that blank text rather than the login prompt.
    val hasMember = info.memberId != null || info.memberText.isNotBlank()
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(sdp(68))
            .clickable(onClick = onClick),
        color = Color(0xFFFCECCC),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = sdp(24)),
            horizontalArrangement = Arrangement.spacedBy(sdp(18)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The application context is the same object across activity recreation, so it keeps
            // the effect key stable and the preload does not restart when only the activity
            // changes.
            val context = LocalContext.current.applicationContext
            // Reading value subscribes this composable to the store's state, so it recomposes when
            // the bitmap arrives, and collection pauses while the lifecycle is below STARTED.
            val iconBitmap = StartOrderStaticBitmapStore
                .memberIcon
                .collectAsStateWithLifecycle()
                .value
            // Load the member icon once per application context
            CoreLaunchedEffect(context) {
                StartOrderStaticBitmapStore.preload(context)
            }
            if (iconBitmap != null) {
                Image(
                    bitmap = iconBitmap,
                    contentDescription = null,
                    modifier = Modifier.size(sdp(50), sdp(46)),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Reserves the same 50 by 46 area as the image so the text does not shift when the
                // icon loads.
                Spacer(modifier = Modifier.size(sdp(50), sdp(46)))
            }
            // weight(1f) gives the text all the width left after the icon and the 18-unit gap,
            // within the 24-unit side padding.
            CoreAutoSizeText(
                text = if (hasMember) info.memberText else stringResource(R.string.core_common_member_login),
                modifier = Modifier.weight(1f),
                color = Color(0xFF19191C),
                maxFontSize = ssp(22),
                minFontSize = ssp(16),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Preview
@Composable
private fun StartOrderMemberBarPreview() {
    OrderSystemTheme {
        StartOrderMemberBar(
            info = StartOrderOpenDeskInfoUiState(),
            onClick = {},
        )
    }
}
