/*
 * Plain data holder for a named rule pattern: id, title, the pattern text and a comment. The id
 * field and its accessors are spelled ID, unlike the other beans.
 */
package seltevo.billing.server.ipn.bean;

/**
 * Rule pattern, a row of ipn_rule_pattern_<mid>.
 */
public class PatternRule
{
    private int ID;
    private String title;
    /**
     * The rule text itself; this class neither reads nor checks it.
     */
    private String pattern;
    private String comment;

    public int getID()
    {
        return ID;
    }

    public void setID(int iD)
    {
        ID = iD;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getPattern()
    {
        return pattern;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }
}
