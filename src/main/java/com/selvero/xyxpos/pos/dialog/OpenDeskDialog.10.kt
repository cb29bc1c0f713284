package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
private fun OpenDeskGuestKeyboardPanel(
    onKeyClick: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(sdp(20)),
        horizontalAlignment = Alignment.Start
    ) {
        // Rows are laid out top to bottom in list order, each spaced 20 apart.
        openDeskKeyboardRows.forEach { keys ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(20)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each key's click lambda is remembered against both the callback and the key, so
                // recompositions reuse it, and a new callback or key builds a fresh one. The
                // callback receives the key's action, not its visible label.
                keys.forEach { key ->
                    val keyClick = remember(onKeyClick, key) {
                        { onKeyClick(key.action) }
                    }
                    // A weight of 1 splits each row evenly, so a row with fewer keys gets wider
                    // keys. The 999 corner radius exceeds half the 100 height; Compose clamps it
                    // to half the height, giving a fully rounded pill.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(sdp(100))
                            .clickable(onClick = keyClick),
                        shape = RoundedCornerShape(sdp(999)),
                        color = Color(0xFFF3F4F6),
                    ) {
                        Box(
                            modifier = Modifier,
                            contentAlignment = Alignment.Center
                        ) {
                            // Backspace shows only an icon; every other key shows text.
                            if (key.isBackspace) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Outlined.Backspace,
                                    contentDescription = null,
                                    modifier = Modifier.size(sdp(28)),
                                    tint = Color(0xFF1E2939),
                                )
                            } else {
                                // Keys with a string resource show that label in a smaller size
                                Text(
                                    text = key.labelResId?.let { stringResource(id = it) } ?: key.displayText,
                                    color = Color(0xFF1E2939),
                                    fontSize = if (key.labelResId != null) ssp(24) else ssp(36),
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
