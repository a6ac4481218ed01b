/*
 * Runs the PortCxMigration and MinMajPLMReferenceMigration programs through "exec prog" on a
 * session built from scripted data lines. It then asserts on the commands the session recorded and
 * on what the programs printed. Each test starts from the PORT or MINMAJ fixture, adds or removes
 * lines to shape one case, may set ODTSetSliceSize, and runs one or more commands. The checks
 * cover the presence, count and relative order of recorded commands. run() captures standard
 * output around a single command, and since() isolates the commands issued after a given point in
 * the log.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** The two data migrations, run through their mxMain. */
class DataMigrationTest
{
    /**
     * Name of the set the PORT migration creates, fills, trims and transitions; the expected
     * commands below are built from it so they match the program's text exactly.
     */
    static final String SET = "Set_INTERNALDS_BaselinePORTCXMigr";
    /**
     * Where clause of every PORT candidate query; the fixture lines embed it so the scripted query
     * text lines up with what the program issues.
     */
    static final String W = "policy matchlist 'VPLM_SMB_PORT_Definition,VPLM_SMB_PORT_Evaluation,VPLM_SMB_PORT_Resource,VPLM_SMB_CX_ActionApplicability,VPLM_SMB_CX_ActionAttachments,VPLM_SMB_CX_ActionImplementation,VPLM_SMB_CX_ActionInputs,VPLM_SMB_CX_Definition,VPLM_SMB_CX_DesignPrj,VPLM_SMB_CX_DesignWS,VPLM_SMB_CX_Evaluation,VPLM_SMB_CX_Management,VPLM_SMB_CX_PostIt_Management,VPLM_SMB_CX_PostIt_Management_WithRevSeq,VPLM_SMB_CX_Resource,VPLM_SMB_CX_Task_Management,VPLM_SMB_CX_Task_Management_WithRevSeq,VPLM_PosDeliverableCnx' ',' && !(access ~~ *FromRelationshipKernel)";
    /**
     * Access transition expected once per batch of objects migrated; counting its occurrences
     * tells how many batches ran.
     */
    static final String ADD_ACCESS = "transition composee add access set " + SET
            + " as read,show,checkout for FromRelationshipKernel logeventsoff updatesovoff norelcomposer";

    /**
     * Fixture lines come first and the extra lines follow, so a test can append further answers to
     * a command the fixture already scripts.
     */
    static Context session(String[] data, String... more)
    {
        return Sessions.of(Stream.concat(Arrays.stream(data), Arrays.stream(more)).toArray(String[]::new));
    }

