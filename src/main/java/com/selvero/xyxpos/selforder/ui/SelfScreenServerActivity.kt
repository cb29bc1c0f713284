/*
 * Hosts the self-service big-screen welcome page. onCreate keeps the display awake and lets it
 * show over the lock screen, and both the start button and an idle timeout lead to the self-choose
 * page.
 */
package com.selvero.xyxpos.selforder.ui

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.base.SelfBaseActivity

/**
 * 自助大屏展示页，点击开始点餐后进入自助选择页。
 */
class SelfScreenServerActivity : SelfBaseActivity() {

    /**
     * Turns on the inherited idle timeout for this screen, and handleSelfIdleTimeout below decides
     * where it goes.
     */
    override val selfIdleTimeoutEnabled: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWakeScreen()
    }

    /**
     * 超时时清空返回栈并回到自助选择页。
     */
    override fun handleSelfIdleTimeout() {
        navigateToSelfChoosePage()
    }

    @Composable
    override fun SelfScreenContent() {
        SelfScreenServerScreen(onStartClick = { navigateToSelfChoosePage() })
    }

    /**
     * 保持屏幕常亮，并允许在锁屏上显示和点亮屏幕。
     */
    private fun configureWakeScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Activity.setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices
        // get the same effect from the window flags, which newer releases deprecate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }
}
