/*
 * Tests the TeamSecurityServices trigger program by calling its methods by name against scripted
 * sessions and checking the answers, the commands issued, the notices and the transaction
 * parameters. Each script string pairs a command with the reply the session gives after "=>". Each
 * test builds a Context from such strings and calls a method through Sessions.call. It then
 * asserts on the result and on the command log from getCommands. The shared arrays MAJOR, BRANCH
 * and IA are reused across tests, and calls that leave state for a later call are made in order on
 * one context.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** The revision, maturity and access triggers of TeamSecurityServices. */
class TeamSecurityServicesRevisionTest
{
    /**
     * Program name passed to every Sessions.call in this class.
     */
    static final String P = "TeamSecurityServices";
    /**
     * Suffix of the description query, with a pipe separator; its reply fields are type kind,
     * name, revision, V_Name and Title.
     */
    static final String DESC = " select type.kindof name revision attribute[PLMEntity.V_Name] attribute[Title] dump | => ";

    @Test
    void mxMainRunsTheNamedMethodAndAnswersTheHashOfItsResult() throws Exception
    {
        // The exec prog path answers String.valueOf of the hash of the method's result, so
        // getObjDesc's "Wheel A.1" comes back as its hashCode.
        Context ctx = Sessions.of("print bus obj1" + DESC + "PLMEntity|prd-001|A.1|Wheel|");
        assertEquals(String.valueOf("Wheel A.1".hashCode()), ctx.run("exec prog TeamSecurityServices getObjDesc obj1"));
        // These two methods answer "0" through exec prog.
        assertEquals("0", ctx.run("exec prog TeamSecurityServices XCADCompositionDeletion child1 parent1"));
        assertEquals("0", ctx.run("exec prog TeamSecurityServices resetCache"));
    }

    @Test
    void isConfiguredAsEvolutionAsksTheTransitionControlOnlyWhenDelegated() throws Exception
    {
        // "True" in capitals still counts as delegated; obj1's control reply 1 gives TRUE, obj2's
        // 0 gives FALSE, and a call without an object id gives ERROR.
        Context on = Sessions.of("print expression DelegateLifecycleAtModelLevel select value dump => True",
                "transition control obj1 => 1", "transition control obj2 => 0");
        assertEquals("TRUE", Sessions.call(on, P, "isConfiguredAsEvolution", "obj1"));
        assertEquals("FALSE", Sessions.call(on, P, "isConfiguredAsEvolution", "obj2"));
        assertEquals("ERROR", Sessions.call(on, P, "isConfiguredAsEvolution"));

        // With delegation off the answer is FALSE without asking, and the check below confirms no
        // transition control command was sent.
        Context off = Sessions.of("print expression DelegateLifecycleAtModelLevel select value dump => false",
                "transition control obj1 => 1");
        assertEquals("FALSE", Sessions.call(off, P, "isConfiguredAsEvolution", "obj1"));
        assertFalse(off.getCommands().contains("transition control obj1"));
    }

    @Test
    void xcadDeletionIsValidatedOnTheRecordedParent() throws Exception
    {
        // Only parent1 grants modify access.
        Context ctx = Sessions.of("eval expr current.access[modify] on bus parent1 => true",
                "eval expr current.access[modify] on bus parent2 => false");
        // These recording calls must come first on the same context, because the later checks look
        // up the parent stored for each child.
        Sessions.call(ctx, P, "XCADCompositionDeletion", "child1", "parent1");
        Sessions.call(ctx, P, "XCADCompositionDeletion", "child2", "parent2");
        assertEquals("TRUE", Sessions.call(ctx, P, "ValidateXCADCompositionDeletion", "child1"));
        assertEquals("FALSE", Sessions.call(ctx, P, "ValidateXCADCompositionDeletion", "child2"));
        // child3 was never recorded, so it has no parent to check and answers FALSE.
        assertEquals("FALSE", Sessions.call(ctx, P, "ValidateXCADCompositionDeletion", "child3"));
    }

