/*
 * Returns a null content type for any package item, so all rows share one.
 */
package com.selvero.xyxpos.pos.dialog

private object PackageListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
