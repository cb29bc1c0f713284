package com.selvero.xyxpos.core.data.staff

// Shifts not yet handed over sort ahead of handed-over ones.
internal val intersectingShiftOrder: Comparator<PosShiftSessionSnapshot> =
    compareByDescending { !it.handedOver }
