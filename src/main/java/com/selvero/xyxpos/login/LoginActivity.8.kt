package com.selvero.xyxpos.login

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage

class LoginActivity : BaseActivity() {
    /**
     * 商标展示区域
     */
    @Composable
    fun BrandSection(
        shopName: String,
        avatarUrl: String?,
        syncRoleText: String,
        modifier: Modifier = Modifier
    ) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(24.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping before background makes both the fill and the avatar circular.
            Box(
                modifier = Modifier.size(100.sdp())
                    .clip(CircleShape).background(Color(0xFFF7F3EC)),
                contentAlignment = Alignment.TopStart
            ) {
                CoreRemoteAvatarImage(
                    url = avatarUrl,
                    modifier = Modifier.fillMaxSize(), // 占满圆形区域
                    errorContent = {
                    }
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.sdp()),
                horizontalAlignment = Alignment.Start
            ) {
                // A blank shop name drops the title entirely, leaving only the badge in the
                // column.
                if (shopName.isNotBlank()) {
                    // Text is forced to one line with an ellipsis, and the minimum height equals
                    // lineHeight with font padding removed, so a long name keeps the row at a
                    // 43-unit line instead of wrapping.
                    Text(
                        text = shopName,
                        color = Color.White,
                        fontSize = 36.ssp(),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        modifier = Modifier.heightIn(min=43.sdp()),          // 至少 43 单位高度
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 43.ssp(),
                        letterSpacing = 0.ssp(),
                        softWrap = false,
                        fontFamily = FontFamily.SansSerif,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                }
                // The badge has no blank check and is always drawn.
                Surface(
                    shape = RoundedCornerShape(4.sdp()),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, Color(0xE6FFFFFF))
                ) {
                    Text(
                        text = syncRoleText,
                        color = Color.White,
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 12.sdp(), vertical = 4.sdp())
                    )
                }
            }
        }
    }
}
