/*
 * Holds only the ComparisonRule enum of boolean, integer and string rules plus Unknown, with no
 * comparison logic.
 */
package com.lanrilor.workspace.profile.group;

public class SettingComparator
{
    /**
     * ordinal() does not follow the listed codes; IntNew, for example, has ordinal 5, not 10.
     */
    public enum ComparisonRule
    {
        BoolFalse(0),
        BoolTrue(1),
        IntLess(2),
        IntMore(3),
        StringConcat(4),
        IntNew(10),
        BoolNew(11),
        StringNew(12),
        Unknown(100);

        // The numeric code is not kept
        ComparisonRule(int value)
        {
        }
    }
}
