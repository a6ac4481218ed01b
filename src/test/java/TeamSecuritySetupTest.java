import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

class TeamSecuritySetupTest
{
    static Context session(String... lines)
    {
        return new Context(String.join("\n", lines));
    }

    @Test
    void get3DPartPolicyIsTheMajorPolicyOnlyWhenBothMinorFlagsAreFalse() throws Exception
    {
        Context major = session(
                "print expression EnableMinorRevisionAuthoringCommands select value dump => false",
                "print expression MinorRevisionPolicyChoice select value dump => false");
        assertEquals("VPLM_SMB_Definition_MajorRev", major.run("exec prog TeamSecuritySetup -method get3DPartPolicy"));

        Context minor = session(
                "print expression EnableMinorRevisionAuthoringCommands select value dump => false",
                "print expression MinorRevisionPolicyChoice select value dump => true");
        assertEquals("VPLM_SMB_Definition", minor.run("exec prog TeamSecuritySetup -method get3DPartPolicy"));
    }
}
