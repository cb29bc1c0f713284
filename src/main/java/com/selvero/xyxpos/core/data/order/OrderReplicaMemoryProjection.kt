/*
 * Caches order sync bundles in memory per database, shop-scope token and order id, along with the
 * highest revision accepted from each serving master. accept compares an incoming revision with
 * cached revisions and persisted ones from OrderReplicaVersionStore. peek serves a bundle only
 * while its source check passes. persisted evicts an entry once an equal or newer bundle is
 * stored.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.WeakHashMap

internal object OrderReplicaMemoryProjection {
  /**
   * Weak keys let the maps of a database that is no longer referenced be collected. The inner maps
   * evict their oldest keys first, keeping up to 256 versions and 128 bundles.
   */
  private val entries = WeakHashMap<CoreRoomDatabase, LinkedHashMap<Key, Entry>>()
  private val versions = WeakHashMap<CoreRoomDatabase, LinkedHashMap<Key, Version>>()

  fun accept(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    authority: GoodsInventoryWriteAuthority.ServingMaster,
    bundle: OrderSyncBundle,
    publish: Boolean = true,
    isSourceCurrent: () -> Boolean
  ): Boolean {
    ShopDataScope.requirePublishedBinding(token)
    check(isSourceCurrent()) { "订单缓存的主机来源已变化" }
    val orderId = requireNotNull(bundle.order.id)
    require(bundle.order.deptId == token.shopId && authority.shopId == token.shopId)
    val key = Key(token, orderId)
    val revision = bundle.order.revision ?: 0
    require(revision >= 0)
    val persistedRevision = synchronized(this) {
      versions[database]?.get(key)?.takeIf { it.authority == authority }?.revision
    } ?: OrderReplicaVersionStore.receivedRevision(database, token, orderId, authority) ?: 0
    // The source may change during the unlocked store lookup above, so it is checked again.
    check(isSourceCurrent()) { "订单缓存的主机来源已变化" }
    return synchronized(this) {
      val cache = entries.getOrPut(database) { linkedMapOf() }
      val current = cache[key]
      val versionCache = versions.getOrPut(database) { linkedMapOf() }
      val currentVersion =
        versionCache[key]?.takeIf { it.authority == authority }?.revision ?: persistedRevision
      val currentRevision =
        current?.takeIf { it.authority == authority }?.bundle?.order?.revision ?: 0
      // Equal revisions pass, so replays succeed: revision 3 against a maximum of 3 returns true,
      // and against 4 it returns false.
      if (revision < maxOf(currentVersion, persistedRevision, currentRevision)) {
        return@synchronized false
      }
      versionCache[key] = Version(authority, revision)
      while (versionCache.size > 256) versionCache.remove(versionCache.keys.first())
      // With publish false the version is still recorded, but a bundle is cached only to replace
      // an existing one.
      if (publish || current != null) {
        cache[key] = Entry(authority, bundle, isSourceCurrent)
      }
      while (cache.size > 128) cache.remove(cache.keys.first())
      true
    }
  }

  fun peek(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long
  ): OrderSyncBundle? {
    ShopDataScope.requirePublishedBinding(token)
    val key = Key(token, orderId)
    val entry = synchronized(this) { entries[database]?.get(key) } ?: return null
    // Removes only this same entry, so an entry stored in the meantime survives.
    if (!entry.isSourceCurrent()) {
      synchronized(this) {
        val current = entries[database]
        if (current?.get(key) === entry) current.remove(key)
        if (current?.isEmpty() == true) entries.remove(database)
      }
      return null
    }
    return synchronized(this) {
      // Returns null if the entry was replaced during the source check.
      entry.bundle.takeIf { entries[database]?.get(key) === entry }
    }
  }

  @Synchronized
  fun persisted(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    bundle: OrderSyncBundle,
    authority: GoodsInventoryWriteAuthority.ServingMaster?
  ) {
    val key = Key(token, requireNotNull(bundle.order.id))
    val cache = entries[database] ?: return
    val current = cache[key]
    // Otherwise the entry is removed only when the same authority persisted an equal or higher
    // revision. A cached entry without a revision counts as Int.MAX_VALUE and stays.
    if (current?.bundle == bundle) {
      cache.remove(key)
    } else if (current?.authority == authority &&
      (current?.bundle?.order?.revision ?: Int.MAX_VALUE) <= (bundle.order.revision ?: 0)
    ) {
      cache.remove(key)
    }
    if (cache.isEmpty()) entries.remove(database)
  }

  private data class Key(val token: ShopDataScopeToken, val orderId: Long)

  private data class Entry(
    val authority: GoodsInventoryWriteAuthority.ServingMaster,
    val bundle: OrderSyncBundle,
    val isSourceCurrent: () -> Boolean
  )

  private data class Version(
    val authority: GoodsInventoryWriteAuthority.ServingMaster,
    val revision: Int
  )
}
