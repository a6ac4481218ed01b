import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import java.util.Arrays;
import java.util.HashMap;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TeamSecurityServices_mxJPO {
    private static final XLogger _log = XLoggerFactory.getXLogger("TeamSecurityServices_mxJPO");

    public int CheckChangePOV_AnyContext(Context context, String[] args) throws Exception {
        String LRES = "OOTBParameterization.CheckChangePOV.Notice.NewResponsible";
        String LORG = "OOTBParameterization.CheckChangePOV.Notice.NewOrganization";
        String LPRJ = "OOTBParameterization.CheckChangePOV.Notice.NewProject";
        String LNEWOWN = "OOTBParameterization.CheckChangePOV.Notice.NewOwner";

        try {
            String sObjId = args[0];
            String sKindOfOwner = args[1];
            String sNewOwner = args[2];
            String sOwner = args[3];
            String sNewPrj = args[4];
            String sNewOrg = args[5];
            String sPrj = args[6];
            String sOrg = args[7];
            String sPolicy = args[8];
            String sPolicies = args[9];

            _log.debug("CheckChangePOV - ObjID             = {}", sObjId);
            _log.debug("CheckChangePOV - KindOfOwner       = {}", sKindOfOwner);
            _log.debug("CheckChangePOV - NewOwner          = {}", sNewOwner);
            _log.debug("CheckChangePOV - Owner             = {}", sOwner);
            _log.debug("CheckChangePOV - NewAltowner2      = {}", sNewPrj);
            _log.debug("CheckChangePOV - NewAltowner1      = {}", sNewOrg);
            _log.debug("CheckChangePOV - Altowner2         = {}", sPrj);
            _log.debug("CheckChangePOV - Altowner1         = {}", sOrg);
            _log.debug("CheckChangePOV - Policy            = {}", sPolicy);
            _log.debug("CheckChangePOV - Policies          = {}", sPolicies);
            _log.debug("CheckChangePOV - Active Role       = {}", context.getRole());
            _log.debug("CheckChangePOV - User              = {}", context.getUser());

            if (isUserAgentOrSystem(context)) {
                return 0;
            }

            /* ---------------------------------------------------------------------------------
               ERROR: No security context found

               Action: Just return 1
               --------------------------------------------------------------------------------- */
            String sActiveRole = context.getRole();
            if ((sActiveRole == null) || ("".equals(sActiveRole))) {
              _log.debug("CheckChangePOV - Internal ERROR: No security context found");
              return 1;
            }

            /* ---------------------------------------------------------------------------------
               ERROR: No user found

               Action: Just return 1
               --------------------------------------------------------------------------------- */
            String sUser = context.getUser();
            if ((sUser == null) || ("".equals(sUser))) {
              _log.debug("CheckChangePOV - Internal ERROR: No user found");
              return 1;
            }

            /* ---------------------------------------------------------------------------------
               Check whether the login role is the admin role
               --------------------------------------------------------------------------------- */
            String sRoleAdmin = PropertyUtil.getSchemaProperty(context, "role_VPLMAdmin");
            _log.debug("CheckChangePOV - Role Admin: {role_VPLMAdmin} - {}", sRoleAdmin);

            // indexOf is a substring match on the active role string, so any role name containing
            // the admin role name also passes; the empty check stops an unresolved property from
            // matching every role.
            if ((sActiveRole.indexOf(sRoleAdmin) != -1) && (!"".equals(sRoleAdmin))) {
              _log.debug("CheckChangePOV - Login Role is {}", sRoleAdmin);
              return 0;
            }

            /* ---------------------------------------------------------------------------------
               Check that the content of is governed by one of the policies
               --------------------------------------------------------------------------------- */
            boolean bFound = false;
            // Policy names are schema symbolic names, resolved one by one; the first match stops
            // the loop.
            StringList PolicyToCtrl = FrameworkUtil.split(sPolicies, ",");

            for (int i = 0; i < PolicyToCtrl.size(); i++) {

              String sPolicyToCtrl = PropertyUtil.getSchemaProperty(context, ((String) PolicyToCtrl.get(i)).toString().trim());
              _log.debug("CheckChangePOV - Policy: {} - {}", ((String)PolicyToCtrl.get(i)).toString().trim(), sPolicyToCtrl);

              if (sPolicy.equals(sPolicyToCtrl)) {
                bFound = true;
                break;
              }
            }

            // An empty policy list means every policy is controlled, so the check goes on even
            // when nothing matched.
            if ((bFound == false) && (!"".equals(sPolicies))) {
              _log.debug("CheckChangePOV - No control on content governed by policy {}", sPolicy);
              return 0;
            }

            /* ---------------------------------------------------------------------------------
               Retrieve BCCR + Strict Org Ownership value from the policy
               --------------------------------------------------------------------------------- */
            String sBCCR = MqlUtil.mqlCommand(context, "print policy $1 select $2 dump", new String[] { sPolicy, "property[BaselineContentCreationRole].value" }).trim();
            String sStrictOrgOwnership = getStrictOrgOwnershipValueFromPolicy(context, sPolicy);

            /* ---------------------------------------------------------------------------------
               Retrieve the original Org/Prj stored in the environment
               --------------------------------------------------------------------------------- */
            String sCxtOnEnv = "TeamSecurityServices_CheckChangePOV_" + sObjId;
            // The env key is derived from the object id, so the first firing of the check for an
            // object records the ownership it had before any change; later firings reuse that
            // stored value instead of overwriting it.
            String sOrgPrjOnEnv = MqlUtil.mqlCommand(context, "get env $1", new String[] { sCxtOnEnv }).trim();

            if ("".equals(sOrgPrjOnEnv)) {
              sOrgPrjOnEnv = sOrg + "|" + sPrj;
              _log.debug("CheckChangePOV - OrgPrj: {}", sOrgPrjOnEnv);
              // Stored as "org|prj" in a global env variable so it survives until a later call
              // with kind "owner" reads and clears it; only the first call for an object records
              // it.
              MqlUtil.mqlCommand(context, "set env global $1 $2", new String[] { sCxtOnEnv, sOrgPrjOnEnv });
            }

            /* ---------------------------------------------------------------------------------
               Check context update only is the sKindOfOwnership is Owner
               --------------------------------------------------------------------------------- */
            if (!"owner".equalsIgnoreCase(sKindOfOwner)) {
              return 0;
            }

            // Cleared before validation so a failing check does not leave a stale original that a
            // later change of the same object would compare against.
            MqlUtil.mqlCommand(context, "unset env global $1", new String[] { sCxtOnEnv });
            String[] OrgPrj = sOrgPrjOnEnv.split("\\|");
            // An org or project containing "|" or an empty trailing part (split drops it) gives a
            // length other than 2, which is reported as incomplete ownership.
            if (OrgPrj.length != 2) {
              throw new MatrixException("ERROR: Incomplete BO ownership");
            }

            /* ---------------------------------------------------------------------------------
               Check change DIMENSION by an authorized role
               --------------------------------------------------------------------------------- */
            String sExpr2 = "";

            /* ---------------------------------------------------------------------------------
               Resp
               --------------------------------------------------------------------------------- */
            if (!sNewOwner.equals(sOwner)) {
              _log.debug("CheckChangePOV - Resp has changed !");

              sExpr2 = PropertyUtil.getSchemaProperty(context, "expression_AuthorizedRolesChangingResponsible");
              sExpr2 = MqlUtil.mqlCommand(context, "print expression $1 select $2 dump", new String[] { sExpr2, "value" }).trim();

              // Authorization is evaluated against the original org and project, not the new ones.
              if (!UserCanChangePOVDimension(context, sUser, OrgPrj[0], OrgPrj[1], sExpr2, sStrictOrgOwnership)) {
                _log.debug("CheckChangePOV - ERROR : [Login user is not allowed to change the person responsible for the content]");
                SendNotice(context, sObjId, LRES);
                return 1;
              }
            }

            /* ---------------------------------------------------------------------------------
               Org
               --------------------------------------------------------------------------------- */
            if (!OrgPrj[0].equals(sOrg)) {
              _log.debug("CheckChangePOV - Org has changed !");

              sExpr2 = PropertyUtil.getSchemaProperty(context, "expression_AuthorizedRolesChangingOrganization");
              sExpr2 = MqlUtil.mqlCommand(context, "print expression $1 select $2 dump", new String[] { sExpr2, "value" }).trim();

              if (!UserCanChangePOVDimension(context, sUser, OrgPrj[0], OrgPrj[1], sExpr2, sStrictOrgOwnership)) {
                _log.debug("CheckChangePOV - ERROR : [Login user is not allowed to change the organization ownership]");
                SendNotice(context, sObjId, LORG);
                return 1;
              }
            }

            /* ---------------------------------------------------------------------------------
               Collaborative Space
               --------------------------------------------------------------------------------- */
            if (!OrgPrj[1].equals(sPrj)) {
              _log.debug("CheckChangePOV - CS has changed !");

              sExpr2 = PropertyUtil.getSchemaProperty(context, "expression_AuthorizedRolesChangingProject");
              sExpr2 = MqlUtil.mqlCommand(context, "print expression $1 select $2 dump", new String[] { sExpr2, "value" }).trim();

              if (!UserCanChangePOVDimension(context, sUser, OrgPrj[0], OrgPrj[1], sExpr2, sStrictOrgOwnership)) {
                _log.debug("CheckChangePOV - ERROR : [Login user is not allowed to change the collaborative space ownership]");
                SendNotice(context, sObjId, LPRJ);
                return 1;
              }
            }

            /* ---------------------------------------------------------------------------------
               Check whether the login role is a project admin role
               --------------------------------------------------------------------------------- */
            String sRolePrjAdmin = PropertyUtil.getSchemaProperty(context, "role_VPLMProjectAdministrator");
            String sRoleRestPrjAdmin = PropertyUtil.getSchemaProperty(context, "role_3DSRestrictedOwner");
            _log.debug("CheckChangePOV - Role PrjAdmin: {role_VPLMProjectAdministrator} - {}", sRolePrjAdmin);
            _log.debug("CheckChangePOV - Role RestPrjAdmin: {role_3DSRestrictedOwner} - {}", sRoleRestPrjAdmin);

            // Project administrators skip the authoring check on the target ownership once the
            // dimension checks above have passed.
            if (((sActiveRole.indexOf(sRolePrjAdmin) != -1) && (!"".equals(sRolePrjAdmin)))
                    || ((sActiveRole.indexOf(sRoleRestPrjAdmin) != -1) && (!"".equals(sRoleRestPrjAdmin)))) {
              _log.debug("CheckChangePOV - Login Role is {}", sRolePrjAdmin);
              _log.debug("CheckChangePOV - Login Role is {}", sRoleRestPrjAdmin);
              return 0;
            }

            /* ---------------------------------------------------------------------------------
               Check that the target Org/Prj is authorized regarding the content policy
               --------------------------------------------------------------------------------- */
            String sExpression = "";

            /* ---------------------------------------------------------------------------------
               Check authoring priv on target ownership ONLY
               --------------------------------------------------------------------------------- */
            sExpression = PropertyUtil.getSchemaProperty(context, "expression_AuthoringPrivilegesOnTargetOwnership");
            sExpression = MqlUtil.mqlCommand(context, "print expression $1 select $2 dump", new String[] { sExpression, "value" }).trim();

            // The authoring check on the target runs only when this expression evaluates to
            // "true"; otherwise the change is allowed.
            if ("true".equalsIgnoreCase(sExpression)) {
              _log.debug("CheckChangePOV - Check authoring priv on target ownership...");

              /* ---------------------------------------------------------------------------------
                 Can the used has needed priv on the target Org/Prj ?
                 --------------------------------------------------------------------------------- */
              String sCanAdminPrj = UserCanAdministratePrj(context, sNewOwner, sPrj, sOrg);
              // An empty result means the new owner cannot administer the target project, so real
              // authoring credentials are required instead.
              if ("".equals(sCanAdminPrj)) {
                _log.debug("CheckChangePOV - NewOwner cannot administrate the collaborative space {}", sPrj);

                /* ---------------------------------------------------------------------------------
                   ERROR : [NewOwner has no credential on the new collaborative space to author the content]
                   --------------------------------------------------------------------------------- */
                bFound = UserHasAuthoringCredentials(context, sObjId, sNewOwner, sPrj, sOrg, sBCCR, sStrictOrgOwnership);
                if (!bFound) {
                  _log.debug("CheckChangePOV - ERROR: [{} has no proper credential in collaborative space {} and in organization {} to author the content", new Object[] { sNewOwner, sPrj, sOrg });
                  SendNotice(context, sObjId, LNEWOWN, new String[] { sNewOwner, sPrj, sOrg });
                  return 1;
                }
              } else {
                // Any non-empty administration result ("OnAnyCS", "OnAnyOrg", "OnSingleOrg") is
                // enough to accept the new owner.
                return 0;
              }
            }
        } /* Fin try */
         catch (MatrixException e) {
          _log.catching(e);
          e.printStackTrace(System.out);
          return 1;
        }
        return 0;
    }

    /**
     * Entry taking (person, project, org); a wrong argument count yields "" meaning no
     * administration right.
     */
    public String UserCanAdministratePrj(Context context, String[] args) throws Exception {
        if (args.length != 3) {
            return "";
        }
        return UserCanAdministratePrj(context, args[0], args[1], args[2]);
    }

    public String UserCanAdministratePrj(Context context, String sEmpl, String sPrj, String sOrg) throws Exception {
        try {
            String sRoleAdmin = PropertyUtil.getSchemaProperty(context, "role_VPLMAdmin");
            _log.debug("UserCanAdministratePrj - Role Admin: {role_VPLMAdmin} - {}", sRoleAdmin);

            if ((null == sRoleAdmin) || ("".equals(sRoleAdmin))) {
              _log.debug("UserCanAdministratePrj - ERROR : Login Role is {}", sRoleAdmin);
              return "";
            }

            // Both the direct role assignments and the ctx:: security contexts are checked for the
            // admin role as an ancestor; any "TRUE" in the comma-joined output grants "OnAnyCS".
            String sCanAdmin = MqlUtil.mqlCommand(context, "print person $1 select $2 $3 dump $4", new String[] { sEmpl, "assignment.roleassignment.role.ancestor[" + sRoleAdmin + "]", "assignment[ctx::*.*.*].role.ancestor[" + sRoleAdmin + "]", "," }).trim();

            if (sCanAdmin.indexOf("TRUE") != -1) {
              return "OnAnyCS";
            }

            return UserCanAdministratePrjOnly(context, sEmpl, sPrj, sOrg);
        } /* Fin try */
         catch (MatrixException e) {
          _log.catching(e);
          e.printStackTrace(System.out);
          _log.debug("UserCanAdministratePrj -  User = {}", sEmpl);
        }
        return "";
    }

    public String UserCanAdministratePrjOnly(Context context, String[] args) throws Exception {
        if (args.length != 3) {
            return "";
        }
        return UserCanAdministratePrjOnly(context, args[0], args[1], args[2]);
    }

    /**
     * Returns "OnAnyOrg" when a role held on sPrj inherits the project administrator role,
     * "OnSingleOrg" when it inherits the restricted owner role and the org also matches, else "".
     */
    public String UserCanAdministratePrjOnly(Context context, String sEmpl, String sPrj, String sOrg) throws Exception {
        try {
            String sRolePrjAdmin = "";
            String sRoleRestPrjAdmin = "";

            String sCanAdmin = "";

            /* utilisateur + tous ses roles */
            String[] tRole1 = null;
            String[] tPrj1 = null;
            String[] tOrg1 = null;

            String[] tRole2 = null;
            String[] tPrj2 = null;
            String[] tOrg2 = null;

            String[] tTabRole1 = null;
            String[] tTabRole2 = null;

            int iNb = 0;
            int iNb1 = 0;
            int iNb2 = 0;
            int i = 0;

            sRolePrjAdmin = PropertyUtil.getSchemaProperty(context, "role_VPLMProjectAdministrator");
            sRoleRestPrjAdmin = PropertyUtil.getSchemaProperty(context, "role_3DSRestrictedOwner");
            _log.debug("UserCanAdministratePrjOnly - Role PrjAdmin: {role_VPLMProjectAdministrator} - {}", sRolePrjAdmin);
            _log.debug("UserCanAdministratePrjOnly - Role RestPrjAdmin: {role_3DSRestrictedOwner} - {}", sRoleRestPrjAdmin);

            // Both roles must resolve, otherwise no administration right is reported.
            if ((null == sRolePrjAdmin) || ("".equals(sRolePrjAdmin)) || (null == sRoleRestPrjAdmin) || ("".equals(sRoleRestPrjAdmin))) {
              _log.debug("UserCanAdministratePrjOnly - Login Role is {}", sRolePrjAdmin);
              _log.debug("UserCanAdministratePrjOnly - Login Role is {}", sRoleRestPrjAdmin);
              return "";
            }

            // The dump lists all roles, then all projects, then all orgs, so entry i has its
            // project at i+n and org at i+2n. With 2 contexts, 6 values give n=2 and the org of
            // entry 1 at index 5.
            String sUserRole = MqlUtil.mqlCommand(context, "print person $1 select $2 $3 $4 dump $5", new String[] { sEmpl, "assignment[ctx::*].role", "assignment[ctx::*].project", "assignment[ctx::*].org", "," }).trim();
            tTabRole1 = sUserRole.split(",");
            // Integer division drops any trailing values that do not form a full triple; an empty
            // result gives one empty token and n=0.
            iNb1 = tTabRole1.length / 3;
            tRole1 = new String[iNb1];
            tPrj1 = new String[iNb1];
            tOrg1 = new String[iNb1];

            for (i = 0; i < iNb1; i++) {
              tRole1[i] = tTabRole1[i].trim();
              tPrj1[i] = tTabRole1[(i + iNb1)].trim();
              tOrg1[i] = tTabRole1[(i + iNb1 * 2)].trim();
            }

            String sUserAssignRolesRole = MqlUtil.mqlCommand(context, "print person $1 select $2 $3 $4 dump $5", new String[] { sEmpl, "assignment.roleassignment.role", "assignment.roleassignment.project", "assignment.roleassignment.org", "," }).trim();
            tTabRole2 = sUserAssignRolesRole.split(",");
            iNb2 = tTabRole2.length / 3;
            tRole2 = new String[iNb2];
            tPrj2 = new String[iNb2];
            tOrg2 = new String[iNb2];

            for (i = 0; i < iNb2; i++) {
              tRole2[i] = tTabRole2[i].trim();
              tPrj2[i] = tTabRole2[(i + iNb2)].trim();
              tOrg2[i] = tTabRole2[(i + iNb2 * 2)].trim();
            }

            String[] tRole = new String[iNb1 + iNb2];
            System.arraycopy(tRole1, 0, tRole, 0, iNb1);
            System.arraycopy(tRole2, 0, tRole, iNb1, iNb2);

            String[] tPrj = new String[iNb1 + iNb2];
            System.arraycopy(tPrj1, 0, tPrj, 0, iNb1);
            System.arraycopy(tPrj2, 0, tPrj, iNb1, iNb2);

            String[] tOrg = new String[iNb1 + iNb2];
            System.arraycopy(tOrg1, 0, tOrg, 0, iNb1);
            System.arraycopy(tOrg2, 0, tOrg, iNb1, iNb2);

            iNb = iNb1 + iNb2;

            // Records roles already queried so each role is asked about once, even if it appears
            // in both lists.
            HashMap tLoopMap = new HashMap();

            int k = 0;

            // Stops at the first role that grants administration.
            while ((k < iNb) && ("".equals(sCanAdmin))) {
              if ((sPrj.equals(tPrj[k])) && (null == tLoopMap.get(tRole[k]))) {
                String[] tTabAdmin = MqlUtil.mqlCommand(context, "print role $1 select $2 $3 dump $4", new String[] { tRole[k], "ancestor[" + sRolePrjAdmin + "]", "ancestor[" + sRoleRestPrjAdmin + "]", "," }).trim().split(",");

                /* Admin sur tous les Org/Prj */
                if (tTabAdmin[0].equalsIgnoreCase("true")) {
                  sCanAdmin = "OnAnyOrg";
                } else if ((tTabAdmin[1].equalsIgnoreCase("true")) && (sOrg.equals(tOrg[k]))) {
                  sCanAdmin = "OnSingleOrg";
                }
                tLoopMap.put(tRole[k], "true");
              }
              k++;
            }
            return sCanAdmin;
        } /* Fin try */
         catch (MatrixException e) {
          _log.catching(e);
          e.printStackTrace(System.out);
        }
        return "";
    }

    /**
     * Entry taking (strictOrgOwnership, user, project, org); a wrong argument count yields "".
     */
    public String getAuthoringRolesFromCredentials(Context context, String[] args) throws Exception {
        if (args.length != 4) {
            return "";
        }
        return getAuthoringRolesFromCredentials(context, args[0], args[1], args[2], args[3]);
    }

    /**
     * Returns a comma-joined list of the user's roles valid on the given project, each with its
     * ancestors and a restricted-ancestor flag, or "" when none qualify.
     */
    public String getAuthoringRolesFromCredentials(Context context, String sStrictOrgOwnership, String sUser, String sPrj, String sOrg) throws Exception {
        try {
            String sRole = "";
            String sRolesList = "";

            String[] tRole1 = null;
            String[] tPrj1 = null;
            String[] tOrg1 = null;

            String[] tRole2 = null;
            String[] tPrj2 = null;
            String[] tOrg2 = null;

            String[] tTabRole1 = null;
            String[] tTabRole2 = null;

            int iNb = 0;
            int iNb1 = 0;
            int iNb2 = 0;
            int i = 0;

            String sUserRole = MqlUtil.mqlCommand(context, "print person $1 select $2 $3 $4 dump $5", new String[] { sUser, "assignment[ctx::*].role", "assignment[ctx::*].project", "assignment[ctx::*].org", "," }).trim();
            tTabRole1 = sUserRole.split(",");
            iNb1 = tTabRole1.length / 3;
            tRole1 = new String[iNb1];
            tPrj1 = new String[iNb1];
            tOrg1 = new String[iNb1];

            for (i = 0; i < iNb1; i++) {
              tRole1[i] = tTabRole1[i].trim();
              tPrj1[i] = tTabRole1[(i + iNb1)].trim();
              tOrg1[i] = tTabRole1[(i + iNb1 * 2)].trim();
            }

            String sUserAssignRolesRole = MqlUtil.mqlCommand(context, "print person $1 select $2 $3 $4 dump $5", new String[] { sUser, "assignment.roleassignment.role", "assignment.roleassignment.project", "assignment.roleassignment.org", "," }).trim();
            tTabRole2 = sUserAssignRolesRole.split(",");
            iNb2 = tTabRole2.length / 3;
            tRole2 = new String[iNb2];
            tPrj2 = new String[iNb2];
            tOrg2 = new String[iNb2];

            for (i = 0; i < iNb2; i++) {
              tRole2[i] = tTabRole2[i].trim();
              tPrj2[i] = tTabRole2[(i + iNb2)].trim();
              tOrg2[i] = tTabRole2[(i + iNb2 * 2)].trim();
            }

            String[] tRole = new String[iNb1 + iNb2];
            System.arraycopy(tRole1, 0, tRole, 0, iNb1);
            System.arraycopy(tRole2, 0, tRole, iNb1, iNb2);

            String[] tPrj = new String[iNb1 + iNb2];
            System.arraycopy(tPrj1, 0, tPrj, 0, iNb1);
            System.arraycopy(tPrj2, 0, tPrj, iNb1, iNb2);

            String[] tOrg = new String[iNb1 + iNb2];
            System.arraycopy(tOrg1, 0, tOrg, 0, iNb1);
            System.arraycopy(tOrg2, 0, tOrg, iNb1, iNb2);

            iNb = iNb1 + iNb2;

            _log.debug("getAuthoringRolesFromCredentials - Prj - {}", sPrj);
            _log.debug("getAuthoringRolesFromCredentials - Org - {}", sOrg);

            HashMap tLoopMap = new HashMap();

            for (int k = 0; k < iNb; k++) {
              _log.debug("getAuthoringRolesFromCredentials - ALLCrCtxRol[{}] - {}", Integer.valueOf(k), tRole[k]);
              _log.debug("getAuthoringRolesFromCredentials - ALLCrCtxPrj[{}] - {}", Integer.valueOf(k), tPrj[k]);
              _log.debug("getAuthoringRolesFromCredentials - ALLCrCtxOrg[{}] - {}", Integer.valueOf(k), tOrg[k]);

              // In strict mode both project and org must match; in non-strict mode the project
              // alone is enough. Any other value of sStrictOrgOwnership matches nothing.
              if (((("true".equalsIgnoreCase(sStrictOrgOwnership)) && (sPrj.equals(tPrj[k])) && (sOrg.equals(tOrg[k])))
                      || (("false".equalsIgnoreCase(sStrictOrgOwnership)) && (sPrj.equals(tPrj[k]))))
                      && (null == tLoopMap.get(tRole[k]))) {
                sRole = MqlUtil.mqlCommand(context, "print role $1 select $2 $3 dump $4", new String[] { tRole[k], "ancestor", "ancestor[3DSRestricted*]", "," }).trim();

                _log.debug("getAuthoringRolesFromCredentials - ICrAncRoles - {}", sRole);

                // A role with a "FALSE" flag (not restricted) counts on any org of the project; a
                // restricted role counts only when its org matches too.
                if ((!"".equals(sRole))
                        && ((sRole.indexOf("FALSE") != -1) || ((sPrj.equals(tPrj[k])) && (sOrg.equals(tOrg[k]))))) {
                  if (!"".equals(sRolesList)) {
                    sRolesList = sRolesList + "," + sRole;
                  } else {
                    sRolesList = sRole;
                  }
                }

                // Marked as seen whether or not it was added, so duplicate assignments of a role
                // are skipped.
                tLoopMap.put(tRole[k], "true");
              }
            }

            _log.debug("getAuthoringRolesFromCredentials - RolesList - {}", sRolesList);

            return sRolesList.trim();
        } catch (MatrixException e) {
            _log.catching(e);
            e.printStackTrace(System.out);
        }
        return "";
    }

    /**
     * Without sRoles, access is decided by the object's policy granting create or all to the
     * user's roles; with sRoles, the user needs at least one of those roles among their authoring
     * roles.
     */
    public boolean UserHasAuthoringCredentials(Context context, String sObjId, String sUser, String sPrj, String sOrg, String sRoles, String sStrictOrgOwnership) throws Exception {

        try {
            String sExpression = "";
            boolean bFound = false;
            if ("".equals(sRoles)) {
              /* ---------------------------------------------------------------------------------
                 Build getAuthoringRolesFromCredentials
                 --------------------------------------------------------------------------------- */
              String sUserRolesList = getAuthoringRolesFromCredentials(context, sStrictOrgOwnership, sUser, sPrj, sOrg);

              if ("".equals(sUserRolesList)) {
                return false;
              }
              String[] verif1 = sUserRolesList.split(",");
              // Duplicates appear because each role output repeats shared ancestors; distinct()
              // shortens the role list put into the expression.
              String[] verif = (String[])Arrays.stream(verif1).distinct().toArray(size -> new String[size]);

              String sUserProcessedRolesList = verif[0];
              for (int i = 1; i < verif.length; i++) {
                sUserProcessedRolesList = sUserProcessedRolesList + "," + verif[i];
              }

              // The expression is evaluated on the object itself, so its current policy and states
              // decide whether any of these roles may create.
              sExpression = MqlUtil.mqlCommand(context, false, false, "eval expression $1 on bus $2 dump", true, new String[] { "policy.state.user[" + sUserProcessedRolesList + "].access ~~ *create* || policy.state.user[" + sUserProcessedRolesList + "].access ~~ *all*", sObjId }).trim();

              if ("true".equalsIgnoreCase(sExpression)) {
                return true;
              }
              return false;
            }

            String sUserRolesList = getAuthoringRolesFromCredentials(context, sStrictOrgOwnership, sUser, sPrj, sOrg);
            if ("".equals(sUserRolesList)) {
              return false;
            }
            String[] verif1 = sUserRolesList.split(",");
            String[] verif = (String[])Arrays.stream(verif1).distinct().toArray(size -> new String[size]);
            // Names are compared exactly, with no trimming, against the de-duplicated authoring
            // roles.
            String[] tRoles = sRoles.split(",");
            for (int i = 0; (i < tRoles.length) && (!bFound); i++) {
              if (Arrays.asList(verif).contains(tRoles[i])) bFound = true;
            }

            return bFound;
        } catch (MatrixException e) {
            _log.catching(e);
            e.printStackTrace(System.out);
        }
        return false;
    }

    /**
     * String wrapper returning "true" or "false"; a wrong argument count returns "false".
     */
    public String UserCanChangePOVDimension(Context context, String[] args) throws Exception {
        if (args.length != 5) {
            return "false";
        }
        if (UserCanChangePOVDimension(context, args[0], args[1], args[2], args[3], args[4]))
            return "true";
        else
            return "false";
    }
}
