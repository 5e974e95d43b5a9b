/*
 * Orders MatchRule objects by ascending specificity, looked up in a precomputed map.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<MatchRule>
{
    final RuleMatcher matcher;
    final Map<MatchRule, Integer> matchSpecificities;
    
    SpecificityComparator(RuleMatcher matcher, Map<MatchRule, Integer> matchSpecificities)
    {
        this.matcher = matcher;
        this.matchSpecificities = matchSpecificities;
    }
    
    @Override
    public int compare(MatchRule e1, MatchRule e2)
    {
        // A rule missing from the map gives null and a NullPointerException. Otherwise,
        // specificities of 1 and 3 put e1 before e2.
        return matchSpecificities.get(e1).compareTo(matchSpecificities.get(e2));
    }
}
