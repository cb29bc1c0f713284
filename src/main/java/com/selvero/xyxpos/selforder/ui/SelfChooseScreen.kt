/*
 * Renders the self-order start screen, where a guest picks a dining mode and a language over a
 * diagonal two-color gradient. SelfChooseScreen reads the device orientation and passes the same
 * state and callbacks to either a portrait column or a landscape two-panel row. Neither layout
 * holds state of its own, so every tap goes straight back out through the callbacks. Both layouts
 * reuse the shop identity, mode card, menu status and language button composables, and build one
 * card per SelfOrderMode entry. Loading and failure feedback comes only from the isLoading and
 * loadFailed flags the caller passes in.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfOrderMode

/**
 * Stateless entry point: the caller owns the shop data, the current language, the load flags and
 * every reaction. supportedLanguages defaults to AppLanguage.supportedLanguages and
 * onLanguageSelected defaults to an empty lambda, so a caller that omits onLanguageSelected has
 * direct selections dropped while onLanguageClick is still wired.
 */
@Composable
fun SelfChooseScreen(
    shopName: String,
    shopLogoUrl: String,
    currentLanguage: AppLanguage,
    isLoading: Boolean,
    loadFailed: Boolean,
    onModeClick: (SelfOrderMode) -> Unit,
    onLanguageClick: () -> Unit,
    onShopLogoLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    supportedLanguages: List<AppLanguage> = AppLanguage.supportedLanguages,
    onLanguageSelected: (AppLanguage) -> Unit = {},
) {
    // Read from LocalConfiguration, so a rotation changes the configuration and recomposes into
    // the other layout. Any orientation value other than landscape falls through to the portrait
    // branch.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // linearGradient is given no start or end here, so it uses its defaults and runs from the
    // top-left corner to the bottom-right of the box. Both layouts draw on top of it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF97316),
                        Color(0xFFFFA76A),
                    ),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        if (isLandscape) {
            SelfChooseLandscapeContent(
                shopName = shopName,
                shopLogoUrl = shopLogoUrl,
                currentLanguage = currentLanguage,
                isLoading = isLoading,
                loadFailed = loadFailed,
                supportedLanguages = supportedLanguages,
                onModeClick = onModeClick,
                onLanguageClick = onLanguageClick,
                onLanguageSelected = onLanguageSelected,
                onShopLogoLongClick = onShopLogoLongClick
            )
        } else {
            SelfChoosePortraitContent(
                shopName = shopName,
                shopLogoUrl = shopLogoUrl,
                currentLanguage = currentLanguage,
                isLoading = isLoading,
                loadFailed = loadFailed,
                supportedLanguages = supportedLanguages,
                onModeClick = onModeClick,
                onLanguageClick = onLanguageClick,
                onLanguageSelected = onLanguageSelected,
                onShopLogoLongClick = onShopLogoLongClick
            )
        }
    }
}

