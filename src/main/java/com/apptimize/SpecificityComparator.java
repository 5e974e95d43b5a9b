package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<MatchRule>
{
    final RuleMatcher matcher;
    final Map matchSpecificities;
    
    SpecificityComparator(RuleMatcher matcher, Map matchSpecificities)
    {
        this.matcher = matcher;
        this.matchSpecificities = matchSpecificities;
    }
    
    @Override
    public int compare(MatchRule e1, MatchRule e2)
    {
        return ((Integer) matchSpecificities.get(e1)).compareTo((Integer) matchSpecificities.get(e2));
    }
}