    /** Runs the command and answers what it printed besides the commands. */
    static String run(Context ctx, String command) throws Exception
    {
        // Kept so the finally block can put the real stream back even when the command throws;
        // otherwise later output would keep going into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Autoflush makes every println reach the buffer before toString reads it.
            System.setOut(new PrintStream(printed, true));
            ctx.run(command);
        } finally {
            System.setOut(out);
        }
        // Drops the echoed "mql> " command lines, so "mql> exec prog …\n -> No object to migrate."
        // comes back as " -> No object to migrate.".
        return Arrays.stream(printed.toString().split("\n")).filter(l -> !l.startsWith("mql> ")).collect(Collectors.joining("\n"));
    }

    /**
     * With from taken as getCommands().size() just before a run, the result holds exactly the
     * commands that run issued.
     */
    static List<String> since(Context ctx, int from)
    {
        return ctx.getCommands().subList(from, ctx.getCommands().size());
    }

    /**
     * The limit 2 query yields the first slice p1,p2, and the set already lists p1, p2 and p3.
     * Only p1 carries the FromRelationshipKernel access. The count answers 3 further candidates,
     * and the unlimited query yields p4, p5 and p6.
     */
    static final String[] PORT = {
        "user creator",
        "print system inivar MX_CHANGE_MODIFIED_DATES dump => TRUE",
        "print system inivar MX_CHANGE_CESTAMP dump => TRUE",
        "print system inivar MX_ENABLE_SECURITY_INDEX_COMPOSEE_OV_SHARING dump => FALSE",
        "temp query bus PLMPort,PLMConnection * * vault vplm,vplm_archive limit 2 where " + W + " select physicalid dump | => PLMPort|port-1|A|p1",
        "temp query bus PLMPort,PLMConnection * * vault vplm,vplm_archive limit 2 where " + W + " select physicalid dump | => PLMConnection|cx-1|A|p2",
        "list set Set_INTERNALDS_BaselinePORTCXMigr select name dump | => Set_INTERNALDS_BaselinePORTCXMigr",
        "print set Set_INTERNALDS_BaselinePORTCXMigr select physicalid dump => p1",
        "print set Set_INTERNALDS_BaselinePORTCXMigr select physicalid dump => p2",
        "print set Set_INTERNALDS_BaselinePORTCXMigr select physicalid dump => p3",
        "print bus p1 select physicalid dump => p1",
        "print bus p1 select access dump => read,show,checkout for FromRelationshipKernel",
        "print bus p2 select physicalid dump => p2",
        "print bus p2 select access dump => read for Owner",
        "print bus p3 select physicalid dump => p3",
        "eval expr count true on temp query bus PLMPort,PLMConnection * * vault vplm,vplm_archive where " + W + " => 3",
        "temp query bus PLMPort,PLMConnection * * vault vplm,vplm_archive where " + W + " select physicalid dump | => PLMPort|port-4|A|p4",
        "temp query bus PLMPort,PLMConnection * * vault vplm,vplm_archive where " + W + " select physicalid dump | => PLMPort|port-5|A|p5",
        "temp query bus PLMPort,PLMConnection * * vault vplm,vplm_archive where " + W + " select physicalid dump | => PLMConnection|cx-6|A|p6"
    };

    @Test
    void prepareMakesTheSetAndFillsItWithTheFirstSlice() throws Exception
    {
        Context ctx = session(PORT);
        // A slice of 2 makes the program query with limit 2, which the fixture answers; with the
        // default size the query text changes and finds nothing, as the next test shows.
        ctx.run("set env ODTSetSliceSize 2");
        run(ctx, "exec prog PortCxMigration -prepare");
        assertTrue(ctx.getCommands().contains("add set " + SET));
        assertTrue(ctx.getCommands().contains("mod set " + SET + " add businessobject p1,p2"));
        // Prepare only builds the set: no transition and no inivar writes.
        assertFalse(ctx.getCommands().stream().anyMatch(c -> c.startsWith("transition") || c.startsWith("set system inivar")));
    }

    @Test
    void prepareWithTheDefaultSliceAndNoCandidateSaysSo() throws Exception
    {
        Context ctx = session(PORT);
        String printed = run(ctx, "exec prog PortCxMigration -prepare");
        // Without ODTSetSliceSize the program uses limit 10000, and no fixture line answers that
        // query text.
        assertTrue(ctx.getCommands().contains("temp query bus PLMPort,PLMConnection * * vault vplm,vplm_archive limit 10000 where " + W + " select physicalid dump |"));
        assertTrue(printed.contains(" -> No object to migrate."));
        // With no candidate the program reports it and never creates the set.
        assertFalse(ctx.getCommands().contains("add set " + SET));
    }

    @Test
    void migrateDropsMigratedObjectsFromTheSetThenMigratesTheRestAndTheFurtherCandidatesInSlices() throws Exception
    {
        Context ctx = session(PORT);
        ctx.run("set env ODTSetSliceSize 2");
        run(ctx, "exec prog PortCxMigration -migrate");
        List<String> c = ctx.getCommands();
        // p1 already has the access, so it is removed from the set instead of being transitioned
        // again.
        assertTrue(c.contains("mod set " + SET + " remove businessobject p1"));
        // Three batches are expected: the set's remaining members, then the further candidates in
        // slices of 2, p4,p5 and then p6.
        assertEquals(3, c.stream().filter(ADD_ACCESS::equals).count());
        // lastIndexOf guards the order of the slices: p4,p5 must be added before p6.
        assertTrue(c.indexOf("mod set " + SET + " add businessobject p4,p5") < c.lastIndexOf("mod set " + SET + " add businessobject p6"));
        assertTrue(c.contains("update accesslist on temp query bus PLMPort,PLMConnection * * vault vplm,vplm_archive size 500"));
        // The last three commands restore the inivars to the TRUE, TRUE and FALSE values printed
        // at the start, so restoration follows all other work.
        assertEquals(List.of("set system inivar set MX_CHANGE_MODIFIED_DATES TRUE", "set system inivar set MX_CHANGE_CESTAMP TRUE",
                "set system inivar set MX_ENABLE_SECURITY_INDEX_COMPOSEE_OV_SHARING FALSE"), c.subList(c.size() - 3, c.size()));
    }

    @Test
    void migrateStopsAtTheLimitAndMaySkipTheAccesslistUpdate() throws Exception
    {
        Context ctx = session(PORT);
        ctx.run("set env ODTSetSliceSize 2");
        // A limit of 3 lets p4 in alone and stops before p5; -no_accesslist_update suppresses the
        // size 500 accesslist update.
        run(ctx, "exec prog PortCxMigration -migrate -limit 3 -no_accesslist_update");
        assertTrue(ctx.getCommands().contains("mod set " + SET + " add businessobject p4"));
        assertFalse(ctx.getCommands().stream().anyMatch(c -> c.contains("p5") || c.startsWith("update accesslist")));

        Context one = session(PORT);
        run(one, "exec prog PortCxMigration -migrate -limit 1");
        // With a limit of 1, one remove command takes both p1 and p3 out of the set.
        assertTrue(one.getCommands().contains("mod set " + SET + " remove businessobject p1,p3"));
        // With a limit of 1, exactly one transition runs and no further candidate is queried.
        assertEquals(1, one.getCommands().stream().filter(ADD_ACCESS::equals).count());
        assertFalse(one.getCommands().stream().anyMatch(c -> c.contains("p4")));
    }

    @Test
    void migrateTellsToPrepareFirstAndWrongInputGetsTheUsage() throws Exception
    {
        // Dropping the "list set" answer makes the set appear absent, as if prepare never ran.
        Context ctx = session(Arrays.stream(PORT).filter(l -> !l.startsWith("list set")).toArray(String[]::new));
        String printed = run(ctx, "exec prog PortCxMigration -migrate");
        assertTrue(printed.contains("It seems that \"prepare\" step was not executed at first"));
        // Even when refused, the run still restores the inivars it read.
        assertTrue(ctx.getCommands().contains("set system inivar set MX_CHANGE_CESTAMP TRUE"));
        assertFalse(ctx.getCommands().contains(ADD_ACCESS));
        // One call gives no option at all, and the other gives -limit without a number.
        for (String wrong : new String[] { "exec prog PortCxMigration", "exec prog PortCxMigration -migrate -limit" }) {
            int from = ctx.getCommands().size();
            assertTrue(run(ctx, wrong).contains(" -> Wrong inputs"));
            // The only recorded command is the exec itself: wrong inputs trigger no query.
            assertEquals(1, since(ctx, from).size());
        }
    }

    /**
     * Query for the marker object of a MinMaj run; a test answers it with a row to simulate
     * another process running.
     */
    static final String MARK = "temp query bus VPLMDataMigration BaselineMinMajPLMReferenceMigration --- select name dump |";
    /**
     * ref1 answers with V_isOnceInstantiable FALSE and rep1 with TRUE. The graph of pid1 yields
     * pid0 and pid1, and its completions yield inst1 and shape1. The versionid query yields four
     * objects with their policies and minororder 0. VPLM_SMB_Definition has the CATIA format that
     * its _MajorRev policy lacks.
     */
    static final String[] MINMAJ = {
        "user creator",
        "print person creator select system dump => TRUE",
        "print bus ref1 select physicalid attribute[PLMCoreRepReference.V_isOnceInstantiable].value dump => pid1,FALSE",
        "print bus rep1 select physicalid attribute[PLMCoreRepReference.V_isOnceInstantiable].value dump => prep1,TRUE",
        "print system inivar MX_CHANGE_MODIFIED_DATES dump => TRUE",
        "print system inivar MX_CHANGE_CESTAMP dump => TRUE",
        "print policy VPLM_SMB_Definition select format dump => generic,CATIA",
        "print policy VPLM_SMB_Definition_MajorRev select format dump => generic",
        "graph pid1 => pid0|famA|RELEASED|VPLM_SMB_Definition|TRUE|",
        "graph pid1 => pid1|famB|IN_WORK|VPLM_SMB_Definition|TRUE|famA",
        "completion modeler pid1 => inst1",
        "completion once inst1 => shape1",
        "print bus pid0 select versionid dump => ver-A",
        "print bus pid1 select versionid dump => ver-A",
        "print bus inst1 select versionid dump => ver-I",
        "print bus shape1 select versionid dump => ver-S",
        "temp query bus PLMEntity * * where versionid matchlist 'ver-I,ver-S,ver-A' ',' select physicalid policy minororder dump | => VPMReference|prd-1|A|pid0|VPLM_SMB_Definition|0",
        "temp query bus PLMEntity * * where versionid matchlist 'ver-I,ver-S,ver-A' ',' select physicalid policy minororder dump | => VPMReference|prd-1|B|pid1|VPLM_SMB_Definition|0",
        "temp query bus PLMEntity * * where versionid matchlist 'ver-I,ver-S,ver-A' ',' select physicalid policy minororder dump | => VPMInstance|inst-1|A|inst1|VPLM_SMB_Definition_Document|0",
        "temp query bus PLMEntity * * where versionid matchlist 'ver-I,ver-S,ver-A' ',' select physicalid policy minororder dump | => 3DShape|shape-1|A|shape1|VPLM_SMB_Resource|0"
    };

    @Test
    void majorMigrationMovesTheFamilyAndItsCompletionsPolicyByPolicyThenReindexes() throws Exception
    {
        Context ctx = session(MINMAJ);
        run(ctx, "exec prog MinMajPLMReferenceMigration -major ref1");
        List<String> c = ctx.getCommands();
        // The program builds one set per policy, named after it; pid0 and pid1 share
        // VPLM_SMB_Definition and so share a set.
        assertTrue(c.contains("mod set Set_INTERNALDS_BaselineMinMajMigr_VPLM_SMB_Definition add businessobject pid0,pid1"));
        // pid0 and pid1 have no once-instantiable completion: their empty entries add no id and drop no other
        assertTrue(c.contains("mod set Set_INTERNALDS_BaselineMinMajMigr_VPLM_SMB_Resource add businessobject shape1"));
        // An empty completion entry must not produce a lookup with a blank id.
        assertFalse(c.contains("print bus select versionid dump"));
        // All policy transitions must fall inside the single transaction.
        int start = c.indexOf("start transaction update");
        int commit = c.indexOf("commit transaction");
        for (String pol : new String[] { "VPLM_SMB_Definition", "VPLM_SMB_Definition_Document", "VPLM_SMB_Resource" }) {
            int at = c.indexOf("transition revisions policy " + pol + "_MajorRev set Set_INTERNALDS_BaselineMinMajMigr_" + pol);
            assertTrue(start < at && at < commit);
            // Reindexing of each policy's set comes only after the commit.
            assertTrue(c.indexOf("update searchindex set Set_INTERNALDS_BaselineMinMajMigr_" + pol) > commit);
        }
        // The format missing from the _MajorRev policy is added to it.
        assertTrue(c.contains("mod policy VPLM_SMB_Definition_MajorRev add format CATIA"));
        // The run creates the marker object that makes a concurrent run refuse, and it restores
        // the inivar.
        assertTrue(c.contains("add bus VPLMDataMigration BaselineMinMajPLMReferenceMigration --- policy VPLMDataMigration_Policy vault vplm"));
        assertTrue(c.contains("set system inivar set MX_CHANGE_CESTAMP TRUE"));
    }

    @Test
    void minorMigrationWithoutReindexAppendsTheSetsToTheMainSet() throws Exception
    {
        String def = "Set_INTERNALDS_BaselineMinMajMigr_VPLM_SMB_Definition";
        // The scripted set already exists and holds pid0 and pid1, so the minor run reuses it.
        Context ctx = session(MINMAJ, "list set " + def + " select name dump | => " + def,
                "print set " + def + " select physicalid dump => pid0", "print set " + def + " select physicalid dump => pid1");
        run(ctx, "exec prog MinMajPLMReferenceMigration -minor ref1 -no_searchindex_update");
        List<String> c = ctx.getCommands();
        // A minor migration transitions to the policy itself, with no _MajorRev suffix.
        assertTrue(c.contains("transition revisions policy VPLM_SMB_Definition set " + def));
        assertTrue(c.contains("add set Set_INTERNALDS_BaselineMinMajMigr_"));
        // The migrated ids are appended to the set whose name ends with the bare prefix.
        assertTrue(c.contains("mod set Set_INTERNALDS_BaselineMinMajMigr_ add bus pid0,pid1"));
        assertFalse(c.stream().anyMatch(x -> x.startsWith("update searchindex")));
    }

    @Test
    void migrationIsRefusedWithoutPrivilegeOrWhileAnotherRunIsMarked() throws Exception
    {
        // Answering the marker query with a row makes a migration look already running.
        String other = MARK + " => VPLMDataMigration|BaselineMinMajPLMReferenceMigration|---|x";
        // joe has no scripted system answer, so the privilege check fails for him.
        Context user = session(MINMAJ, "user joe", other);
        assertTrue(run(user, "exec prog MinMajPLMReferenceMigration -major ref1").contains("insufficient privileges"));
        Context marked = session(MINMAJ, other);
        assertTrue(run(marked, "exec prog MinMajPLMReferenceMigration -major ref1").contains("another process is supposed to be running"));
        // The argument count is still reported on a marked session.
        assertTrue(run(marked, "exec prog MinMajPLMReferenceMigration -major").contains("two input arguments are expected"));
        assertFalse(user.getCommands().stream().anyMatch(x -> x.startsWith("print bus") || x.startsWith("add bus")));
        for (Context refused : List.of(user, marked))
            assertFalse(refused.getCommands().stream().anyMatch(x -> x.startsWith("delete bus") || x.startsWith("graph") || x.startsWith("set system inivar")));
    }

    @Test
    void migrationIsRefusedForBadArgumentsAndUnfitObjects() throws Exception
    {
        Context ctx = session(MINMAJ);
        // A second object argument is rejected by name.
        assertTrue(run(ctx, "exec prog MinMajPLMReferenceMigration -major ref1 rep1").contains("Error: invalid arg: rep1"));
        // rep1 is once-instantiable, which the program refuses as input.
        assertTrue(run(ctx, "exec prog MinMajPLMReferenceMigration -major rep1").contains("non-sharable Representation cannot be an input"));
        assertTrue(run(ctx, "exec prog MinMajPLMReferenceMigration -major").contains("two input arguments are expected"));
        assertFalse(ctx.getCommands().stream().anyMatch(x -> x.startsWith("graph") || x.startsWith("add bus")));

        String row = "temp query bus PLMEntity * * where versionid matchlist 'ver-I,ver-S,ver-A' ',' select physicalid policy minororder dump | => ";
        // The extra row adds pid2 as a minor revision B.2 with minororder 1.
        Context minor = session(MINMAJ, row + "VPMReference|prd-1|B.2|pid2|VPLM_SMB_Definition|1");
        // The same extra row blocks a major migration but is accepted by a minor one, which counts
        // pid0, pid1, pid2, inst1 and shape1 as 5 objects.
        assertTrue(run(minor, "exec prog MinMajPLMReferenceMigration -major ref1").contains("at least one minor revised object has been found"));
        assertTrue(run(minor, "exec prog MinMajPLMReferenceMigration -minor ref1").contains("Number of objects to be migrated : 5"));
        // An object under VPLM_Other stops the whole run.
        Context other = session(MINMAJ, row + "VPMReference|prd-9|A|pid9|VPLM_Other|0");
        assertTrue(run(other, "exec prog MinMajPLMReferenceMigration -minor ref1").contains("governed by an unsupported policy"));
        for (Context refused : List.of(minor, other)) {
            List<String> c = refused.getCommands();
            // No transition may appear before the last -minor exec, which covers the refused
            // -major run in the minor session.
            assertFalse(c.subList(0, c.lastIndexOf("exec prog MinMajPLMReferenceMigration -minor ref1")).stream().anyMatch(x -> x.startsWith("transition")));
        }
    }
}
