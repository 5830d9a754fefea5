/*
 * Orders PlaceAppStats by ascending exec count using the sign of their difference: counts 3 and 8
 * give -5, so the entry with 3 sorts first. Arguments are cast without a check.
 */
package com.samsung.android.sm.database.lowpowercontext;

import java.util.Comparator;

class ExecCountComparator implements Comparator {
    final LowPowerAnalyzers.RecommendationByPlaceAnalyzer sorter;

    ExecCountComparator(LowPowerAnalyzers.RecommendationByPlaceAnalyzer sorter) {
        this.sorter = sorter;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareExecCount((LowPowerContextModels.PlaceAppStats)o1, (LowPowerContextModels.PlaceAppStats)o2);
    }

    public int compareExecCount(LowPowerContextModels.PlaceAppStats h1, LowPowerContextModels.PlaceAppStats h2) {
        return (int)(h1.getExecCount() - h2.getExecCount());
    }
}
