/*
 * Shared Compose pieces for self-order settings dialogs: a full-screen frame, a titled header with
 * a divider, a pill-shaped action button, and the colors they use. The frame draws a dimmed
 * backdrop that closes the dialog on a tap or a back press, and centers a white rounded panel that
 * hosts the caller's content. The header and action take their text, divider and accent colors
 * from the constants below, and their sizes come from the sdp and ssp scaling helpers.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

val SelfSettingTextColor = Color(0xFF19191C)
val SelfSettingSecondaryTextColor = Color(0xFF828487)
val SelfSettingDividerColor = Color(0xFFE4E4E4)
/**
 * Background of an enabled SelfSettingDialogAction.
 */
val SelfSettingAccentColor = Color(0xFFFF5C00)

@Composable
fun SelfSettingDialogFrame(
    onDismiss: () -> Unit,
    widthFraction: Float = 0.5f,
    heightFraction: Float? = 0.5f,
    content: @Composable BoxScope.() -> Unit
) {
    // The back handler is skipped in previews
    val isPreview = LocalInspectionMode.current
    if (!isPreview) {
        BackHandler(onBack = onDismiss)
    }
    // Tapping the dimmed backdrop dismisses the dialog
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x4D000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The panel sits inside the backdrop's clickable area, and consumeDialogContentClicks is
        // the last modifier on it. Its width is a fraction of the full-screen backdrop, so the
        // default 0.5 gives half the available width.
        Box(
            modifier = Modifier
                .fillMaxWidth(widthFraction)
                .then(
                    if (heightFraction != null) {
                        Modifier.fillMaxHeight(heightFraction)
                    } else {
                        Modifier
                    }
                )
                .clip(RoundedCornerShape(20.sdp()))
                .background(Color.White)
                .consumeDialogContentClicks(),
            contentAlignment = Alignment.TopStart,
            content = content
        )
    }
}

@Composable
fun SelfSettingDialogHeader(
    title: String,
    compact: Boolean = false,
    trailing: (@Composable () -> Unit)? = null
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val headerStartPadding = if (compact) 20.sdp() else 24.sdp()
        // A trailing slot outranks compact for the top and end padding. For example, compact with
        // a trailing slot gives start 20, top 8, end 8 and bottom 10 sdp.
        val headerTopPadding = when {
            trailing != null -> 8.sdp()
            compact -> 10.sdp()
            else -> 18.sdp()
        }
        val headerEndPadding = when {
            trailing != null -> 8.sdp()
            compact -> 16.sdp()
            else -> 20.sdp()
        }
        val headerBottomPadding = if (compact) 10.sdp() else 16.sdp()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = headerStartPadding,
                    top = headerTopPadding,
                    end = headerEndPadding,
                    bottom = headerBottomPadding
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the title take only the width left after the trailing content is
            // placed. A long title shrinks from 20 (or 18 when compact) down to 12 ssp over at
            // most two lines, so it does not push the trailing content out.
            Box(modifier = Modifier.weight(1f)) {
                CoreAutoSizeText(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    color = SelfSettingTextColor,
                    maxFontSize = if (compact) 18.ssp() else 20.ssp(),
                    minFontSize = 12.ssp(),
                    maxLines = 2,
                    fontWeight = FontWeight.Bold,
                )
            }
            trailing?.invoke()
        }
        // A one-sdp divider runs the full width below the padded row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.sdp())
                .background(SelfSettingDividerColor)
        )
    }
}

@Composable
fun SelfSettingDialogAction(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier comes first, so its size or placement applies before the 44 sdp
    // minimum height, the clip and the padding.
    Box(
        modifier = modifier
            .heightIn(min = 44.sdp())
            .clip(RoundedCornerShape(20.sdp()))
            .background(
                if (enabled) {
                    SelfSettingAccentColor
                } else {
                    // Muted fill for the disabled state; clickable is also disabled, so onClick
                    // never fires.
                    Color(0xFFD8C8BC)
                }
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.sdp(), vertical = 8.sdp()),
        contentAlignment = Alignment.Center
    ) {
        // With softWrap off, the label stays on a single line.
        CoreActionButtonText(
            text = text,
            fontSize = 14.ssp(),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            softWrap = false
        )
    }
}
