/*
 * Evaluates a RangeFilter to true when the last match position of the stored StringMatchFilter
 * lies inside any of its ranges. The lower bound is inclusive and the upper bound exclusive.
 */
package com.apptimize;

class InRangeCheck extends TypedEvaluator<RangeFilter, Boolean> {
    private StringMatchFilter matchFilter;

    public InRangeCheck() {
        super(RangeFilter.class, true);
    }

    @Override
    protected Boolean evaluate(RangeFilter filter) {
        int flag = FlowControl.branchFlag;
        boolean hasFilterFeature = defaultValue();
        for (ValueRange value : filter.getRanges()) {
            // A last match of 5 fails the range [3,5) because 5 < 5 is false, but passes [3,6).
            if ((hasFilterFeature) && (StringMatchFilter.lastMatchOf(this.matchFilter) >= value.getLower()) &&
                (StringMatchFilter.lastMatchOf(this.matchFilter) < value.getUpper())) {
                return true;
            }
            if (flag != 0) {
                break;
            }
        }
        return false;
    }

    static StringMatchFilter setMatchFilter(InRangeCheck check, StringMatchFilter matchFilter) {
        check.matchFilter = matchFilter;
        return matchFilter;
    }
}
