package com.selvero.xyxpos.selforder.ui

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.image.markGlideModelIfChanged
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import java.util.Locale

/**
 * 弹窗头部：商品图（无图时显示名称前两个字）、名称、数量加减与关闭按钮。
 */
@Composable
private fun SelfProductOptionHeader(
    onClose: () -> Unit,
    state: SelfOrderProductUiState,
    count: Int,
    canDecrease: Boolean,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clip comes before background so the tint follows the rounded corners. It shows behind
        // the initials and behind the image until it loads.
        Box(
            modifier = Modifier
                .width(sdp(84))
                .height(sdp(63))
                .clip(RoundedCornerShape(sdp(11)))
                .background(Color(state.imageTintArgb)),
            contentAlignment = Alignment.Center
        ) {
            // Null or blank cover falls back to the first two characters of the name. Locale.ROOT
            // keeps the uppercasing independent of the device locale. A one-character name shows
            // as is, and an empty name leaves only the tint.
            if (state.coverUrl.isNullOrBlank()) {
                Text(
                    text = state.name.take(2).uppercase(Locale.ROOT),
                    color = Color(0xFF8A3E18),
                    fontSize = ssp(18),
                    fontWeight = FontWeight.Black
                )
            } else {
                // The factory builds the ImageView once. Loads happen in update so that a new
                // coverUrl reaches the same view.
                AndroidView(
                    factory = { context ->
                        ImageView(context).apply {
                            // CENTER_CROP fills the 84×63 box and crops the overflow rather than
                            // letterboxing.
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                    },
                    update = { imageView ->
                        // Only reload when the bound image model actually changed
                        if (markGlideModelIfChanged(imageView, state.coverUrl)) {
                            Glide.with(imageView).load(state.coverUrl).into(imageView)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        Spacer(modifier = Modifier.width(sdp(11)))
        // weight(1f) takes the leftover width, so a long name wraps or ellipsizes instead of
        // pushing the close button out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = state.name,
                color = Color(0xFF19191C),
                fontSize = ssp(12),
                fontWeight = FontWeight.Bold,
                lineHeight = ssp(16),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(sdp(13)))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count is not clamped here; the caller's canDecrease and canIncrease flags
                // are passed through unchanged.
                SelfProductOptionCountButton(onDecrease, false, canDecrease)
                // A fixed width keeps the buttons from shifting when the count gains digits.
                Text(
                    text = count.toString(),
                    color = Color(0xFF19191C),
                    fontSize = ssp(13),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.width(sdp(36))
                )
                SelfProductOptionCountButton(onIncrease, true, canIncrease)
            }
        }
        CoreDialogCloseButton(onClick = onClose, modifier = Modifier.align(Alignment.Top))
    }
}
