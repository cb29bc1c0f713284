package com.selvero.xyxpos.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.brand.LuckyPosBrandImage

class LoginActivity : BaseActivity() {
    @Composable
    fun StatusIconChip(content: @Composable () -> Unit) {
        Box(
            modifier = Modifier
                .size(sdp(64))
                .clip(CircleShape)
                .background(Color(0x26FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }

    @Composable
    fun TimeBlock(currentTime: String, businessDate: String, scale: Float = 1f) {
        // Clamped so the block can shrink to 78% but never grow; a scale of 0.5 becomes 0.78,
        // giving a 132 × 0.78 ≈ 103 time font.
        val safeScale = scale.coerceIn(0.78f, 1f)
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sdp(10) * safeScale)
        ) {
            Text(
                text = currentTime,
                color = Color.White,
                fontSize = ssp(132) * safeScale,
                fontWeight = FontWeight.Light,
                lineHeight = ssp(132) * safeScale
            )
            Text(
                text = stringResource(R.string.login_business_days_format, businessDate),
                color = Color.White,
                fontSize = ssp(32) * safeScale,
                fontWeight = FontWeight.Normal
            )
        }
    }

    @Composable
    fun FooterBar(
        buildInfoText: String,
        deviceTypeText: String,
        ipAddress: String,
        modifier: Modifier = Modifier
    ) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(sdp(8)),
            horizontalAlignment = Alignment.Start
        ) {
            LuckyPosBrandImage(
                modifier = Modifier
                    .width(sdp(192))
                    .height(sdp(40))
            )
            Text(
                text = "$buildInfoText | $deviceTypeText | $ipAddress",
                color = Color(0xCCFFFFFF),
                fontSize = ssp(22)
            )
        }
    }
}
