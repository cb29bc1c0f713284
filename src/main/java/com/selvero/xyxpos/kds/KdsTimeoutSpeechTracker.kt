/*
 * Turns successive snapshots of timeout candidates into speech notices. A dish is spoken only when
 * it shows a non-null event not yet recorded for it. History is keyed by order and detail id. It
 * is reset whenever the shop scope changes, and stale revisions are ignored. release removes one
 * action so that it can be spoken again later.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.kds.bean.KdsTimeoutSpeechCandidate

class KdsTimeoutSpeechTracker {
    /**
     * Events already seen for each (orderId, detailId) pair, null included.
     */
    private val observed = mutableMapOf<Pair<Long, Long>, MutableSet<KdsNoticeAction?>>()
    private var token: ShopDataScopeToken? = null
    private var lastRevision = Long.MIN_VALUE

    @Synchronized
    fun update(
        scope: ShopDataScopeToken,
        revision: Long,
        candidates: List<KdsTimeoutSpeechCandidate>,
    ): List<KdsNotice> {
        // A new scope wipes history, so the first update under it only records.
        if (this.token != scope) {
            this.token = scope
            observed.clear()
            lastRevision = Long.MIN_VALUE
        }
        // Revisions must rise strictly: after 5, a repeated 5 or an older 4 returns nothing and
        // changes no state.
        if (revision <= lastRevision) return emptyList()
        lastRevision = revision

        val scoped = candidates.filter { it.shopId == scope.shopId }
        // Forget dishes that are no longer timeout candidates.
        observed.keys.retainAll(scoped.map { it.orderId to it.detailId }.toSet())
        return scoped.mapNotNull { candidate ->
            val identity = candidate.orderId to candidate.detailId
            val seen = observed[identity]
            if (seen == null) {
                // First sighting only records the current state; no notice is spoken.
                observed[identity] = mutableSetOf(candidate.event)
                null
            } else if (seen.add(candidate.event) && candidate.event != null) {
                KdsNotice(
                    eventId = "kds_timeout:${scope.shopId}:${candidate.orderId}:${candidate.detailId}:${candidate.event}",
                    shopId = scope.shopId,
                    orderId = candidate.orderId,
                    action = candidate.event,
                    tableName = candidate.tableName,
                    items = candidate.items,
                )
            } else {
                null
            }
        }
    }

    @Synchronized
    fun release(scope: ShopDataScopeToken, notice: KdsNotice) {
        // Notices from another scope are ignored because that scope's history was cleared.
        if (token != scope) return
        // Only notices covering exactly one dish map back to a tracked entry.
        val detailId = notice.items.map { it.detailId }.distinct().singleOrNull() ?: return
        observed[notice.orderId to detailId]?.remove(notice.action)
    }
}
