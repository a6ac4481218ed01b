/*
 * Calls the locking and promotion trigger methods of TeamSecurityServices, plus the RACE switch
 * programs, on scripted sessions. It asserts which reserve, promote, update and read commands each
 * call recorded. The LOCK, CLONE and PROMO fixtures script the user, the expressions the triggers
 * read, and the policies, states and revisions of the objects. Tests append lines or set
 * environment variables to vary a single case. Promotion settings are cached by the program, so
 * within one session the order of calls decides whether expressions are read again; resetCache
 * clears that cache.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** Locking and automatic promotion: what the triggers reserve, promote or write. */
class LockingAndPromotionTest
{
    static final String P = "TeamSecurityServices";

    static Context session(String[] data, String... more)
    {
        return Sessions.of(Stream.concat(Arrays.stream(data), Arrays.stream(more)).toArray(String[]::new));
    }

    /**
     * Exact match against the whole recorded command.
     */
    static boolean ran(Context ctx, String command)
    {
        return ctx.getCommands().contains(command);
    }

    /**
     * The spaces around reserve catch both "modify bus … reserve" and "modify connection …
     * reserve" without matching words that merely contain it.
     */
    static boolean reserved(Context ctx)
    {
        return ctx.getCommands().stream().anyMatch(c -> c.contains(" reserve "));
    }

    /** Sets the trigger's environment variables, given as name, value, name, value... */
    static void env(Context ctx, String... pairs) throws Exception
    {
        // Reads the arguments two at a time and passes them as $1 and $2; an odd count throws on
        // the missing value.
        for (int i = 0; i < pairs.length; i += 2) ctx.run("set env $1 $2", pairs[i], pairs[i + 1]);
    }

    /**
     * Jane is not a system user. fr1 and to1 are under Definition policies, fr2 is PRIVATE and fr3
     * is under Resource. Private content is read as private, and auto-promotion is off for a first
     * minor revision but on for a next one. prd-1 B.1 has no sibling in B, while prd-2 A.2 follows
     * A.1.
     */
    static final String[] LOCK = {
        "user Jane",
        "print person Jane select system dump => FALSE",
        "list person Jane select system dump => FALSE",
        "print bus to1 select policy dump => VPLM_SMB_Definition",
        "print bus fr1 select policy current dump | => VPLM_SMB_Definition_MajorRev|IN_WORK",
        "print bus fr2 select policy current dump | => VPLM_SMB_Definition|PRIVATE",
        "print bus fr3 select policy current dump | => VPLM_SMB_Resource|IN_WORK",
        "print expression ReadPrivateContentAsInWorkContent select value dump => false",
        "print expression VPLMAutoPromoteFirstMinorRev select value dump => false",
        "print expression VPLMAutoPromoteNextMinorRev select value dump => true",
        "print bus VPMReference prd-1 B.1 select majorrevision dump | => B",
        "temp query bus VPMReference prd-1 * where majorrevision == \"B\" && revision != \"B.1\" dump | =>",
        "print bus VPMReference prd-2 A.2 select majorrevision dump | => A",
        "temp query bus VPMReference prd-2 * where majorrevision == \"A\" && revision != \"A.2\" dump | => VPMReference|prd-2|A.1"
    };

    @Test
    void relationshipIsReservedWhenBothEndsUseASupportedPolicy() throws Exception
    {
        Context ctx = session(LOCK);
        Sessions.call(ctx, P, "AutoLockStrictLockingRel", "rel1", "fr1", "to1");
        assertTrue(ran(ctx, "modify connection rel1 reserve comment"));
        // After reserving, the trigger also updates the connection.
        assertTrue(ran(ctx, "update connection rel1"));
        Sessions.call(ctx, P, "AutoLockStrictLockingRel", "rel3", "fr3", "to1");
        // fr3 is under VPLM_SMB_Resource, so its relationship is not reserved.
        assertFalse(ran(ctx, "modify connection rel3 reserve comment"));
    }

    @Test
    void privateFromEndIsReservedOnlyWhenPrivateContentIsNotTrulyPrivate() throws Exception
    {
        Context truly = session(LOCK);
        Sessions.call(truly, P, "AutoLockStrictLockingRel", "rel2", "fr2", "to1");
        // fr2 is PRIVATE and private content is truly private here, so nothing is reserved.
        assertFalse(reserved(truly));
        // The appended answer switches ReadPrivateContentAsInWorkContent to true, which makes the
        // PRIVATE end reservable.
        Context readable = session(LOCK, "print expression ReadPrivateContentAsInWorkContent select value dump => true");
        Sessions.call(readable, P, "AutoLockStrictLockingRel", "rel2", "fr2", "to1");
        assertTrue(ran(readable, "modify connection rel2 reserve comment"));
    }

