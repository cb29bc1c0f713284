/*
 * Shows a dialog for editing an auto-close time in seconds, kept within 30 to 120, and passes the
 * parsed number to onConfirm. The text state starts from initialSeconds clamped to that range.
 * Each edit is filtered to at most three digits and capped at 120. On every recomposition the text
 * is parsed again to get the validity that enables the update action. The layout changes with
 * orientation: portrait puts only the close button in the header and a full-width update button at
 * the bottom, while landscape puts update and close together in the header row.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.selforder.R

@Composable
fun SelfAutoCloseTimeDialog(
    initialSeconds: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on initialSeconds, so a new initial value replaces whatever the user typed. The clamp
    // means 10 starts as "30" and 200 starts as "120".
    var inputText by remember(initialSeconds) {
        mutableStateOf(initialSeconds.coerceIn(30, 120).toString())
    }
    // This is derived again on every recomposition rather than stored. An empty field gives null,
    // which makes isValid false.
    val second = inputText.toIntOrNull()
    // The field itself lets values below 30 through, so "25" can be shown. Only this check stops
    // it from being confirmed, by disabling both update actions.
    val isValid = second != null && second in 30..120
    val focusRequester = remember { FocusRequester() }

    // Requests focus for the text field, whose modifier below attaches this requester, so the
    // cursor is in the input when the dialog appears.
    CoreLaunchedEffect(focusRequester) {
        focusRequester.requestFocus()
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // A taller-than-wide area counts as portrait. It gets a frame of 0.86 × 0.34 of the
        // available size, while landscape gets 0.38 × 0.30.
        val isVerticalPhone = maxHeight > maxWidth
        SelfSettingDialogFrame(
            onDismiss = onDismiss,
            widthFraction = if (isVerticalPhone) 0.86f else 0.38f,
            heightFraction = if (isVerticalPhone) 0.34f else 0.30f
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SelfSettingDialogHeader(
                    title = stringResource(R.string.self_automatic_shutdown_time),
                ) {
                    if (isVerticalPhone) {
                        CoreDialogCloseButton(onClick = onDismiss)
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Landscape places the update action next to the close button. The let
                            // passes only a non-null parsed value, and enabled already excludes
                            // out-of-range numbers such as 29.
                            SelfSettingDialogAction(
                                text = stringResource(id = R.string.self_update),
                                enabled = isValid,
                                modifier = Modifier.width(sdp(104)),
                                onClick = { second?.let(onConfirm) }
                            )
                            CoreDialogCloseButton(onClick = onDismiss)
                        }
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(bottom = sdp(8)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The field holds raw text, not an Int, so partial entries like "4" on the
                        // way to "45" stay editable. Range checking happens through isValid
                        // instead.
                        CoreManagedBasicTextField(
                            value = inputText,
                            onValueChange = { value ->
                                // Digits only, at most three, capped at 120
                                inputText = value
                                    .filter { it.isDigit() }
                                    .take(3)
                                    .let {
                                        // Only the upper bound is enforced here. Typing "999"
                                        // becomes "999" after take(3) and then "120". Pasting
                                        // "1a234" becomes "123" and then "120". An empty string
                                        // parses to null, is treated as 0, and stays empty, so the
                                        // user can clear the field.
                                        if ((it.toIntOrNull() ?: 0) > 120) "120" else it
                                    }
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier
                                .width(sdp(80))
                                .height(sdp(44))
                                .focusRequester(focusRequester),
                            singleLine = true,
                            textStyle = TextStyle(
                                color = SelfSettingAccentColor,
                                fontSize = ssp(20),
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            ),
                            decorationBox = { innerTextField ->
                                Box(contentAlignment = Alignment.Center) {
                                    innerTextField()
                                }
                            }
                        )
                        // A unit label shown right after the number, in the same accent style as
                        // the input.
                        Text(
                            text = stringResource(R.string.self_s),
                            color = SelfSettingAccentColor,
                            fontSize = ssp(20),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // A hint showing the allowed range. It is static text and does not react to
                    // the current input.
                    Text(
                        text = stringResource(R.string.self_time_range_30_120_s),
                        modifier = Modifier.padding(top = sdp(4)),
                        color = SelfSettingTextColor,
                        fontSize = ssp(12)
                    )
                }
                // Portrait moves the update action to the bottom at full width. It uses the same
                // isValid gate and the same non-null confirm as the landscape header action.
                if (isVerticalPhone) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = sdp(20), vertical = sdp(18)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        SelfSettingDialogAction(
                            text = stringResource(id = R.string.self_update),
                            enabled = isValid,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { second?.let(onConfirm) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * The preview device is a tall portrait phone, so maxHeight > maxWidth and the portrait branch,
 * with the bottom update button, is what renders.
 */
@Preview(device = "spec:width=430dp,height=932dp,dpi=460", showSystemUi = true, showBackground = true)
@Composable
private fun SelfAutoCloseTimeDialogPreview() {
    OrderSystemTheme(430f) {
        // An initial value of 60 lies inside 30..120, so the clamp leaves it unchanged and the
        // update action starts enabled.
        SelfAutoCloseTimeDialog(
            initialSeconds = 60,
            onConfirm = {},
            onDismiss = {}
        )
    }
}
