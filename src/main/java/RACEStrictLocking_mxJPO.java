/*
 * Turns strict locking on definitions on or off: Enable and Disable pass the matching function
 * name to ApplyFeature, which loads the strict locking parameter class by name and calls SetValue,
 * printing successful on 0 and failed otherwise.
 */
import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringParameter;

import matrix.db.Context;

public class RACEStrictLocking_mxJPO
{
    public RACEStrictLocking_mxJPO(Context context, String[] args) throws Exception
    {
    }

    public void Enable(Context context, String[] args)
    {
        ApplyFeature(context, "EnableStrictLockingAbility");
    }

    public void Disable(Context context, String[] args)
    {
        ApplyFeature(context, "DisableStrictLockingAbility");
    }

    /**
     * Exceptions, including a failed class load, are printed rather than thrown, so callers get no
     * signal of failure.
     */
    private void ApplyFeature(Context context, String Function) {
        try
        {
            String StrictLockingClassName = "com.matrixone.vplm.strictlocking.impl.TeamEngineeringParameter_StrictLockingOnDefinition";
            ITeamEngineeringParameter strictLockingParam = (ITeamEngineeringParameter)Class.forName(StrictLockingClassName).getDeclaredConstructor().newInstance();
            if (0 != strictLockingParam.SetValue(context, Function))
            {
                System.out.println("   --> failed.");
            }
            else
            {
                System.out.println("   --> successful.");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
