import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

class TeamSecuritySetupTest
{
    @Test
    void get3DPartPolicyIsTheMajorPolicyOnlyWhenBothMinorFlagsAreFalse() throws Exception
    {
        Context major = Sessions.of(
                "print expression EnableMinorRevisionAuthoringCommands select value dump => false",
                "print expression MinorRevisionPolicyChoice select value dump => false");
        assertEquals("VPLM_SMB_Definition_MajorRev", major.run("exec prog TeamSecuritySetup -method get3DPartPolicy"));

        Context minor = Sessions.of(
                "print expression EnableMinorRevisionAuthoringCommands select value dump => false",
                "print expression MinorRevisionPolicyChoice select value dump => true");
        assertEquals("VPLM_SMB_Definition", minor.run("exec prog TeamSecuritySetup -method get3DPartPolicy"));
    }
}
