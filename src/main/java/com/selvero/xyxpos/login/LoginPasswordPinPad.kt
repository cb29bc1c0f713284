/*
 * Draws a six-dot PIN indicator above a round number keypad for a login screen.
 * LoginPasswordPinPad holds no state. It fills dots to match the length of the caller's password
 * string and passes every key press up through callbacks, so the caller must update password for
 * the dots to change. The 1 to 9 keys come from a fixed list, followed by a bottom row of clear,
 * zero and backspace. All sizes go through sdp or ssp, but only the gap under the dots and the
 * space between rows are multiplied by scale.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.corebase.R

/**
 * This is how many dots are drawn. Nothing in this code stops input once the password reaches this
 * length; a longer password just shows all six dots filled.
 */
private const val LOGIN_PASSWORD_LENGTH = 6
private const val LOGIN_DOT_SIZE_DP = 20f
private const val LOGIN_DOT_SPACING_DP = 20f
private const val LOGIN_DOT_BORDER_WIDTH_DP = 2f
private const val LOGIN_DOTS_TO_KEYPAD_SPACING_DP = 56f
private const val LOGIN_ROW_SPACING_DP = 32f
private const val LOGIN_KEY_SIZE_DP = 120f
private const val LOGIN_KEY_SPACING_DP = 40f
private const val LOGIN_BACKSPACE_ICON_SIZE_DP = 48f
private const val LOGIN_DIGIT_FONT_SIZE_SP = 66f
private const val LOGIN_ACTION_FONT_SIZE_SP = 24f

private val LOGIN_KEY_COLOR = Color(0xFF333333)
/**
 * Holds only 1 to 9. The 0 key is added on its own in the bottom row so it sits between clear and
 * backspace.
 */
private val LoginPasswordDigitRows = listOf(
    listOf("1", "2", "3"),
    listOf("4", "5", "6"),
    listOf("7", "8", "9")
)

@Composable
fun LoginPasswordPinPad(
    password: String,
    dotColor: Color,
    scale: Float,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    modifier: Modifier = Modifier,
    statusContent: (@Composable () -> Unit)? = null
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the length of the password is used, never its characters. For example, "123" fills
        // the first three dots and leaves three hollow.
        LoginPasswordDots(
            filledCount = password.length,
            color = dotColor
        )
        // The box keeps a fixed height whether statusContent is null or not, so the keypad does
        // not move when a status message appears or goes away.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(
                    sdp(LOGIN_DOTS_TO_KEYPAD_SPACING_DP * scale)
                ),
            contentAlignment = Alignment.Center
        ) {
            statusContent?.invoke()
        }
        LoginNumberKeypad(
            scale = scale,
            onDigitClick = onDigitClick,
            onDeleteClick = onDeleteClick,
            onClearClick = onClearClick
        )
    }
}

@Composable
private fun LoginPasswordDots(
    filledCount: Int,
    color: Color
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(sdp(LOGIN_DOT_SPACING_DP)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A dot is filled when index < filledCount. A count of 0 leaves every dot hollow, and any
        // count of 6 or more fills all six.
        repeat(LOGIN_PASSWORD_LENGTH) { index ->
            Box(
                modifier = Modifier
                    .size(sdp(LOGIN_DOT_SIZE_DP))
                    .clip(CircleShape)
                    .border(
                        sdp(LOGIN_DOT_BORDER_WIDTH_DP),
                        Color.White,
                        CircleShape
                    )
                    .background(
                        if (index < filledCount) {
                            color
                        } else {
                            Color.Transparent
                        }
                    )
            )
        }
    }
}

@Composable
private fun LoginNumberKeypad(
    scale: Float,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit
) {
    // Only the vertical gap between rows uses scale; key size and horizontal spacing do not. For
    // example, scale 0.5 gives sdp(16f) between rows instead of sdp(32f).
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(sdp(LOGIN_ROW_SPACING_DP * scale))
    ) {
        LoginPasswordDigitRows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(sdp(LOGIN_KEY_SPACING_DP)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                row.forEach { digit ->
                    LoginKeyButton(
                        text = digit,
                        onClick = { onDigitClick(digit) }
                    )
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(sdp(LOGIN_KEY_SPACING_DP)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Uses the smaller action font because this key shows a word from resources rather
            // than a single digit.
            LoginKeyButton(
                text = stringResource(R.string.core_base_clear),
                onClick = onClearClick,
                fontSize = LOGIN_ACTION_FONT_SIZE_SP
            )
            LoginKeyButton(
                text = "0",
                onClick = { onDigitClick("0") }
            )
            LoginBackspaceButton(
                onClick = onDeleteClick
            )
        }
    }
}

@Composable
private fun LoginKeyButton(
    text: String,
    onClick: () -> Unit,
    fontSize: Float = LOGIN_DIGIT_FONT_SIZE_SP
) {
    // The clip comes before clickable, so the press indication is drawn inside the circle and not
    // the square bounds.
    Box(
        modifier = Modifier
            .size(sdp(LOGIN_KEY_SIZE_DP))
            .clip(CircleShape)
            .background(LOGIN_KEY_COLOR)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = ssp(fontSize),
            fontWeight = FontWeight.Medium,
            color = Color.White
        )
    }
}

@Composable
private fun LoginBackspaceButton(
    onClick: () -> Unit
) {
    // Uses the same size, shape and color as LoginKeyButton so the backspace key matches the digit
    // keys.
    Box(
        modifier = Modifier
            .size(sdp(LOGIN_KEY_SIZE_DP))
            .clip(CircleShape)
            .background(LOGIN_KEY_COLOR)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon has no text, so contentDescription is what gives screen readers a label for
        // this key.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Backspace,
            contentDescription = stringResource(R.string.core_base_delete),
            tint = Color.White,
            modifier = Modifier.size(sdp(LOGIN_BACKSPACE_ICON_SIZE_DP))
        )
    }
}

@Preview
@Composable
private fun LoginPasswordPinPadPreview() {
    OrderSystemTheme {
        // A five-character password shows five filled dots and one empty dot.
        LoginPasswordPinPad(
            password = "12345",
            dotColor = Color.White,
            scale = 1f,
            onDigitClick = {},
            onDeleteClick = {},
            onClearClick = {}
        )
    }
}
