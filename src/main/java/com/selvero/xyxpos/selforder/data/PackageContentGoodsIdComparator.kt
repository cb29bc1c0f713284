/*
 * Orders package content rows by goodsId alone, so rows that share a goods id compare as equal.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfPackageContentUiState

class PackageContentGoodsIdComparator<T : SelfPackageContentUiState> : Comparator<SelfPackageContentUiState> {
    override fun compare(a: SelfPackageContentUiState, b: SelfPackageContentUiState) = compareValues(a.goodsId, b.goodsId)
}
