/*
 * Sorts specification options by ascending id; every element is cast, so anything else throws
 * ClassCastException.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfProductSpecificationOptionUiState

class SpecificationOptionIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as SelfProductSpecificationOptionUiState).id,
            (b as SelfProductSpecificationOptionUiState).id
        )
}
