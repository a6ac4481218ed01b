/*
 * Stand-in for the PLM server's solution service (see README): the solution is the answer to
 * `solution`.
 */
package com.dassault_systemes.plmsolution;

import matrix.db.Context;
import matrix.util.MatrixException;

public class SolutionServices
{
    public static SolutionServices getService(Context context)
    {
        return new SolutionServices();
    }

    public Solution getSolutionAndFamilyFromContext(Context context) throws MatrixException
    {
        return new Solution(context.run("solution").trim());
    }

    /** The session's solution. */
    public static class Solution
    {
        private final String name;

        Solution(String name)
        {
            this.name = name;
        }

        public String getSolutionName()
        {
            return name;
        }
    }
}
