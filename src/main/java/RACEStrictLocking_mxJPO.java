import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringParameter;

import matrix.db.Context;

/**
 * Program entry points that switch strict locking on definitions on or off.
 */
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

    private void ApplyFeature(Context context, String Function) {
        try
        {
            String StrictLocking = "com.matrixone.vplm.strictlocking.impl.TeamEngineeringParameter_StrictLockingOnDefinition";
            // The implementation is loaded by name at run time; a missing class is printed by the
            // catch block and not rethrown.
            ITeamEngineeringParameter sttLock = (ITeamEngineeringParameter)Class.forName(StrictLocking).getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
            if (0 != sttLock.SetValue(context, Function))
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
