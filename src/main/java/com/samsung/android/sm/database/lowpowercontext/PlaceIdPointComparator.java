/*
 * Sorts PlaceAppStats by ascending place id and, within one place, by descending point, so the
 * highest-scoring app of each place comes first. Arguments are cast without a check.
 */
package com.samsung.android.sm.database.lowpowercontext;

import java.util.Comparator;

class PlaceIdPointComparator implements Comparator {
    final LowPowerAnalyzers.RecommendationByPlaceAnalyzer sorter;

    PlaceIdPointComparator(LowPowerAnalyzers.RecommendationByPlaceAnalyzer sorter) {
        this.sorter = sorter;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.comparePlaceIdThenPoint((LowPowerContextModels.PlaceAppStats)o1, (LowPowerContextModels.PlaceAppStats)o2);
    }

    public int comparePlaceIdThenPoint(LowPowerContextModels.PlaceAppStats h1, LowPowerContextModels.PlaceAppStats h2) {
        int rc;
        if(h1.getPlaceId() == h2.getPlaceId()) {
            // Points 0.4 and 0.9 give a difference of -0.5, so rc is 1 and the 0.9 entry sorts
            // ahead. Different places instead return the id difference, so ids 2 and 5 give -3.
            double diff = h1.getPoint() - h2.getPoint();
            if(diff < 0.0D) {
                rc = 1;
            } else if(diff == 0.0D) {
                rc = 0;
            } else {
                rc = -1;
            }

            return rc;
        } else {
            return h1.getPlaceId() - h2.getPlaceId();
        }
    }
}
