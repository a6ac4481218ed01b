/*
 * Stand-in for the PLM server's parameter class of that name (see README): it switches the
 * expression VPLMAutoPromoteFirstMinorRev.
 */
package com.matrixone.vplm.autopromote.impl;

import com.matrixone.vplm.teamengineeringparameter.itf.ExpressionParameter;

public class TeamEngineeringParameter_AutoPromoteFirstMinorRev extends ExpressionParameter
{
    public TeamEngineeringParameter_AutoPromoteFirstMinorRev()
    {
        super("VPLMAutoPromoteFirstMinorRev", "EnableAutoPromoteFirstMinorRevAbility", "DisableAutoPromoteFirstMinorRevAbility");
    }
}
