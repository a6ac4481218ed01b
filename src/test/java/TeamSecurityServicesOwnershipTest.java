/*
 * Checks the ownership rules of TeamSecurityServices, covering project, organization and
 * responsible owner. It exercises the CheckChangePOV trigger, the administration and credential
 * queries, and the canUserChangePOV_* services that answer rows of parallel arrays. Each test
 * builds a scripted session from a fixture of person, role, expression and object answers, calls
 * one method through Sessions.call, and asserts the return value, the rows, an environment value,
 * a notice or the recorded commands. as() appends a role line after all other lines to run a case
 * under another credential. The CheckChangePOV tests rely on call order, because the first call in
 * a session records the prior ownership for the later owner check.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** The ownership (POV) checks of TeamSecurityServices. */
class TeamSecurityServicesOwnershipTest
{
    static final String P = "TeamSecurityServices";

    /**
     * The role line goes after the fixture and the extra lines.
     */
    static Context as(String role, String[] data, String... more)
    {
        return Sessions.of(Stream.concat(Stream.concat(Arrays.stream(data), Arrays.stream(more)), Stream.of("role " + role)).toArray(String[]::new));
    }

    /** Runs a method of TeamSecurityServices that answers a list of parallel arrays. */
    @SuppressWarnings("unchecked")
    static List<String[]> rows(Context ctx, String method, String... args) throws Exception
    {
        // The callers index the result as row i of a list of arrays. Position j in each array
        // belongs to the j-th object or hit, and the arrays hold statuses, messages, names or
        // titles depending on the method.
        return (List<String[]>) Sessions.call(ctx, P, method, args);
    }

    /**
     * Jane is a VPLMProjectLeader in Org1/Prj1 and not a system user. Only project administrators
     * may change the organization, while leaders may also change project and responsible.
     * Authoring privileges on the target are checked. John holds a leader credential on Prj2/Org1,
     * and obj1 is Wheel A.1 with create access.
     */
    static final String[] POV = {
        "user Jane",
        "role ctx::VPLMProjectLeader.Org1.Prj1",
        "list person Jane select system dump => FALSE",
        "print policy VPLM_SMB_Definition select property[BaselineContentCreationRole].value dump =>",
        "print policy VPLM_SMB_Definition select property[BaselineContentCategory].value dump =>",
        "print expression VPLMStrictOrgOwnership select value dump => false",
        "print expression AuthorizedRolesChangingResponsible select value dump => role_VPLMProjectAdministrator,role_VPLMProjectLeader",
        "print expression AuthorizedRolesChangingOrganization select value dump => role_VPLMProjectAdministrator",
        "print expression AuthorizedRolesChangingProject select value dump => role_VPLMProjectAdministrator,role_VPLMProjectLeader",
        "print expression MultiContextualAuthoringAbility select value dump => false",
        "print context select role.org role.project role.role.ancestor dump , => Org1,Prj1,VPLMProjectLeader",
        "print expression AuthoringPrivilegesOnTargetOwnership select value dump => true",
        "print person John select assignment.roleassignment.role.ancestor[VPLMAdmin] assignment[ctx::*.*.*].role.ancestor[VPLMAdmin] dump , => FALSE,FALSE",
        "print person John select assignment[ctx::*].role assignment[ctx::*].project assignment[ctx::*].org dump , => VPLMProjectLeader,Prj2,Org1",
        "print role VPLMProjectLeader select ancestor[VPLMProjectAdministrator] ancestor[3DSRestrictedOwner] dump , => FALSE,FALSE",
        "print role VPLMProjectLeader select ancestor ancestor[3DSRestricted*] dump , => VPLMProjectLeader,FALSE",
        "eval expression policy.state.user[VPLMProjectLeader,FALSE].access ~~ *create* || policy.state.user[VPLMProjectLeader,FALSE].access ~~ *all* on bus obj1 dump => true",
        "print bus obj1 select type.kindof name revision attribute[PLMEntity.V_Name] attribute[Title] dump | => PLMEntity|prd-001|A.1|Wheel|"
    };

    /**
     * The arguments are the kind of change, the new and current owner, the new project and
     * organization, and then the current project and organization.
     */
    static Object checkChangePOV(Context ctx, String kind, String newOwner, String owner, String newPrj, String newOrg, String prj, String org) throws Exception
    {
        return Sessions.call(ctx, P, "CheckChangePOV", "obj1", kind, newOwner, owner, newPrj, newOrg, prj, org,
                "VPLM_SMB_Definition", "policy_VPLM_SMB_Definition");
    }

