/*
 * Provides two placeholder views for content areas: a loading spinner and an empty-state message
 * under an icon. Both centre their content in a Box that takes the caller's modifier, so the
 * caller decides how much space they fill.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * A centred spinner over [backgroundColor].
 */
@Composable
fun CoreContentLoadingView(
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent,
    color: Color = Color(0xFFFF5C00),
) {
    // The background goes on the caller's modifier, so it covers whatever size the caller gives,
    // not just the spinner.
    Box(
        modifier = modifier.background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = color, modifier = Modifier.size(48.sdp()))
    }
}

/**
 * Empty state: an icon, a title and an optional subtitle, centred.
 */
@Composable
fun CoreEmptyView(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    titleColor: Color = Color(0xFF19191C),
    subtitleColor: Color = Color(0xFF8A8F99),
    imageSize: Dp = 96.sdp(),
    minHeight: Dp = Dp.Unspecified,
) {
    // minHeight only adds a lower bound. With Dp.Unspecified the height comes from the caller's
    // modifier and the content.
    Box(
        modifier = modifier.then(if (minHeight != Dp.Unspecified) Modifier.heightIn(min = minHeight) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The padding sits inside the centring Box, keeping 24 scaled units clear around the icon
        // and texts.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.sdp()),
            modifier = Modifier.padding(24.sdp()),
        ) {
            Icon(
                imageVector = Icons.Outlined.Inbox,
                contentDescription = null,
                tint = Color(0xFFC5C9D0),
                modifier = Modifier.size(imageSize),
            )
            // A blank title is skipped rather than drawn empty, so spacedBy leaves no gap for it
            // and the icon stands alone.
            if (title.isNotBlank()) {
                Text(text = title, color = titleColor, fontSize = 24.ssp(), textAlign = TextAlign.Center)
            }
            // A null, empty or whitespace-only subtitle is skipped in the same way.
            if (!subtitle.isNullOrBlank()) {
                Text(text = subtitle, color = subtitleColor, fontSize = 20.ssp(), textAlign = TextAlign.Center)
            }
        }
    }
}
