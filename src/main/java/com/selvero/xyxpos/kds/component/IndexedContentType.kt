package com.selvero.xyxpos.kds.component

/**
 * Content-type provider for an indexed lazy list.
 *
 * Every item has the same content type, so this instance returns null for every index.
 */
internal class IndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indexes out of range still throw here, though the result is always null.
     */
    override fun invoke(index: Int): Any? {
        items[index] // bounds check
        return null
    }
}
