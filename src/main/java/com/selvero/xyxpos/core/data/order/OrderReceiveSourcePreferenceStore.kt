/*
 * Reads and writes a shop's selected order receive sources in a per-shop preference file, caching
 * the parsed result in the memory manager. save writes to storage, publishes the normalized set
 * into the cache and then advances revision so observers can reread. read serves from the cache
 * and loads from storage only on a miss.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context

import com.selvero.xyxpos.core.preference.CorePreferenceStorage

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object OrderReceiveSourcePreferenceStore {

    private const val PREF_NAME = "setting_business_preferences"
    private const val KEY_ORDER_SOURCE_OPTIONS = "order_source_options"
    private val memoryManager = OrderReceiveSourcePreferenceMemoryManager()
    private val revisionCounter = AtomicLong(0L)
    private val _revision = MutableStateFlow(0L)

    val revision: StateFlow<Long> = _revision.asStateFlow()

    fun read(context: Context, shopId: Long): OrderReceiveSourcePreferences {
        require(shopId > 0L) { "shopId must be positive" }
        return memoryManager.getOrLoad(shopId) {
            // Unrecognized persisted names are dropped by mapNotNullTo, and a missing key reads as
            // empty, which normalize turns into ALL.
            val persisted = preferences(context, shopId)
                .getStringSet(KEY_ORDER_SOURCE_OPTIONS, emptySet())
                .orEmpty()
                .mapNotNullTo(mutableSetOf(), OrderReceiveSource::fromPersistedName)
            OrderReceiveSourcePreferences(normalize(persisted))
        }
    }

    fun save(
        context: Context,
        shopId: Long,
        sources: Set<OrderReceiveSource>,
    ) {
        require(shopId > 0L) { "shopId must be positive" }
        val normalized = normalize(sources)
        preferences(context, shopId).edit()
            .putStringSet(
                KEY_ORDER_SOURCE_OPTIONS,
                normalized.mapTo(mutableSetOf(), OrderReceiveSource::persistedName),
            )
            .apply()
        memoryManager.publish(shopId, OrderReceiveSourcePreferences(normalized))
        // revisionCounter gives every save a fresh value even when the stored set is unchanged, so
        // the StateFlow, which skips equal values, still emits.
        _revision.value = revisionCounter.incrementAndGet()
    }

    private fun preferences(context: Context, shopId: Long) =
        CorePreferenceStorage.preferences(context, "${PREF_NAME}_$shopId")

    private fun normalize(sources: Set<OrderReceiveSource>): Set<OrderReceiveSource> =
        when {
            OrderReceiveSource.ALL in sources || sources.isEmpty() -> setOf(OrderReceiveSource.ALL)
            else -> sources.toSet()
        }
}
