package com.samsung.android.sm.database.lowpowercontext;

import java.util.Comparator;

/**
 * Orders PlaceAppStats by ascending exec time. For example, times 500 and 200 give 1, so the
 * entry with 200 comes first. The arguments are cast without a check.
 */
class ExecTimeComparator implements Comparator {
    final LowPowerAnalyzers.RecommendationByPlaceAnalyzer sorter;

    ExecTimeComparator(LowPowerAnalyzers.RecommendationByPlaceAnalyzer sorter) {
        this.sorter = sorter;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareExecTime((LowPowerContextModels.PlaceAppStats)o1, (LowPowerContextModels.PlaceAppStats)o2);
    }

    public int compareExecTime(LowPowerContextModels.PlaceAppStats h1, LowPowerContextModels.PlaceAppStats h2) {
        return Long.compare(h1.getExecTime(), h2.getExecTime());
    }
}
