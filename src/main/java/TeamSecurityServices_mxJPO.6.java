import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TeamSecurityServices_mxJPO {

	private static final XLogger _log = XLoggerFactory.getXLogger("TeamSecurityServices_mxJPO");
	private static final String[] _empty_arr = {""};

	/**
	 * Returns a one-element list whose array holds the organization names the objects may move to.
	 * args are the comma-separated object ids, the organization filter key, the user scope and the
	 * project scope, plus an optional QryOnTitle. Any failure or wildcard input yields an array
	 * with one empty string.
	 */
	public ArrayList<String[]> canUserChangePOV_ChecksWithUserQueryOnOrganization (Context context, String[] args) throws Exception {
		ArrayList<String[]> returnList = new ArrayList<String[]>();
		try {

			String[] objLst = args[0].split(","); // object(s) Ids
			String ORGkey = args[1].trim(); // organization key
			String ChosenUSER = args[2].trim(); // user scope (aka owner)
			String ChosenCS = args[3].trim(); // project scope

			String WhereQryAttr = "";
			String ORGQryAttr_Q_LOCATION = "assignment[ctx::*].org";
			String ORGQryAttr_S_ADMIN ="assignment.roleassignment.org";
			_log.debug("ChecksWithUserQueryOnOrganization - ObjLst      ({})", args[0]);
			_log.debug("ChecksWithUserQueryOnOrganization - ORGKey      ({})", args[1]);
			_log.debug("ChecksWithUserQueryOnOrganization - ChoosenUSER ({})", args[2]);
			_log.debug("ChecksWithUserQueryOnOrganization - ChoosenCS   ({})", args[3]);

			// command lines do no accept "*" => this is a "select all"
			if( "".equals(ORGkey) || ORGkey.indexOf("*")!=-1 || ChosenUSER.indexOf("*")!=-1 || ChosenCS.indexOf("*")!=-1 ) {
				returnList.add(_empty_arr);
				return returnList;
			}

			// Title mode is enabled only by a fifth argument equal to QryOnTitle, ignoring case.
			// Any other value keeps name mode.
			if( args.length==5 && "QryOnTitle".equalsIgnoreCase(args[4]) )
				WhereQryAttr = args[4];
			_log.debug("ChecksWithUserQueryOnOrganization - WhereQryAttr ({})", WhereQryAttr);

			HashSet<String> setOrg = null;
			String dbRoleAdmin        = PropertyUtil.getSchemaProperty(context, "role_VPLMAdmin");
			String dbRolePrjAdmin     = PropertyUtil.getSchemaProperty(context, "role_VPLMProjectAdministrator");
			String dbRoleRestPrjAdmin = PropertyUtil.getSchemaProperty(context, "role_3DSRestrictedOwner");
			String role = context.getRole();
			// Each of these checks fails the call through the catch block below. The caller then
			// receives the single empty entry, not an exception.
			if (null == role || "".equals(role)) {
				throw new MatrixException("Internal ERROR: No security context found");
			}
			if (null == dbRoleAdmin || "".equals(dbRoleAdmin)) {
				throw new MatrixException("Internal ERROR: No Administrator role defined");
			}
			if (null == dbRolePrjAdmin || "".equals(dbRolePrjAdmin)) {
				throw new MatrixException("Internal ERROR: No Owner role defined");
			}
			if (null == dbRoleRestPrjAdmin || "".equals(dbRoleRestPrjAdmin)) {
				throw new MatrixException("Internal ERROR: No Restricted Owner role defined");
			}
			_log.debug("ChecksWithUserQueryOnOrganization - role               ({})", role);
			_log.debug("ChecksWithUserQueryOnOrganization - dbRoleAdmin        ({})", dbRoleAdmin);
			_log.debug("ChecksWithUserQueryOnOrganization - dbRolePrjAdmin     ({})", dbRolePrjAdmin);
			_log.debug("ChecksWithUserQueryOnOrganization - dbRoleRestPrjAdmin ({})", dbRoleRestPrjAdmin);

			// ==========================================================
			if ( role.indexOf(dbRoleAdmin)!=-1 && !"".equals(dbRoleAdmin) ) {

				if ( null == setOrg )
					setOrg = new HashSet<String>(); // setOrg to return is empty

				// Get the list of all ORG + parameter
				String cmd = "temp query bus $1 $2 $3 select $4 dump $5";
				String[] cmdArgs = new String[] { "Organization", "*", "*", "attribute[Title].value", "|" };
				String out = MqlUtil.mqlCommand(context, cmd, cmdArgs);
				// One dump line per organization, in the form Organization|Name|Rev|Title.
				String[] tmpM = out.split("\\n");
				List<String> listOrg = new ArrayList<String>(
						Arrays.asList(Arrays.stream(tmpM).toArray(String[]::new)));
				_log.debug("canUserChangePOV_ChecksWithUserQueryOnOrganization - List of Org:\n{}", listOrg);
				// -----------------------------------------------------------------------------------------
				// return ORG list sub-group depending of the ORGkey => which represents filter key
				// -----------------------------------------------------------------------------------------

				// keep the ORG names whose name (or title) contains the ORGkey
				for (String t : listOrg) {
					// extract head of lines
					String[] tmpFilterOrg = t.split("\\|");
					// The compared text defaults to the name, and is replaced by field 3 (the
					// title) only in title mode when the dump line has all four fields.
					String tmpOrgName = tmpFilterOrg[1];
					String tmpOrgTitle = tmpFilterOrg[1];
					if (tmpFilterOrg.length == 4 && "QryOnTitle".equalsIgnoreCase(WhereQryAttr))
						tmpOrgTitle = tmpFilterOrg[3];
					if ( tmpOrgTitle.toLowerCase().contains(ORGkey.toLowerCase()) )
						setOrg.add(tmpOrgName);

				}
				_log.debug("canUserChangePOV_ChecksWithUserQueryOnOrganization - List of filtered setOrg:\n{}", setOrg);
				// -----------------------------------------------------------------------------------------
				// -----------------------------------------------------------------------------------------
			// ==========================================================
			} else {
				String logged_in_User = context.getUser();
				if (null == logged_in_User || "".equals(logged_in_User)) {
					throw new MatrixException("Internal ERROR: No user found");
				}
				_log.debug("ChecksWithUserQueryOnOrganization - User ({})", logged_in_User);
				String qryUser = logged_in_User;
				if( !"".equals(ChosenUSER) )
					qryUser = ChosenUSER;
				_log.debug("ChecksWithUserQueryOnOrganization - QryUser ({})", qryUser);

				List<String> listOrg = null;
				// return ORG list of the queried user
				String cmd = "print person $1 select $2 $3 dump $4";
				String[] cmdArgs = new String[] { qryUser, ORGQryAttr_Q_LOCATION, ORGQryAttr_S_ADMIN, "|" };
				String out = MqlUtil.mqlCommand(context, cmd, cmdArgs).trim();
				_log.debug("ChecksWithUserQueryOnOrganization - InitListOfORG ({})", out);

				// The user may belong to several ORG and assignments
				if ("".equals(out) || ( !"".equals(out) && !"QryOnTitle".equalsIgnoreCase(WhereQryAttr)) ) {
					// If the query Condition is not on the Title attribute of the ORG
					listOrg = new ArrayList<String>( Arrays.asList(Arrays.stream(out.split("\\|")).distinct().toArray(String[]::new)) );
				// If the query Condition is on the Title attribute of the ORG
				} else {
					//handle: ListOfORG occ. > 1 and => so extract unique elements then convert to String
					String ListOfUniqueORGname = String.join( ",",
											new ArrayList( Arrays.asList(Arrays.stream(out.split("\\|")).distinct().toArray(String[]::new)) )
											);
					_log.debug("ChecksWithUserQueryOnOrganization - ListOfUniqueORGname ({})", ListOfUniqueORGname);
					// Get the list of all the ORG title of the ORGArr list
					cmd = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
					// The distinct organization names are embedded in a matchlist with a comma as
					// the separator.
					cmdArgs = new String[] { "Organization", "*", "*", "name matchlist const '"+ListOfUniqueORGname+"' ','", "attribute[Title].value", "|" };
					out = MqlUtil.mqlCommand(context, cmd, cmdArgs);

					String[] ORGArrTitle = out.split("\\n");
					_log.debug("ChecksWithUserQueryOnOrganization - ORGArrTitle from qry ({})", String.join(",", ORGArrTitle ));
					// now extract the only title for each ORG
					for (int kk = 0; kk < ORGArrTitle.length ; kk++) {
						String[] tmpOrgTitle = ORGArrTitle[kk].split("\\|");
						// Lines without exactly four fields, for example an empty title, keep the
						// whole raw line as their entry.
						if (tmpOrgTitle.length == 4) // [Organization|<NAME>|<REV>|<TITLE>]
							ORGArrTitle[kk] = tmpOrgTitle[3];
					}
					_log.debug("ChecksWithUserQueryOnOrganization - Extracted ORGArrTitle ({})", String.join(",", ORGArrTitle ));

					listOrg = new ArrayList<String>(
							Arrays.asList(Arrays.stream(ORGArrTitle).distinct().toArray(String[]::new)) );
				}
				
				// -----------------------------------------------------------------------------
				// filter the ORGlist against the ORGkey => which represents the filter value
				listOrg.removeIf( t -> !t.toLowerCase().contains(ORGkey.toLowerCase()));// => list of unique names
				String ListOfUniqueORG = String.join(",",listOrg);
				_log.debug("ChecksWithUserQueryOnOrganization - ListOfUniqueORG of Names ({})", ListOfUniqueORG);

				// Get the names of the resulting Organization list from their titles
				if ( !"".equals(ListOfUniqueORG) && "QryOnTitle".equalsIgnoreCase(WhereQryAttr) ) {
					cmd = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
					cmdArgs = new String[] { "Organization", "*", "*", "attribute[Title].value matchlist const '"+ListOfUniqueORG+"' ','", "name", "|" };
					out = MqlUtil.mqlCommand(context, cmd, cmdArgs);

					String[] ORGArr = out.split("\\n");
					_log.debug("ChecksWithUserQueryOnOrganization - uniqueORGArr ({})", String.join(",", ORGArr));
					// now extract the only name for each ORG
					for (int kk = 0; kk < ORGArr.length ; kk++) {
						// Dump lines read Organization|Name|Rev|name, so field 3 is the selected
						// name. Lines without a separator are kept as they are.
						if( ORGArr[kk].indexOf("|") != -1 )
							ORGArr[kk] = ORGArr[kk].split("\\|")[3];
					}
					listOrg = new ArrayList<String>(
							Arrays.asList(ORGArr) );
					ListOfUniqueORG = String.join(",",listOrg);
					_log.debug("ChecksWithUserQueryOnOrganization - ListOfUniqueORG of Titles ({})", ListOfUniqueORG);
				}

				// No organization survived the filter, so the result is an empty set.
				if ( "".equals(ListOfUniqueORG) )
					setOrg = new HashSet<String>(listOrg); // => empty but initialized
				// Project administrators keep the whole list
				else if ( (role.indexOf(dbRolePrjAdmin)!=-1 && !"".equals(dbRolePrjAdmin) )
						|| (role.indexOf(dbRoleRestPrjAdmin)!=-1 && !"".equals(dbRoleRestPrjAdmin) ) ) {
					setOrg = new HashSet<String>(listOrg);
				// Case of User without role "Project Administrator" 
				} else {
					// Generic stuff that need to be moved outside of the loop => avoid multiple calls
					// -----------------------------------------------------------------------------------------------
					cmd = "print expression $1 select $2 dump";
					String ExpNameEntry = "expression_AuthoringPrivilegesOnTargetOwnership";
					String ExpSelValue = "value";
					String ExpName = PropertyUtil.getSchemaProperty(context, ExpNameEntry);
					String ExpVal = MqlUtil.mqlCommand(context, cmd, new String[] { ExpName, ExpSelValue });
					ExpVal = ExpVal.trim();
					// get the ongoing transaction parameters
					TransactionParameters cxTParams = context.getTransactionParams();
					String odtVal = null;
					if ( null != cxTParams ) {
						Map odtMap = cxTParams.getData();
						if ( null != odtMap ) {
							odtVal = (String) odtMap.get("ODT_TeamSecurityServices");
						}
					}
					// The per-object check runs only when the expression value is "true" and the
					// transaction carries a non-empty ODT_TeamSecurityServices entry. Otherwise
					// every filtered organization is kept.
					if ("true".equalsIgnoreCase(ExpVal)
							&& null != odtVal && !odtVal.isEmpty()) {

						String StrictOrgOwnership;
						String cred_owner;
						String cred_cs;
						int isUserAdmin = 0;

						String roles        = null;
						String acceptRoles;

						String userAdminOnAnyOrg = "OnAnyOrg";
						String userAdminOnSingleOrg = "OnSingleOrg";
						String userAdminOnAnyCS = "OnAnyCS";

						HashMap<String,String> isOwnerAdmin_Hmap = new HashMap<String,String>();
						HashMap<String,String> UserCanAdminPrj_Hmap = new HashMap<String,String>();
						HashMap<String,HashMap<String,String>> HmapZoi = new HashMap<String,HashMap<String,String>>();
						HashMap<String,HashMap<String,String>> Hmap_Creds = new HashMap<String,HashMap<String,String>>();

						HashMap<String,String> lpolicy_Hmap = new HashMap<String,String>();
						setOrg = new HashSet<String>();

						BusinessObjectWithSelect bo;
						QueryIterator QIter = null;
						StringList objSelects = new StringList();
						objSelects.add("branch.owner");
						objSelects.add("branch.project");
						objSelects.add("branch.policy");
						objSelects.add("owner");
						objSelects.add("project");
						objSelects.add("policy");

						int objIdx = 0; // index of the current object in objLst
						int FounOrg = 0;
						try {
							QIter = QueryParams.getParams()
										.setIds(objLst)
										.setSelectStatements(objSelects)
										.exec(context);

						// objIdx tracks the object in objLst, which assumes the iterator returns
						// objects in the same order as the ids passed to setIds.
						while (QIter.hasNext() && FounOrg == 0) {
							cred_owner = (ChosenUSER);
							cred_cs = (ChosenCS);

							bo = (BusinessObjectWithSelect) QIter.next();

							String Prj_cred    = "";
							String StrOwnCreds = "";
							String policyName  = "";

							Prj_cred = bo.getSelectData("branch.owner");
							StrOwnCreds = bo.getSelectData("branch.project");
							policyName  = bo.getSelectData("branch.policy");
							// An empty branch project means there is no branch, so the object's
							// own owner, project and policy are used instead.
							if ( StrOwnCreds.length() == 0) {
								// try on main object in case of Object is Physical
								Prj_cred = bo.getSelectData("owner");
								StrOwnCreds = bo.getSelectData("project");
								policyName  = bo.getSelectData("policy");
							}
							// An explicit user or project scope from the caller overrides the
							// object's own owner or project.
							if ( "".equals(ChosenUSER) )
								cred_owner = Prj_cred;
							if ( "".equals(cred_cs) )
								cred_cs = StrOwnCreds;

							// The policy lookup is cached per policy name, so each policy costs at
							// most one call.
							StrictOrgOwnership = lpolicy_Hmap.get(policyName);
							if ( null == StrictOrgOwnership) {
								StrictOrgOwnership = getStrictOrgOwnershipValueFromPolicy(context, policyName);
								lpolicy_Hmap.put(policyName,StrictOrgOwnership);
							}

							// The candidate list is recomputed for each object from the same
							// string, so it is identical on every pass.
							String[] ArrORG = Arrays.stream(ListOfUniqueORG.split(",")).distinct().toArray(String[]::new);

							for (int kString = 0; kString < ArrORG.length && FounOrg == 0; kString++) {
								String rolesOnThisOrg = "";
								isUserAdmin = 0;
								///////////////////////////////////////////////// START GA check

								///////////////////////////////////////////////// Check if User is Project Administrator on a Project
								String UserAdminOnPrjFLag_idx = UserCanAdminPrj_Hmap.get(cred_cs);
								if ( null == UserAdminOnPrjFLag_idx) {
									UserAdminOnPrjFLag_idx = UserCanAdministratePrj(context, logged_in_User,cred_cs,ArrORG[kString]);
									UserCanAdminPrj_Hmap.put(cred_cs, UserAdminOnPrjFLag_idx);
									// OnAnyOrg or OnAnyCS grants every candidate organization at
									// once. FounOrg then stops both the organization loop and the
									// object loop.
									if ( userAdminOnAnyOrg.equals(UserAdminOnPrjFLag_idx) || userAdminOnAnyCS.equals(UserAdminOnPrjFLag_idx) ) {
										isUserAdmin = 1;
										FounOrg = 1;
										// fill the returned list and avoid to loop longly
										for (int kString3 = 0; kString3 < ArrORG.length; kString3++)
											setOrg.add(ArrORG[kString3]);
									}
									else if ( userAdminOnSingleOrg.equals(UserAdminOnPrjFLag_idx) ) {
										isUserAdmin = 1;
										setOrg.add(ArrORG[kString]);

									}
								} else { // cached result for this project
									if ( userAdminOnAnyOrg.equals(UserAdminOnPrjFLag_idx) || userAdminOnAnyCS.equals(UserAdminOnPrjFLag_idx) ) {
										isUserAdmin = 1;
										FounOrg = 1;
										// fill the returned list and avoid to loop longly
										for (int kString4 = 0; kString4 < ArrORG.length; kString4++)
											setOrg.add(ArrORG[kString4]);
									}
									else if ( userAdminOnSingleOrg.equals(UserAdminOnPrjFLag_idx) ) {
										// The key is the project concatenated with the
										// organization, with no separator. Distinct pairs whose
										// concatenations coincide share one entry.
										String cle = cred_cs + ArrORG[kString];
										String FlagOwner = isOwnerAdmin_Hmap.get(cle);
										if ( null == FlagOwner) {
											FlagOwner = UserCanAdministratePrj(context, logged_in_User,cred_cs,ArrORG[kString]);
											isOwnerAdmin_Hmap.put(cle, FlagOwner);
										}
										// Any non-empty verdict counts as admin here, not only the
										// OnSingleOrg value.
										if ( !"".equals(FlagOwner) ) {
											isUserAdmin = 1;
											setOrg.add(ArrORG[kString]);
										}
									}
								}
								///////////////////////////////////////////////// END GA check

								// Otherwise check the authoring roles from credentials
								if ( isUserAdmin == 0 ) {
									///////////////////////////////////////////////// Check if the roles are cached for this project
									HashMap<String,String> hmap = Hmap_Creds.get(cred_cs);
									if ( null != hmap) {
										rolesOnThisOrg = hmap.get(ArrORG[kString]);
									}
									// Roles are cached per project and organization. An empty
									// result is cached as "", which is non-null, so it is not
									// recomputed.
									if ( null == hmap || null == rolesOnThisOrg) {
										roles = getAuthoringRolesFromCredentials(context, StrictOrgOwnership, cred_owner, cred_cs, ArrORG[kString]);

										// remove duplicate roles
										if (!"".equals(roles)) {
											// Removes duplicate roles while keeping first-seen
											// order. For example, "A,B,A" becomes "A,B". The
											// rejoined string is then used as a cache key in
											// HmapZoi.
											String[] arrayRoles = Arrays.stream(roles.split(",")).distinct().toArray(String[]::new);
											roles = arrayRoles[0];
											for (int kString2 = 1; kString2 < arrayRoles.length; kString2++) {
												roles = roles.concat(",");
												roles = roles.concat(arrayRoles[kString2]);
											}
										}
										else {
											roles = "";
										}
										if ( null == hmap) {
											HashMap<String,String> hmap2 = new HashMap<String,String>(); hmap2.put(ArrORG[kString],roles);
											Hmap_Creds.put(cred_cs,hmap2);
										}
										else {
											hmap.put(ArrORG[kString],roles);
										}
									} else {
										roles = rolesOnThisOrg;
									}

									if (!"".equals(roles)) {

										String isAccessCreated = "";
										HashMap<String,String> lroleMp = HmapZoi.get(roles);
										if ( null != lroleMp) {
											isAccessCreated = lroleMp.get(policyName);
										}
										if ( null == lroleMp || null == isAccessCreated ) {

											// The creation check uses the current object's id, but
											// its result is cached by role string and policy.
											// Later objects with the same roles and policy reuse
											// it.
											acceptRoles = canCreateFromAccessRoles(context,objLst[objIdx],policyName,roles);

											if ( null == lroleMp) {
												HashMap<String,String> hmap3 = new HashMap<String,String>(); hmap3.put(policyName,acceptRoles);
												HmapZoi.put(roles,hmap3);
											} else {
												lroleMp.put(policyName,acceptRoles);
											}
										} else {
											acceptRoles = isAccessCreated;
										}

										if ( "true".equalsIgnoreCase(acceptRoles) ) {
											setOrg.add(ArrORG[kString]);
										}
									}
								}
							}
							objIdx++;
						}
						} finally {
							if(null != QIter)
								QIter.close();
						}
					} else {
						setOrg = new HashSet<String>(listOrg);
					}
				}
			}

			// Limit the list removing currents ORGs
			HashSet<String> tmpSetObjOrg = new HashSet<String>();
			int itSize = 32000; // search range
			//
			// -----------------------------------------------------
			// Read by block to avoid mql limited return
			String tmpLOV = joinObjectIds(args[0]); // 1st List going to change
			String nextLovStr = tmpLOV;
			int i_ExtractNext;
			// KEEP CLOSED BLOCK - DO NOT REMOVE - BEGIN
			while (nextLovStr.length() > itSize) {
				String currentLovStr = "";
				// Splits at the first comma at or after position 32000, so every chunk except the
				// last holds whole ids. For example, with a 40000-character list whose first comma
				// past 32000 is at 32010, the chunk is characters 0 to 32009 and the rest resumes
				// at 32011.
				i_ExtractNext = nextLovStr.indexOf(",", itSize);
				if (i_ExtractNext != -1) {
					// extract the ID List
					currentLovStr = nextLovStr.substring(0, i_ExtractNext);
					// Save the remaining ID List
					nextLovStr = nextLovStr.substring(i_ExtractNext + 1);
				} else { // case of the last entry
					// No comma after position 32000 means the remainder is one oversized id. It is
					// queried on its own and the loop ends because nextLovStr becomes empty.
					String id = nextLovStr;
					currentLovStr = id;
					nextLovStr = "";
				}
				String cmd = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
				// Each id is matched against both id and physicalid, so callers may pass either
				// form. The organization is read from field 3 of the dump line
				// Type|Name|Rev|organization.
				String[] cmdArgs = new String[] { "*", "*", "*", "id matchlist '" + currentLovStr + "' ',' || physicalid matchlist '" + currentLovStr + "' ','", "organization", "|" };
				String out = MqlUtil.mqlCommand(context, cmd, cmdArgs);
				String objOrgData[] = out.split("\\n");
				for (i_ExtractNext = 0; i_ExtractNext < objOrgData.length ; i_ExtractNext++) {
					String[] tmpFilterOrg = objOrgData[i_ExtractNext].split("\\|");
					if (tmpFilterOrg.length >= 4)
						tmpSetObjOrg.add(tmpFilterOrg[3].trim());
				}
			}

			// KEEP CLOSED BLOCK - DO NOT REMOVE - END

			if (!"".equals(nextLovStr)) {
				String cmd = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
				String[] cmdArgs = new String[] { "*", "*", "*", "id matchlist '" + nextLovStr + "' ',' || physicalid matchlist '" + nextLovStr + "' ','", "organization", "|" };
				String out = MqlUtil.mqlCommand(context, cmd, cmdArgs);
				String objOrgData[] = out.split("\\n");
				for (i_ExtractNext = 0; i_ExtractNext < objOrgData.length ; i_ExtractNext++) {
					_log.debug("ChecksWithUserQueryOnOrganization - ObjORG[{}] ({})", i_ExtractNext, objOrgData[i_ExtractNext]);
					String[] tmpFilterOrg = objOrgData[i_ExtractNext].split("\\|");
					if (tmpFilterOrg.length >= 4)
						tmpSetObjOrg.add(tmpFilterOrg[3].trim());
				}
			}
			_log.debug("ChecksWithUserQueryOnOrganization - tmpSetObjOrg.size() = {} ",tmpSetObjOrg.size());
				// remove the objects' ORG when they all share a single one
				if (tmpSetObjOrg.size() == 1 )
					setOrg.remove(String.join(",",tmpSetObjOrg));
				_log.debug("ChecksWithUserQueryOnOrganization - tmpSetOrg.size() = {} ",setOrg.size());
				returnList.add(setOrg.toArray(new String[setOrg.size()]));

				return returnList;

		} catch(Exception e){
			_log.catching(e);
			e.printStackTrace(System.out);
			returnList.add(_empty_arr);
			return returnList;
		}
	}

	/**
	 * Rebuilds the comma list without any id containing a single or double quote, because the ids
	 * are embedded inside quoted matchlist clauses. An input with no acceptable id yields an empty
	 * string, so no organization query runs.
	 */
	private static String joinObjectIds(String lov) {
		StringBuilder sb = new StringBuilder();
		for (String id : lov.split(",")) {
			if (id.indexOf('\'') == -1 && id.indexOf('"') == -1) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(id);
			}
		}
		return sb.toString();
	}

}