    @Test
    void checkChangePOVRecordsTheFirstOwnershipThenChecksTheOwnerChangeAgainstIt() throws Exception
    {
        Context ctx = Sessions.of(POV);
        assertEquals(0, checkChangePOV(ctx, "project", "Jane", "Jane", "Prj2", "Org1", "Prj1", "Org1"));
        // The first call records the prior "Org1|Prj1" in an environment variable named after the
        // object.
        assertEquals("Org1|Prj1", ctx.getEnv("TeamSecurityServices_CheckChangePOV_obj1"));
        // John has a leader credential on Prj2/Org1, so the owner change passes against the
        // recorded ownership.
        assertEquals(0, checkChangePOV(ctx, "owner", "John", "Jane", "Prj2", "Org1", "Prj2", "Org1"));
        // The owner step consumes the recorded value and leaves it empty.
        assertEquals("", ctx.getEnv("TeamSecurityServices_CheckChangePOV_obj1"));
        assertTrue(ctx.getCommands().contains("print expression AuthorizedRolesChangingProject select value dump"));
    }

    @Test
    void checkChangePOVRefusesADimensionThatTheRolesMayNotChange() throws Exception
    {
        Context ctx = Sessions.of(POV);
        assertEquals(0, checkChangePOV(ctx, "organization", "Jane", "Jane", "Prj1", "Org2", "Prj1", "Org1"));
        // The recorded organization was Org1, and only project administrators may change it, so
        // the owner step refuses with 1.
        assertEquals(1, checkChangePOV(ctx, "owner", "Jane", "Jane", "Prj1", "Org2", "Prj1", "Org2"));
        // The notice names the object by its V_Name and revision.
        assertTrue(ctx.getCommands().contains("notice You are not allowed to change the organization of Wheel A.1."));
    }

    @Test
    void checkChangePOVFromTransactionDataChecksTheTargetOwnersCredentials() throws Exception
    {
        // Transaction data supplies the prior ownership in place of the environment variable.
        String[] tx = { "tx POV_LastKindOfOwner owner", "tx POV_Organization Org1", "tx POV_Project Prj1", "tx POV_Owner Jane" };
        Context ctx = Sessions.of(Stream.concat(Arrays.stream(POV), Arrays.stream(tx)).toArray(String[]::new));
        assertEquals(0, checkChangePOV(ctx, "owner", "John", "Jane", "Prj2", "Org1", "Prj2", "Org1"));
        assertEquals(1, checkChangePOV(ctx, "owner", "Max", "Jane", "Prj2", "Org1", "Prj2", "Org1"));
        // Max has no scripted credential, so the check refuses him.
        assertTrue(ctx.getCommands().contains("notice Max has no credential in collaborative space Prj2 and organization Org1 to author Wheel A.1."));
        int before = ctx.getCommands().size();
        assertEquals(0, checkChangePOV(ctx, "project", "Jane", "Jane", "Prj2", "Org1", "Prj1", "Org1"));
        // Only the exec command is added: a project event with transaction data issues no query.
        assertEquals(before + 1, ctx.getCommands().size());
    }

    @Test
    void checkChangePOVLetsAdministratorsThroughBeforeTheTargetCheck() throws Exception
    {
        Context admin = as("ctx::VPLMAdmin.Company.Default", POV);
        assertEquals(0, checkChangePOV(admin, "organization", "Max", "Jane", "Prj1", "Org2", "Prj1", "Org1"));
        // A VPLMAdmin context passes before any policy is read.
        assertFalse(admin.getCommands().stream().anyMatch(c -> c.startsWith("print policy")));

        Context prjAdmin = as("ctx::VPLMProjectAdministrator.Org1.Prj1", POV,
                "print person Jane select assignment[ctx::*].role assignment[ctx::*].project assignment[ctx::*].org dump , => VPLMProjectAdministrator,Prj1,Org1",
                "print role VPLMProjectAdministrator select ancestor[VPLMProjectAdministrator] ancestor[3DSRestrictedOwner] dump , => TRUE,FALSE");
        assertEquals(0, checkChangePOV(prjAdmin, "organization", "Max", "Jane", "Prj1", "Org2", "Prj1", "Org1"));
        assertEquals(0, checkChangePOV(prjAdmin, "owner", "Max", "Jane", "Prj1", "Org2", "Prj1", "Org2"));
        // A project administrator passes both steps without reading
        // AuthoringPrivilegesOnTargetOwnership.
        assertFalse(prjAdmin.getCommands().contains("print expression AuthoringPrivilegesOnTargetOwnership select value dump"));
    }

    /**
     * Ann is a VPLMAdmin through a contextual assignment. Bob is a leader on Prj1/Org1 and holds
     * PrjOwner on Prj2/Org1, and PrjOwner descends from VPLMProjectAdministrator. Cid holds
     * 3DSRestrictedOwner on Prj1/Org2.
     */
    static final String[] ADMIN = {
        "print person Ann select assignment.roleassignment.role.ancestor[VPLMAdmin] assignment[ctx::*.*.*].role.ancestor[VPLMAdmin] dump , => FALSE,TRUE",
        "print person Bob select assignment[ctx::*].role assignment[ctx::*].project assignment[ctx::*].org dump , => VPLMProjectLeader,Prj1,Org1",
        "print person Bob select assignment.roleassignment.role assignment.roleassignment.project assignment.roleassignment.org dump , => PrjOwner,Prj2,Org1",
        "print person Cid select assignment[ctx::*].role assignment[ctx::*].project assignment[ctx::*].org dump , => 3DSRestrictedOwner,Prj1,Org2",
        "print role VPLMProjectLeader select ancestor[VPLMProjectAdministrator] ancestor[3DSRestrictedOwner] dump , => FALSE,FALSE",
        "print role PrjOwner select ancestor[VPLMProjectAdministrator] ancestor[3DSRestrictedOwner] dump , => TRUE,FALSE",
        "print role 3DSRestrictedOwner select ancestor[VPLMProjectAdministrator] ancestor[3DSRestrictedOwner] dump , => FALSE,TRUE" };

