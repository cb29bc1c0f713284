package com.selvero.xyxpos.ordersystem

import android.content.Intent
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity

/**
 * Launches ActivationActivity from the application context. NEW_TASK is required outside an
 * activity, and CLEAR_TASK removes the existing task's activities first.
 */
fun PosApplication.reopenActivation() {
    val intent = Intent(this, ActivationActivity::class.java).apply {
        addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
    }
    startActivity(intent)
}