    @Test
    void nothingIsLockedForTheUserAgentASystemUserOrWhenTheClientLocks() throws Exception
    {
        Context agent = session(LOCK, "user User Agent");
        Context system = session(LOCK, "user sysadm", "print person sysadm select system dump => TRUE",
                "list person sysadm select system dump => TRUE");
        // The client lock flag is given as transaction data, not as an expression.
        Context client = session(LOCK, "tx LockAtCreationHandledByClient true");
        for (Context ctx : List.of(agent, system, client)) {
            Sessions.call(ctx, P, "AutoLockStrictLockingRel", "rel1", "fr1", "to1");
            env(ctx, "TYPE", "VPMReference", "NAME", "prd-2", "NEWREV", "A.2", "VAULT", "vplm");
            Sessions.call(ctx, P, "AutoLockStrictLocking", "revision", "VPLM_SMB_Definition");
            assertFalse(reserved(ctx));
            // Each of these cases returns before even reading the other end's policy.
            assertFalse(ran(ctx, "print bus to1 select policy dump"));
        }
    }

    @Test
    void newReferenceIsReservedWhenItsAutoPromotionIsOnOrPrivateContentIsNotTrulyPrivate() throws Exception
    {
        Context ctx = session(LOCK);
        env(ctx, "TYPE", "VPMReference", "NAME", "prd-1", "NEWREV", "B.1", "VAULT", "vplm");
        Sessions.call(ctx, P, "AutoLockStrictLocking", "majorrevision", "VPLM_SMB_Definition");
        // B.1 is the first minor of B, first-minor auto-promotion is off and private is truly
        // private, so B.1 is not reserved.
        assertFalse(reserved(ctx));
        // Only NAME and NEWREV change; TYPE and VAULT keep the values set above.
        env(ctx, "NAME", "prd-2", "NEWREV", "A.2");
        Sessions.call(ctx, P, "AutoLockStrictLocking", "revision", "VPLM_SMB_Definition");
        // A.2 follows A.1 and next-minor auto-promotion is on, so the new revision is reserved.
        assertTrue(ran(ctx, "modify bus VPMReference prd-2 A.2 reserve comment"));
    }

    @Test
    void createdAndCopiedReferencesAreFoundByIdAndByTheirNewNames() throws Exception
    {
        // ReadPrivateContentAsInWorkContent is true here, so first revisions are reservable.
        Context ctx = session(LOCK, "print expression ReadPrivateContentAsInWorkContent select value dump => true",
                "print bus obj9 select majorrevision dump | => A",
                "print bus obj9 select revision firstminor dump | => A.1|A.1",
                "print bus VPMReference copy-1 A.1 select majorrevision dump | => A");
        env(ctx, "TYPE", "VPMReference", "NAME", "prd-9", "REVISION", "A.1", "VAULT", "vplm", "OBJECTID", "obj9",
                "NEWNAME", "copy-1", "NEWREV", "A.1", "NEWVAULT", "vplm");
        Sessions.call(ctx, P, "AutoLockStrictLocking", "create", "VPLM_SMB_Definition_Document");
        // A create reserves the object by its OBJECTID.
        assertTrue(ran(ctx, "modify bus obj9 reserve comment"));
        Sessions.call(ctx, P, "AutoLockStrictLocking", "copy", "VPLM_SMB_Definition");
        // A copy reserves the new object by NEWNAME and NEWREV.
        assertTrue(ran(ctx, "modify bus VPMReference copy-1 A.1 reserve comment"));
        int before = ctx.getCommands().size();
        Sessions.call(ctx, P, "AutoLockStrictLocking", "delete", "VPLM_SMB_Definition");
        Sessions.call(ctx, P, "AutoLockStrictLocking", "create", "VPLM_SMB_Resource");
        // A delete, and a create under Resource, end before any environment variable is read.
        assertFalse(ctx.getCommands().subList(before, ctx.getCommands().size()).stream().anyMatch(c -> c.startsWith("get env")));
    }

    /**
     * b1 is a PRIVATE Definition and b2 is under Resource. r1 links b1 to a Document object, and
     * private content reads as in-work content.
     */
    static final String[] CLONE = {
        "user Jane",
        "list person Jane select system dump => FALSE",
        "print expression ReadPrivateContentAsInWorkContent select value dump => true",
        "print expression VPLMAutoPromoteFirstMinorRev select value dump => false",
        "print expression VPLMAutoPromoteNextMinorRev select value dump => false",
        "print bus b1 select policy dump => VPLM_SMB_Definition",
        "print bus b1 select revision firstminor dump | => A.1|A.1",
        "print bus b2 select policy dump => VPLM_SMB_Resource",
        "print connection r1 select from.id dump => b1",
        "print connection r1 select to.id dump => b3",
        "print bus b3 select policy dump => VPLM_SMB_Definition_Document",
        "print bus b1 select current dump => PRIVATE"
    };

