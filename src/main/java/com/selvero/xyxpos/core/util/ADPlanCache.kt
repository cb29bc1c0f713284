/*
 * Pairs one ad plan entity with a list of material entities.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity

data class ADPlanCache(
    val plan: AdPlanEntity,
    val adMaterials: List<AdMaterialEntity>
)
