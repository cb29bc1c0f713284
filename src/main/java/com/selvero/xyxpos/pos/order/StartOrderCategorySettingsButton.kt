/*
 * Draws a circular settings icon that can be tapped and passes each tap to the caller through
 * onClick, while the preview shows it inside the app theme.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.corebase.R

@Composable
fun StartOrderCategorySettingsButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping to CircleShape before clickable keeps the press indication inside the circle rather
    // than the square bounds.
    Box(
        modifier = modifier
            .size(56.sdpAtLeast(44f))
            .clip(CircleShape)
            .clickable(
                role = Role.Button,
                onClickLabel = stringResource(R.string.core_base_settings),
                onClick = onClick
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The image matches the box size and reuses the settings string from the click label, so
        // accessibility services describe the icon and its action the same way.
        Image(
            painter = painterResource(com.selvero.xyxpos.pos.R.drawable.start_order_category_settings),
            contentDescription = stringResource(R.string.core_base_settings),
            modifier = Modifier.size(56.sdpAtLeast(44f))
        )
    }
}

@Preview
@Composable
private fun StartOrderCategorySettingsButtonPreview() {
    OrderSystemTheme {
        // Passes a no-op onClick, since the preview only renders the button.
        StartOrderCategorySettingsButton(onClick = {})
    }
}
