package com.samsung.android.sm.database.lowpowercontext;

import java.util.Comparator;

/**
 * Orders ScreenStatus records oldest first. Because this is a raw Comparator, arguments of any
 * other type throw ClassCastException.
 */
class RecordTimeComparator implements Comparator {
    final LowPowerDataStore owner;

    RecordTimeComparator(LowPowerDataStore owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object object1, Object object2) {
        return compareByTime((LowPowerContextModels.ScreenStatus) object1, (LowPowerContextModels.ScreenStatus) object2);
    }

    public int compareByTime(LowPowerContextModels.ScreenStatus status1, LowPowerContextModels.ScreenStatus status2) {
        // Long.compare avoids the overflow that comes from subtracting two long times and casting
        // to int.
        return Long.compare(status1.getTime().getTime(), status2.getTime().getTime());
    }
}
