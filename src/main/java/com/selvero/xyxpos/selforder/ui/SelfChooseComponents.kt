/*
 * Composables for the self-order chooser header: a round shop logo that reacts to a long press,
 * and a strip of language chips. SelfChooseShopIdentity sizes the logo from the screen orientation
 * and shows text initials as the image fallback. SelfChooseLanguageButton gets its chips from
 * toSelfLanguageStrip, which puts the current language in the middle, and adds a full-width row
 * that calls onMoreClick when there are more supported languages than chips. The caller owns the
 * selection: a chip tap only reports its language, and the highlight moves only when that language
 * comes back as currentLanguage.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.res.Configuration
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.image.CoreRemoteImage
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.selforder.R

/**
 * Emits only the logo box; shopName is read only to build the fallback initials.
 */
@Composable
fun SelfChooseShopIdentity(
    shopName: String,
    shopLogoUrl: String?,
    modifier: Modifier = Modifier,
    onLongClick: () -> Unit = {},
) {
    // Read from LocalConfiguration, so a rotation recomposes with the other logo and label sizes.
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // 横屏时 logo 更大。
    val logoSize = if (isLandscape) 140.sdp() else 107.sdp()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // logo 放在圆形白底里。
        Box(
            modifier = Modifier
                .size(logoSize)
                .selfShopLogoGesture(onLongClick = onLongClick)
                .clip(RoundedCornerShape(logoSize / 2))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // A blank shop name falls back to "POS", whose first two characters give "PO", while a
            // name such as "bistro" gives "BI".
            CoreRemoteImage(
                url = shopLogoUrl,
                modifier = Modifier.size(logoSize),
                fallback = {
                    // 没有 logo 时显示店名前两个字符。
                    val shopLogoLabel = shopName.ifBlank { "POS" }.take(2).uppercase()
                    Text(
                        text = shopLogoLabel,
                        modifier = Modifier.align(Alignment.Center),
                        color = Color(0xFFFF5C00),
                        fontSize = if (isLandscape) 36.ssp() else 28.ssp(),
                        fontWeight = FontWeight.Black,
                    )
                },
            )
        }
    }

}

/**
 * Chips report taps through onLanguageSelected and never change currentLanguage themselves.
 */
@Composable
fun SelfChooseLanguageButton(
    currentLanguage: AppLanguage,
    languages: List<AppLanguage>,
    onLanguageSelected: (AppLanguage) -> Unit,
    onMoreClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 最多展示三种语言；支持的语言多于展示数量时再显示“更多语言”按钮。
    val visibleLanguages = languages.toSelfLanguageStrip(currentLanguage)
    // Counts supported languages in the given list plus the current language, as the strip does.
    // With four supported languages the strip holds three, so the "more languages" row
    // appears.
    val moreAvailable = (listOf(currentLanguage) + languages).distinct().count { it in AppLanguage.supportedLanguages } > visibleLanguages.size
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(9.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(13.sdp()),
            verticalAlignment = Alignment.Top,
        ) {
            // 语言按钮用 weight 等宽展开。
            visibleLanguages.forEach { language ->
                val isSelected = language == currentLanguage
                // Each chip gets weight(1f), so the row width is split evenly across one to three
                // chips. If currentLanguage is not a supported language, the strip filters it out
                // and no chip shows as selected.
                SelfChooseLanguageChip(
                    language = language,
                    selected = isSelected,
                    modifier = Modifier.weight(1f),
                    onClick = { onLanguageSelected(language) },
                )
            }
        }

        // True only when filtering leaves at least four languages, because the strip shows every
        // language up to three. With fewer languages the column holds just the chip row.
        if (moreAvailable) {
            // “更多语言”是单独一行的按钮，整块可点击。
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.sdp()))
                    .border(
                        width = 1.sdp(),
                        color = Color.White,
                        shape = RoundedCornerShape(4.sdp()),
                    )
                    .clickable(onClick = onMoreClick)
                    .padding(vertical = 5.sdp()),
                contentAlignment = Alignment.Center,
            ) {
                CoreActionButtonText(
                    text = stringResource(R.string.self_language),
                    color = Color.White.copy(alpha = 0.80f),
                    fontSize = 13.ssp(),
                    maxLines = 1,
                    minLines = 1,
                )
            }
        }
    }
}

/**
 * The caller's weight modifier comes first in the chain, so the clip, fill, border, click area and
 * padding all stay inside the chip's equal share of the row.
 */
@Composable
private fun SelfChooseLanguageChip(
    language: AppLanguage,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 语言按钮是圆角矩形小块：选中为白底橙字，未选中为透明底白边白字。
    CoreEqualWidthSelectionText(
        text = stringResource(language.nativeLabelResId),
        modifier = modifier
            .clip(RoundedCornerShape(4.sdp()))
            .background(if (selected) Color.White else Color.Transparent)
            .border(
                width = if (selected) 0.sdp() else 1.sdp(),
                color = if (selected) Color.Transparent else Color.White,
                shape = RoundedCornerShape(4.sdp()),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.sdp(), vertical = 5.sdp()),
        color = if (selected) Color(0xFFFF5C00) else Color.White.copy(alpha = 0.88f),
        fontSize = 13.ssp(),
        fontWeight = FontWeight.Normal,
        fallbackMaxLines = 1,
    )
}

/**
 * The tap handler is empty, so a plain tap on the logo does nothing and only a long press reaches
 * onLongClick. combinedClickable needs an onClick argument.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.selfShopLogoGesture(
    onLongClick: () -> Unit,
): Modifier {
    return this.combinedClickable(
        onClick = {},
        onLongClick = onLongClick,
    )
}

/**
 * Only the current language's position is forced. With current C and list [A, B, C, D], distinct
 * gives [C, A, B, D] and the strip is [A, C, B]. D is reachable only through the more-languages
 * row.
 */
private fun List<AppLanguage>.toSelfLanguageStrip(currentLanguage: AppLanguage): List<AppLanguage> {
    // 当前语言排在最前，去重后只保留支持的语言。
    val sourceLanguages = (listOf(currentLanguage) + this)
        .distinct()
        .filter { it in AppLanguage.supportedLanguages }
    // With one or two languages the current one stays first: current B and list [A] give [B, A].
    if (sourceLanguages.size <= 2) return sourceLanguages

    // 三种语言时当前语言放在中间：第二种、当前、第三种。
    return listOf(sourceLanguages[1], sourceLanguages[0], sourceLanguages[2])
}
