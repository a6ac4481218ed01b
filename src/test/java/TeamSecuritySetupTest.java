/*
 * Tests the TeamSecuritySetup program by calling its methods by name on a Context built from
 * scripted lines, where each line names a command and, after =>, the answer it gets. Each test
 * then checks the return code (0 when the call is done, 1 when it is refused or fails), the
 * expression values and policy properties the call wrote, and the commands the context recorded
 * through getCommands. Checks against getCommands also show which steps ran and which were
 * skipped.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** The revision-mode setup programs, TeamSecuritySetup writing through TeamSecuritySetup2. */
class TeamSecuritySetupTest
{
    /**
     * P is the program every Sessions.call targets. NAT is the base expression name, and its
     * variants with the suffixes _mode34, _ExtRev and _forced hold the extra flags of the setup.
     */
    static final String P = "TeamSecuritySetup";
    static final String NAT = "NativeClientRevisionAuthoringOnServer";

    /**
     * Shared script: Admin answers TRUE,FALSE for business,system. Only a FALSE,FALSE person is
     * turned away in the rights test. The _mode34 list starts empty, both stack flags start false,
     * and MyPolicy exists as a custom policy.
     */
    static final String[] SETUP = {
        "user Admin",
        "print person Admin select business system dump => TRUE,FALSE",
        "list program TeamSecuritySetup2 => TeamSecuritySetup2",
        "list expression " + NAT + "_mode34 => " + NAT + "_mode34",
        "list expression " + NAT + "_ExtRev => " + NAT + "_ExtRev",
        "list expression " + NAT + "_forced => " + NAT + "_forced",
        "print expression " + NAT + "_ExtRev select value dump => false",
        "print expression " + NAT + "_forced select value dump => false",
        "print expression " + NAT + "_mode34 select value dump =>",
        "list policy MyPolicy => MyPolicy" };

    /**
     * Extra lines go after SETUP, so a test can add answers the shared script lacks, such as a
     * refused cache invalidation or another user.
     */
    static Context session(String... more)
    {
        return Sessions.of(Stream.concat(Arrays.stream(SETUP), Arrays.stream(more)).toArray(String[]::new));
    }

    /**
     * Reads back what setRevMode or setVGStack wrote, using the same command the script answers.
     */
    static String expr(Context ctx, String name) throws Exception
    {
        return ctx.run("print expression $1 select value dump", name);
    }

    /**
     * An empty answer in these tests means the policy has no generator mode set.
     */
    static String property(Context ctx, String policy) throws Exception
    {
        return ctx.run("print policy $1 select property[IPML.VersionBranchGeneratorMode].value dump", policy);
    }

    @Test
    void setRevModeWritesTheExpressionsAndPoliciesOfTheModeAndGetRevModeReadsItBack() throws Exception
    {
        Context ctx = session();
        // Mode 3 writes AUTHORING_ENOVersioning to NAT, puts IRPC in the _mode34 list and sets
        // PrimarySequence on the resource policy. A successful call also sends the cache
        // invalidation.
        assertEquals(0, Sessions.call(ctx, P, "setRevMode", "3"));
        assertEquals("AUTHORING_ENOVersioning", expr(ctx, NAT));
        assertEquals("IRPC", expr(ctx, NAT + "_mode34"));
        assertEquals("PrimarySequence", property(ctx, "VPLM_SMB_Resource_MajorRev"));
        assertEquals("3", Sessions.call(ctx, P, "getRevMode"));
        assertTrue(ctx.getCommands().contains("invalidate BL cache"));

        // Going from 3 to 2 must undo mode 3's writes: the _mode34 list is emptied and NAT goes
        // back to FULL_PLMQL.
        assertEquals(0, Sessions.call(ctx, P, "setRevMode", "2"));
        assertEquals("", expr(ctx, NAT + "_mode34"));
        assertEquals("FULL_PLMQL", expr(ctx, NAT));
        assertEquals("true", expr(ctx, "MinorRevisionPolicyChoice"));
        assertEquals("2", Sessions.call(ctx, P, "getRevMode"));

        // Modes may be names as well as digits. The named mode sets the definition policy and
        // leaves the evaluation policy without the property.
        assertEquals(0, Sessions.call(ctx, P, "setRevMode", "SW_WithMinorCmd"));
        assertEquals("PrimarySequenceSW", property(ctx, "VPLM_SMB_Definition"));
        assertEquals("", property(ctx, "VPLM_SMB_Evaluation"));
        assertEquals("SW_WithMinorCmd", Sessions.call(ctx, P, "getRevMode"));
    }

