/*
 * Numeric keypad dialog that shows entered digits as dots. PasswordDialogLayer draws the title,
 * hint, dots, error line and key grid, and turns each key press into one of three callbacks. One
 * PasswordDialog overload only puts that layer in a dialog window, with all input state owned by
 * the caller. The other overload keeps the entered digits itself and compares them with a given
 * password once enough digits are in. Digit keys are capped at maxLength inside the layer, and the
 * enabled flag turns off every key.
 */
package com.selvero.xyxpos.library.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 数字密码弹窗：圆点显示已输入位数，下方为 0-9 数字键盘、清空和退格。
 *
 * [PasswordDialogLayer] is the keypad content alone; [PasswordDialog] shows it in a dialog window.
 * Input state belongs to the caller, except in the overload that checks a known password itself.
 */
object PasswordDialogManager {
    /**
     * The last row holds the two sentinel keys; any other string in the grid is treated as a
     * digit, both by the click dispatch and by PasswordKey. Const vals are inlined at compile
     * time, so this list can use the constants declared below it.
     */
    private val keyRows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf(KEY_CLEAR, "0", KEY_BACKSPACE)
    )
    private const val KEY_CLEAR = "clear"
    private const val KEY_BACKSPACE = "backspace"

    /**
     * The arguments are passed to the layer by position, in its own parameter order.
     * usePlatformDefaultWidth = false lets the layer's fixed 420.dp Surface set the dialog width
     * instead of the platform default.
     */
    @Composable
    fun PasswordDialog(
        title: String,
        password: String,
        onNumberClick: (String) -> Unit,
        onBackspaceClick: () -> Unit,
        onClearClick: () -> Unit,
        onDismiss: () -> Unit,
        errorMessage: String? = null,
        maxLength: Int = 6,
        enabled: Boolean = true,
        hint: String? = null
    ) {
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            PasswordDialogLayer(
                title, password, onNumberClick, onBackspaceClick, onClearClick, onDismiss,
                errorMessage, maxLength, enabled, hint
            )
        }
    }

    /**
     * Checks the entry against [correctPassword] once it has as many digits: a match calls
     * [onVerificationSuccess]; a mismatch clears the entry and calls [onVerificationFailed].
     * [onResetPassword] runs when the entry is cleared with the clear key.
     */
    @Composable
    fun PasswordDialog(
        title: String,
        correctPassword: String,
        onVerificationSuccess: () -> Unit,
        onVerificationFailed: () -> Unit,
        onResetPassword: () -> Unit,
        onDismiss: () -> Unit
    ) {
        // The entered digits live only in this composition, so they start empty each time the
        // dialog enters composition.
        var entered by remember { mutableStateOf("") }
        // Re-runs after every change of entered. With correctPassword "1234", the entry "123"
        // returns early and "1234" calls success. The entry "1235" resets to "" and calls failure,
        // and the re-run for "" returns early. A correct entry is not cleared, so success is not
        // called again until the entry changes. When correctPassword is empty, no check ever
        // happens.
        LaunchedEffect(entered) {
            if (correctPassword.isEmpty() || entered.length < correctPassword.length) return@LaunchedEffect
            if (entered == correctPassword) {
                onVerificationSuccess()
            } else {
                entered = ""
                onVerificationFailed()
            }
        }
        // The digit guard here stops at the password length, so no digit is accepted when
        // correctPassword is empty. maxLength is kept at least 1, so one dot is still drawn in
        // that case.
        PasswordDialog(
            title = title,
            password = entered,
            onNumberClick = { digit -> if (entered.length < correctPassword.length) entered += digit },
            onBackspaceClick = { entered = entered.dropLast(1) },
            onClearClick = {
                entered = ""
                onResetPassword()
            },
            onDismiss = onDismiss,
            maxLength = correctPassword.length.coerceAtLeast(1)
        )
    }

    /** Keys beyond [maxLength] digits are ignored; nothing reacts while [enabled] is false. */
    @Composable
    fun PasswordDialogLayer(
        title: String,
        password: String,
        onNumberClick: (String) -> Unit,
        onBackspaceClick: () -> Unit,
        onClearClick: () -> Unit,
        onDismiss: () -> Unit,
        errorMessage: String? = null,
        maxLength: Int = 6,
        enabled: Boolean = true,
        hint: String? = null
    ) {
        Surface(
            modifier = Modifier.width(420.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The title is centered over the full width, and its 40.dp side padding keeps it
                // clear of the close button aligned at the end.
                Box(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = title,
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = 40.dp),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterEnd)) {
                        Icon(Icons.Outlined.Close, contentDescription = null)
                    }
                }
                // A null, empty or blank hint adds neither the text nor its spacer.
                if (!hint.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(text = hint, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // One dot per allowed digit, at least one. The first password.length dots are
                    // filled. With maxLength 6 and "12", two dots are filled and four are empty. A
                    // password longer than maxLength just fills every dot.
                    repeat(maxLength.coerceAtLeast(1)) { index ->
                        val filled = index < password.length
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                                .background(if (filled) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The error line is always laid out at a fixed 24.dp with empty text when there is
                // no error, so showing or hiding an error does not move the keypad.
                Text(
                    text = errorMessage.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.height(24.dp)
                )
                Spacer(Modifier.height(8.dp))
                // Each key row is followed by a 12.dp spacer, the last row included.
                keyRows.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { key ->
                            PasswordKey(
                                key = key,
                                enabled = enabled,
                                onClick = {
                                    when (key) {
                                        KEY_CLEAR -> onClearClick()
                                        KEY_BACKSPACE -> onBackspaceClick()
                                        else -> if (password.length < maxLength) onNumberClick(key)
                                    }
                                }
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }

    /**
     * With enabled false the clickable ignores every key, clear and backspace included. The
     * sentinel strings choose the icon or label, and any other key shows its own text.
     */
    @Composable
    private fun PasswordKey(key: String, enabled: Boolean, onClick: () -> Unit) {
        Box(
            modifier = Modifier
                .size(width = 96.dp, height = 56.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            when (key) {
                KEY_BACKSPACE -> Icon(Icons.AutoMirrored.Outlined.Backspace, contentDescription = null)
                KEY_CLEAR -> Text(text = "C", fontSize = 22.sp, fontWeight = FontWeight.Medium)
                else -> Text(text = key, fontSize = 24.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
