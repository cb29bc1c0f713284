/*
 * Names three print dispatch modes; the enum itself carries no behaviour.
 */
package com.selvero.xyxpos.core.print.model

enum class PrintDispatchPolicy {
    ALL,
    EACH,
    ALL_EACH
}
