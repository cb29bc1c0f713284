/*
 * Shows a modal list of app languages, each labeled in its own language, with a radio mark on the
 * current one. Tapping a row reports that language through onSelectLanguage, while closing or
 * dismissing calls onDismiss. The dialog neither stores nor applies the choice, and nothing here
 * closes it after a pick, so the caller decides what happens next.
 */
package com.selvero.xyxpos.core.language

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold

/**
 * Lets the user pick an app language. [currentLanguage] is marked; with [showSystemOption] the
 * list starts with "follow system". Dismissing picks nothing.
 */
@Composable
fun CoreLanguageSelectDialog(
    onDismiss: () -> Unit,
    onSelectLanguage: (AppLanguage) -> Unit,
    currentLanguage: AppLanguage = LanguageManager.getCurrentLanguage(LocalContext.current),
    showSystemOption: Boolean = true,
) {
    // With the system option the list is FOLLOW_SYSTEM followed by the nine concrete languages,
    // ten rows in all; without it there are nine rows.
    val languages = if (showSystemOption) {
        listOf(AppLanguage.FOLLOW_SYSTEM) + AppLanguage.supportedLanguages
    } else {
        AppLanguage.supportedLanguages
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(sdp(20)), color = Color.White) {
            CoreDialogScaffold(
                title = stringResource(R.string.dialog_title_language_settings),
                onClose = onDismiss,
            ) {
                languages.forEach { language ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectLanguage(language) }
                            .padding(vertical = sdp(8)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the label take the remaining width, which pushes the
                        // indicator to the row's end.
                        Text(
                            text = stringResource(language.nativeLabelResId),
                            fontSize = ssp(20),
                            modifier = Modifier.weight(1f),
                        )
                        // onClick is null because the row's clickable handles taps; the mark only
                        // shows equality with currentLanguage, which defaults to the stored
                        // language.
                        CoreDialogRadioIndicator(selected = language == currentLanguage, onClick = null)
                    }
                }
            }
        }
    }
}
