/*
 * Stand-in for the PLM server's parameter class of that name (see README): SetValue runs
 * `modify expression VPLMAutoPromoteFirstMinorRev value true|false` for its two functions and returns 0; any other
 * function name returns 1.
 */
package com.matrixone.vplm.autopromote.impl;

import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringParameter;

import matrix.db.Context;

public class TeamEngineeringParameter_AutoPromoteFirstMinorRev implements ITeamEngineeringParameter
{
    @Override
    public int SetValue(Context context, String function) throws Exception
    {
        if (!"EnableAutoPromoteFirstMinorRevAbility".equals(function) && !"DisableAutoPromoteFirstMinorRevAbility".equals(function)) return 1;
        MqlUtil.mqlCommand(context, "modify expression $1 value $2", "VPLMAutoPromoteFirstMinorRev", String.valueOf("EnableAutoPromoteFirstMinorRevAbility".equals(function)));
        return 0;
    }
}