    @Test
    void hasAccessFromAggregatingRefAnswersTheExpressionOrError() throws Exception
    {
        // %s is filled with the minor revision selector; a reply starting with "!Error" makes the
        // method answer "error" instead of the value.
        String expr = "eval expression majorid.bestsofar.to[VPMRepInstance].from.minorrevisions[%s].current.access[modify] == TRUE on bus obj1 => ";
        Context ctx = Sessions.of(String.format(expr, "last") + "TRUE", String.format(expr, "bad") + "!Error: invalid selectable");
        assertEquals("TRUE", Sessions.call(ctx, P, "HasAccessFromAggregatingRef", "obj1", "last", "modify"));
        assertEquals("error", Sessions.call(ctx, P, "HasAccessFromAggregatingRef", "obj1", "bad", "modify"));
    }

    /**
     * B.1 resolves to clone99, the in-work property maps to IN_WORK, and the two query replies
     * give A.1 and C.1 as the other in-work major revisions, with clone99 excluded by the query.
     */
    static final String[] MAJOR = {
        "user Jane",
        "print bus VPMReference prd-001 B.1 select physicalid dump => clone99",
        "print policy VPLM_SMB_Definition_MajorRev select property[StateInWork].value dump => IN_WORK",
        "print bus obj1 select majorids dump , => m1,m2,clone99",
        "temp query bus * * * where physicalid matchlist 'm1,m2,clone99' ',' && current == 'IN_WORK' && physicalid != clone99 select id dump , => VPMReference,prd-001,A.1,id-m1",
        "temp query bus * * * where physicalid matchlist 'm1,m2,clone99' ',' && current == 'IN_WORK' && physicalid != clone99 select id dump , => VPMReference,prd-001,C.1,id-m2",
        "print bus id-m1" + DESC + "PLMEntity|prd-001|A.1|Wheel|",
        "print bus id-m2" + DESC + "PLMEntity|prd-001|C.1|Wheel|",
        "print bus obj1" + DESC + "PLMEntity|prd-001|B.1|Wheel|" };

    /**
     * Fixes the object, type, name and policy so each test varies only the state property and the
     * policy list.
     */
    static Object rejectMajor(Context ctx, String stateProp, String policies) throws Exception
    {
        return Sessions.call(ctx, P, "RejectMajorRevisionOnExistingMaturityContent", "obj1", "VPMReference", "prd-001",
                "VPLM_SMB_Definition_MajorRev", stateProp, policies);
    }

    @Test
    void majorRevisionIsRejectedWhileAnotherMajorRevisionIsInWorkLeavingOutTheClone() throws Exception
    {
        Context ctx = Sessions.of(MAJOR);
        // Records the clone of B.1 before the check so it is left out of the conflicting
        // revisions.
        Sessions.call(ctx, P, "AddTransactionParameterOnClone", "VPMReference", "prd-001", "B.1");
        // A listed policy plus an in-work state rejects with 1, and the notice names both
        // conflicting revisions in query order.
        assertEquals(1, rejectMajor(ctx, "StateInWork", "policy_VPLM_SMB_Definition,policy_VPLM_SMB_Definition_MajorRev"));
        assertTrue(ctx.getCommands().contains(
                "notice Wheel B.1 cannot be revised while another major revision is in work: Wheel A.1 Wheel C.1"));
    }

    @Test
    void majorRevisionIsAllowedOutsideTheListedPoliciesOrStatesAndForTheUserAgent() throws Exception
    {
        Context ctx = Sessions.of(MAJOR);
        // Allowed when the MajorRev policy is not in the list, or when the state property is not
        // the scripted in-work one.
        assertEquals(0, rejectMajor(ctx, "StateInWork", "policy_VPLM_SMB_Definition"));
        assertEquals(0, rejectMajor(ctx, "StateFrozen", "policy_VPLM_SMB_Definition_MajorRev"));
        Context agent = Sessions.of(MAJOR);
        // The User Agent is let through before any policy lookup, which the last check proves by
        // finding no print policy command.
        agent.pushUser("User Agent");
        assertEquals(0, rejectMajor(agent, "StateInWork", "policy_VPLM_SMB_Definition_MajorRev"));
        assertFalse(ctx.getCommands().stream().anyMatch(c -> c.startsWith("notice")));
        assertFalse(agent.getCommands().stream().anyMatch(c -> c.startsWith("print policy")));
    }

