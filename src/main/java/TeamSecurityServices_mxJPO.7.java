import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TeamSecurityServices_mxJPO {

	private static final XLogger _log = XLoggerFactory.getXLogger(TeamSecurityServices_mxJPO.class.getName());
	/**
	 * One shared array is returned for all four error slots, so a caller writing into one slot
	 * changes all four.
	 */
	private static final String[] _empty_arr = {""};

	/**
	* Checks, before a new POV has been chosen, whether the context user may change the Project, Organization
	* and Responsible POV of each object.
	* Input : context
	*		  objectIds : Array of Object ids
	* Output: ArrayList of String[] = [POV1_checks_status, POV2_checks_status, POV3_checks_status, Validation_Messages]
	* Note  : The returned values are related to the row index: String[0]='OK', String[1]='KO',...
	*		  The returned POV status 'OK':ok, 'KO':Prevent Valid button
	*		  On error, each of the four arrays holds a single empty string.
	*/
	public ArrayList<String[]> canUserChangePOV_ChecksBeforeUserChoice_New (Context context, String[] objectIds) throws Exception
	{
		// Any exception in this block yields the four single-empty-string arrays, not a thrown
		// error.
		try{						
			ArrayList<String[]> result = new ArrayList<String[]>();

			String[] POV1status = new String[objectIds.length]; // Project POV
			String[] POV2status = new String[objectIds.length]; // Organization POV
			String[] POV3status = new String[objectIds.length]; // Responsible POV
			String[] errorStatus = new String[objectIds.length]; // Error message when the selection of POV has to be prevented
					
			String project = "";
			String organization = "";
			String branchPolicy = "";
			String owner = "";
			
			String EXEC_MQL_STATEMENT =  "print expression $1 select $2 dump";
			String EXPRESSION_SYNTAX = "value";

			final String ROLE_ADMINISTRATOR_WITHOUT_BU = PropertyUtil.getSchemaProperty(context, "role_VPLMAdmin");
			final String ownerRole = PropertyUtil.getSchemaProperty(context, "role_VPLMProjectAdministrator");
			final String restrictedOwnerRole = PropertyUtil.getSchemaProperty(context, "role_3DSRestrictedOwner");
			
			String ctxRole = context.getRole();
			
			if (null==ctxRole || "".equals(ctxRole))
			{
				throw new MatrixException("Internal ERROR: No security context found");
			}
			if (null==ROLE_ADMINISTRATOR_WITHOUT_BU || "".equals(ROLE_ADMINISTRATOR_WITHOUT_BU))
			{
				throw new MatrixException("Internal ERROR: No Administrator role defined");
			}
			if (null==ownerRole || "".equals(ownerRole))
			{
				throw new MatrixException("Internal ERROR: No Owner role defined");
			}
			if (null==restrictedOwnerRole || "".equals(restrictedOwnerRole))
			{
				throw new MatrixException("Internal ERROR: No Restricted Owner role defined");
			}
			
			boolean isOwnerish = false;
			// Role matching is by substring, so any context role whose name contains the owner or
			// restricted owner role name counts as owner-like.
			if ( (ctxRole.indexOf(ownerRole)!=-1 && !"".equals(ownerRole)) || (ctxRole.indexOf(restrictedOwnerRole)!=-1 && !"".equals(restrictedOwnerRole)) )
			{
				isOwnerish = true;
			}
			
			// The Administrator role sets every object to OK on all three POVs without querying
			// the objects at all.
			if (ctxRole.indexOf(ROLE_ADMINISTRATOR_WITHOUT_BU)!=-1 && !"".equals(ROLE_ADMINISTRATOR_WITHOUT_BU)) // one of the context role is Administrator WO BU
			{
				// Only this branch fills every index up front; the other branch fills an index
				// only for each object the query returns.
				for (int i=0; i < objectIds.length ; i++)
				{
					POV1status[i] = "OK";
					POV2status[i] = "OK";
					POV3status[i] = "OK";					
					errorStatus[i] = "";
				}
			}
			else
			{
				final String projectPOV_Expr_Name = PropertyUtil.getSchemaProperty(context, "expression_AuthorizedRolesChangingProject");
				String changePOVProjectRoles = "";
				String changePOVOrganizationRoles = "";
				String changePOVResponsibleRoles = "";
				String contextProject = "";
				String contextOrganization = "";
				String contextRole = "";
				String ctxRoleAncestors = "";

				// The expression value is a comma-separated list of symbolic role names. Each one
				// is resolved through the schema properties and joined back with commas, so the
				// substring checks below compare against real role names.
				String tmp = MqlUtil.mqlCommand(context, EXEC_MQL_STATEMENT , new String [] {projectPOV_Expr_Name , EXPRESSION_SYNTAX});
				
				String[] tmp_path = tmp.trim().split(",");
				for (int i = 0; i < tmp_path.length; i++)
				{
					String tmp_name = PropertyUtil.getSchemaProperty(context, tmp_path[i]);
					if (i==0)
					{
						changePOVProjectRoles = tmp_name;
					}
					else
					{
						changePOVProjectRoles += "," + tmp_name;
					}
				}
						
				final String organizationPOV_Expr_Name = PropertyUtil.getSchemaProperty(context, "expression_AuthorizedRolesChangingOrganization");
				tmp = MqlUtil.mqlCommand(context, EXEC_MQL_STATEMENT , new String [] {organizationPOV_Expr_Name , EXPRESSION_SYNTAX});
				tmp_path = tmp.trim().split(",");
				for (int i = 0; i < tmp_path.length; i++)
				{
					String tmp_name = PropertyUtil.getSchemaProperty(context, tmp_path[i]);
					if (i==0)
					{
						changePOVOrganizationRoles = tmp_name;
					}
					else
					{
						changePOVOrganizationRoles += "," + tmp_name;
					}
				}
						
				final String responsiblePOV_Expr_Name = PropertyUtil.getSchemaProperty(context, "expression_AuthorizedRolesChangingResponsible");
				tmp = MqlUtil.mqlCommand(context, EXEC_MQL_STATEMENT , new String [] {responsiblePOV_Expr_Name , EXPRESSION_SYNTAX});
				tmp_path = tmp.trim().split(",");
				for (int i = 0; i < tmp_path.length; i++)
				{
					String tmp_name = PropertyUtil.getSchemaProperty(context, tmp_path[i]);
					if (i==0)
					{
						changePOVResponsibleRoles = tmp_name;
					}
					else
					{
						changePOVResponsibleRoles += "," + tmp_name;
					}
				}

				// Verify that the transfer owner is done within access
				final String transferResponsibleExpr_Name = PropertyUtil.getSchemaProperty(context, "expression_RestrictTransferToResponsible");
				// Compared later with "true", ignoring case; any other value turns the transfer
				// restriction off.
				String transferRestriction = MqlUtil.mqlCommand(context, EXEC_MQL_STATEMENT , new String [] {transferResponsibleExpr_Name , EXPRESSION_SYNTAX}).trim();
			
				final String MA_ABILITY_Expr_Name = PropertyUtil.getSchemaProperty(context, "expression_MultiContextualAuthoringAbility");
				String MAAbility = MqlUtil.mqlCommand(context, EXEC_MQL_STATEMENT , new String [] {MA_ABILITY_Expr_Name , EXPRESSION_SYNTAX}).trim();
				
				// Get the role, organization and project of the context and the ancestors of the context role
				if ("false".equalsIgnoreCase(MAAbility))
				{
					// The dump separator is ",", so the output splits into exactly role,
					// organization and project in select order. A comma inside any of those values
					// would shift the fields.
					String tmp1 = MqlUtil.mqlCommand(context, "print context select $1 $2 $3 dump $4" , new String [] {"role.role", "role.org", "role.project",","}).trim();
					String[] tmp3 = tmp1.split(",");
					contextRole = tmp3[0];
					contextOrganization = tmp3[1];
					contextProject = tmp3[2];
					ctxRoleAncestors = MqlUtil.mqlCommand(context, "print context select $1 dump $2" , new String [] {"role.role.ancestor",","}).trim();
				}
				
				String strUser = context.getUser();
				if (null==strUser || "".equals(strUser))
				{
					throw new MatrixException("Internal ERROR: No user found");
				}
				
				boolean roleFound1 = false;
				boolean roleFound2 = false;
				boolean roleFound3 = false;
				
				HashMap<String,String> hmProjectRoleAdmin = new HashMap<String,String>();
				HashMap<String,String> hmProjectRoleOrgAdmin = new HashMap<String,String>();
				HashMap<String,HashMap<String,String>> hmPolicyAuthoringRoles = new HashMap<String,HashMap<String,String>>();
				HashMap<String,HashMap<String,String>> hmAuthoringRolesCreateCtx = new HashMap<String,HashMap<String,String>>();

				HashMap<String,String> hmPolicyRoleLevel = new HashMap<String,String>();
				
				StringList busSelects = new StringList();
				
				busSelects.add("exists");
				busSelects.add("reserved");
				busSelects.add("reservedby");
				busSelects.add("branch.owner");
				busSelects.add("branch.organization");
				busSelects.add("branch.project");
				busSelects.add("branch.policy");
				busSelects.add("owner");
				busSelects.add("organization");
				busSelects.add("project");
				busSelects.add("policy");
				
				// One index serves the status arrays and objectIds together. Results are assumed
				// to come back in the same order as the ids, and every path through the loop must
				// increment it exactly once.
				int id_index = 0;
				QueryIterator itr = null;
				String sExists = "";
				String sReserved = "";
				String sReservedBy = "";
				
				// The iterator is closed in the finally block even when an object check throws.
				try {
					itr = QueryParams.getParams()
										.setIds(objectIds)
										.setSelectStatements(busSelects)
										.exec(context);
					
					while (itr.hasNext()) {
						BusinessObjectWithSelect busO 	= itr.next(); 
						
						sExists = busO.getSelectData("exists");
						sReserved 	 = busO.getSelectData("reserved");
						sReservedBy  = busO.getSelectData("reservedby");					
						owner    = busO.getSelectData("branch.owner");
						organization     = busO.getSelectData("branch.organization");
						project    = busO.getSelectData("branch.project");
						branchPolicy     = busO.getSelectData("branch.policy");
							
						// A missing or deleted object is rejected on all three POVs, and later
						// checks are skipped for it.
						if ("FALSE".equals(sExists)) {
							POV1status[id_index] = "KO";
							POV2status[id_index] = "KO";
							POV3status[id_index] = "KO";
							errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.NotFoundOrDeletedContent");
							id_index++; continue;							
						}
						
						// An empty branch project means no branch data, so all four values come
						// from the object itself, which keeps owner, organization, project and
						// policy consistent.
						if ( project.length() == 0 ) { // The branch info could be empty
							owner		 = busO.getSelectData("owner");
							organization = busO.getSelectData("organization");
							project 	 = busO.getSelectData("project");
							branchPolicy = busO.getSelectData("policy");
						}						
						
						// The strict-ownership flag is looked up once per policy for the whole
						// call.
						String ownerWiseContextualPolicy = hmPolicyRoleLevel.get(branchPolicy);
						if (null == ownerWiseContextualPolicy) {
							ownerWiseContextualPolicy = getStrictOrgOwnershipValueFromPolicy(context, branchPolicy); // true if ownershipCS is defined on the policy
							hmPolicyRoleLevel.put(branchPolicy,ownerWiseContextualPolicy);
						}
						
						// "Admin" means the user can administrate the project of the object
						boolean isAdmin = false;
						// The cache is keyed by project only. The stored value is the admin level
						// returned by UserCanAdministratePrj, with "" meaning not admin. Only the
						// first object seen for a project triggers the service call.
						String orgLevel = hmProjectRoleAdmin.get(project);
						if (null==orgLevel)
						{
							String adminDone = "";
							if (isOwnerish)
							{
								adminDone = UserCanAdministratePrj(context, strUser, project, organization);
							}
							if (!"".equals(adminDone))
							{
								isAdmin = true;
							}
							hmProjectRoleAdmin.put(project, adminDone);
						}
						else
						{
							// "OnAnyCS" and "OnAnyOrg" grant admin for every organization of the
							// project. "OnSingleOrg" needs a second check per project and
							// organization pair.
							if ("OnAnyCS".equals(orgLevel) || "OnAnyOrg".equals(orgLevel))
							{
								isAdmin = true;
							}
							else if ("OnSingleOrg".equals(orgLevel))
							{
								// The key is plain concatenation. For example, project "P1" with
								// organization "Org" gives "P1Org".
								orgLevel = hmProjectRoleOrgAdmin.get(project+organization);
								if (null==orgLevel)
								{
									String adminDone = "";
									// Users who are not owner-like never call the service, and
									// their cached "" means not admin.
									if (isOwnerish)
									{
										adminDone = UserCanAdministratePrj(context, strUser, project, organization);
									}
									if (!"".equals(adminDone))
									{
										isAdmin = true;
									}
									hmProjectRoleOrgAdmin.put(project+organization, adminDone);
								}
								else
								{
									if (!"".equals(orgLevel))
									{
										isAdmin = true;
									}
								}
							}
						}
						
						// Authoring roles are cached by project plus policy, then by organization.
						// A miss at either level recomputes them.
						String policyUserRole = hmPolicyAuthoringRoles.get(project+branchPolicy) != null ? hmPolicyAuthoringRoles.get(project+branchPolicy).get(organization) : null;
						if (null==hmPolicyAuthoringRoles.get(project+branchPolicy) || null==policyUserRole) 
						{
							String roles = "";

							if ("false".equalsIgnoreCase(MAAbility))
							{
								if (project.equals(contextProject) && 
										(("true".equalsIgnoreCase(ownerWiseContextualPolicy) && organization.equals(contextOrganization)) || "false".equalsIgnoreCase(ownerWiseContextualPolicy))
									)  // owner contextual but constant ctx organization and workspace context
								{
									// The context role ancestors are reused only when the object's
									// project matches the context project. On a strict-ownership
									// policy the organization must match too; otherwise the user
									// gets no roles.
									roles = ctxRoleAncestors; //It's not necessary to call the service
								}
								else
								{
									roles = "";
								}
							}
							else
							{
								roles = getAuthoringRolesFromCredentials (context, ownerWiseContextualPolicy, strUser, project, organization);
							}
							if (!"".equals(roles))
							{
								// Duplicate roles are removed in their first-seen order. For
								// example, "A,B,A" becomes "A,B". The result is used as a cache
								// key below, so the same role set always yields the same key.
								roles = String.join(",",Arrays.stream(roles.split(","))
								.distinct()
								.toArray(String[]::new));
								policyUserRole = roles.split(",")[0];
								
								for (int r=1;r<roles.split(",").length;r++)
								{
									policyUserRole += "," + roles.split(",")[r];
								}
							}
							else
							{
								policyUserRole = "";
							}
							if (null!=hmPolicyAuthoringRoles.get(project+branchPolicy))
							{
								hmPolicyAuthoringRoles.get(project+branchPolicy).put(organization, policyUserRole);
							}
							else
							{
								HashMap<String,String> tmpHashMap = new HashMap<String,String>();
								tmpHashMap.put(organization, policyUserRole);
								hmPolicyAuthoringRoles.put(project+branchPolicy,tmpHashMap);
							}						
						}
											
						// Evaluate the create access only when the user has authoring roles
						boolean isCreateCtr = false;
						// An empty role list never counts as create access. The access check
						// result is cached per role list and policy.
						if (!"".equals(policyUserRole))
						{
							String canCreate = "";
							HashMap<String,String> tmpHashMapCtr = hmAuthoringRolesCreateCtx.get(policyUserRole);
							if (null!=tmpHashMapCtr)
							{
								canCreate = tmpHashMapCtr.get(branchPolicy);
							}
											
							if (null==tmpHashMapCtr || null==canCreate)
							{
								// The first object id seen for a role list and policy stands for
								// every later object with the same pair.
								canCreate = canCreateFromAccessRoles(context, objectIds[id_index], branchPolicy, policyUserRole);
								if (null==tmpHashMapCtr)
								{						
									tmpHashMapCtr = new HashMap<String,String>();
									tmpHashMapCtr.put(branchPolicy, canCreate);
									hmAuthoringRolesCreateCtx.put(policyUserRole,tmpHashMapCtr);
								}
								else
								{							
									tmpHashMapCtr.put(branchPolicy, canCreate);
								}							
							}
							if ("true".equalsIgnoreCase(canCreate))
							{
								isCreateCtr = true;
							}
						}
						
						// Verify that the transfer owner is done within access
						if ("true".equalsIgnoreCase(transferRestriction) && isCreateCtr && !strUser.equalsIgnoreCase(owner) && !isAdmin )
						{
							POV1status[id_index] = "KO";
							POV2status[id_index] = "KO";
							POV3status[id_index] = "KO";
							errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.RestrictedToPersonResponsibleFor");
							id_index++; continue;
						}
						
						//Reserved Object
						if ("true".equalsIgnoreCase(sReserved) && isCreateCtr && !strUser.equals(sReservedBy) && !isAdmin)
						{
							POV1status[id_index] = "KO";
							POV2status[id_index] = "KO";
							POV3status[id_index] = "KO";
							errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.ReservedObject");
							id_index++; continue;
						}
						
						if (!isAdmin && !isCreateCtr)
						{
							POV1status[id_index] = "KO";
							POV2status[id_index] = "KO";
							POV3status[id_index] = "KO";
							errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.NoCreateNeitherAdminPriv");
							id_index++; continue;
						}
						
						// This starts as a one-element array holding "", which the empty-string
						// check in the loop skips.
						String[] policyUserRoles = "".split(",");
						if (isAdmin)
						{
							// Admins are matched through the owner and restricted owner roles
							// instead of their authoring roles.
							policyUserRoles = new String[] {ownerRole,restrictedOwnerRole};
						}
						else
						{
							// The admin and owner role names are stripped from the list. Any
							// entries left empty are skipped below.
							policyUserRoles = policyUserRole.replace(ROLE_ADMINISTRATOR_WITHOUT_BU,"").replace(ownerRole,"").replace(ownerRole,"").split(",");
						}
											
						// Stop looking once every role has been found
						for (int i = 0; i < policyUserRoles.length ; i++)
						{
							if (!roleFound1 || !roleFound2 || !roleFound3)
							{
								if (!"".equals(policyUserRoles[i]))
								{									
									// This is also a substring match against the comma-joined
									// authorized role names.
									if (changePOVProjectRoles.indexOf(policyUserRoles[i])!=-1)
									{
										roleFound1 = true;
									}
									if (changePOVOrganizationRoles.indexOf(policyUserRoles[i])!=-1)
									{
										roleFound2 = true;
									}
									if (changePOVResponsibleRoles.indexOf(policyUserRoles[i])!=-1)
									{
										roleFound3 = true;
									}
								}
							}
						}
											
						// The statuses default to KO, and each POV is flipped to OK only by its
						// own found flag. A single found role clears the message.
						POV1status[id_index] = "KO";
						POV2status[id_index] = "KO";
						POV3status[id_index] = "KO";
							
						if (!roleFound1 && !roleFound2 && !roleFound3)
						{
							errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.CannotChangePOV");
						}
						else
						{							
							if (roleFound1)
							{
								errorStatus[id_index] = "";
								POV1status[id_index] = "OK";
							}
							if (roleFound2)
							{
								errorStatus[id_index] = "";
								POV2status[id_index] = "OK";
							}
							if (roleFound3)
							{
								errorStatus[id_index] = "";
								POV3status[id_index] = "OK";
							}
						}						
						id_index++;						
					} // end while
				} finally {
					if (null != itr) {itr.close();}
				}
				
			}
			result.add(POV1status);
			result.add(POV2status);
			result.add(POV3status);
			result.add(errorStatus);
			return result;
		} catch (Exception e)
		{
			// The stack trace goes to standard output as well as the logger.
			_log.catching(e);
			e.printStackTrace(System.out);
			return new ArrayList<String[]> ( Arrays.asList(_empty_arr, _empty_arr, _empty_arr, _empty_arr) );										
		}
	}
	
	// Cache of the BaselineContentCreationRole property value per policy
	private static ConcurrentHashMap<String,String> _CrRolePolicy = null;	
	/**
	 * This returns "true" or "false" as text. If the policy's BaselineContentCreationRole property
	 * lists roles, it tests membership only. Otherwise it evaluates create or all access on the
	 * object's policy states for the given roles.
	 */
	private String canCreateFromAccessRoles(Context context, String oid, String schemaType, String rolesList) {
		String result = "false";
		try {
	        // The cache is static, shared by every instance and never cleared, so a change to a
	        // policy property is not seen until the class is reloaded.
	        if (null == _CrRolePolicy) {
	        	_CrRolePolicy = new ConcurrentHashMap<String,String>();
	        }

			String policyprop = _CrRolePolicy.get(schemaType);
			if (null == policyprop) {
				policyprop = MqlUtil.mqlCommand(context, "print policy $1 select $2 dump", new String [] {schemaType,
				"property[BaselineContentCreationRole].value"}).trim();	
				_CrRolePolicy.put(schemaType, policyprop);			
			}
			
			if (!"".equals(policyprop)) {	
				// Each property entry must equal a whole entry of the comma-separated role list.
				// For example, property "R1,R2" with roles "R3,R2" gives "true".
				List l = Arrays.asList(rolesList.split(","));
				for (final String s : policyprop.split(",")) {
					if (l.contains(s) && "false".equals(result) ) {
						result = "true";
					}
				}
				
			} else  {
				// The role list is inserted into the expression as-is, so its commas separate the
				// users being tested.
				result = MqlUtil.mqlCommand(context, false ,false,"eval expression $1 on bus $2 dump", true, new String [] {"policy.state.user[" + rolesList + "].access ~~ *create* || policy.state.user[" + rolesList + "].access ~~ *all*", oid}).trim();
			}
			
			return result;
		}
		catch(Exception e)
		{
			_log.catching(e);
			e.printStackTrace(System.out);
			// On failure the result is whatever was set before the exception, which is usually
			// "false".
			return result;
		}
		
	}

	/**
	* Checks, after a POV has been specified, whether the context user may change the POV of the objects.
	* Input : context
	*		  args[0] : comma separated Object ids
	*		  args[1] : targetResponsible
	*		  args[2] : targetProject
	*		  args[3] : targetOrg
	* Output: see canUserChangePOV_ChecksWithUserChoice
	*/
	public ArrayList<String[]> canUserChangePOV_ChecksAfterUserChoice( Context context, String[] args) throws Exception
	{
		// args[0] is split on commas. args[1] to args[3] must be present, even as empty strings,
		// or indexing throws.
		return canUserChangePOV_ChecksWithUserChoice (context, args[0].split(","), args[1], args[2], args[3]);
	}	
	
	/**
	* Checks that the user has admin privileges or create access on the target POV of each object,
	* when the expression AuthoringPrivilegesOnTargetOwnership is true.
	* Input : context
	* 		  objectsId : Object ids
	* 		  resp      : target responsible, the object owner when empty
	* 		  project   : target project, the object project when empty
	* 		  org       : target organization, the object organization when empty
	* Output: ArrayList of String[] = [POV_checks_status, Validation_Messages], or null on a MatrixException
	* Note  : The returned values are related to the row index: String[0]='OK', String[1]='KO',...
	*/
	public ArrayList<String[]> canUserChangePOV_ChecksWithUserChoice (Context context, String[] objectsId, String resp, String project, String org ) throws Exception
	{	
		try {	
			String[] POV1status = new String[objectsId.length];		
			String[] errorStatus = new String[objectsId.length];			
			
			String EXEC_MQL_STATEMENT =  "print expression $1 select $2 dump";
			
			final String authoringCheckPOV_Expr_Name = PropertyUtil.getSchemaProperty(context, "expression_AuthoringPrivilegesOnTargetOwnership");	
			String isCheckNeeded = MqlUtil.mqlCommand(context, EXEC_MQL_STATEMENT , new String [] {authoringCheckPOV_Expr_Name , "value"}).trim();
			
			HashMap<String,String> hmAdminOrg = new HashMap<String,String>();
			HashMap<String,String> hmAdminProject = new HashMap<String,String>();
			HashMap<String,String> hmPolicyRoleLevel = new HashMap<String,String>();
			// roles -> policy -> project -> organization -> create access
			HashMap<String,HashMap<String,HashMap<String,HashMap<String,String>>>> hmAuthoringRolesCreateCtx = new HashMap<String,HashMap<String,HashMap<String,HashMap<String,String>>>>();
			
			StringList relSelects = new StringList();
			relSelects.add("branch.owner");
			relSelects.add("branch.organization");
			relSelects.add("branch.project");
			relSelects.add("branch.policy");
			relSelects.add("owner");
			relSelects.add("organization");
			relSelects.add("project");
			relSelects.add("policy");
			
			int id_index = 0;
			QueryIterator itr = null;
			
			try {
				itr = QueryParams.getParams().setIds(objectsId).setSelectStatements(relSelects).exec(context);
				while (itr.hasNext()) {
					String targetResp = resp;
					String targetProject = project;
					String targetOrg = org;
					BusinessObjectWithSelect item = itr.next();
					String branchOwner = item.getSelectData("branch.owner");
					String branchOrganization = item.getSelectData("branch.organization");
					String branchProject = item.getSelectData("branch.project");
					String branchPolicy = item.getSelectData("branch.policy");
				
					if ( branchProject.length() == 0 ) { // The branch info could be empty
						branchOwner = item.getSelectData("owner");
						branchOrganization = item.getSelectData("organization");
						branchProject = item.getSelectData("project");
						branchPolicy = item.getSelectData("policy");
					}
					// The caches below key on the policy resolved from the branch or the object,
					// not on any target value.
					String policy = branchPolicy;
					
					// An empty target value is taken from the object
					if ("".equals(resp) || "".equals(project) || "".equals(org)) {
						if ("".equals(org)) {
							targetOrg = branchOrganization;
						}
						if ("".equals(project)) {
							targetProject = branchProject;
						}
						if ("".equals(resp)) {
							targetResp = branchOwner;
						}
					}
					
					// Each object starts as rejected and becomes OK only by passing the checks, or
					// when the check is switched off.
					POV1status[id_index] = "KO";
					errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.NoPrivOnTargetPOV");
					
					if ("true".equalsIgnoreCase(isCheckNeeded)) {
						boolean hasPrivOnTgtBusPOV = false;
						// Admin rights are checked for the target responsible, not for the context
						// user. The cache is keyed by target project alone, so the first object's
						// responsible and organization decide for later objects in that project.
						String orgLevel = hmAdminProject.get(targetProject);
						if (null == orgLevel) {
							String adminDone = UserCanAdministratePrj(context, targetResp, targetProject, targetOrg);
							if (!"".equals(adminDone)) {
								hasPrivOnTgtBusPOV = true;
							}
							hmAdminProject.put(targetProject, adminDone);
						} else if ("OnAnyCS".equals(orgLevel) || "OnAnyOrg".equals(orgLevel)) {
							hasPrivOnTgtBusPOV = true;
						} else if ("OnSingleOrg".equals(orgLevel)) {
							String orgKey = targetProject + targetOrg;
							String orgAdmin = hmAdminOrg.get(orgKey);
							if (null == orgAdmin) {
								String adminDone = UserCanAdministratePrj(context, targetResp, targetProject, targetOrg);
								if (!"".equals(adminDone)) {
									hasPrivOnTgtBusPOV = true;
								}
								hmAdminOrg.put(orgKey, adminDone);
							} else if (!"".equals(orgAdmin)) {
								hasPrivOnTgtBusPOV = true;
							}
						}
						
						boolean isCreateCtr = false;
						if (!hasPrivOnTgtBusPOV) {
							String policOrgOwnerShipCS = hmPolicyRoleLevel.get(policy);
							if (null == policOrgOwnerShipCS) 
							{
								policOrgOwnerShipCS = getStrictOrgOwnershipValueFromPolicy(context, policy); //true if ownershipCS is defined on the policy
								hmPolicyRoleLevel.put(policy,policOrgOwnerShipCS);
							}
							
							String policyUserRole = getAuthoringRolesFromCredentials ( context, policOrgOwnerShipCS, targetResp, targetProject, targetOrg);
							// An empty role list is replaced by the literal "empty". The split
							// then yields one non-empty key for the cache and the access check.
							if ("".equals(policyUserRole)) {
								policyUserRole = "empty";
							}
							String[] distinctRoles = Arrays.stream(policyUserRole.split(",")).distinct().toArray(String[]::new);
							String userAuthoringRole = distinctRoles[0];
							for (int r=1;r<distinctRoles.length;r++)
							{
								userAuthoringRole += "," + distinctRoles[r];
							}
							
							String canCreate = "";
							HashMap<String,String> hmOrgCreate = null;
							HashMap<String,HashMap<String,String>> hmProjectCreate = null;
							HashMap<String,HashMap<String,HashMap<String,String>>> hmPolicyCreate = hmAuthoringRolesCreateCtx.get(userAuthoringRole);
							if (null != hmPolicyCreate) {
								hmProjectCreate = hmPolicyCreate.get(policy);
								if (null != hmProjectCreate) {
									hmOrgCreate = hmProjectCreate.get(targetProject);
									if (null != hmOrgCreate) {
										canCreate = hmOrgCreate.get(targetOrg);
									}
								}
							}
							
							// A miss at any level of roles, policy, project or organization
							// recomputes the access and rebuilds only the missing maps.
							if (null == hmPolicyCreate || null == hmProjectCreate || null == hmOrgCreate || null == canCreate)
							{
								// The first object for a given role, policy, project and
								// organization combination stands for every later match.
								canCreate = canCreateFromAccessRoles(context, objectsId[id_index], policy, userAuthoringRole);
								if (null == hmOrgCreate) {
									hmOrgCreate = new HashMap<String,String>();
								}
								hmOrgCreate.put(targetOrg, canCreate);
								if (null == hmProjectCreate) {
									hmProjectCreate = new HashMap<String,HashMap<String,String>>();
								}
								hmProjectCreate.put(targetProject, hmOrgCreate);
								if (null == hmPolicyCreate) {
									hmPolicyCreate = new HashMap<String,HashMap<String,HashMap<String,String>>>();
								}
								hmPolicyCreate.put(policy, hmProjectCreate);
								hmAuthoringRolesCreateCtx.put(userAuthoringRole, hmPolicyCreate);
							}
							if ("true".equalsIgnoreCase(canCreate))
							{
								isCreateCtr = true;
							}
						}
						
						if (hasPrivOnTgtBusPOV || isCreateCtr) {
							POV1status[id_index] = "OK";
							errorStatus[id_index] = "";
						}
					} else {
						POV1status[id_index] = "OK";
						errorStatus[id_index] = "";
					}
					id_index++;
				} // end while
			} finally {
				if (null != itr) itr.close();
			}
							
			ArrayList<String[]> result = new ArrayList<String[]>();	
			result.add(POV1status);
			result.add(errorStatus);
			return result;
		}
		catch (MatrixException e)
		{
			_log.catching(e);
			e.printStackTrace(System.out);
			// Only a MatrixException gives null; other exceptions propagate to the caller.
			return null;
		}
	}

}