    /**
     * Every case passes the same object lists; only the AutoLockMode value and the event vary.
     */
    static Context cloneOrRevise(String mode, String event) throws Exception
    {
        Context ctx = session(CLONE, "print expression AutoLockMode select value dump => " + mode);
        Sessions.call(ctx, P, "AutoLockOnCloneOrRevise", "B0,Xc1", "B0,Xb1;B0,Xb2;R0,Xr1", event);
        return ctx;
    }

    @Test
    void clonedOrRevisedObjectsAndRelationshipsAreReservedAsTheModeSays() throws Exception
    {
        Context both = cloneOrRevise("Both", "BatchRevise");
        assertTrue(ran(both, "modify bus b1 reserve comment"));
        // b2 is under Resource and is skipped even in Both mode.
        assertFalse(ran(both, "modify bus b2 reserve comment"));
        assertTrue(ran(both, "modify connection r1 reserve comment"));
        Context reference = cloneOrRevise("Reference", "BatchRevise");
        assertTrue(ran(reference, "modify bus b1 reserve comment"));
        assertFalse(ran(reference, "modify connection r1 reserve comment"));
        Context instance = cloneOrRevise("Instance", "BatchRevise");
        assertFalse(ran(instance, "modify bus b1 reserve comment"));
        assertTrue(ran(instance, "modify connection r1 reserve comment"));
        Context clone = cloneOrRevise("Both", "BatchClone");
        assertFalse(reserved(clone));
        // On BatchClone the trigger reads c1's policy, but c1 has no scripted answer, so nothing
        // is reserved.
        assertTrue(ran(clone, "print bus c1 select policy dump"));
    }

    @Test
    void noModeAnUnsupportedModeOrEventReserveNothing() throws Exception
    {
        for (Context ctx : List.of(cloneOrRevise("None", "BatchRevise"), cloneOrRevise("Sometimes", "BatchRevise"),
                cloneOrRevise("Both", "BatchDelete"))) {
            // These cases stop before reading any object or connection.
            assertFalse(ctx.getCommands().stream().anyMatch(c -> c.startsWith("print bus") || c.startsWith("print connection")));
        }
    }

    /**
     * Jane works in the Team solution. First-minor auto-promotion is on, next-minor is off, and
     * private revisions are not auto-promoted. Strict locking of Definition is on and AutoLockMode
     * is Reference.
     */
    static final String[] PROMO = {
        "user Jane",
        "print person Jane select system dump => FALSE",
        "list person Jane select system dump => FALSE",
        "solution => Team",
        "print policy VPLM_SMB_Definition select state.signature.branch.name dump => IN_WORK,FROZEN",
        "print expression VPLMAutoPromoteFirstMinorRev select value dump => true",
        "print expression VPLMAutoPromoteNextMinorRev select value dump => false",
        "print expression DoNotAutoPromotePrivateRevision select value dump => true",
        "print expression VPLMStrictLocking_Definition select value dump => true",
        "print expression AutoLockMode select value dump => Reference",
        "print expression ReadPrivateContentAsInWorkContent select value dump => false",
        "print bus n2 select policy dump => VPLM_SMB_Definition",
        "print bus n2 select revision firstminor dump | => B.1|B.1"
    };

    /**
     * Three rows answered for the transaction's revise targets. Only p2's row leads to a promotion
     * in the tests: the row for p4 carries PRIVATE, and the row for p6 has TRUE in its third
     * field.
     */
    static final String[] TARGETS = { "p2|TRUE|FALSE|p1|IN_WORK", "p4|TRUE|FALSE|p3|PRIVATE", "p6|TRUE|TRUE|p5|IN_WORK" };

    /** A session whose transaction has the stamp given and the revise targets above. */
    static Context promoSession(String stamp, String... more)
    {
        // The cestamp answer and the target rows keyed on it come before the PROMO lines, so each
        // session has its own stamp.
        return session(Stream.concat(Stream.of("print context select cestamp dump => " + stamp),
                Arrays.stream(TARGETS).map(t -> "revise targets " + stamp + " => " + t)).toArray(String[]::new),
                Stream.concat(Arrays.stream(PROMO), Arrays.stream(more)).toArray(String[]::new));
    }