    /**
     * The allowed-revise expression names StateFrozen and StateReleased, which the policy maps to
     * FROZEN and RELEASED; the graph of p3 lists its branch, and p1 exists while p5 does not.
     */
    static final String[] BRANCH = {
        "user Jane",
        "print bus obj1 select physicalid policy attribute[LPAbstractRepReference.V_isMandatory].value type dump => p3,VPLM_SMB_Definition,FALSE,VPMReference",
        "print bus shape1 select physicalid policy attribute[LPAbstractRepReference.V_isMandatory].value type dump => s1,VPLM_SMB_Definition,TRUE,3DShape",
        "print expression AllowReviseIfNoEntityOnMaturityStates select value dump => StateFrozen,StateReleased",
        "print policy VPLM_SMB_Definition select property[StateFrozen].value property[StateReleased].value dump => FROZEN,RELEASED",
        "graph p3 => p1|famA|RELEASED|VPLM_SMB_Definition|TRUE|",
        "graph p3 => p2|famB|FROZEN|VPLM_SMB_Definition|FALSE|famA",
        "graph p3 => p3|famB|IN_WORK|VPLM_SMB_Definition|FALSE|famA",
        "graph p3 => p5|famC|FROZEN|VPLM_SMB_Definition|TRUE|famB",
        "print bus p1 select exists dump => true",
        "print bus p5 select exists dump => false",
        "print bus p1" + DESC + "PLMEntity|prd-001|A.1|Wheel|",
        "print bus obj1" + DESC + "PLMEntity|prd-001|D.1|Wheel|" };

    @Test
    void revisionIsRejectedForEachBranchRevisionInABlockingMaturity() throws Exception
    {
        Context ctx = Sessions.of(BRANCH);
        // p1 (RELEASED) is shown with its description, and p2 (FROZEN) as "Content not
        // accessible"; p3 is the object itself and p5 is absent from the notice.
        assertEquals(1, Sessions.call(ctx, P, "RejectRevisionOnExistingMaturityContent", "obj1"));
        assertTrue(ctx.getCommands().contains("notice Wheel D.1 cannot be revised while these revisions of its branch are in a blocking maturity state:"
                + " - Wheel A.1 (emxFramework.State.VPLM_SMB_Definition.RELEASED)"
                + " - Content not accessible (emxFramework.State.VPLM_SMB_Definition.FROZEN)"));
        // The session user is Jane again after the call, so any user switch made inside the method
        // has been undone.
        assertEquals("Jane", ctx.getUser());
    }

    @Test
    void revisionIsAllowedForAMandatoryShapeAndWhenNothingBlocks() throws Exception
    {
        // shape1 is a mandatory 3DShape, so it is allowed without a blocking check.
        assertEquals(0, Sessions.call(Sessions.of(BRANCH), P, "RejectRevisionOnExistingMaturityContent", "shape1"));
        // Cloned so the shared BRANCH array stays intact for other tests.
        String[] released = BRANCH.clone();
        // Only StateReleased blocks now and it maps to OBSOLETE, which no branch revision has, so
        // the answer is 0.
        released[3] = "print expression AllowReviseIfNoEntityOnMaturityStates select value dump => StateReleased";
        released[4] = "print policy VPLM_SMB_Definition select property[StateReleased].value dump => OBSOLETE";
        Context ctx = Sessions.of(released);
        assertEquals(0, Sessions.call(ctx, P, "RejectRevisionOnExistingMaturityContent", "obj1"));
        // The graph is still read, so the allowance comes from the state comparison and not from
        // skipping the search.
        assertTrue(ctx.getCommands().contains("graph p3"));
    }

