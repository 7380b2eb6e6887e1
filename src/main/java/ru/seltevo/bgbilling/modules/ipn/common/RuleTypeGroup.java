/*
 * Mutable holder with a getter and setter per field and no logic. setRulesIdSets stores the given
 * set reference itself, so later changes to that set show through getRulesIdSets.
 */
package ru.seltevo.bgbilling.modules.ipn.common;

import java.util.Set;

/**
 * Named group of rule types, a row of ipn_rule_type_group_<mid>.
 */
public class RuleTypeGroup
{
    private int id;
    private String name;
    private Set<Integer> rulesIdSets;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public Set<Integer> getRulesIdSets()
    {
        return rulesIdSets;
    }

    public void setRulesIdSets( Set<Integer> rulesIdSets )
    {
        this.rulesIdSets = rulesIdSets;
    }
}
