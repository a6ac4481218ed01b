/*
 * Stand-in for the PLM server's parameter interface (see README).
 */
package com.matrixone.vplm.teamengineeringparameter.itf;

import matrix.db.Context;

public interface ITeamEngineeringParameter
{
    /** Applies the named function; 0 on success. */
    int SetValue(Context context, String function) throws Exception;
}