    @Test
    void existInWorkRevisionLooksForAnotherInWorkRevision() throws Exception
    {
        // obj1 (B.1) is the first minor of B and the query finds another in-work A.1, giving true;
        // obj2 has no scripted query reply and gives false.
        Context ctx = Sessions.of(
                "print bus obj1 select type name revision majorrevision dump | => VPMReference|prd-001|B.1|B",
                "print bus obj1 select revision firstminor dump | => B.1|B.1",
                "temp query bus VPMReference prd-001 * where current == IN_WORK && id != obj1 dump | => VPMReference|prd-001|A.1",
                "print bus obj2 select type name revision majorrevision dump | => VPMReference|prd-002|A.1|A",
                "print bus obj2 select revision firstminor dump | => A.1|A.1",
                "print bus obj3 select type name revision majorrevision dump | => VPMReference|prd-001|A.2|A",
                "print bus obj3 select revision firstminor dump | => A.2|A.1",
                "print bus obj4 select type name revision majorrevision dump | => VPMReference|prd-004||A");
        assertEquals("true", Sessions.call(ctx, P, "ExistInWorkRevision", "obj1"));
        assertEquals("false", Sessions.call(ctx, P, "ExistInWorkRevision", "obj2"));
        // obj3's revision A.2 is not its first minor A.1, so the answer is false.
        assertEquals("false", Sessions.call(ctx, P, "ExistInWorkRevision", "obj3"));
        // obj4 has an empty revision, which makes the method answer "error".
        assertEquals("error", Sessions.call(ctx, P, "ExistInWorkRevision", "obj4"));
    }

    /**
     * ws1 is a Workspace Vault and folder1 is not; ref1 expands to exactly one mandatory
     * representation, rep1.
     */
    static final String[] IA = {
        "print bus ws1 select type.kindof[Workspace Vault] dump => TRUE",
        "print bus folder1 select type.kindof[Workspace Vault] dump => FALSE",
        "expand bus ref1 recurse to 1 from select bus physicalid where attribute[LPAbstractRepReference.V_isMandatory].value == TRUE dump , => 1,VPMRepInstance,to,3DShape,shp-1,A.1,rep1" };

    @Test
    void inheritedAccessGoesToTheOneMandatoryRepresentationOrWaitsInTheTransaction() throws Exception
    {
        Context ctx = Sessions.of(IA);
        // For ref1 the ownership grant goes straight onto rep1.
        Sessions.call(ctx, P, "AddIAOnIsMandatoryRep", "ref1", "OWNERSHIP", "ws1", "pref1");
        assertTrue(ctx.getCommands().contains("mod bus rep1 add ownership bus ref1 for 3DS_BASELINE_INTERNAL as read, checkout, show"));
        // ref2 has no expand reply, so its id is saved in the transaction under a key ending with
        // the pref2 argument.
        Sessions.call(ctx, P, "AddIAOnIsMandatoryRep", "ref2", "OWNERSHIP", "ws1", "pref2");
        assertEquals("ref2", ctx.getTransactionParams().getData().get("3DS_BASELINE_INTERNAL_AddIOVOnIsMandatoryRep_pref2"));
    }

    @Test
    void inheritedAccessIsNotAddedOutsideAWorkspaceVaultOrForAnotherKind() throws Exception
    {
        Context ctx = Sessions.of(IA);
        // folder1 fails the vault check, and the COPY kind stops before ws1 is even printed, so
        // the kind is checked before the vault.
        Sessions.call(ctx, P, "AddIAOnIsMandatoryRep", "ref2", "OWNERSHIP", "folder1", "pref2");
        Sessions.call(ctx, P, "AddIAOnIsMandatoryRep", "ref2", "COPY", "ws1", "pref2");
        assertFalse(ctx.getCommands().stream().anyMatch(c -> c.startsWith("expand") || c.startsWith("print bus ws1")));
        assertTrue(ctx.getTransactionParams().getData().isEmpty());
    }

