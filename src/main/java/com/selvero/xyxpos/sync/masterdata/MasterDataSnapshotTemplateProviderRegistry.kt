/*
 * Keeps one template provider per distribution scope, all sharing the same expected revision, so
 * the template for each scope is built once.
 */
package com.selvero.xyxpos.sync.masterdata

internal class MasterDataSnapshotTemplateProviderRegistry(
    private val expectedRevision: Long,
    private val currentRevision: () -> Long,
    private val factory: (MasterDataDistributionScope) -> MasterDataSnapshotTemplate
) {
    private val lock = Any()
    private val providers = linkedMapOf<MasterDataDistributionScope, MasterDataSnapshotTemplateProvider>()

    fun get(distributionScope: MasterDataDistributionScope): MasterDataSnapshotTemplate {
        val provider = synchronized(lock) {
            providers.getOrPut(distributionScope) {
                MasterDataSnapshotTemplateProvider(
                    expectedRevision = expectedRevision,
                    currentRevision = currentRevision,
                    factory = { factory(distributionScope) }
                )
            }
        }
        // This call runs outside the registry lock, so a slow build for one scope does not block
        // lookups for other scopes. Each provider locks itself.
        return provider.get()
    }
}
