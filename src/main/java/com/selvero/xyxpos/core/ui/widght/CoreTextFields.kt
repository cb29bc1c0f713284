/*
 * Wraps Compose text fields so callers can hold plain String values while the cursor and selection
 * behave sensibly. For String callers, rememberManagedFieldValue keeps a private TextFieldValue
 * that follows the caller's text and passes typed edits back through an optional filter. The
 * TextFieldValue overload applies the same filter but leaves the selection to the caller. The
 * outlined variant adds a scaled minimum height and an optional focus on entry. IPAddressView
 * builds on it with a character filter, and isValidIpv4Address checks the finished text separately
 * from what the field accepts.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.selvero.xyxpos.core.ui.adapt.sdp

/**
 * Holds the selection for a String-valued field: an outside change of [value] puts the cursor at
 * the end, while typing keeps the cursor where it is. [inputFilter] rewrites typed text before it
 * reaches [onValueChange].
 */
@Composable
private fun rememberManagedFieldValue(
    value: String,
    inputFilter: ((String) -> String)?,
    onValueChange: (String) -> Unit,
): Pair<TextFieldValue, (TextFieldValue) -> Unit> {
    // remember has no key, so this state lives as long as the composable stays in composition and
    // is brought back in line only by the check below.
    var fieldValue by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // Runs during composition. If the caller's text differs from the held text, the caller changed
    // it or did not take an edit, so the held value is replaced and the cursor jumps to the end.
    // If the texts match, the selection from typing is kept.
    if (fieldValue.text != value) {
        fieldValue = TextFieldValue(value, TextRange(value.length))
    }
    // When the filter changes the text, the edit's selection no longer fits, so the cursor moves
    // to the end. Example: with a digits-only filter, typing 'a' into '12' gives '12a', which
    // filters to '12'. The field keeps '12' with the cursor at 2, and onValueChange is not called
    // because the text equals value.
    val onChange: (TextFieldValue) -> Unit = { next ->
        val filtered = inputFilter?.invoke(next.text) ?: next.text
        fieldValue = if (filtered == next.text) next else TextFieldValue(filtered, TextRange(filtered.length))
        if (filtered != value) onValueChange(filtered)
    }
    return fieldValue to onChange
}

@Composable
fun CoreManagedBasicTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = TextStyle.Default,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    inputFilter: ((String) -> String)? = null,
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) {
    // onValueChange receives only filtered text and is skipped when an edit leaves the text equal
    // to value, as with cursor moves.
    val (fieldValue, onChange) = rememberManagedFieldValue(value, inputFilter, onValueChange)
    BasicTextField(
        value = fieldValue,
        onValueChange = onChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        decorationBox = decorationBox,
    )
}

/**
 * [CoreManagedBasicTextField] for a caller that keeps the selection itself; [inputFilter] still
 * rewrites typed text.
 */
@Composable
fun CoreManagedBasicTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = TextStyle.Default,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    inputFilter: ((String) -> String)? = null,
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) {
    // Unlike the String overload, every edit reaches onValueChange, including cursor-only moves,
    // and the caller's value is shown exactly as given.
    BasicTextField(
        value = value,
        onValueChange = { next ->
            val filtered = inputFilter?.invoke(next.text) ?: next.text
            onValueChange(if (filtered == next.text) next else TextFieldValue(filtered, TextRange(filtered.length)))
        },
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        decorationBox = decorationBox,
    )
}

/**
 * Outlined field; [minHeightDp] is design dp (scaled), and [requestFocusOnEntry] focuses the field
 * when it first appears.
 */
@Composable
fun CoreManagedOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
    minHeightDp: Float = 0f,
    requestFocusOnEntry: Boolean = false,
) {
    // No filter is passed here. Callers such as IPAddressView filter inside onValueChange instead;
    // the filtered text comes back through value, and the resync then puts the cursor at the end.
    val (fieldValue, onChange) = rememberManagedFieldValue(value, null, onValueChange)
    // Remembered so the same requester stays attached to the field across recompositions.
    val focusRequester = remember { FocusRequester() }
    if (requestFocusOnEntry) {
        // Keyed on Unit, so the request runs once when this branch enters composition and does not
        // repeat on recomposition. runCatching keeps a failed focus request from crashing the
        // screen.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
    // minHeightDp is scaled through sdp, and zero or a negative value means no minimum.
    // focusRequester is chained onto the final modifier.
    OutlinedTextField(
        value = fieldValue,
        onValueChange = onChange,
        modifier = modifier
            .then(if (minHeightDp > 0f) Modifier.heightIn(min = minHeightDp.sdp()) else Modifier)
            .focusRequester(focusRequester),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingContent,
        suffix = suffix,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        shape = shape,
        colors = colors,
    )
}

/**
 * A dotted-quad IPv4 address field: only digits and dots, at most 15 characters.
 */
@Composable
fun IPAddressView(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    CoreManagedOutlinedTextField(
        value = value,
        onValueChange = { input -> onValueChange(input.filter { it.isDigit() || it == '.' }.take(15)) },
        modifier = modifier,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
    )
}

/**
 * Four dot-separated numbers 0..255 without leading zeros, e.g. "192.168.1.100".
 */
fun isValidIpv4Address(value: String): Boolean {
    // trim allows surrounding spaces. split keeps empty parts, so '1.2.3.' gives four parts with
    // an empty last one, which isNotEmpty then rejects.
    val parts = value.trim().split('.')
    if (parts.size != 4) return false
    // The checks run in an order that keeps toInt safe, since at most three digits cannot
    // overflow. '01' fails the leading-zero rule, '0' passes, and '256' fails the range check.
    return parts.all { part ->
        part.isNotEmpty() && part.length <= 3 && part.all(Char::isDigit) &&
            (part.length == 1 || part[0] != '0') && part.toInt() <= 255
    }
}
