/*
 * Member gender choices, where UNKNOWN covers members with no recorded gender.
 */
package com.selvero.xyxpos.core.customerdisplay

enum class CustomerDisplayMemberGender {
    MALE,
    FEMALE,
    UNKNOWN
}
