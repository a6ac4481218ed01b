/*
 * Stand-in for the PLM server's parameter class of that name (see README): it switches the
 * expression VPLMAutoPromoteNextMinorRev.
 */
package com.matrixone.vplm.autopromote.impl;

import com.matrixone.vplm.teamengineeringparameter.itf.ExpressionParameter;

public class TeamEngineeringParameter_AutoPromoteNextMinorRev extends ExpressionParameter
{
    public TeamEngineeringParameter_AutoPromoteNextMinorRev()
    {
        super("VPLMAutoPromoteNextMinorRev", "EnableAutoPromoteNextMinorRevAbility", "DisableAutoPromoteNextMinorRevAbility");
    }
}
