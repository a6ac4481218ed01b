/*
 * Stand-in for the PLM server's transition control interface (see README).
 */
package com.matrixone.vplm.teamengineeringparameter.itf;

import matrix.db.Context;

public interface ITeamEngineeringTransitionControls
{
    int runTransitionControl(Context context, String[] args) throws Exception;
}
