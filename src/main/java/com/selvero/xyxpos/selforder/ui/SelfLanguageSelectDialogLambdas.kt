/*
 * Defines two composable lambdas with fixed content: a bold language heading taken from a string
 * resource, and the language selection dialog opened with one set current language.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.R

/**
 * Bold 24 ssp label with 12 sdp vertical padding, coloured by SelfSettingTextColor.
 */
internal val selfLanguageTextLambda: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.self_language),
        modifier = Modifier.padding(vertical = sdp(12)),
        color = SelfSettingTextColor,
        fontSize = ssp(24),
        fontWeight = FontWeight.Bold
    )
}

/**
 * The language is fixed to ENGLISH, so the dialog always opens with that choice, and onDismiss
 * does nothing, so dismissing changes no state here.
 */
internal val selfLanguageSelectDialogLambda: @Composable () -> Unit = {
    val language = AppLanguage.ENGLISH
    SelfLanguageSelectDialog(
        currentLanguage = language,
        onDismiss = {}
    )
}