    static void promote(Context ctx, String n, String event) throws Exception
    {
        // For n = "2" this calls with o2, n2, VPLM_SMB_Definition, the event, and p2.
        Sessions.call(ctx, P, "AutoPromoteRevision", "o" + n, "n" + n, "VPLM_SMB_Definition", event, "p" + n);
    }

    @Test
    void newRevisionIsPromotedThenReservedAndLaterCallsUseTheCache() throws Exception
    {
        Context ctx = promoSession("ce-promote-1");
        promote(ctx, "2", "Revision");
        assertTrue(ran(ctx, "mod bus n2 current IN_WORK"));
        assertTrue(ran(ctx, "modify bus n2 reserve comment"));
        // The promotion must leave the session's user set back to Jane.
        assertEquals("Jane", ctx.getUser());
        int before = ctx.getCommands().size();
        promote(ctx, "4", "Revision");
        promote(ctx, "6", "Revision");
        promote(ctx, "7", "Create");
        List<String> later = ctx.getCommands().subList(before, ctx.getCommands().size());
        // The settings are now cached, so later calls read no expression.
        assertFalse(later.stream().anyMatch(c -> c.startsWith("print expression")));
        assertFalse(later.contains("mod bus n4 current IN_WORK"));
        assertFalse(later.contains("mod bus n6 current IN_WORK"));
        // A Create event promotes the object passed first, o7, not a new revision.
        assertTrue(later.contains("mod bus o7 current IN_WORK"));
    }

    @Test
    void nothingIsPromotedForAnUnsupportedPolicyOrOutsideTheTeamSolution() throws Exception
    {
        Context ctx = promoSession("ce-promote-2");
        Sessions.call(ctx, P, "AutoPromoteRevision", "o2", "n2", "VPLM_SMB_Other", "Revision", "p2");
        // Only the exec command is recorded: an unsupported policy ends the call before any query.
        assertEquals(1, ctx.getCommands().size());
        // Only the solution answer changes, to Other.
        String[] outside = Arrays.stream(PROMO).map(l -> l.replace("solution => Team", "solution => Other")).toArray(String[]::new);
        Context other = session(outside, "print context select cestamp dump => ce-promote-3", "revise targets ce-promote-3 => " + TARGETS[0]);
        promote(other, "2", "Revision");
        assertFalse(other.getCommands().stream().anyMatch(c -> c.startsWith("mod bus")));
    }

    @Test
    void resetCacheMakesTheNextPromotionReadItsSettingsAgain() throws Exception
    {
        Context ctx = promoSession("ce-promote-4");
        promote(ctx, "7", "Create");
        Sessions.call(ctx, P, "resetCache");
        // The expression changes after the reset, and the next call must see the new value.
        ctx.run("modify expression VPLMAutoPromoteFirstMinorRev value false");
        int before = ctx.getCommands().size();
        promote(ctx, "8", "Create");
        List<String> later = ctx.getCommands().subList(before, ctx.getCommands().size());
        assertTrue(later.contains("print expression VPLMAutoPromoteFirstMinorRev select value dump"));
        assertFalse(later.contains("mod bus o8 current IN_WORK"));
    }

    @Test
    void raceProgramsSwitchTheExpressionsThatTheTriggersRead() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Context ctx = promoSession("ce-promote-5");
        try {
            System.setOut(new PrintStream(printed, true));
            ctx.run("exec prog RACEStrictLocking -method Disable");
            ctx.run("exec prog RACEAutoPromote -method DisableMajorVersion");
        } finally {
            System.setOut(out);
        }
        // The RACE programs print their success line to standard output, which is captured here.
        assertTrue(printed.toString().contains("   --> successful."));
        promote(ctx, "7", "Create");
        // Disabling major-version auto-promotion stops the Create promotion of o7.
        assertFalse(ran(ctx, "mod bus o7 current IN_WORK"));

        Context on = promoSession("ce-promote-6");
        on.run("exec prog RACEStrictLocking -method Disable");
        on.run("exec prog RACEStrictLocking -method Enable");
        on.run("exec prog RACEAutoPromote -method EnableMinorVersion");
        on.run("exec prog RACEAutoPromote -method DisableMinorVersion");
        promote(on, "2", "Revision");
        // After strict locking is re-enabled, the revision is still reserved even though minor
        // promotion was switched off.
        assertTrue(ran(on, "modify bus n2 reserve comment"));
        on.run("exec prog RACEAutoPromote -method EnableMinorVersion");
        // run returns the printed value of the expression that EnableMinorVersion set.
        assertEquals("true", on.run("print expression VPLMAutoPromoteNextMinorRev select value dump"));
    }
}