    @Test
    void userCanAdministratePrjAnswersTheScopeOfTheAdministration() throws Exception
    {
        Context ctx = Sessions.of(ADMIN);
        // Ann's VPLMAdmin gives OnAnyCS whatever the project.
        assertEquals("OnAnyCS", Sessions.call(ctx, P, "UserCanAdministratePrj", "Ann", "Prj1", "Org1"));
        // Bob administers Prj2 through PrjOwner, and the answer OnAnyOrg holds even for an unknown
        // Org9.
        assertEquals("OnAnyOrg", Sessions.call(ctx, P, "UserCanAdministratePrj", "Bob", "Prj2", "Org9"));
        // A plain leader credential gives no administration scope.
        assertEquals("", Sessions.call(ctx, P, "UserCanAdministratePrj", "Bob", "Prj1", "Org1"));
        // A restricted owner administers only its own organization, so the scope is OnSingleOrg on
        // Org2 and empty on Org1.
        assertEquals("OnSingleOrg", Sessions.call(ctx, P, "UserCanAdministratePrj", "Cid", "Prj1", "Org2"));
        assertEquals("", Sessions.call(ctx, P, "UserCanAdministratePrj", "Cid", "Prj1", "Org1"));
        // Without the organization argument the answer is empty.
        assertEquals("", Sessions.call(ctx, P, "UserCanAdministratePrj", "Ann", "Prj1"));
    }

    @Test
    void userCanAdministratePrjOnlyIgnoresTheAdministratorRole() throws Exception
    {
        Context ctx = Sessions.of(ADMIN);
        // The Only variant ignores VPLMAdmin, so Ann gets nothing.
        assertEquals("", Sessions.call(ctx, P, "UserCanAdministratePrjOnly", "Ann", "Prj1", "Org1"));
        assertEquals("OnAnyOrg", Sessions.call(ctx, P, "UserCanAdministratePrjOnly", "Bob", "Prj2", "Org1"));
        assertEquals("", Sessions.call(ctx, P, "UserCanAdministratePrjOnly", "Bob", "Prj2"));
    }

    /**
     * Dan's role, project and organization lists pair up by position. He is a leader on Prj1/Org1
     * and a 3DSRestrictedAuthor on Prj1/Org2. Each role's answer ends with its restricted flag,
     * FALSE or TRUE.
     */
    static final String[] CREDS = {
        "print person Dan select assignment[ctx::*].role assignment[ctx::*].project assignment[ctx::*].org dump , => VPLMProjectLeader,3DSRestrictedAuthor,Prj1,Prj1,Org1,Org2",
        "print role VPLMProjectLeader select ancestor ancestor[3DSRestricted*] dump , => VPLMProjectLeader,VPLMViewer,FALSE",
        "print role 3DSRestrictedAuthor select ancestor ancestor[3DSRestricted*] dump , => 3DSRestrictedAuthor,TRUE" };

    @Test
    void authoringRolesComeFromTheCredentialsOnTheProjectStrictlyOrNot() throws Exception
    {
        Context ctx = Sessions.of(CREDS);
        // Strict mode keeps only the credential whose project and organization both match, and
        // answers its ancestor row.
        assertEquals("VPLMProjectLeader,VPLMViewer,FALSE", Sessions.call(ctx, P, "getAuthoringRolesFromCredentials", "true", "Dan", "Prj1", "Org1"));
        // The expected values show that outside strict mode the leader row counts on project Prj1
        // alone, while the restricted author row also needs its Org2 to match. The two rows are
        // joined with a comma.
        assertEquals("VPLMProjectLeader,VPLMViewer,FALSE,3DSRestrictedAuthor,TRUE", Sessions.call(ctx, P, "getAuthoringRolesFromCredentials", "false", "Dan", "Prj1", "Org2"));
        assertEquals("VPLMProjectLeader,VPLMViewer,FALSE", Sessions.call(ctx, P, "getAuthoringRolesFromCredentials", "false", "Dan", "Prj1", "Org1"));
        assertEquals("", Sessions.call(ctx, P, "getAuthoringRolesFromCredentials", "true", "Dan", "Prj2", "Org1"));
        // Missing project and organization arguments give an empty answer.
        assertEquals("", Sessions.call(ctx, P, "getAuthoringRolesFromCredentials", "true", "Dan"));
    }

