/*
 * Screen shown after the backend has unbound this device. It holds nothing but a title, a message
 * and an activate button, and its one action opens activation.
 */
package com.selvero.xyxpos.ordersystem

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity

/**
 * 设备解绑提示页。
 *
 * Started with NEW_TASK | CLEAR_TASK once the backend unbound this device, so it is the only screen
 * left. The device has to be activated again; its only action opens ActivationActivity, which runs
 * the activation check.
 */
class DeviceUnboundActivity : BaseActivity() {

    /**
     * The screen has no state of its own; the button's only handler is openActivation.
     */
    @Composable
    override fun ScreenContent() {
        DeviceUnboundScreen(onActivate = ::openActivation)
    }

    /**
     * NEW_TASK with CLEAR_TASK starts ActivationActivity in a task emptied of every other
     * activity. finish() then ends this one as well, so back navigation cannot return here.
     */
    private fun openActivation() {
        startActivity(
            Intent(this, ActivationActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}

/**
 * The column is capped at 720 sdp and centered in the full screen, so the text does not stretch
 * across wide displays.
 */
@Composable
private fun DeviceUnboundScreen(onActivate: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = sdp(720))
                .padding(sdp(32)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sdp(20))
        ) {
            Text(
                text = stringResource(R.string.activation_inactive_title),
                color = Color(0xFF19191C),
                fontSize = ssp(32),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Text(
                text = stringResource(R.string.activation_inactive_message),
                color = Color(0xFF6A7282),
                fontSize = ssp(22),
                textAlign = TextAlign.Center
            )
            // The only interactive element; it leaves this screen through the activity's
            // openActivation.
            Button(onClick = onActivate) {
                Text(text = stringResource(R.string.app_activate), fontSize = ssp(22))
            }
        }
    }
}
