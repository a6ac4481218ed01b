/*
 * Turns auto-promotion of first or next minor revisions on or off. Each public entry point passes
 * a function name and First or Next to ApplyFeature, which loads the matching team engineering
 * parameter class by name, calls SetValue with the function and prints whether the call returned
 * 0.
 */
import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringParameter;

import matrix.db.Context;

public class RACEAutoPromote_mxJPO
{
    public RACEAutoPromote_mxJPO(Context context, String[] args) throws Exception
    {
    }

    public void EnableMajorVersion(Context context, String[] args)
    {
        ApplyFeature(context, "EnableAutoPromoteFirstMinorRevAbility", "First");
    }

    public void DisableMajorVersion(Context context, String[] args)
    {
        ApplyFeature(context, "DisableAutoPromoteFirstMinorRevAbility", "First");
    }

    public void EnableMinorVersion(Context context, String[] args)
    {
        ApplyFeature(context, "EnableAutoPromoteNextMinorRevAbility", "Next");
    }

    public void DisableMinorVersion(Context context, String[] args)
    {
        ApplyFeature(context, "DisableAutoPromoteNextMinorRevAbility", "Next");
    }

    /**
     * Errors are never thrown: a nonzero SetValue result prints failed, and any exception,
     * including a class that fails to load, is printed with its stack trace. Callers here pass
     * only First or Next.
     */
    private void ApplyFeature(Context context, String Function, String Version) {
        try
        {
            String AutoPromoteClassName = "";
            if (Version.equalsIgnoreCase("First")) {
                AutoPromoteClassName = "com.matrixone.vplm.autopromote.impl.TeamEngineeringParameter_AutoPromoteFirstMinorRev";
            }
            else if (Version.equalsIgnoreCase("Next")) {
                AutoPromoteClassName = "com.matrixone.vplm.autopromote.impl.TeamEngineeringParameter_AutoPromoteNextMinorRev";
            }

            // The class is loaded by name, built through its no-argument constructor and then used
            // only through the interface.
            ITeamEngineeringParameter autoPromoteParam = (ITeamEngineeringParameter)Class.forName(AutoPromoteClassName).getDeclaredConstructor().newInstance();
            if (0 != autoPromoteParam.SetValue(context, Function))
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