    @Test
    void changeOfADimensionIsAllowedThroughTheAdministratorOrTheLeaderPath() throws Exception
    {
        String roles = "role_VPLMProjectAdministrator,role_VPLMProjectLeader";
        Context prjAdmin = as("ctx::VPLMProjectAdministrator.Org1.Prj2", ADMIN);
        // The arguments are the person, organization, project, authorized roles and the
        // multi-contextual flag; Bob's PrjOwner credential on Prj2 grants the change.
        assertEquals("true", Sessions.call(prjAdmin, P, "UserCanChangePOVDimension", "Bob", "Org1", "Prj2", roles, "false"));

        Context leader = as("ctx::VPLMProjectLeader.Org1.Prj1", CREDS,
                "print expression MultiContextualAuthoringAbility select value dump => false",
                "print context select role.org role.project role.role.ancestor dump , => Org1,Prj1,VPLMProjectLeader");
        assertEquals("true", Sessions.call(leader, P, "UserCanChangePOVDimension", "Dan", "Org1", "Prj1", roles, "false"));
        // Dan has no credential on Prj2.
        assertEquals("false", Sessions.call(leader, P, "UserCanChangePOVDimension", "Dan", "Org1", "Prj2", roles, "false"));
        // The leader path needs role_VPLMProjectLeader among the authorized roles.
        assertEquals("false", Sessions.call(leader, P, "UserCanChangePOVDimension", "Dan", "Org1", "Prj1", "role_VPLMProjectAdministrator", "false"));

        Context multi = as("ctx::VPLMProjectLeader.Org1.Prj1", CREDS,
                "print expression MultiContextualAuthoringAbility select value dump => true");
        assertEquals("true", Sessions.call(multi, P, "UserCanChangePOVDimension", "Dan", "Org1", "Prj1", roles, "true"));
        assertEquals("false", Sessions.call(multi, P, "UserCanChangePOVDimension", "Dan", "Org1", "Prj2", roles, "true"));
        // With the roles and flag missing, the answer is false.
        assertEquals("false", Sessions.call(multi, P, "UserCanChangePOVDimension", "Dan", "Org1", "Prj1"));

        Context oneRole = as("ctx::VPLMProjectLeader.Org1.Prj1", new String[] { "print expression MultiContextualAuthoringAbility select value dump => true",
                "print person Eve select assignment[ctx::*].role assignment[ctx::*].project assignment[ctx::*].org dump , => VPLMProjectLeader,Prj1,Org1",
                "print role VPLMProjectLeader select ancestor ancestor[3DSRestricted*] dump , => VPLMProjectLeader" });
        // A role answer without the restricted column still counts as unrestricted.
        assertEquals("true", Sessions.call(oneRole, P, "UserCanChangePOVDimension", "Eve", "Org1", "Prj1", roles, "true"));
    }

    /**
     * o1 does not exist, o2 is reserved by Bob, o3 is owned by Bob, o4 sits in Prj9, and o5 is
     * Jane's own object in Prj1. Only a project administrator may change the organization.
     * RestrictTransferToResponsible is true.
     */
    static final String[] BEFORE = {
        "user Jane",
        "role ctx::VPLMProjectLeader.Org1.Prj1",
        "print expression AuthorizedRolesChangingProject select value dump => role_VPLMProjectLeader",
        "print expression AuthorizedRolesChangingOrganization select value dump => role_VPLMProjectAdministrator",
        "print expression AuthorizedRolesChangingResponsible select value dump => role_VPLMProjectLeader",
        "print expression RestrictTransferToResponsible select value dump => true",
        "print expression MultiContextualAuthoringAbility select value dump => false",
        "print context select role.role role.org role.project dump , => VPLMProjectLeader,Org1,Prj1",
        "print context select role.role.ancestor dump , => VPLMProjectLeader,VPLMViewer",
        "print policy P1 select property[BaselineContentCreationRole].value dump =>",
        "eval expression policy.state.user[VPLMProjectLeader,VPLMViewer].access ~~ *create* || policy.state.user[VPLMProjectLeader,VPLMViewer].access ~~ *all* on bus o2 dump => true",
        "print bus o1 select exists dump => FALSE",
        "print bus o2 select exists dump => TRUE",
        "print bus o2 select reserved dump => TRUE",
        "print bus o2 select reservedby dump => Bob",
        "print bus o2 select owner dump => Jane",
        "print bus o2 select organization dump => Org1",
        "print bus o2 select project dump => Prj1",
        "print bus o2 select policy dump => P1",
        "print bus o3 select exists dump => TRUE",
        "print bus o3 select reserved dump => FALSE",
        "print bus o3 select owner dump => Bob",
        "print bus o3 select organization dump => Org1",
        "print bus o3 select project dump => Prj1",
        "print bus o3 select policy dump => P1",
        "print bus o4 select exists dump => TRUE",
        "print bus o4 select reserved dump => FALSE",
        "print bus o4 select owner dump => Jane",
        "print bus o4 select organization dump => Org1",
        "print bus o4 select project dump => Prj9",
        "print bus o4 select policy dump => P1",
        "print bus o5 select exists dump => TRUE",
        "print bus o5 select reserved dump => FALSE",
        "print bus o5 select owner dump => Jane",
        "print bus o5 select organization dump => Org1",
        "print bus o5 select project dump => Prj1",
        "print bus o5 select policy dump => P1",
        "print expression VPLMStrictOrgOwnership select value dump => false"
    };

