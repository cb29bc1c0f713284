/*
 * Builds the pickup-number query panel: a prompt, a dashed divider, a digit-only input field, an
 * on-screen keypad and a search-or-clear button, arranged differently for portrait and landscape
 * windows. The panel holds no state of its own. The caller supplies the input text and the page
 * state, every edit goes back through onInput, and search requests go through onSearch. In each
 * orientation the input and the button are composed exactly once: side by side in a row in
 * portrait, or stacked around the keypad in landscape. The button reads state.query to decide
 * whether it searches or clears.
 */
package com.selvero.xyxpos.pos.pickup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.pickup.PickupButton
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField

@Composable
fun PickupQueryPanel(
    state: PickupPageState,
    input: String,
    onInput: (String) -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val portraitWindow = isPortraitWindow()
    BoxWithConstraints(
        modifier = modifier.background(Color.White, RoundedCornerShape(10.sdp)),
    ) {
        // maxHeight is the height the box is allowed to take. Below 950 scaled dp, the landscape
        // layout tightens: the spacer under the input drops from 45 to 30 and the button's bottom
        // padding drops from 79 to 20.
        val isShort = maxHeight < 950.sdp
        Column(modifier = Modifier.fillMaxSize()) {
            Text(
                text = stringResource(R.string.pickup_number_prompt),
                modifier = Modifier.fillMaxWidth().padding(top = if (portraitWindow) 12.sdp else 45.sdp, bottom = if (portraitWindow) 8.sdp else 35.sdp),
                color = Color(0xFF19191C),
                fontSize = if (portraitWindow) 28.ssp else 26.ssp,
                lineHeight = if (portraitWindow) 42.ssp else 39.ssp,
                textAlign = TextAlign.Center,
            )
            // The stroke width is set to the canvas height (2.sdp), so the dashed line is as thick
            // as the strip it sits in. The dash pattern is 5 px drawn, then 5 px gap.
            Canvas(modifier = Modifier.fillMaxWidth().height(2.sdp)) {
                drawLine(
                    color = Color(0xFFE4E4E4),
                    start = Offset.Zero,
                    end = Offset(size.width, 0f),
                    strokeWidth = size.height,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f)),
                )
            }
            // Portrait puts the input and the button in one row above the keypad, splitting the
            // width 2:1. For example, after the 16.sdp gap, the input takes two thirds of the
            // space and the button one third.
            if (portraitWindow) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.sdp, vertical = 12.sdp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.sdp),
                ) {
                    PickupNumberInput(
                        input = input,
                        onInput = onInput,
                        onSearch = onSearch,
                        modifier = Modifier.weight(2f),
                    )
                    PickupQueryAction(
                        state = state,
                        input = input,
                        onInput = onInput,
                        onSearch = onSearch,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // weight(1f) gives this column whatever height the prompt, divider and action areas
            // leave over. verticalScroll keeps the keypad reachable when that leftover height is
            // smaller than its content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        horizontal = if (portraitWindow) 24.sdp else 45.sdp,
                        vertical = if (portraitWindow) 8.sdp else 35.sdp,
                    ),
            ) {
                // In landscape the input is placed inside the scrolling column, directly above the
                // keypad.
                if (!portraitWindow) {
                    PickupNumberInput(
                        input = input,
                        onInput = onInput,
                        onSearch = onSearch,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(if (isShort) 30.sdp else 45.sdp))
                }
                // The keypad edits through the same onInput as the text field, so typed digits and
                // tapped digits change one shared value. It is drawn compact only in portrait.
                PickupKeypad(
                    input = input,
                    onInput = onInput,
                    compact = portraitWindow,
                )
            }
            // In landscape the button sits below the scrolling column, outside the scroll. It
            // therefore stays visible even while the keypad area is scrolled.
            if (!portraitWindow) PickupQueryAction(
                state = state,
                input = input,
                onInput = onInput,
                onSearch = onSearch,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 45.sdp, end = 45.sdp, bottom = if (isShort) 20.sdp else 79.sdp),
            )
        }
    }
}

@Composable
private fun PickupQueryAction(
    state: PickupPageState,
    input: String,
    onInput: (String) -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier,
) {
    // Any non-blank active query switches the label from search to clear.
    val searching = state.query.isNotBlank()
    // The button is disabled only when both the input and the active query are blank. For example,
    // with input "" and query "123" it stays enabled as a clear button. Clicking it empties the
    // input and then calls onSearch.
    PickupButton(
        text = stringResource(if (searching) R.string.pickup_clear_search else R.string.pickup_search),
        onClick = {
            // An active query turns the button into "clear": reset the input before searching again
            if (state.query.isNotBlank()) onInput("")
            onSearch()
        },
        modifier = modifier,
        style = PickupButtonStyle.PRIMARY,
        enabled = input.isNotBlank() || state.query.isNotBlank(),
        heightDp = 84f,
    )
}

@Composable
private fun PickupNumberInput(input: String, onInput: (String) -> Unit, onSearch: () -> Unit, modifier: Modifier) {
    // Every change is cleaned before it reaches onInput. For example, "12a34" becomes "1234", and
    // pasting 20 digits keeps only the first 16. The IME search action fires only for non-blank
    // input; unlike the button, it does nothing when only a query is active. showKeyboardOnFocus =
    // false stops the soft keyboard from opening on focus, so entry relies on the keypad.
    CoreManagedBasicTextField(
        value = input,
        // Keep digits only, at most 16 of them
        onValueChange = { newValue -> onInput(newValue.filter(Char::isDigit).take(16)) },
        modifier = modifier.heightIn(min = 90.sdpAtLeast(44f)),
        singleLine = true,
        textStyle = TextStyle(color = Color(0xFF19191C), fontSize = 24.ssp, lineHeight = 36.ssp, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Search, showKeyboardOnFocus = false),
        keyboardActions = KeyboardActions(onSearch = { if (input.isNotBlank()) onSearch() }),
        decorationBox = { inner ->
            Surface(shape = RoundedCornerShape(45.sdp), color = Color.White, border = BorderStroke(2.sdp, Color(0xFFE4E4E4))) {
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.sdp), contentAlignment = Alignment.Center) {
                    // The placeholder appears only while the input is empty. It is composed before
                    // inner() in the same centered Box, so the field's own text is drawn over it.
                    if (input.isEmpty()) Text(
                        stringResource(R.string.pickup_numeric_part),
                        color = Color(0xFFC2C2C2),
                        fontSize = 24.ssp,
                        lineHeight = 36.ssp,
                        textAlign = TextAlign.Center,
                    )
                    inner()
                }
            }
        },
    )
}
