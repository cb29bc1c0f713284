/*
 * Renders the start-order empty cart panel centred in the caller's area: an illustration taken
 * from StartOrderStaticBitmapStore, with a headline and a hint line below it. The composable
 * collects the store's emptyPanel flow and asks the store to preload using the application
 * context. Until a bitmap is emitted, a Spacer of the same 548x319 size stands in, so the text
 * lines keep their position when the image appears. A preview shows the panel inside the app theme
 * at a fixed 640x480 scaled size.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

/** Start-order empty cart panel: the preloaded empty illustration above two lines of text. */
@Composable
fun StartOrderEmptyPanel(modifier: Modifier = Modifier) {
    // The Box fills whatever size the caller allows and centres its single child, so the whole
    // stack sits in the middle of that area.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The Column is only as tall as its content, so the outer Box centres the illustration and
        // both text lines together as one group.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The application context is used for preloading and also serves as the effect key.
            val appCtx = LocalContext.current.applicationContext
            // The value is nullable, and the branch below depends on it; each new emission causes
            // a recomposition that can switch from the Spacer to the Image.
            val emptyBmp by StartOrderStaticBitmapStore.emptyPanel.collectAsStateWithLifecycle()
            CoreLaunchedEffect(appCtx) {
                StartOrderStaticBitmapStore.preload(appCtx)
            }
            if (emptyBmp != null) {
                // The `!!` is needed because a property delegated with `by` cannot be smart-cast,
                // even right after the null check. ContentScale.Fit keeps the bitmap's aspect
                // ratio within the 548x319 box.
                Image(
                    bitmap = emptyBmp!!,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .width(548.sdp())
                            .height(319.sdp()),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Reserve the illustration's space until the bitmap is loaded
                Spacer(
                    modifier =
                        Modifier
                            .width(548.sdp())
                            .height(319.sdp()),
                )
            }
            Spacer(modifier = Modifier.height(16.sdp()))
            // The headline stays on one line, shrinking from 24 down to 18 scaled units if the
            // width is too small.
            CoreAutoSizeText(
                text = stringResource(R.string.core_ui_no_items),
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF19191C),
                maxFontSize = 24.ssp(),
                minFontSize = 18.ssp(),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = TextStyle(
                    lineHeight = 36.ssp(),
                ),
            )
            Spacer(modifier = Modifier.height(8.sdp()))
            // The hint line is smaller and grey; it is also kept to one line and can shrink from
            // 20 down to its minimum size.
            CoreAutoSizeText(
                text = stringResource(R.string.core_ui_select_items_on_the_right),
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF808590),
                maxFontSize = 20.ssp(),
                minFontSize = 16.sspAtLeast(8f),
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = TextStyle(
                    lineHeight = 22.ssp(),
                ),
            )
        }
    }
}

@Preview(showBackground = false)
@Composable
private fun StartOrderEmptyPanelPreview() {
    OrderSystemTheme {
        // The panel is given a fixed scaled size because fillMaxSize would otherwise have no
        // bounded parent to fill in the preview.
        StartOrderEmptyPanel(
            modifier = Modifier
                .width(640.sdp())
                .height(480.sdp()),
        )
    }
}
