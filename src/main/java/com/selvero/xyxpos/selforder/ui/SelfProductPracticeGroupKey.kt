/*
 * Turns a two-argument key function into an index-only key lookup by fetching items[it] itself.
 */
package com.selvero.xyxpos.selforder.ui

internal class SelfProductPracticeGroupKey(
    private val key: (Int, List<*>) -> Any,
    private val items: List<List<*>>,
) : (Int) -> Any {
    override fun invoke(
        it: Int,
    ): Any = key(it, items[it])
}
