/*
 * Preloads two login background images using the application context held by CoreDatabaseManager.
 */
package com.selvero.xyxpos.core.cache

import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.ui.image.preloadAppBackgroundImage

internal suspend fun preloadLoginBackgrounds() {
    val context = CoreDatabaseManager.applicationContext
    preloadAppBackgroundImage(context, R.mipmap.login_base_bg, 2)
    // This call passes two extra dp arguments that the first call omits.
    preloadAppBackgroundImage(
        context,
        R.drawable.login_password_bg,
        1,
        12.dp,
        0.dp,
    )
}