    @Test
    void checksBeforeUserChoiceGiveTheThreePovStatusesAndAMessageForEachObject() throws Exception
    {
        List<String[]> r = rows(Sessions.of(BEFORE), "canUserChangePOV_ChecksBeforeUserChoice_New", "o1", "o2", "o3", "o4", "o5");
        // Row 0 holds the project status and row 1 the organization status, which is KO everywhere
        // because the leader may not change the organization.
        assertArrayEquals(new String[] { "KO", "KO", "KO", "KO", "OK" }, r.get(0));
        assertArrayEquals(new String[] { "KO", "KO", "KO", "KO", "KO" }, r.get(1));
        // Row 2 is the responsible status and row 3 the message, one per object; each failing
        // object gets a single message, and o5 gets an empty one.
        assertArrayEquals(new String[] { "KO", "KO", "KO", "KO", "OK" }, r.get(2));
        assertArrayEquals(new String[] { "The object was not found or has been deleted.", "The object is reserved by another user.",
            "Only the person responsible for the object may change its ownership.",
            "You have neither a create nor an administration privilege on the object.", "" }, r.get(3));
    }

    @Test
    void checksBeforeUserChoiceSayWhenNoRoleMayChangeAndLetTheAdministratorThrough() throws Exception
    {
        // The second stream repeats the create-access answer for o5, so o5 passes the privilege
        // check.
        Context none = Sessions.of(Stream.concat(Arrays.stream(BEFORE), Arrays.stream(BEFORE).filter(l -> l.startsWith("eval")).map(l -> l.replace("bus o2", "bus o5"))).toArray(String[]::new));
        // After these two edits no authorized role list includes the leader.
        none.run("modify expression AuthorizedRolesChangingProject value role_VPLMProjectAdministrator");
        none.run("modify expression AuthorizedRolesChangingResponsible value role_VPLMProjectAdministrator");
        List<String[]> r = rows(none, "canUserChangePOV_ChecksBeforeUserChoice_New", "o5");
        assertEquals("You cannot change the ownership of the object.", r.get(3)[0]);

        List<String[]> a = rows(as("ctx::VPLMAdmin.Company.Default", BEFORE), "canUserChangePOV_ChecksBeforeUserChoice_New", "o1", "o4");
        assertArrayEquals(new String[] { "OK", "OK" }, a.get(1));
        // The administrator may change the organization even of o1, which does not exist, and gets
        // no messages.
        assertArrayEquals(new String[] { "", "" }, a.get(3));
    }

    @Test
    void checksBeforeUserChoiceJudgeEachObjectOnItsOwnRolesWithoutTheOwnerRoles() throws Exception
    {
        // Jane holds leader on Prj1, viewer on Prj2 and 3DSRestrictedOwner on Prj3. Only the
        // leader may change the project or responsible, and only 3DSRestrictedOwner may change the
        // organization. The P2 creation roles include all three.
        String[] byProject = { "user Jane", "role ctx::VPLMProjectLeader.Org1.Prj1",
            "print expression AuthorizedRolesChangingProject select value dump => role_VPLMProjectLeader",
            "print expression AuthorizedRolesChangingOrganization select value dump => role_3DSRestrictedOwner",
            "print expression AuthorizedRolesChangingResponsible select value dump => role_VPLMProjectLeader",
            "print expression MultiContextualAuthoringAbility select value dump => true",
            "print expression VPLMStrictOrgOwnership select value dump => false",
            "print person Jane select assignment[ctx::*].role assignment[ctx::*].project assignment[ctx::*].org dump , => VPLMProjectLeader,VPLMViewer,3DSRestrictedOwner,Prj1,Prj2,Prj3,Org1,Org1,Org1",
            "print role VPLMProjectLeader select ancestor ancestor[3DSRestricted*] dump , => VPLMProjectLeader,FALSE",
            "print role VPLMViewer select ancestor ancestor[3DSRestricted*] dump , => VPLMViewer,FALSE",
            "print role 3DSRestrictedOwner select ancestor ancestor[3DSRestricted*] dump , => 3DSRestrictedOwner,TRUE",
            "print policy P2 select property[BaselineContentCreationRole].value dump => VPLMProjectLeader,VPLMViewer,3DSRestrictedOwner" };
        // For each "id project" pair, this builds the exists, organization, project and policy
        // answers of that object.
        String[] objects = Stream.of("o5 Prj1", "o6 Prj2", "o7 Prj3").flatMap(o -> Stream.of("exists dump => TRUE", "organization dump => Org1",
                "project dump => " + o.split(" ")[1], "policy dump => P2").map(l -> "print bus " + o.split(" ")[0] + " select " + l)).toArray(String[]::new);
        List<String[]> r = rows(Sessions.of(Stream.concat(Arrays.stream(byProject), Arrays.stream(objects)).toArray(String[]::new)),
                "canUserChangePOV_ChecksBeforeUserChoice_New", "o5", "o6", "o7");
        // Only o5, in Prj1 where Jane is a leader, passes; a viewer credential on Prj2 does not.
        assertArrayEquals(new String[] { "OK", "KO", "KO" }, r.get(0));
        // The organization stays KO even for o7, where Jane's credential is 3DSRestrictedOwner, as
        // the test name says owner roles are left out.
        assertArrayEquals(new String[] { "KO", "KO", "KO" }, r.get(1));
        assertArrayEquals(new String[] { "", "You cannot change the ownership of the object.", "You cannot change the ownership of the object." }, r.get(3));
    }

