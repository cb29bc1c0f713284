/*
 * Previews the pay option card twice with the first shared preview option and a no-op click
 * handler, at two different paddings and widths.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.selforder.SelfOrderPreviewData

@Composable
@Preview
private fun UnselectedCardPreview() {
    // first() throws if payOptions is empty, so the preview data needs at least one option.
    SelfPayOptionCard(
        option = SelfOrderPreviewData.payOptions.first(),
        onClick = { },
        modifier = Modifier
            .padding(sdp(16))
            .width(sdp(166)),
    )
}

@Composable
@Preview
private fun SelectedCardPreview() {
    // The same option is passed as in the other preview; only the padding of 24 and the width of
    // 334 differ.
    SelfPayOptionCard(
        option = SelfOrderPreviewData.payOptions.first(),
        onClick = { },
        modifier = Modifier
            .padding(sdp(24))
            .width(sdp(334)),
    )
}