@Composable
private fun SelfChoosePortraitContent(
    shopName: String,
    shopLogoUrl: String?,
    currentLanguage: AppLanguage,
    isLoading: Boolean,
    loadFailed: Boolean,
    supportedLanguages: List<AppLanguage>,
    onModeClick: (SelfOrderMode) -> Unit,
    onLanguageClick: () -> Unit,
    onLanguageSelected: (AppLanguage) -> Unit,
    onShopLogoLongClick: () -> Unit,
) {
    // The scale multiplies the vertical gaps and is passed to the cards so short portrait windows
    // can tighten up. shortRatio is 760/430, about 1.77, and min 0.68 is passed along with it. As
    // a worked number, at a scale of 0.68 the 32 sdp top padding becomes about 21.8 sdp.
    val shortHeightScale = LocalComposeWindowMetrics.current.shortHeightScale(
        shortRatio = 760f / 430f,
        min = 0.68f,
    )

    // Only vertical spacing is multiplied by the scale. Horizontal paddings stay fixed, so widths
    // do not change with window height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                top = 32.sdp * shortHeightScale,
                bottom = 43.sdp * shortHeightScale,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SelfChooseShopIdentity(
            shopName = shopName,
            shopLogoUrl = shopLogoUrl,
            onLongClick = onShopLogoLongClick
        )

        Spacer(modifier = Modifier.height(42.sdp * shortHeightScale))

        Text(
            text = stringResource(R.string.self_where_will_you_dine_today),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.sdp),
            color = Color.White,
            fontSize = 28.ssp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 36.ssp,
            maxLines = 2,
        )

        Spacer(modifier = Modifier.height(43.sdp * shortHeightScale))

        // weight(1f) gives this box whatever height the fixed items above and below leave over.
        // The card area is therefore the part that gives way when the window is short.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // Cards never grow past 296 sdp. With 400 sdp available they are 296 sdp tall and
            // centred; with 250 sdp they take all 250.
            val cardsHeight = maxHeight.coerceAtMost(296.sdp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(cardsHeight)
                    .padding(horizontal = 36.sdp),
                horizontalArrangement = Arrangement.spacedBy(22.sdp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each card gets weight(1f), so the row width left after the 36 sdp side padding
                // and the 22 sdp gaps is split evenly across however many entries SelfOrderMode
                // declares.
                SelfOrderMode.entries.forEach { mode ->
                    val modeClick = remember(onModeClick, mode) { { onModeClick(mode) } }
                    SelfChooseModeCard(
                        mode = mode,
                        onClick = modeClick,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        scale = shortHeightScale,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(14.sdp * shortHeightScale))

        // Placed between the cards and the language label. It emits nothing when neither flag is
        // set, and the label then moves up with no gap.
        SelfChooseMenuStatus(
            isLoading = isLoading,
            loadFailed = loadFailed,
        )

        // The label string comes from the core module's resources, hence the fully qualified R.
        Text(
            text = stringResource(id = com.selvero.xyxpos.core.R.string.core_common_language),
            color = Color.White,
            fontSize = 13.ssp
        )

        Spacer(modifier = Modifier.height(20.sdp * shortHeightScale))

        // onLanguageClick is handed on as onMoreClick, while direct picks go through
        // onLanguageSelected.
        SelfChooseLanguageButton(
            currentLanguage = currentLanguage,
            languages = supportedLanguages,
            onLanguageSelected = onLanguageSelected,
            onMoreClick = onLanguageClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 37.sdp),
        )
    }
}

