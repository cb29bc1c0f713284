/*
 * Suspending wrapper that runs OrderUtil's post-login initialization and nothing else.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun initializeOrderAfterLogin() {
    OrderUtil.initializeAfterLogin()
}