    @Test
    void aCustomPolicyTakesOnlyModesOneAndThreeAndKeepsItsPlaceInTheMode34List() throws Exception
    {
        Context ctx = session();
        // With a custom policy, only that policy gets the property.
        assertEquals(0, Sessions.call(ctx, P, "setRevMode", "3", "MyPolicy"));
        assertEquals("PrimarySequence", property(ctx, "MyPolicy"));
        // The list holds the custom policy's name alone, not IRPC, and the minor-command flag
        // stays empty.
        assertEquals("MyPolicy", expr(ctx, NAT + "_mode34"));
        assertEquals("", expr(ctx, "EnableMinorRevisionAuthoringCommands"));
        assertEquals("3", Sessions.call(ctx, P, "getRevMode", "MyPolicy"));
        assertEquals(0, Sessions.call(ctx, P, "setRevMode", "1", "MyPolicy"));
        assertEquals("", expr(ctx, NAT + "_mode34"));
        // Mode 2 is refused for a custom policy even after modes 3 and 1 were accepted.
        assertEquals(1, Sessions.call(ctx, P, "setRevMode", "2", "MyPolicy"));
    }

    @Test
    void setRevModeRefusesBadInputAndFailsWhenTheCacheStays() throws Exception
    {
        Context ctx = session();
        // An out-of-range mode, a built-in policy passed as custom, an unknown policy and a
        // missing mode all return 1.
        assertEquals(1, Sessions.call(ctx, P, "setRevMode", "7"));
        assertEquals(1, Sessions.call(ctx, P, "setRevMode", "1", "VPLM_SMB_Definition"));
        assertEquals(1, Sessions.call(ctx, P, "setRevMode", "1", "NoSuchPolicy"));
        assertEquals(1, Sessions.call(ctx, P, "setRevMode"));
        // None of these refusals reached the cache or any policy, so the input checks run before
        // the first write.
        assertFalse(ctx.getCommands().contains("invalidate BL cache"));
        assertFalse(ctx.getCommands().stream().anyMatch(c -> c.startsWith("modify policy")));

        // When the cache invalidation answers false, setRevMode returns 1. NAT still reads
        // FULL_PLMQL afterwards.
        Context stale = session("invalidate BL cache => false");
        assertEquals(1, Sessions.call(stale, P, "setRevMode", "1"));
        assertEquals("FULL_PLMQL", expr(stale, NAT));
    }

    @Test
    void onlyBusinessOrSystemAdministratorsMayChangeTheSetup() throws Exception
    {
        // Joe answers FALSE,FALSE, so every changing entry point must refuse him.
        Context ctx = session("user Joe", "print person Joe select business system dump => FALSE,FALSE");
        assertEquals(1, Sessions.call(ctx, P, "setRevMode", "1"));
        assertEquals(1, Sessions.call(ctx, P, "setVGStack"));
        assertEquals(1, Sessions.call(ctx, P, "mqlCommand", "add set $1", "S1"));
        // No modify or add set command was recorded, so the rights check comes before any write.
        assertFalse(ctx.getCommands().stream().anyMatch(c -> c.startsWith("modify") || c.startsWith("add set")));
    }

    @Test
    void getRevModeTellsAnUnknownSetupAndRefusesAnIrpcPolicy() throws Exception
    {
        // Minor commands enabled but minor policy choice off is a combination getRevMode does not
        // recognise.
        Context ctx = session("print expression EnableMinorRevisionAuthoringCommands select value dump => true",
                "print expression MinorRevisionPolicyChoice select value dump => false");
        assertEquals("UnknownSetup", Sessions.call(ctx, P, "getRevMode"));
        assertEquals("UnknownSetup", Sessions.call(ctx, P, "getRevMode", "NoSuchPolicy"));
        // An unknown policy gives UnknownSetup, while the built-in definition policy gives
        // InternalError.
        assertEquals("InternalError", Sessions.call(ctx, P, "getRevMode", "VPLM_SMB_Definition"));
    }

    @Test
    void get3DPartPolicyIsTheMajorPolicyOnlyWhenBothMinorFlagsAreFalse() throws Exception
    {
        Context major = Sessions.of(
                "print expression EnableMinorRevisionAuthoringCommands select value dump => false",
                "print expression MinorRevisionPolicyChoice select value dump => false");
        // Runs the method through exec prog directly rather than Sessions.call, and reads the
        // printed policy name.
        assertEquals("VPLM_SMB_Definition_MajorRev", major.run("exec prog TeamSecuritySetup -method get3DPartPolicy"));

        Context minor = Sessions.of(
                "print expression EnableMinorRevisionAuthoringCommands select value dump => false",
                "print expression MinorRevisionPolicyChoice select value dump => true");
        assertEquals("VPLM_SMB_Definition", minor.run("exec prog TeamSecuritySetup -method get3DPartPolicy"));
    }

