/*
 * Three outcome levels that a pay result state can carry.
 */
package com.selvero.xyxpos.selforder.bean

enum class SelfPayResultStatus {
    SUCCESS,
    WARNING,
    FAILURE
}
