/*
 * Filters pending notices to one shop scope and computes when the shown set next expires. select
 * drops other tokens and notices the core policy rejects, keeping the policy's returned notice.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsNoticePolicy
import com.selvero.xyxpos.core.kds.KdsStationSettings

internal object KdsPendingNoticePolicy {
    fun select(
        notices: List<KdsPendingNotice>,
        token: ShopDataScopeToken,
        settings: KdsStationSettings,
        nowMillis: Long,
    ): List<KdsPendingNotice> {
        return notices.mapNotNull { pending ->
            if (pending.token != token) return@mapNotNull null
            KdsNoticePolicy.select(pending.notice, settings, nowMillis)?.let { notice ->
                pending.copy(notice = notice)
            }
        }
    }

    fun validUntil(
        notices: List<KdsPendingNotice>,
        settings: KdsStationSettings,
    ): Long {
        // Earliest batch time plus the window: batch 1_000 with window 60_000 gives 61_000; no
        // batch times gives Long.MAX_VALUE.
        val windowMillis = settings.displayRangeMillis()
        return notices.asSequence()
            .flatMap { it.notice.items.asSequence() }
            .mapNotNull { it.batchCreatedAtMillis }
            .minOrNull()
            ?.plus(windowMillis)
            ?: Long.MAX_VALUE
    }
}