    @Test
    void vgStackIsSetAndResetThroughItsExtRevOrForcedFlag() throws Exception
    {
        Context ctx = session();
        // Without force, setVGStack sets ExtRev to true and NAT to AUTHORING_ENOVersioning.
        assertEquals(0, Sessions.call(ctx, P, "setVGStack"));
        assertEquals("AUTHORING_ENOVersioning", Sessions.call(ctx, P, "isVGStackActive"));
        assertEquals("true", Sessions.call(ctx, P, "isExtRevActive"));
        assertEquals(0, Sessions.call(ctx, P, "setVGStack", "force"));
        assertEquals("true", Sessions.call(ctx, P, "isForcedVGStackActive"));
        // A plain reset clears ExtRev but leaves NAT on the stack, since the forced flag is still
        // true. Only the forced reset brings NAT back to FULL_PLMQL.
        assertEquals(0, Sessions.call(ctx, P, "resetStack"));
        assertEquals("false", Sessions.call(ctx, P, "isExtRevActive"));
        assertEquals("AUTHORING_ENOVersioning", expr(ctx, NAT));
        assertEquals(0, Sessions.call(ctx, P, "resetStack", "force"));
        assertEquals("FULL_PLMQL", Sessions.call(ctx, P, "isVGStackActive"));
        assertEquals("false", Sessions.call(ctx, P, "isForcedVGStackActive"));

        // Keeps every shared line except those for _mode34 and _forced, and makes reads of those
        // two expressions answer an error. Set and reset must then still work through ExtRev
        // alone.
        String[] extRevOnly = Stream.concat(Arrays.stream(SETUP).filter(l -> !l.contains("_mode34") && !l.contains("_forced")),
                Stream.of("_mode34", "_forced").map(e -> "print expression " + NAT + e + " select value dump => !Error: no such expression")).toArray(String[]::new);
        Context bare = Sessions.of(extRevOnly);
        assertEquals(0, Sessions.call(bare, P, "setVGStack"));
        assertEquals(0, Sessions.call(bare, P, "resetStack"));
        assertEquals("false", Sessions.call(bare, P, "isExtRevActive"));
        assertEquals("FULL_PLMQL", expr(bare, NAT));
    }

    @Test
    void incoherentStackParametersAnswerEmpty() throws Exception
    {
        // NAT on FULL_PLMQL while both flags say true is incoherent, and each flag query answers
        // an empty string instead of true or false.
        Context ctx = session("print expression " + NAT + " select value dump => FULL_PLMQL");
        ctx.run("modify expression " + NAT + "_ExtRev value true");
        ctx.run("modify expression " + NAT + "_forced value true");
        assertEquals("", Sessions.call(ctx, P, "isExtRevActive"));
        assertEquals("", Sessions.call(ctx, P, "isForcedVGStackActive"));
    }

    @Test
    void mqlCommandPacksItsArgumentsForTheSecondProgramThatUnpacksThem() throws Exception
    {
        Context ctx = session();
        // The blank third argument shows how empty values cross to the second program.
        assertEquals(0, Sessions.call(ctx, P, "mqlCommand", "modify policy $1 property $2 value $3", "MyPolicy", "Note", " "));
        // The command and its three arguments are joined with | into one exec prog call of
        // TeamSecuritySetup2, and the blank argument travels as ---empty---.
        assertTrue(ctx.getCommands().contains("exec prog TeamSecuritySetup2 -method mqlCommand modify policy $1 property $2 value $3|MyPolicy|Note|---empty---"));
        // TeamSecuritySetup2 substitutes MyPolicy and Note and drops the empty value, so the
        // command ends at "value".
        assertTrue(ctx.getCommands().contains("modify policy MyPolicy property Note value"));
        // With no command to pass on, mqlCommand returns 1.
        assertEquals(1, Sessions.call(ctx, P, "mqlCommand"));
    }

    @Test
    void tracesArePrintedWhenTheSessionTracesRevmode() throws Exception
    {
        // System.out is swapped for a buffer and restored in finally, so a failing call cannot
        // leave later tests printing into it.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            // The trace answer turns on the revmode traces that the assertions below look for.
            Context ctx = session("print trace => trace type revmode2");
            Sessions.call(ctx, P, "setRevMode", "1");
            Sessions.call(ctx, P, "getRevMode");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("-> mode 1 is active for IRPC policies"));
        assertTrue(printed.toString().contains("arg = setRevMode"));
    }
}
