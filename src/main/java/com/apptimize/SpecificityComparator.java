package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<MatchRule>
{
    final RuleMatcher this$0;
    final Map val$matchSpecificities;
    
    SpecificityComparator(RuleMatcher this$0, Map val$matchSpecificities)
    {
        this.this$0 = this$0;
        this.val$matchSpecificities = val$matchSpecificities;
    }
    
    @Override
    public int compare(MatchRule e1, MatchRule e2)
    {
        return ((Integer) val$matchSpecificities.get(e1)).compareTo((Integer) val$matchSpecificities.get(e2));
    }
}
