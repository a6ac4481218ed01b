/*
 * Stand-in for the PLM server's parameter class of that name (see README): it switches the
 * expression VPLMStrictLocking_Definition.
 */
package com.matrixone.vplm.strictlocking.impl;

import com.matrixone.vplm.teamengineeringparameter.itf.ExpressionParameter;

public class TeamEngineeringParameter_StrictLockingOnDefinition extends ExpressionParameter
{
    public TeamEngineeringParameter_StrictLockingOnDefinition()
    {
        super("VPLMStrictLocking_Definition", "EnableStrictLockingAbility", "DisableStrictLockingAbility");
    }
}
