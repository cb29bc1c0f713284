/*
 * Sets up the app theme: a light Material colour scheme plus composition locals for window
 * metrics, scaled sizing and card background level. The font and card levels are collected from
 * their stores, so changing either one recomposes the content under new values. Window metrics
 * from an enclosing provider with a positive width are reused; otherwise they come from the screen
 * size in the configuration.
 */
package com.selvero.xyxpos.core.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.card.LocalAppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore

/** The brand orange used for primary actions. */
val BrandOrange = Color(0xFFFF5C00)

object CoreColor {
    val White = Color.White
}

object CoreText {
    val TitleMediumBold = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/**
 * Only these roles are set; all other roles keep lightColorScheme's defaults.
 */
private val OrderSystemColors = lightColorScheme(
    primary = BrandOrange,
    onPrimary = Color.White,
    secondary = Color(0xFF3F3F46),
    background = Color(0xFFF5F6F8),
    surface = Color.White,
    onSurface = Color(0xFF19191C),
)

/**
 * App theme: Material colours, window metrics, and sdp/ssp scaled against [designWidthDp] and
 * the app font level. Window metrics that an outer scope already provides are kept.
 */
@Composable
fun OrderSystemTheme(
    designWidthDp: Float = 1920f,
    content: @Composable () -> Unit,
) {
    val configuration = LocalConfiguration.current
    val outerMetrics = LocalComposeWindowMetrics.current
    // An enclosing theme, such as one inside a dialog window, keeps its own metrics. A width of
    // 0dp counts as none provided.
    val metrics = if (outerMetrics.width > 0.dp) {
        outerMetrics
    } else {
        ComposeWindowMetrics(configuration.screenWidthDp.dp, configuration.screenHeightDp.dp)
    }
    // Collected with lifecycle awareness, so changing the level recomposes and rescales the text.
    val fontLevel by AppFontScaleStore.level.collectAsStateWithLifecycle()
    val cardLevel by AppCardBackgroundStore.level.collectAsStateWithLifecycle()
    MaterialTheme(colorScheme = OrderSystemColors) {
        CompositionLocalProvider(LocalComposeWindowMetrics provides metrics) {
            // Built from the design width and the current font level's scale factor, inside the
            // metrics provider.
            val autoSize = rememberComposeAutoSize(designWidthDp, fontLevel.scaleFactor)
            CompositionLocalProvider(
                LocalComposeAutoSize provides autoSize,
                LocalAppCardBackgroundLevel provides cardLevel,
                content = content,
            )
        }
    }
}
