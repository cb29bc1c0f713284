/*
 * Suspending wrapper around DeskInfoUtil's blocking desk query loader.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.util.DeskInfoUtil

internal suspend fun loadDeskQueryResult() {
    DeskInfoUtil.loadDeskQueryResultBlocking()
}