@Composable
private fun SelfChooseLandscapeContent(
    shopName: String,
    shopLogoUrl: String?,
    currentLanguage: AppLanguage,
    isLoading: Boolean,
    loadFailed: Boolean,
    supportedLanguages: List<AppLanguage>,
    onModeClick: (SelfOrderMode) -> Unit,
    onLanguageClick: () -> Unit,
    onLanguageSelected: (AppLanguage) -> Unit,
    onShopLogoLongClick: () -> Unit,
) {
    // Landscape does not use the height scale. A fixed 360 sdp panel holds the shop identity,
    // status and language, and the second panel takes the rest of the width for the prompt and the
    // cards.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.sdp),
        horizontalArrangement = Arrangement.spacedBy(20.sdp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .width(360.sdp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(18.sdp))
                .background(Color.White.copy(alpha = 0.10f))
                .padding(vertical = 36.sdp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SelfChooseShopIdentity(
                shopName = shopName,
                shopLogoUrl = shopLogoUrl,
                onLongClick = onShopLogoLongClick
            )
            // The weighted spacer pushes the status, label and language button to the bottom of
            // the left panel, leaving the shop identity at the top.
            Spacer(modifier = Modifier.weight(1f))
            SelfChooseMenuStatus(
                isLoading = isLoading,
                loadFailed = loadFailed,
            )
            Spacer(modifier = Modifier.height(28.sdp))
            Text(
                text = stringResource(id = com.selvero.xyxpos.core.R.string.core_common_language),
                color = Color.White,
                fontSize = 15.ssp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(18.sdp))
            SelfChooseLanguageButton(
                currentLanguage = currentLanguage,
                languages = supportedLanguages,
                onLanguageSelected = onLanguageSelected,
                onMoreClick = onLanguageClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.sdp),
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(18.sdp))
                .background(Color.White.copy(alpha = 0.10f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.self_where_will_you_dine_today),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 24.sdp,
                        top = 48.sdp,
                        end = 24.sdp,
                    ),
                color = Color.White,
                fontSize = 36.ssp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 44.ssp,
                maxLines = 2,
            )
            // weight(1f) lets the card row fill the height left under the prompt. fillMaxHeight on
            // each card stretches it to that height minus the 42 and 54 sdp paddings. Unlike
            // portrait, there is no 296 sdp cap here.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(
                        start = 44.sdp,
                        top = 42.sdp,
                        end = 44.sdp,
                        bottom = 54.sdp,
                    ),
                horizontalArrangement = Arrangement.spacedBy(24.sdp),
                verticalAlignment = Alignment.Top,
            ) {
                SelfOrderMode.entries.forEach { mode ->
                    val modeClick = remember(onModeClick, mode) { { onModeClick(mode) } }
                    // No scale argument is passed here, so the cards use whatever default
                    // SelfChooseModeCard declares.
                    SelfChooseModeCard(
                        mode = mode,
                        onClick = modeClick,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

@Composable
private fun SelfChooseMenuStatus(
    isLoading: Boolean,
    loadFailed: Boolean,
) {
    // isLoading is checked first, so when both flags are true only the progress row shows. With
    // both flags false the when matches no branch and nothing is emitted.
    when {
        isLoading -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.sdp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.sdp),
                color = Color.White,
                strokeWidth = 2.sdp,
            )
            Text(
                text = stringResource(R.string.self_please_wait_and_do_not_close_the_page),
                color = Color.White,
                fontSize = 13.ssp,
                fontWeight = FontWeight.Medium,
            )
        }
        loadFailed -> Text(
            text = stringResource(R.string.self_product_configuration_failed_to_load_please_try_again_later),
            color = Color.White,
            fontSize = 13.ssp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Each preview passes OrderSystemTheme a designWidthDp that matches its layout: 430 for this
 * portrait preview and 1280 for the landscape one.
 */
@UiModePreviews
@Composable
private fun SelfChooseScreenPreview() {
    OrderSystemTheme(
        designWidthDp = 430f,
    ) {
        SelfChooseScreen(
            shopName = "示例餐厅",
            shopLogoUrl = "",
            currentLanguage = AppLanguage.SIMPLIFIED_CHINESE,
            isLoading = false,
            loadFailed = false,
            onModeClick = {},
            onLanguageClick = {},
            onShopLogoLongClick = {},
            modifier = Modifier,
        )
    }
}

/** 短竖屏（如 430×573dp）下应能缩小留白与卡片高度 */
@Preview(name = "ShortPortrait Window", widthDp = 430, heightDp = 573, showBackground = true)
@Composable
private fun SelfChooseShortPortraitScreenPreview() {
    // Supplies the window size straight to LocalComposeWindowMetrics without wrapping in
    // OrderSystemTheme, so shortHeightScale is worked out from these two dimensions.
    CompositionLocalProvider(
        LocalComposeWindowMetrics provides ComposeWindowMetrics(
            width = 430.dp,
            height = 573.dp,
        ),
    ) {
        SelfChooseScreen(
            shopName = "示例餐厅",
            shopLogoUrl = "",
            currentLanguage = AppLanguage.SIMPLIFIED_CHINESE,
            isLoading = false,
            loadFailed = false,
            onModeClick = {},
            onLanguageClick = {},
            onShopLogoLongClick = {},
            modifier = Modifier,
        )
    }
}

/**
 * Uses the same state as the portrait preview. Whether it lays out in landscape depends on the
 * configuration that UiModePreviews supplies, because the screen branches on orientation, not on
 * the design width.
 */
@UiModePreviews
@Composable
private fun SelfChooseLandscapeScreenPreview() {
    OrderSystemTheme(
        designWidthDp = 1280f,
    ) {
        SelfChooseScreen(
            shopName = "示例餐厅",
            shopLogoUrl = "",
            currentLanguage = AppLanguage.SIMPLIFIED_CHINESE,
            isLoading = false,
            loadFailed = false,
            onModeClick = {},
            onLanguageClick = {},
            onShopLogoLongClick = {},
            modifier = Modifier,
        )
    }
}