    @Test
    void newRevisionOfAMandatoryShapeRecordsTheLatestEvolutionOfItsBranch() throws Exception
    {
        // The reply fields are physicalid, policy, mandatory flag and the physicalid of the
        // reference above.
        String print = "print bus %s select physicalid policy attribute[LPAbstractRepReference.V_isMandatory].value to[VPMRepInstance].from.physicalid dump => ";
        Context ctx = Sessions.of(String.format(print, "shape1") + "s3,VPLM_SMB_Definition,TRUE,ref1",
                String.format(print, "shape2") + "t1,VPLM_SMB_Definition,FALSE,ref2",
                "graph s3 => s1|famA|RELEASED|VPLM_SMB_Definition|TRUE|",
                "graph s3 => s2|famA|FROZEN|VPLM_SMB_Definition|FALSE|",
                "graph s3 => s3|famB|IN_WORK|VPLM_SMB_Definition|FALSE|famA",
                "graph s3 => s4|famB|IN_WORK|VPLM_SMB_Definition|FALSE|famA");
        // shape1 is mandatory, and the latest revision of its branch after s3 is s4, stored under
        // a key ending with the parent ref1.
        Sessions.call(ctx, P, "CatchNewRevisionOf3DPart", "shape1", "3DShape");
        assertEquals("s4", ctx.getTransactionParams().getData().get("3DS_BASELINE_INTERNAL_CatchNewRevisionOf3DPart_ref1"));
        // shape2 is not mandatory, so nothing is stored for ref2.
        Sessions.call(ctx, P, "CatchNewRevisionOf3DPart", "shape2", "3DShape");
        assertNull(ctx.getTransactionParams().getData().get("3DS_BASELINE_INTERNAL_CatchNewRevisionOf3DPart_ref2"));
    }

    @Test
    void objDescIsTheNameAttributeOrTitleElseTheNameThenTheRevision() throws Exception
    {
        // obj1 uses V_Name, obj2 falls back to Title since V_Name is empty, and obj3 has neither
        // and so uses the name.
        Context ctx = Sessions.of("print bus obj1" + DESC + "PLMEntity|prd-001|A.1|Wheel|",
                "print bus obj2" + DESC + "Document|doc-7|B||Drawing",
                "print bus obj3" + DESC + "PLMEntity|prd-003|C||");
        assertEquals("Wheel A.1", Sessions.call(ctx, P, "getObjDesc", "obj1"));
        assertEquals("Drawing B", Sessions.call(ctx, P, "getObjDesc", "obj2"));
        assertEquals("prd-003 C", Sessions.call(ctx, P, "getObjDesc", "obj3"));
        // Passing two ids instead of one gives an empty string.
        assertEquals("", Sessions.call(ctx, P, "getObjDesc", "obj1", "obj2"));
    }

    @Test
    void strictOrgOwnershipIsReadFromTheExpressionOfThePolicysCategory() throws Exception
    {
        // Pol1 has an empty category and so reads the plain expression, while Pol2's category Part
        // selects the expression suffixed with "_Part".
        Context ctx = Sessions.of("print policy Pol1 select property[BaselineContentCategory].value dump =>",
                "print policy Pol2 select property[BaselineContentCategory].value dump => Part",
                "print expression VPLMStrictOrgOwnership select value dump => false",
                "print expression VPLMStrictOrgOwnership_Part select value dump => true");
        assertEquals("false", Sessions.call(ctx, P, "getStrictOrgOwnershipValueFromPolicy", "Pol1"));
        assertEquals("true", Sessions.call(ctx, P, "getStrictOrgOwnershipValueFromPolicy", "Pol2"));
    }
}
