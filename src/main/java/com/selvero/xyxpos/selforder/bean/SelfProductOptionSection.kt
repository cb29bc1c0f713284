/*
 * Lists the three option groups: specification, practice and ingredient.
 */
package com.selvero.xyxpos.selforder.bean

enum class SelfProductOptionSection {
    SPECIFICATION,
    PRACTICE,
    INGREDIENT
}
