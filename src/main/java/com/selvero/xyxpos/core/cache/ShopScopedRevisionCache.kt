/*
 * Caches one value under a combined key: a scope token, a revision read from the caller and an
 * internal generation. peek returns the value only when all three match. getOrLoad reuses a
 * matching entry or runs the loader, and stores the result only when the revision is the same
 * before and after the load and no clear happened meanwhile. clear raises the generation, so a
 * load that started earlier cannot be committed. After three unstable attempts, the value is
 * loaded without caching.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 以 shop 数据域 token 与调用者提供的轻量版本作为组合键，保存运行期只读结果。
 *
 * 版本在加载期间反复变化时只会退化为直接读取，绝不缓存无法与其版本匹配的数据。
 */
internal class ShopScopedRevisionCache<R, T> {
    @Volatile
    private var entry: Entry<R, T>? = null
    /**
     * clear increments this, so entries and loads from before a clear no longer match.
     */
    @Volatile
    private var generation: Long = 0L
    private val lock = Any()

    fun peek(
        scopeToken: ShopDataScopeToken,
        revisionProvider: () -> R
    ): T? {
        val revision = revisionProvider()
        val currentGeneration = generation
        val current = entry
            ?.takeIf {
                it.scopeToken == scopeToken &&
                    it.revision == revision &&
                    it.generation == currentGeneration
            }
            ?: return null
        return current.value
    }

    fun getOrLoad(
        scopeToken: ShopDataScopeToken,
        revisionProvider: () -> R,
        loader: () -> T
    ): T {
        val revision = revisionProvider()
        val currentGeneration = generation
        entry
            ?.takeIf {
                it.scopeToken == scopeToken &&
                    it.revision == revision &&
                    it.generation == currentGeneration
            }
            ?.let { return it.value }

        // Each attempt checks the entry again, because another thread may have committed a value
        // for the current revision.
        repeat(MAX_STABLE_LOAD_ATTEMPTS) {
            val before = revisionProvider()
            val beforeGeneration = generation
            entry
                ?.takeIf {
                    it.scopeToken == scopeToken &&
                        it.revision == before &&
                        it.generation == beforeGeneration
                }
                ?.let { return it.value }

            val value = loader()
            val after = revisionProvider()
            // If the revision was 5 before the load and 6 after, the value may mix versions, so it
            // is discarded and the attempt is repeated.
            if (before == after) {
                // 提交前与生命周期互斥，清除期间读到的旧投影不能被错误标记为新版本。
                synchronized(lock) {
                    // The same lock as clear is held, so a clear between load and commit moves the
                    // generation from 0 to 1 and blocks the store.
                    if (revisionProvider() == after && generation == beforeGeneration) {
                        entry = Entry(
                            scopeToken = scopeToken,
                            revision = after,
                            generation = beforeGeneration,
                            value = value
                        )
                        return value
                    }
                }
            }
        }

        // This is reached only after every attempt saw a revision change or a clear. The loader
        // runs again, up to four times in all, and its result is not cached.
        return loader()
    }

    fun clear() {
        synchronized(lock) {
            generation += 1
            entry = null
        }
    }

    private data class Entry<R, T>(
        val scopeToken: ShopDataScopeToken,
        val revision: R,
        val generation: Long,
        val value: T
    )

    private companion object {
        const val MAX_STABLE_LOAD_ATTEMPTS = 3
    }
}