    /**
     * o1, o2 and o3 are Jane's objects in Prj1, Prj2 and Prj3. John is a project administrator on
     * Prj1 and a leader on Prj2. PA lets leaders create.
     */
    static final String[] AFTER = {
        "user Jane",
        "role ctx::VPLMProjectLeader.Org1.Prj1",
        "print expression AuthoringPrivilegesOnTargetOwnership select value dump => true",
        "print bus o1 select project dump => Prj1",
        "print bus o1 select organization dump => Org1",
        "print bus o1 select owner dump => Jane",
        "print bus o1 select policy dump => PA",
        "print bus o2 select project dump => Prj2",
        "print bus o2 select organization dump => Org1",
        "print bus o2 select owner dump => Jane",
        "print bus o2 select policy dump => PA",
        "print bus o3 select project dump => Prj3",
        "print bus o3 select organization dump => Org1",
        "print bus o3 select owner dump => Jane",
        "print bus o3 select policy dump => PA",
        "print person John select assignment.roleassignment.role.ancestor[VPLMAdmin] assignment[ctx::*.*.*].role.ancestor[VPLMAdmin] dump , => FALSE,FALSE",
        "print person John select assignment[ctx::*].role assignment[ctx::*].project assignment[ctx::*].org dump , => VPLMProjectAdministrator,VPLMProjectLeader,Prj1,Prj2,Org1,Org1",
        "print role VPLMProjectAdministrator select ancestor[VPLMProjectAdministrator] ancestor[3DSRestrictedOwner] dump , => TRUE,FALSE",
        "print role VPLMProjectLeader select ancestor[VPLMProjectAdministrator] ancestor[3DSRestrictedOwner] dump , => FALSE,FALSE",
        "print role VPLMProjectLeader select ancestor ancestor[3DSRestricted*] dump , => VPLMProjectLeader,FALSE",
        "print policy PA select property[BaselineContentCategory].value dump =>",
        "print expression VPLMStrictOrgOwnership select value dump => false",
        "print policy PA select property[BaselineContentCreationRole].value dump => VPLMProjectLeader"
    };

    @Test
    void checksAfterUserChoiceNeedAdministrationOrCreateAccessOnTheTarget() throws Exception
    {
        // John passes on o1 as administrator and on o2 through the PA creation role; he has no
        // credential on Prj3.
        List<String[]> on = rows(Sessions.of(AFTER), "canUserChangePOV_ChecksAfterUserChoice", "o1,o2,o3", "John", "", "");
        assertArrayEquals(new String[] { "OK", "OK", "KO" }, on.get(0));
        assertArrayEquals(new String[] { "", "", "The chosen owner has no privilege on the target ownership." }, on.get(1));

        // o4 is owned by John and o5 by Max, who has no scripted credential.
        Context owners = Sessions.of(Stream.concat(Arrays.stream(AFTER), Stream.of("o4 John", "o5 Max").flatMap(o -> Stream.of("project dump => Prj1",
                "organization dump => Org1", "owner dump => " + o.split(" ")[1], "policy dump => PA").map(l -> "print bus " + o.split(" ")[0] + " select " + l))).toArray(String[]::new));
        // With an empty owner argument, each object's current owner is checked.
        assertArrayEquals(new String[] { "OK", "KO" }, rows(owners, "canUserChangePOV_ChecksAfterUserChoice", "o4,o5", "", "", "").get(0));

        Context off = Sessions.of(AFTER);
        off.run("modify expression AuthoringPrivilegesOnTargetOwnership value false");
        List<String[]> r = rows(off, "canUserChangePOV_ChecksAfterUserChoice", "o1,o2,o3", "John", "", "");
        // With AuthoringPrivilegesOnTargetOwnership off, no target check runs.
        assertArrayEquals(new String[] { "OK", "OK", "OK" }, r.get(0));
    }

