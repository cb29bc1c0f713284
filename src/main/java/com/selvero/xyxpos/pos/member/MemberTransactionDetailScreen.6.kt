package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField

// Search field of the member transaction screen: a text input with a placeholder
// on the left and a tappable search button on the right.
@Composable
private fun MemberTransactionMemberSearchField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    onClick: () -> Unit
) {
    // The typed text uses the same ssp(18) size as the placeholder, so the text does not change
    // size when the first character is typed.
    val textStyle = TextStyle(
        color = MemberCenterStyle.bodyTextColor,
        fontSize = ssp(18),
    )
    // With IntrinsicSize.Min the row takes the height its children need. The field and the button
    // are both sdp(64), so they line up edge to edge.
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            CoreManagedBasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = textStyle,
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(sdp(64))
                            .background(
                                color = Color.White,
                                shape = RoundedCornerShape(
                                    topStart = sdp(10),
                                    bottomStart = sdp(10)
                                )
                            )
                            .border(
                                width = sdp(1),
                                color = Color(0xFFDEDEDE),
                                shape = RoundedCornerShape(topStart = sdp(10), bottomStart = sdp(10))
                            )
                            .padding(horizontal = sdp(20)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the text area fill the width left inside the horizontal
                        // padding.
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The placeholder shows only while the value is blank, so input made
                            // only of spaces still shows it. It sits in the same Box as the text
                            // field, under the typed text.
                            if (value.isBlank()) {
                                Text(
                                    text = placeholder,
                                    fontSize = ssp(18),
                                    color = Color(0x800A0A0A)
                                )
                            }
                            // The decoration box must call innerTextField exactly once,
                            // placeholder or not, or the field cannot be edited.
                            innerTextField()
                        }
                    }
                }

            )
        }
        // Only the right corners are rounded, matching the field's left-only rounding, so the
        // field and the button join into one pill.
        Box(
            modifier = Modifier
                .size(
                    width = sdp(86),
                    height = sdp(64)
                )
                .background(
                    color = MemberCenterStyle.brandOrange,
                    shape = RoundedCornerShape(topEnd = sdp(10), bottomEnd = sdp(10))
                )
                .border(
                    width = sdp(1),
                    color = MemberCenterStyle.brandOrange,
                    shape = RoundedCornerShape(topEnd = sdp(10), bottomEnd = sdp(10))
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(sdp(24)),
                tint = Color.White
            )
        }
    }
}
