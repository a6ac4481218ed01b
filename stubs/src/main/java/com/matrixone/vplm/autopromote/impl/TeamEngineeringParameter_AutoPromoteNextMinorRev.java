/*
 * Stand-in for the PLM server's parameter class of that name (see README): SetValue runs
 * `modify expression VPLMAutoPromoteNextMinorRev value true|false` for its two functions and returns 0; any other
 * function name returns 1.
 */
package com.matrixone.vplm.autopromote.impl;

import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringParameter;

import matrix.db.Context;

public class TeamEngineeringParameter_AutoPromoteNextMinorRev implements ITeamEngineeringParameter
{
    @Override
    public int SetValue(Context context, String function) throws Exception
    {
        if (!"EnableAutoPromoteNextMinorRevAbility".equals(function) && !"DisableAutoPromoteNextMinorRevAbility".equals(function)) return 1;
        MqlUtil.mqlCommand(context, "modify expression $1 value $2", "VPLMAutoPromoteNextMinorRev", String.valueOf("EnableAutoPromoteNextMinorRevAbility".equals(function)));
        return 0;
    }
}