    /**
     * Jane's projects are Prj1, Prj2 and Design3, with Prj1 listed twice, and both objects sit in
     * Prj1.
     */
    static final String[] PRJ = {
        "user Jane",
        "role ctx::VPLMProjectLeader.Org1.Prj1",
        "print person Jane select assignment[ctx::*].project assignment.roleassignment.project dump | => Prj1|Prj2|Design3|Prj1",
        "temp query bus * * * where id matchlist 'o1,o2' ',' || physicalid matchlist 'o1,o2' ',' select project dump | => VPMReference|prd-1|A|Prj1",
        "temp query bus * * * where id matchlist 'o1,o2' ',' || physicalid matchlist 'o1,o2' ',' select project dump | => VPMReference|prd-2|A|Prj1",
        "temp query bus PnOProject * * where name matchlist const 'Prj1,Prj2,Design3' ',' && attribute[PnO Solution].value == Team select attribute[Title].value dump | => PnOProject|Prj1|-|Project One",
        "temp query bus PnOProject * * where name matchlist const 'Prj1,Prj2,Design3' ',' && attribute[PnO Solution].value == Team select attribute[Title].value dump | => PnOProject|Prj2|-|Project Two",
        "temp query bus PnOProject * * where name matchlist const 'Prj1,Prj2,Design3' ',' && attribute[PnO Solution].value == Team select attribute[Title].value dump | => PnOProject|Design3|-|Design Three",
        "temp query bus PnOProject * * where attribute[Title].value matchlist const 'Project One,Project Two' ',' && attribute[PnO Solution].value == Team select name dump | => PnOProject|Prj1|-|Prj1",
        "temp query bus PnOProject * * where attribute[Title].value matchlist const 'Project One,Project Two' ',' && attribute[PnO Solution].value == Team select name dump | => PnOProject|Prj2|-|Prj2",
        "temp query bus PnOProject * * where name matchlist const 'Prj2' ',' && attribute[PnO Solution].value == Team select name attribute[Title].value dump | => PnOProject|Prj2|-|Prj2|Project Two"
    };

    @Test
    void projectsToMoveToAreTheUsersMatchingProjectsButTheObjectsOwn() throws Exception
    {
        Context ctx = Sessions.of(PRJ);
        List<String[]> byName = rows(ctx, "canUserChangePOV_ChecksWithUserQueryOnProject", "o1,o2", "pr", "", "");
        // "pr" matches Prj1 and Prj2 regardless of case, and the objects' own Prj1 is dropped,
        // leaving Prj2.
        assertArrayEquals(new String[] { "Prj2" }, byName.get(0));
        List<String[]> byTitle = rows(ctx, "canUserChangePOV_ChecksWithUserQueryOnProjectTitle", "o1,o2", "Pro", "", "");
        assertArrayEquals(new String[] { "Prj2" }, byTitle.get(0));
        // The title search matches Project One and Project Two and answers the names and titles in
        // parallel rows.
        assertArrayEquals(new String[] { "Project Two" }, byTitle.get(1));
        List<String[]> wild = rows(ctx, "canUserChangePOV_ChecksWithUserQueryOnProject", "o1,o2", "*", "", "");
        // A bare asterisk as the query answers a single empty entry.
        assertArrayEquals(new String[] { "" }, wild.get(0));
    }

    @Test
    void theAdministratorMayMoveObjectsToAnyTeamProject() throws Exception
    {
        // The administrator's query runs over every Team project instead of the user's own.
        Context admin = as("ctx::VPLMAdmin.Company.Default", PRJ,
                "temp query bus PnOProject * * where attribute[PnO Solution].value == Team select attribute[Title].value dump | => PnOProject|Prj1|-|Project One",
                "temp query bus PnOProject * * where attribute[PnO Solution].value == Team select attribute[Title].value dump | => PnOProject|Prj7|-|Project Seven");
        List<String[]> r = rows(admin, "canUserChangePOV_ChecksWithUserQueryOnProject", "o1,o2", "prj", "", "");
        // "prj" matches Prj1 and Prj7, and Prj1 belongs to the objects, leaving Prj7.
        assertArrayEquals(new String[] { "Prj7" }, r.get(0));
    }

    /**
     * Jane's organizations are Org1, Org2 and Sales, and o1 sits in Org1.
     */
    static final String[] ORG = {
        "user Jane",
        "role ctx::VPLMProjectLeader.Org1.Prj1",
        "print person Jane select assignment[ctx::*].org assignment.roleassignment.org dump | => Org1|Org2|Sales|Org1",
        "temp query bus * * * where id matchlist 'o1,o2' ',' || physicalid matchlist 'o1,o2' ',' select organization dump | => VPMReference|prd-1|A|Org1",
        "temp query bus Organization * * where name matchlist const 'Org1,Org2,Sales' ',' select attribute[Title].value dump | => Organization|Org1|-|Engineering North",
        "temp query bus Organization * * where name matchlist const 'Org1,Org2,Sales' ',' select attribute[Title].value dump | => Organization|Org2|-|Engineering South",
        "temp query bus Organization * * where name matchlist const 'Org1,Org2,Sales' ',' select attribute[Title].value dump | => Organization|Sales|-|Sales Office",
        "temp query bus Organization * * where attribute[Title].value matchlist const 'Engineering North,Engineering South' ',' select name dump | => Organization|Org1|-|Org1",
        "temp query bus Organization * * where attribute[Title].value matchlist const 'Engineering North,Engineering South' ',' select name dump | => Organization|Org2|-|Org2",
        "temp query bus Organization * * where name matchlist const 'Org2' ',' select name attribute[Title].value dump | => Organization|Org2|-|Org2|Engineering South"
    };

