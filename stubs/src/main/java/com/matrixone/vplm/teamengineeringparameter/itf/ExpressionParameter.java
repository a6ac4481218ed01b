/*
 * Stand-in for the PLM server's parameter classes (see README): SetValue runs
 * `modify expression <E> value true|false` for the parameter's enable and disable functions and
 * returns 0; any other function name returns 1.
 */
package com.matrixone.vplm.teamengineeringparameter.itf;

import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;

public abstract class ExpressionParameter implements ITeamEngineeringParameter
{
    private final String expression;
    private final String enable;
    private final String disable;

    protected ExpressionParameter(String expression, String enable, String disable)
    {
        this.expression = expression;
        this.enable = enable;
        this.disable = disable;
    }

    @Override
    public int SetValue(Context context, String function) throws Exception
    {
        if (!enable.equals(function) && !disable.equals(function)) return 1;
        MqlUtil.mqlCommand(context, "modify expression $1 value $2", expression, String.valueOf(enable.equals(function)));
        return 0;
    }
}
