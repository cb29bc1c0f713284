/*
 * Three page modes; code branching on them must cover each constant.
 */
package com.selvero.xyxpos.kds.bean

enum class KdsPageMode {
    ORDER,
    DISH,
    MERGED_DISH
}