    @Test
    void organizationsToMoveToAreTheUsersMatchingOrganizationsButTheObjectsOwn() throws Exception
    {
        Context ctx = Sessions.of(ORG);
        // "org" matches Org1 and Org2 but not Sales, and Org1 belongs to the objects.
        List<String[]> byName = rows(ctx, "canUserChangePOV_ChecksWithUserQueryOnOrganization", "o1,o2", "org", "", "");
        assertArrayEquals(new String[] { "Org2" }, byName.get(0));
        List<String[]> byTitle = rows(ctx, "canUserChangePOV_ChecksWithUserQueryOnOrganizationTitle", "o1,o2", "engin", "", "");
        assertArrayEquals(new String[] { "Org2" }, byTitle.get(0));
        assertArrayEquals(new String[] { "Engineering South" }, byTitle.get(1));
        // A wildcard in the next argument answers a single empty entry.
        List<String[]> wild = rows(ctx, "canUserChangePOV_ChecksWithUserQueryOnOrganization", "o1,o2", "org", "J*", "");
        assertArrayEquals(new String[] { "" }, wild.get(0));
    }

    /**
     * Jane's projects Prj1 and Prj2 and her organization Org1 form the security context filter of
     * the person search. Both objects are owned by Bob.
     */
    static final String[] OWN = {
        "user Jane",
        "role ctx::VPLMProjectLeader.Org1.Prj1",
        "print person Jane select assignment[ctx::*].project assignment.roleassignment.project dump | => Prj1|Prj2",
        "print person Jane select assignment[ctx::*].org assignment.roleassignment.org dump | => Org1",
        "temp query bus * * * where id matchlist 'o1,o2' ',' || physicalid matchlist 'o1,o2' ',' select owner dump | => VPMReference|prd-1|A|Bob",
        "temp query bus * * * where id matchlist 'o1,o2' ',' || physicalid matchlist 'o1,o2' ',' select owner dump | => VPMReference|prd-2|A|Bob",
        "print bus Person Bob - select attribute[First Name].value attribute[Last Name].value dump % => Bob%Smith",
        "search (type:Person) AND (current:Active) AND ((name:\"*bo*\") OR (fullname:\"*bo*\")) AND ((assigned_95_security_95_context:(\"*.Prj1*\")) OR (assigned_95_group_95_security_95_context:(\"*.Prj1*\")) OR (assigned_95_security_95_context:(\"*.Prj2*\")) OR (assigned_95_group_95_security_95_context:(\"*.Prj2*\")) OR (assigned_95_security_95_context:(\"*.Org1.*\")) OR (assigned_95_group_95_security_95_context:(\"*.Org1.*\"))) => Bob|Bob|Smith",
        "search (type:Person) AND (current:Active) AND ((name:\"*bo*\") OR (fullname:\"*bo*\")) AND ((assigned_95_security_95_context:(\"*.Prj1*\")) OR (assigned_95_group_95_security_95_context:(\"*.Prj1*\")) OR (assigned_95_security_95_context:(\"*.Prj2*\")) OR (assigned_95_group_95_security_95_context:(\"*.Prj2*\")) OR (assigned_95_security_95_context:(\"*.Org1.*\")) OR (assigned_95_group_95_security_95_context:(\"*.Org1.*\"))) => Bobby|Bobby|Brown",
        "search (type:Person) AND (current:Active) AND ((name:\"*bo*\") OR (fullname:\"*bo*\")) AND ((assigned_95_security_95_context:(\"*.Prj1*\")) OR (assigned_95_group_95_security_95_context:(\"*.Prj1*\")) OR (assigned_95_security_95_context:(\"*.Prj2*\")) OR (assigned_95_group_95_security_95_context:(\"*.Prj2*\")) OR (assigned_95_security_95_context:(\"*.Org1.*\")) OR (assigned_95_group_95_security_95_context:(\"*.Org1.*\"))) => Abbot|Jim|Bo"
    };

    @Test
    void ownersToProposeAreTheSearchHitsWithoutTheObjectsSingleOwner() throws Exception
    {
        List<String[]> r = rows(Sessions.of(OWN), "canUserChangePOV_ChecksWithUserQueryOnOwner", "o1,o2", "bo", "", "");
        List<String> names = Arrays.asList(r.get(0));
        // The search hits Bob, Bobby and Abbot; Bob, the objects' sole owner, is left out.
        assertEquals(2, names.size());
        // Rows 1 and 2 hold first and last names aligned with the names in row 0.
        assertEquals("Bo", r.get(2)[names.indexOf("Abbot")]);
        assertEquals("Bobby", r.get(1)[names.indexOf("Bobby")]);
        List<String[]> wild = rows(Sessions.of(OWN), "canUserChangePOV_ChecksWithUserQueryOnOwner", "o1,o2", "b*", "", "");
        // A query with a wildcard answers a single empty entry in each row.
        assertArrayEquals(new String[] { "" }, wild.get(2));
    }
}
