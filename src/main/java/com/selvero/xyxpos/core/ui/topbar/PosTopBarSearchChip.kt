/*
 * Renders a rounded top-bar chip that shows the hint as plain text until tapped, then swaps in a
 * single-line search field. The typed keyword and the editing flag are local state kept inside the
 * composable, and each edit is also forwarded to the caller through onTextChange. Focus and the
 * soft keyboard are driven by an effect keyed on the editing flag. That effect runs after the
 * recomposition that adds the text field, which is the point where the focus requester is attached
 * to it.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField

/**
 * 顶部栏搜索入口组件。
 *
 * 默认以占位文本按钮形态展示；当用户点击后切换为可输入态。
 *
 * @param hint 搜索占位文案。
 * @param onClick 点击时触发的回调。
 * @param onTextChange 输入框内容变化时的回调。
 */
@Composable
fun PosTopBarSearchChip(
    hint: String,
    onClick: () -> Unit,
    onTextChange: (String) -> Unit,
) {
    // Starts empty, so the hint overlay is visible when edit mode first opens.
    var keyword by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    // The requester only works once the text field carrying the focusRequester modifier is
    // composed, which happens only while editing is true.
    val requester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current

    // Focus is requested here rather than in the first click, because at click time the field is
    // not yet in the tree. The controller can be null, so showing the keyboard is skipped in that
    // case.
    CoreLaunchedEffect(editing) {
        if (editing) {
            requester.requestFocus()
            controller?.show()
        }
    }

    Surface(
        modifier = Modifier
            .width(300.sdp)
            .heightIn(min = 64.sdp),
        shape = RoundedCornerShape(100.sdp),
        color = Color(0x26FFFFFF),
    ) {
        // The clickable is applied before the padding, so taps on the padded edge of the chip also
        // count.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Called on every tap, in both placeholder and editing states, before any mode
                    // change.
                    onClick()
                    // While already editing, the effect key does not change and the effect will
                    // not rerun, so focus and the keyboard are requested directly, for example
                    // after the keyboard was dismissed.
                    if (editing) {
                        requester.requestFocus()
                        controller?.show()
                    } else {
                        editing = true
                    }
                }
                .padding(horizontal = 20.sdp, vertical = 12.sdp),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (!editing) {
                Text(
                    text = hint,
                    color = Color(0xFFC2C2C2),
                    fontSize = 20.ssp,
                    lineHeight = 26.ssp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            } else {
                // The keyword is stored locally before being forwarded, so the field shows the
                // typed text whatever the caller does with it.
                CoreManagedBasicTextField(
                    value = keyword,
                    onValueChange = {
                        keyword = it
                        onTextChange(it)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester),
                    singleLine = true,
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 20.ssp,
                        lineHeight = 26.ssp
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                ) { inner ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The hint is drawn behind the field only while the keyword is empty,
                        // using the same style as the non-editing Text so the chip looks unchanged
                        // on entry.
                        if (keyword.isEmpty()) {
                            Text(
                                text = hint,
                                color = Color(0xFFC2C2C2),
                                fontSize = 20.ssp,
                                lineHeight = 26.ssp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        // This draws the editable text and cursor on top of the hint.
                        inner()
                    }
                }
            }
        }
    }
}
