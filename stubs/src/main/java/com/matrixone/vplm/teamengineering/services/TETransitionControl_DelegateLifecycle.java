/*
 * Stand-in for the PLM server's transition control that emxTeamEngineeringTransitionControls
 * names (see README): it answers the integer in `transition control <id>`, 0 when empty.
 */
package com.matrixone.vplm.teamengineering.services;

import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringTransitionControls;

import matrix.db.Context;

public class TETransitionControl_DelegateLifecycle implements ITeamEngineeringTransitionControls
{
    @Override
    public int runTransitionControl(Context context, String[] args) throws Exception
    {
        String answer = context.run("transition control $1", args[0]).trim();
        return answer.isEmpty() ? 0 : Integer.parseInt(answer);
    }
}
