package com.apptimize;

import java.util.List;

public interface RuleSource {


    /**
     * Returns the primary rules for this rule source.
     */
    public List<Condition> getPrimaryRules();

    /**
     * Returns the secondary rules for this rule source.
     */
    public List<Condition> getSecondaryRules();

}
