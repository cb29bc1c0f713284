/*
 * Adapts the snapshot template registry into a function from distribution scope to template, so
 * callers can resolve templates without holding the registry itself.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSnapshotTemplate
import com.selvero.xyxpos.sync.masterdata.MasterDataSnapshotTemplateProviderRegistry

private class SnapshotTemplateResolver(
    private val registry: MasterDataSnapshotTemplateProviderRegistry,
) : (MasterDataDistributionScope) -> MasterDataSnapshotTemplate? {
    override fun invoke(scope: MasterDataDistributionScope): MasterDataSnapshotTemplate? {
        // A null from the registry is passed through unchanged, so callers must handle a missing
        // template.
        return registry.get(scope)
    }
}
