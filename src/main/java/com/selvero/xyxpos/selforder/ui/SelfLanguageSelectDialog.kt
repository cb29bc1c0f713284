/*
 * Shows a language picker over a dimmed full-screen backdrop, with a centered white card holding a
 * title row with a close action and a scrolling list of every supported language. Each row shows
 * the language's native label, a check mark on the current language, and a divider under every row
 * except the last. Picking a different language passes it with the current Context to
 * LanguageManager.applyLanguage and then calls onDismiss. Tapping the backdrop or the close
 * control only calls onDismiss. The caller decides when the dialog is shown and supplies the
 * current language.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.selforder.R

/**
 * currentLanguage decides both which row gets the check mark and which row's tap is ignored.
 */
@Composable
internal fun SelfLanguageSelectDialog(
    currentLanguage: AppLanguage,
    onDismiss: () -> Unit
) {
    // The Context is read here during composition because the row click lambdas run later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Row order and count come straight from supportedLanguages, and its last element decides
    // which row has no divider.
    val languages = AppLanguage.supportedLanguages

    // Tapping the dimmed backdrop dismisses the dialog
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(androidx.compose.ui.graphics.Color(0x4D000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The card takes 80% of the backdrop's width and 82% of its height, so on a 430dp-wide
        // screen it is 344dp wide.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.80f)
                .fillMaxHeight(0.82f)
                .clip(RoundedCornerShape(sdp(20)))
                .background(Color.White)
                .consumeDialogContentClicks(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CoreDialogTitleRow(
                onClose = onDismiss,
                modifier = Modifier.padding(horizontal = sdp(16))
            ) {
                Text(text = stringResource(R.string.dialog_title_language_settings))
            }

            // weight(1f) gives the list whatever height the title row leaves in the card, so a
            // long list scrolls inside the card instead of growing past it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(
                    start = sdp(24),
                    end = sdp(24),
                    bottom = sdp(24)
                )
            ) {
                // LazyColumn needs unique keys, so two languages with the same name would throw.
                // With an empty list no row is built and languages.last() is never called.
                items(languages, key = { it.name }) { language ->
                    SelfLanguageRow(
                        language = language,
                        selected = language == currentLanguage,
                        showDivider = language != languages.last(),
                        onClick = {
                            // Selecting the active language does nothing
                            if (language != currentLanguage) {
                                // The language is applied before onDismiss, so the change is
                                // requested while the dialog is still composed.
                                LanguageManager.applyLanguage(context, language)
                                onDismiss()
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * A fixed 56sdp row whose whole width is clickable, with an optional divider drawn underneath it.
 */
@Composable
private fun SelfLanguageRow(
    language: AppLanguage,
    selected: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(56))
                .clickable(onClick = onClick)
                .padding(start = sdp(20), end = sdp(24)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) keeps the check icon pinned to the right edge, and the label shrinks from
            // 18ssp down to 13ssp to fit the space that remains.
            CoreAutoSizeText(
                text = stringResource(language.nativeLabelResId),
                modifier = Modifier.weight(1f),
                color = SelfSettingTextColor,
                maxFontSize = ssp(18),
                minFontSize = ssp(13),
                fontWeight = FontWeight.Medium
            )
            // The icon has a null contentDescription, so the selected state is shown only
            // visually.
            if (selected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(sdp(22), sdp(16)),
                    tint = SelfSettingAccentColor
                )
            }
        }

        // The divider is a 1sdp full-width box in the shared divider color.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sdp(1))
                    .background(SelfSettingDividerColor)
            )
        }
    }
}

@Preview(showBackground = true, widthDp = 430)
@Composable
private fun SelfLanguageSelectDialogPreview() {
    // The theme receives 430f to match the preview's widthDp, and ENGLISH places the check mark on
    // that row.
    OrderSystemTheme(430f) {
        SelfLanguageSelectDialog(
            currentLanguage = AppLanguage.ENGLISH,
            onDismiss = {}
        )
    }
}
