/*
 * Renders the kitchen display top bar with the station subtitle, either the stage tabs or a search
 * bar, the action icons and the current time. isPortraitWindow() picks between a stacked portrait
 * layout and a single-row landscape layout. Every value comes in as a parameter and every tap goes
 * out through a callback, so the bar holds no state of its own beyond scroll position and
 * measurement caches. searchState.inputVisible decides whether KdsTopSearchBar takes the place of
 * the tabs. KdsStageTabs measures the labels to give all tabs one shared width, and
 * KdsActionIconButton wraps each icon in a fixed square touch box.
 */
package com.selvero.xyxpos.kds.component

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.bean.KdsSearchUiState
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsStageTabUiState

/**
 * Added on both the left and right of the widest measured label before the tab width is clamped,
 * and scaled through sdp like the other sizes.
 */
private const val KDS_STAGE_TAB_TEXT_HORIZONTAL_PADDING_DP = 16
/**
 * Upper clamp for the shared tab width, so one very long label cannot stretch every tab; longer
 * labels shrink through CoreAutoSizeText instead.
 */
private const val KDS_STAGE_TAB_MAX_WIDTH_DP = 240

@Composable
fun KdsTopBar(
    stationSubtitle: CoreText,
    currentTimeText: String,
    stageTabs: List<KdsStageTabUiState>,
    searchState: KdsSearchUiState,
    onStageTabClick: (KdsStageTabType) -> Unit,
    onNoticeClick: () -> Unit,
    onSearchClick: () -> Unit,
    onSearchDraftChange: (String) -> Unit,
    onSearchSubmit: () -> Unit,
    onSearchDismiss: () -> Unit,
    onSettingClick: () -> Unit,
    onBoundsChange: (Rect) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The portrait layout stacks a header row above either the search bar or the tabs, then
    // returns early so the landscape row below is never composed as well.
    if (isPortraitWindow()) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(sdp(12))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the subtitle all width the icons and clock leave over, pushing
                // them to the right edge; with no maxLines set, a long subtitle wraps instead of
                // being cut.
                Text(
                    text = stationSubtitle.resolve(),
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF9CA3AF),
                    fontSize = ssp(42),
                    lineHeight = ssp(54)
                )
                KdsActionIconButton(
                    icon = R.drawable.ic_kds_notice,
                    contentDescription = stringResource(R.string.kds_message_list),
                    onClick = onNoticeClick
                )
                KdsActionIconButton(
                    icon = R.drawable.ic_kds_search,
                    contentDescription = stringResource(com.selvero.xyxpos.core.R.string.core_common_search),
                    onClick = onSearchClick
                )
                // No contentDescription is passed here, so the settings icon keeps the null
                // default.
                KdsActionIconButton(
                    icon = R.drawable.ic_kds_setting,
                    onClick = onSettingClick
                )
                Text(
                    text = currentTimeText,
                    color = Color.White,
                    fontSize = ssp(32),
                    lineHeight = ssp(40)
                )
            }

            // In portrait, opening search swaps out only the tab strip; the header row with its
            // icons stays visible.
            if (searchState.inputVisible) {
                KdsTopSearchBar(
                    searchState = searchState,
                    onDraftChange = onSearchDraftChange,
                    onSearch = onSearchSubmit,
                    onClose = onSearchDismiss,
                    onBoundsChange = onBoundsChange,
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // Each tab has a fixed measured width, so the strip can be wider than the window;
                // horizontalScroll lets it scroll instead of being clipped.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                ) {
                    KdsStageTabs(
                        tabs = stageTabs,
                        onTabClick = onStageTabClick
                    )
                }
            }
        }
        return
    }

    // The landscape layout places the title, the tabs or search bar, and the icons plus clock in
    // one row.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧工作站标题
        Row(
            modifier = if (searchState.inputVisible) {
                // While search is open, the title is capped so the search bar's weight(1f) takes
                // the middle; otherwise the title shares the leftover width with the Spacer after
                // the tabs.
                Modifier.widthIn(max = sdp(400))
            } else {
                Modifier.weight(1f)
            },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(10))
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_kds_station),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(sdp(50))
            )
            // weight with fill = false lets the text shrink below its natural width and ellipsize
            // on one line, while the station icon keeps its size.
            Text(
                text = stationSubtitle.resolve(),
                modifier = Modifier.weight(1f, fill = false),
                color = Color(0xFF9CA3AF),
                fontSize = ssp(42),
                lineHeight = ssp(54),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The search bar sits between two fixed 16 gaps and takes all width left between the
        // capped title and the icon group.
        if (searchState.inputVisible) {
            Spacer(modifier = Modifier.width(sdp(16)))
            // 搜索模式下搜索栏占据中间区域。
            KdsTopSearchBar(
                searchState = searchState,
                onDraftChange = onSearchDraftChange,
                onSearch = onSearchSubmit,
                onClose = onSearchDismiss,
                onBoundsChange = onBoundsChange,
                modifier = Modifier.weight(1f)
            )
            Spacer(modifier = Modifier.width(sdp(16)))
        } else {
            KdsStageTabs(
                tabs = stageTabs,
                onTabClick = onStageTabClick
            )
            // Takes the same weight as the title row, so the leftover width is split evenly
            // between them and the tabs sit between the two halves.
            Spacer(modifier = Modifier.weight(1f))
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(16))
        ) {
            // The notice button is hidden while search is open, but the search and settings
            // buttons stay, so both remain tappable with the search bar shown.
            if (!searchState.inputVisible) {
                // Passes its own width and height, which KdsActionIconButton scales through sdp
                // for the icon inside the 64 touch box.
                KdsActionIconButton(
                    icon = R.drawable.ic_kds_notice,
                    width = 29.09091f,
                    height = 32f,
                    contentDescription = stringResource(R.string.kds_message_list),
                    onClick = onNoticeClick
                )
            }

            KdsActionIconButton(
                icon = R.drawable.ic_kds_search,
                contentDescription = stringResource(com.selvero.xyxpos.core.R.string.core_common_search),
                onClick = onSearchClick
            )

            KdsActionIconButton(
                icon = R.drawable.ic_kds_setting,
                width = 31.126625f,
                onClick = onSettingClick
            )

            Text(
                text = currentTimeText,
                color = Color.White,
                fontSize = ssp(32),
                lineHeight = ssp(40),
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
fun KdsStageTabs(
    tabs: List<KdsStageTabUiState>,
    onTabClick: (KdsStageTabType) -> Unit,
    modifier: Modifier = Modifier
) {
    // Labels are resolved once per composition and reused by index below, so measurement and
    // display use the same strings.
    val labels = tabs.map { it.title.resolve() }
    // The remember key joins labels with the NUL character, so lists like ["ab","c"] and
    // ["a","bc"] give different keys and trigger a new measurement.
    val labelsKey = labels.joinToString(separator = Char(0).toString())
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labelFontSize = ssp(32)
    val minTabWidth = sdp(144)
    val maxTabWidth = sdp(KDS_STAGE_TAB_MAX_WIDTH_DP)
    val textHorizontalPadding = sdp(KDS_STAGE_TAB_TEXT_HORIZONTAL_PADDING_DP)

    // 所有 Tab 等宽：取最长标签文字宽度加左右内边距，并限制在最小/最大宽度之间
    val tabWidth = remember(
        labelsKey,
        textMeasurer,
        density,
        labelFontSize,
        minTabWidth,
        maxTabWidth,
        textHorizontalPadding
    ) {
        // Each label is measured on one line in the same SemiBold style and size the tab uses. For
        // an empty tab list maxOfOrNull returns null, so the width starts from 0 and the clamp
        // lifts it to the minimum. For example, if the widest label converts to 150.dp and the
        // padding is 16.dp, the result is 182.dp, kept only if it lies between the minimum and
        // maximum.
        val maxLabelWidth = labels.maxOfOrNull { label ->
            textMeasurer.measure(
                text = AnnotatedString(label),
                style = TextStyle(
                    fontSize = labelFontSize,
                    fontWeight = FontWeight.SemiBold
                ),
                softWrap = false,
                maxLines = 1
            ).size.width
        } ?: 0

        (with(density) { maxLabelWidth.toDp() } + textHorizontalPadding * 2)
            .coerceIn(minTabWidth, maxTabWidth)
    }

    // A rounded panel holds the tabs, spaced 4 apart, each at the remembered shared width.
    Row(
        modifier = modifier
            .height(sdp(80))
            .clip(RoundedCornerShape(sdp(12)))
            .background(KdsDesignTokens.panelBackground)
            .padding(horizontal = sdp(8), vertical = sdp(3)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(4))
    ) {
        tabs.forEachIndexed { index, tab ->
            Box(
                modifier = Modifier
                    .width(tabWidth)
                    .height(sdp(74))
                    .clickable { onTabClick(tab.type) },
                contentAlignment = Alignment.TopStart
            ) {
                // The highlight box is bottom-aligned and slightly narrower and shorter than its
                // outer box, leaving a strip at the top-end where the badge overlaps it.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .width(tabWidth - sdp(2))
                        .height(sdp(68))
                        .clip(RoundedCornerShape(sdp(12)))
                        .background(
                            if (tab.selected) {
                                KdsDesignTokens.filterBackground
                            } else {
                                Color.Transparent
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // A label too wide for the clamped tab width shrinks from ssp(32) down to
                    // ssp(20) instead of wrapping.
                    CoreAutoSizeText(
                        text = labels[index],
                        color = if (tab.selected) KdsDesignTokens.selectedOrange else Color(0xFF9CA3AF),
                        maxFontSize = labelFontSize,
                        minFontSize = ssp(20),
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = TextStyle(lineHeight = ssp(40))
                    )
                }

                // The badge shows only for counts above zero, so a count of zero or below draws
                // nothing.
                if (tab.badgeCount > 0) {
                    // The minimum width equal to the height keeps one-digit counts round, while
                    // longer counts widen the box into a pill with rounded ends.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .height(sdp(26))
                            .widthIn(min = sdp(26))
                            .background(
                                color = KdsDesignTokens.dangerBadge,
                                shape = CircleShape
                            )
                            .padding(horizontal = sdp(2)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = tab.badgeCount.toString(),
                            color = Color.White,
                            fontSize = ssp(16),
                            lineHeight = ssp(20),
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * 渲染顶部图标按钮。
 */
@Composable
private fun KdsActionIconButton(
    @DrawableRes icon: Int,
    width: Float = 32f,
    height: Float = 32f,
    contentDescription: String? = null,
    onClick: (() -> Unit)? = null
) {
    // In portrait the square touch box size comes from currentComposeAutoSize().dpAtLeast(64f,
    // 44f); in landscape it is sdp(64). The icon is sized on its own and centred inside.
    val touchAreaSize = if (isPortraitWindow()) {
        currentComposeAutoSize().dpAtLeast(64f, 44f)
    } else {
        sdp(64)
    }
    // With no onClick the box gets no clickable modifier, so it shows no ripple and takes no click
    // input.
    val clickableModifier = if (onClick == null) {
        Modifier
    } else {
        Modifier.clickable(onClick = onClick)
    }

    Box(
        modifier = Modifier
            .size(touchAreaSize)
            .then(clickableModifier),
        contentAlignment = Alignment.Center
    ) {
        // Unspecified tint keeps the drawable's own colours instead of applying a theme colour.
        Icon(
            painter = painterResource(icon),
            contentDescription = contentDescription,
            tint = Color.Unspecified,
            modifier = Modifier
                .width(sdp(width))
                .height(sdp(height))
        )
    }
}

@Preview(showBackground = true, name = "KDS Top Bar")
@Composable
private fun KdsTopBarPreview() {
    // The preview uses the default KdsSearchUiState and two tabs, one selected with a badge of 7,
    // and passes empty callbacks.
    OrderSystemTheme {
        KdsTopBar(
            stationSubtitle = CoreText.Dynamic("示例门店 / 热菜打印机"),
            currentTimeText = "19:42",
            stageTabs = listOf(
                KdsStageTabUiState(
                    type = KdsStageTabType.WAIT_GARNISH,
                    title = CoreText.Dynamic("待出餐"),
                    badgeCount = 7,
                    selected = true
                ),
                KdsStageTabUiState(
                    type = KdsStageTabType.COMPLETED,
                    title = CoreText.Dynamic("全部"),
                    badgeCount = 0,
                    selected = false
                )
            ),
            searchState = KdsSearchUiState(),
            onStageTabClick = {},
            onNoticeClick = {},
            onSearchClick = {},
            onSearchDraftChange = {},
            onSearchSubmit = {},
            onSearchDismiss = {},
            onSettingClick = {}
        )
    }
}
