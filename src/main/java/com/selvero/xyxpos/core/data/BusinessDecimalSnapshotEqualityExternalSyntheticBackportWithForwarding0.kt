/*
 * Declares an empty final class with no members or state.
 */
package com.selvero.xyxpos.core.data

public final class BusinessDecimalSnapshotEqualityExternalSyntheticBackportWithForwarding0 {
}
