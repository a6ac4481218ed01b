import com.dassault_systemes.cv.query.search.CVSearch;
import com.dassault_systemes.federated_search.search_utils.answer.JSONAnswer;
import com.dassault_systemes.federated_search.search_utils.answer.JSONHit;
import com.dassault_systemes.federated_search.search_utils.query.SearchQueryParam;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Methods here take MQL-style positional args and answer with a list of three parallel String
 * arrays.
 */
public class TeamSecurityServices_mxJPO {
	private static final XLogger _log = XLoggerFactory.getXLogger("TeamSecurityServices_mxJPO") ;
	/**
	 * Shared "no result" marker: a one-element array holding an empty string. Callers get length 1
	 * here, not 0.
	 */
	private static final String _empty_arr[] = {""} ;

	/****************************************************************************************
	 * Given an userKey, a CS and an Organization, this method
	 * returns the list, if any, of proposed users that are creators of objects
	 * relative to the organization and CS that grant the minimum authoring access,
	 * return in 3 arrays: the user names, first Names and last names
	 * 
	 *****************************************************************************************/


	public ArrayList<String[]> canUserChangePOV_ChecksWithUserQueryOnOwner(Context context, String[] args) throws Exception {
		// Always filled in the order user names, first names, last names. Every return path adds
		// exactly three arrays.
		ArrayList<String[]> retb = new ArrayList<String[]>();
		try {
			String oid[] = args[0].split(",");
			String UserKey = args[1].trim();
			String ChoosenCS = args[2].trim();
			String ChoosenORG = args[3].trim();
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - ObjLst      = {}", args[0]);
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - UserKey     = {}", UserKey);
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - ChoosenCS   = {}", ChoosenCS);
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - ChoosenORG  = {}", ChoosenORG);
			String ListOfORG = null;
			// Wildcards, quotes and backslashes would be placed unescaped into the search query or
			// the MQL matchlist below. So such input, or an empty UserKey, returns the empty
			// marker without searching.
			if ("".equals(UserKey) || UserKey.indexOf("*") != -1 || ChoosenCS.indexOf("*") != -1 || ChoosenORG.indexOf("*") != -1
					|| args[0].indexOf("'") != -1 || args[0].indexOf("\\") != -1
					|| ChoosenCS.indexOf("\"") != -1 || ChoosenCS.indexOf("\\") != -1) {
				retb.add(_empty_arr);
				retb.add(_empty_arr);
				retb.add(_empty_arr);
				return retb;
			}
			String PersonWhereClause = BuildCVWhereClause(UserKey);
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - PersonWhereCl  = {}", PersonWhereClause);
			String dbRoleAdmin = PropertyUtil.getSchemaProperty(context,"role_VPLMAdmin");
			String dbRolePrjAdmin = PropertyUtil.getSchemaProperty(context,"role_VPLMProjectAdministrator");
			String dbRoleRestPrjAdmin = PropertyUtil.getSchemaProperty(context,"role_3DSRestrictedOwner");
			final String role = context.getRole();
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - dbRoleAdmin         = {}", dbRoleAdmin);
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - dbRolePrjAdmin      = {}", dbRolePrjAdmin);
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - dbRoleRestPrjAdmin  = {}", dbRoleRestPrjAdmin);
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - role                = {}", role);
			if (null == role || "".equals(role)) {
				throw new MatrixException("Internal ERROR: No security context found");
			}
			if (null == dbRoleAdmin || "".equals(dbRoleAdmin)) {
				throw new MatrixException("Internal ERROR: No Administrator role defined");
			}
			if (null == dbRolePrjAdmin || "".equals(dbRolePrjAdmin)) {
				throw new MatrixException("Internal ERROR: No Owner role defined");
			}
			if(null == dbRoleRestPrjAdmin || "".equals(dbRoleRestPrjAdmin)) {
				throw new MatrixException("Internal ERROR: No Restricted Owner role defined");
			}
			SearchQueryParam queryParam = new SearchQueryParam();
			// The admin role is found by substring match on the context role string. Such a user
			// searches all active persons with no CS or organization filter.
			if ((role.indexOf(dbRoleAdmin) != -1) && !"".equals(dbRoleAdmin)) {
				queryParam.setQuery("(type:Person) AND (current:Active) AND (" + PersonWhereClause + ")");
				_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - searchParam = {}", "(type:Person) AND (current:Active) AND (" + PersonWhereClause + ")"); 
			} else {
				String ListOfCS = "";
				String ListOfOrg = "";
				if ("".equals(ChoosenCS)) {
					String PersonName = context.getUser();
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - User = {}", PersonName);
					if (null == PersonName || "".equals(PersonName)) {
						throw new MatrixException("Internal ERROR: No user found");
					}
					String InitListOfCS = MqlUtil.mqlCommand(context, "print person $1 select $2 $3 dump $4",
							new String[] { PersonName, "assignment[ctx::*].project",
									"assignment.roleassignment.project", "|" });
					InitListOfCS = InitListOfCS.trim();
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - InitListOfCS = {}", InitListOfCS);
					String[] TmpBNNames = InitListOfCS.split("\\|");
					// distinct() keeps first-occurrence order, so each project appears once in the
					// OR chain. An empty print result splits to one empty token, which gives the
					// pattern "*.*".
					String TmpBNNames2[] = Arrays.stream(TmpBNNames).distinct().toArray(String[]::new);
					for (int t2 = 0; t2 < TmpBNNames2.length; t2++) {
						if (t2 == 0) {
							// The project pattern "*.<cs>*" has no trailing dot. The organization
							// pattern below uses "*.<org>.*", so the organization must be followed
							// by another segment.
							ListOfCS = "(assigned_95_security_95_context:(\"*." + TmpBNNames2[t2] + "*\")) " + "OR (assigned_95_group_95_security_95_context:(\"*." + TmpBNNames2[t2] + "*\"))";
						} else {
							ListOfCS = ListOfCS + " OR " + "(assigned_95_security_95_context:(\"*." + TmpBNNames2[t2] + "*\")) " + "OR (assigned_95_group_95_security_95_context:(\"*." + TmpBNNames2[t2] + "*\"))";
						}
					}
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - ListOfCS = {}", ListOfCS);
					String InitListOfORG = MqlUtil.mqlCommand(context,"print person $1 select $2 $3 dump $4",new String[] { PersonName, "assignment[ctx::*].org","assignment.roleassignment.org", "|" });
					InitListOfORG = InitListOfORG.trim();
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - InitListOfOrg = {}", InitListOfORG);
					String[] TmpORGs = InitListOfORG.split("\\|");
					String TmpORGs2[] = Arrays.stream(TmpORGs).distinct().toArray(String[]::new);
					for (int t2 = 0; t2 < TmpORGs2.length; t2++) {
						if (t2 == 0) {
							ListOfOrg = "(assigned_95_security_95_context:(\"*." + TmpORGs2[t2] + ".*\")) "+ "OR (assigned_95_group_95_security_95_context:(\"*." + TmpORGs2[t2] + ".*\"))";
						} else {
							ListOfOrg = ListOfOrg + " OR " + "(assigned_95_security_95_context:(\"*." + TmpORGs2[t2] + ".*\")) " + "OR (assigned_95_group_95_security_95_context:(\"*." + TmpORGs2[t2] + ".*\"))";
						}
					}
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - ListOfORG = {}", ListOfOrg);
					// With no chosen CS, a candidate qualifies through any of the caller's
					// projects OR organizations.
					queryParam.setQuery("(type:Person) AND (current:Active) AND (" + PersonWhereClause + ") AND (" + ListOfCS + " OR " + ListOfOrg + ")");
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - (1) - {}","(type:Person) AND (current:Active) AND (" + PersonWhereClause + ") AND (" + ListOfCS + " OR " + ListOfOrg + ")" );
				}
				// A chosen CS limits candidates to that project only. ChoosenORG is not used in
				// the search; it only overrides the organization in the ownership checks.
				if (!"".equals(ChoosenCS)) {
					ListOfCS = "(assigned_95_security_95_context:(\"*." + ChoosenCS + "*\")) "+ "OR (assigned_95_group_95_security_95_context:(\"*." + ChoosenCS + "*\"))";
					queryParam.setQuery("(type:Person) AND (current:Active) AND (" + PersonWhereClause + ") AND (" + ListOfCS + ")" );
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - (2) - {}","(type:Person) AND (current:Active) AND (" + PersonWhereClause + ") AND (" + ListOfCS + ")" );
				}
			}

			// A timestamp keeps the search label distinct for each call.
			String myLabel = "TeamSecurityServices_canUserChangePOV_ChecksWithUserQueryOnOwner" + Instant.now().toString();
			queryParam.setLabel(myLabel);
			// Candidates are capped at 1000 search hits.
			queryParam.setTenant(context.getTenant()); queryParam.setNresults(1000);
			queryParam.setSelectPredicate(Arrays.asList("name", "firstname", "lastname"));
			queryParam.setSource(Arrays.asList("3dspace"));

			CVSearch mySearch = new CVSearch(context);

			JSONAnswer myongoingSearchAnswer = mySearch.run(queryParam);
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - Bnr of hints: {}", myongoingSearchAnswer.infos.nresults);
			List<String> ListOfNames = new ArrayList<String>();
			List<String> ListOfFirstNames = new ArrayList<String>();
			List<String> ListOfLastNames = new ArrayList<String>();
			List<String> ListOfUniqueName = new ArrayList<String>();
			// The loop trusts infos.nresults to match the number of entries in results.
			for (int i = 0; i < myongoingSearchAnswer.infos.nresults; i++) {
				JSONHit searchHit = (JSONHit) myongoingSearchAnswer.results.get(i);
				_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - searchHit.attributes.size() = {}", searchHit.attributes.size());
				for (int j = 0; j < searchHit.attributes.size(); j++) {
					JSONHit.HitAttribute searchAttr = (JSONHit.HitAttribute) searchHit.attributes.get(j);
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - searchAttr.getName() = {}", searchAttr.getName());
					if ("name".equals(searchAttr.getName())) {
						_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - searchAttr.getValue() = {}", searchAttr.getValue());
						ListOfNames.add(searchAttr.getValue().trim());
					} else if ("firstname".equals(searchAttr.getName())) {
						_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - searchAttr.getValue() = {}", searchAttr.getValue());
						ListOfFirstNames.add(searchAttr.getValue().trim());
					} else if ("lastname".equals(searchAttr.getName())) {
						_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - searchAttr.getValue() = {}", searchAttr.getValue());
						ListOfLastNames.add(searchAttr.getValue().trim());
					}
				}
			}
			// No deduplication happens here. Duplicate entries collapse later, when
			// ListOfUniqueResp goes into a HashSet.
			String[] UniqueListOfNames = ListOfNames.stream().toArray(String[]::new);
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - UniqueListOfNames.size() = {}", UniqueListOfNames.length);
			if (UniqueListOfNames.length == 0) {
				retb.add(_empty_arr);
				retb.add(_empty_arr);
				retb.add(_empty_arr);
				return retb;
			} 
			String[] ListOfUniqueResp = new String[UniqueListOfNames.length];
			for (int t2 = 0; t2 < UniqueListOfNames.length; t2++) {
				// The three lists are read by the same index, so each hit must supply name,
				// firstname and lastname. Example entry: "jdoe|John%Doe". Later parsing splits on
				// "|" and then "%".
				ListOfUniqueResp[t2] = ((String) ListOfNames.get(t2)) + "|" + ((String) ListOfFirstNames.get(t2)) + "%" + ((String) ListOfLastNames.get(t2));
				_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - ListOfUniqueResp[{}]: {}", t2, ListOfUniqueResp[t2]);
			}


			Set<String> ResponderIdsSet;
			// Check if the current user is the admin, no further check in this case
			if ((role.indexOf(dbRoleAdmin) != -1) && !"".equals(dbRoleAdmin)) {
				ResponderIdsSet = new HashSet<>(Arrays.asList(ListOfUniqueResp));
			} else if ((ListOfUniqueResp.length != 0) && ((role.indexOf(dbRolePrjAdmin) == -1) || "".equals(dbRolePrjAdmin))
					&& ((role.indexOf(dbRoleRestPrjAdmin) == -1) || "".equals(dbRoleRestPrjAdmin))) {
				// based on expression 'AuthoringPrivilegesOnTargetOwnership'
				String StrictOrgOwnershipStr = "print expression $1 select $2 dump";
				final String StrictOrgOwnershipPropertyName = "value";
				final String eexpAuthoringPrivOnTargetOwnership = PropertyUtil.getSchemaProperty(context,"expression_AuthoringPrivilegesOnTargetOwnership");
				StrictOrgOwnershipStr = MqlUtil.mqlCommand(context,StrictOrgOwnershipStr,new String[] {eexpAuthoringPrivOnTargetOwnership,StrictOrgOwnershipPropertyName}).trim();
				// only make the additional checks when the expression is 'true'
				// and the ODT flag is set in the transaction data
				final TransactionParameters myTxParams = context.getTransactionParams();
				String StrictOrgOwnershipODTFlag = null;
				if(null != myTxParams) {
					Map<?, ?> myTxData=myTxParams.getData();
					if(null != myTxData) {
						StrictOrgOwnershipODTFlag = (String) myTxData.get("ODT_TeamSecurityServices");
					}
				}	
				_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - ODTFlag: {}",StrictOrgOwnershipODTFlag);
				// Filtering needs both the expression value "true" (case-insensitive) and a
				// non-empty ODT flag in the transaction data. Otherwise all candidates are kept.
				if("true".equalsIgnoreCase(StrictOrgOwnershipStr) && null != StrictOrgOwnershipODTFlag && !StrictOrgOwnershipODTFlag.isEmpty()){
					ResponderIdsSet = new HashSet<String>();
					// used to optimize the total number of EMXs calls
					final Map <String,String> policies_checkdone = new HashMap<>();
					// loop over all the candidates
					for (int t3 = 0; t3 < ListOfUniqueResp.length; t3++) {
						// flag if the user is already added to the responders
						boolean added_with_administration=false;
						boolean added_with_strict_ownership=false;
						// flag if the user has been added on the latest project/organization
						// we want to avoid multiple responders for the same OBs
						boolean added_on_latest = false;
						// cache for optimizing the non strict ownership scenario
						// Administration_check
						final Map<String,String> prj_administration_check_results = new HashMap<>();
						// Organization Credential check
						final Map<String,String> prj_org_administration_check_results = new HashMap<>();
						// Role CreateFromAcccessCheck
						// project -> org -> roles
	                    final Map<String,Map<String,String>> prj_authoring_roles = new HashMap<>();
						// roles -> policy -> result
	                    final Map<String,Map<String,String>> authoring_roles_policy_checks_results = new HashMap<>();
	                    // The user name is the part before the first "|".
	                    String resp_id= ListOfUniqueResp[t3].split("\\|")[0].trim();
	                    StringList objSelects = new StringList();
	                    objSelects.add("branch.organization");
	                    objSelects.add("branch.project");
	                    objSelects.add("branch.policy");
	                    objSelects.add("organization");
	                    objSelects.add("project");
	                    objSelects.add("policy");
						// Indexes oid in step with the iterator, so it assumes objects come back
						// in the same order as the ids passed in.
						int iterator_counter=0;
						QueryIterator idsBusObjsIterator = null;
						try{
							// The object query runs once per candidate, not once per call.
							idsBusObjsIterator = QueryParams.getParams().setIds(oid).setSelectStatements(objSelects).exec(context);
							while (idsBusObjsIterator.hasNext())
			                {
								final BusinessObjectWithSelect obj = idsBusObjsIterator.next();
			                    String project = obj.getSelectData("branch.organization");
			                    String organization = obj.getSelectData("branch.project");
			                    String policy = obj.getSelectData("branch.policy");
			                    /* fall back to the object's own selectables when there is no branch data */
			                    if (organization .length() == 0) {
			                        project = obj.getSelectData("organization");
			                        organization = obj.getSelectData("project");
			                        policy = obj.getSelectData("policy");
			                    }
			                    // get from cache or execute the EMX to determine strict ownership
			                    String StrictOrgOwnershipVal = policies_checkdone.get(policy);
			                    if(null == StrictOrgOwnershipVal) {
			                    	StrictOrgOwnershipVal = getStrictOrgOwnershipValueFromPolicy(context,policy);
			                    	policies_checkdone.put(policy, StrictOrgOwnershipVal);
			                    }
		                    	final String good_for_odt_project;
		                    	final String good_for_odt_Org;
			                    // A chosen CS or organization replaces the object's own value for
			                    // every object.
			                    if("".equals(ChoosenCS)) {
			                    	good_for_odt_project = organization;
			                    }else {
			                    	good_for_odt_project = ChoosenCS;
			                    }
			                    if("".equals(ChoosenORG)) {
			                    	good_for_odt_Org = project;
			                    }else {
			                    	good_for_odt_Org = ChoosenORG;
			                    }
			                    // role(s) to be used for the createFromAccess
								String roles;
								// evaluated again for every object
								added_with_administration=false;
			                	// This cache is keyed by project alone. "OnSingleOrg" then needs a
			                	// second check keyed by project plus organization.
			                	String administration_check = prj_administration_check_results.get(good_for_odt_project);
								if(null == administration_check) {
			                    	administration_check = UserCanAdministratePrj(context, resp_id, good_for_odt_project, good_for_odt_Org);
			                    	if(!"".equals(administration_check)) {
			                    		added_with_administration=true;
			                    	}
									prj_administration_check_results.put(good_for_odt_project, administration_check);
								} else if("OnAnyCS".equals(administration_check) || "OnAnyOrg".equals(administration_check)){
									added_with_administration=true;
								}else if("OnSingleOrg".equals(administration_check)){
									// The key is plain concatenation, e.g. "P1" + "OrgA" gives
									// "P1OrgA".
									final String prj_org = good_for_odt_project+good_for_odt_Org;
		                    		String administration_checkOrg = prj_org_administration_check_results.get(prj_org);
		                    		if(null == administration_checkOrg) {
		                    			administration_checkOrg = UserCanAdministratePrj(context, resp_id, good_for_odt_project, good_for_odt_Org);
		                    			if(!"".equals(administration_checkOrg)) {
		                    				added_with_administration=true;
		                    			}
		                    			prj_org_administration_check_results.put(prj_org, administration_checkOrg);
								
		                    		} else if(!"".equals(administration_checkOrg)) {
		                    			// non-empty result: user with administration creds on Org
		                    			added_with_administration=true;
									}
								}
								if(added_with_administration){
									// A candidate is added at most once through administration,
									// whatever the number of objects.
									if(!added_on_latest) {
										ResponderIdsSet.add(ListOfUniqueResp[t3]);
										added_on_latest=true;
									}
								}else {
									roles = "";
									Map <String,String> prj_roles = prj_authoring_roles.get(good_for_odt_project);
									if(null != prj_roles) {
										roles = prj_roles.get(good_for_odt_Org);
									}
									// Roles are cached per project and organization. An empty
									// string is cached too, so a failed lookup is not repeated.
									if(null == prj_roles || null == roles) {

										final String userRoleAccess = getAuthoringRolesFromCredentials(context,StrictOrgOwnershipVal,resp_id ,good_for_odt_project,good_for_odt_Org);  
										String roles2;
										if(!"".equals(userRoleAccess)) {
											String[] tmp=userRoleAccess.split(",");
											// need for unique
											final String[] tmp2 = Arrays.stream(tmp).distinct().toArray(String[]::new);
											roles2 = tmp2[0];
											for(int t1=1;t1<tmp2.length;t1++) {
												roles2 += ","+tmp2[t1];
											}
										}else {
											roles2 = "";
										}
										if(null != prj_roles) {
											prj_roles.put(good_for_odt_Org, roles2);
										} else {
											final Map <String,String> single_org_roles = new HashMap<>();
											single_org_roles.put(good_for_odt_Org, roles2);
											prj_authoring_roles.put(good_for_odt_project, single_org_roles);
										}
										roles = roles2;
									}
									if(!"".equals(roles)) {
										String authoring_roles_policy_check_result;
										final Map<String,String> policy_checksDoneforRoles = authoring_roles_policy_checks_results.get(roles);
										if(null != policy_checksDoneforRoles) {
											authoring_roles_policy_check_result = policy_checksDoneforRoles.get(policy);
										}else {
											authoring_roles_policy_check_result=null;
										}
										if(null == policy_checksDoneforRoles || null == authoring_roles_policy_check_result) {
											// call createFromaAccess
											final String anslocal = canCreateFromAccessRoles(context,oid[iterator_counter],policy,roles);
											authoring_roles_policy_check_result = anslocal;
											if(null == policy_checksDoneforRoles) {
												// new entry in the cache
												final Map <String,String> single_role_policy_check_add = new HashMap<>();
												single_role_policy_check_add.put(policy,anslocal);
												authoring_roles_policy_checks_results.put(roles,single_role_policy_check_add);
											} else {
												// new entry on an already existing Role
												policy_checksDoneforRoles.put(policy,anslocal);
											}
										}
										// Success is recorded once per candidate; later objects do
										// not add them again.
										if ("true".equalsIgnoreCase(authoring_roles_policy_check_result) && !added_with_strict_ownership) {
											// can author on this credential
											ResponderIdsSet.add(ListOfUniqueResp[t3]);
											added_with_strict_ownership = true;
										}
										//end authoring check
									}
								}
			                	iterator_counter++;
			                    
			                }// loop over connected objects
						}finally {
							// Closed once per candidate, even when a check throws.
							if (null != idsBusObjsIterator) {
								idsBusObjsIterator.close();
			                }
						}
						
					} // end loop over candidate users				
				}// ODT - Strict days conditions
				else {
					ResponderIdsSet = new HashSet<>(Arrays.asList(ListOfUniqueResp));
				}
			}// administration checks
			else {
				ResponderIdsSet = new HashSet<>(Arrays.asList(ListOfUniqueResp));
			}

			Set<String> ProjectLeadIdsSet = new HashSet<String>();
			// get the owner for the 'ids'
			String resourceIds = args[0];
			final String IDResponseHeader = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
			String currentIdSet = "";
			// Splits the ids to stay under the MQL command length of about 32K. The cut is at the
			// first comma at or after position 32000, so an id is never split. Example: 40000
			// chars with a comma at 32010 give a 32010-char chunk, leaving 7989 chars.
			while (resourceIds.length() > 32000) {
				//handle MQL query limit of 32K char 
				int tmpIdx = resourceIds.indexOf(",", 32000);
				if (tmpIdx != -1) {
					currentIdSet = resourceIds.substring(0, tmpIdx);
					resourceIds = resourceIds.substring(tmpIdx + 1);
				} else {
					currentIdSet = resourceIds;
					resourceIds = "";
				}
				String responseIDs = MqlUtil.mqlCommand(context,IDResponseHeader,new String[] {"*","*","*", "id matchlist '" + currentIdSet + "' ',' || physicalid matchlist '" + currentIdSet + "' ','" ,"owner","|"});
				String[] OwnerArray = responseIDs.split("\\n");
				for (int t1 = 0; t1 < OwnerArray.length; t1++) {
					String[] OwnerArray2 = OwnerArray[t1].split("\\|");
					// With dump "|", the lines read type|name|revision|owner. Lines with fewer
					// fields are skipped.
					if (OwnerArray2.length >= 4)
						ProjectLeadIdsSet.add(OwnerArray2[3].trim());
				}
			}
			// Leftover ids, or the whole list when it was short, are queried here.
			if (!"".equals(resourceIds)) {
				String retOwner = MqlUtil.mqlCommand(context,IDResponseHeader,new String[] {"*","*","*", "id matchlist '" + resourceIds + "' ',' || physicalid matchlist '" + resourceIds + "' ','" ,"owner","|"});
				String[] OwnerArr2 = retOwner.split("\\n");
				for (int t1 = 0; t1 < OwnerArr2.length; t1++) {
					String[] OwnerArr3 = OwnerArr2[t1].split("\\|");
					if (OwnerArr3.length >= 4)
						ProjectLeadIdsSet.add(OwnerArr3[3].trim());
				}
			}
			// The owner is removed from the proposals only when all objects share a single owner.
			if (ProjectLeadIdsSet.size() == 1) {
				String[] ProjectOnLyID = (String[]) ProjectLeadIdsSet.toArray(new String[ProjectLeadIdsSet.size()]);
				String personFirstLastName = MqlUtil.mqlCommand(context,"print bus $1 $2 $3 select $4 $5 dump $6", new String[] { "Person", ProjectOnLyID[0], "-","attribute[First Name].value","attribute[Last Name].value", "%" });
				// Builds "name|first%last" in the same form as candidate entries. Removal needs an
				// exact string match, including the names as returned by print.
				ProjectOnLyID[0] = ProjectOnLyID[0] + "|" + personFirstLastName.trim();
				ProjectLeadIdsSet.clear();
				ProjectLeadIdsSet.add(ProjectOnLyID[0]);
				// Joining a set of one element yields that element unchanged.
				String TmpNameToBeRemoved = String.join(",", new CharSequence[] { String.join(",", (CharSequence[]) ProjectLeadIdsSet.toArray(new CharSequence[0])) });
				ResponderIdsSet.remove(TmpNameToBeRemoved);
			}

			String ToChangePOVUserId = null;
			String ToChangePOVUserFName = null;
			String ToChangePOVUserLName = null;
			String[] ResponderIdsArr = (String[]) ResponderIdsSet.toArray(new String[ResponderIdsSet.size()]);
			String[] UserIdArr;
			String[] FNameArr;
			String[] LNameArr;
			// An empty result here returns zero-length arrays, unlike the one-empty-string marker
			// used elsewhere.
			if (null != ResponderIdsArr && 0 < ResponderIdsArr.length && null != ResponderIdsArr[0] && !"".equals(ResponderIdsArr[0])) {
				UserIdArr = new String[ResponderIdsSet.size()];
				FNameArr = new String[ResponderIdsSet.size()];
				LNameArr = new String[ResponderIdsSet.size()];
				for (int k = 0; k < ResponderIdsArr.length; k++) {
					String[] ToChangePOVUserArr = ResponderIdsArr[k].split("\\|");
					UserIdArr[k] = ToChangePOVUserArr[0].trim();
					FNameArr[k] = "";
					LNameArr[k] = "";
					if (ToChangePOVUserArr.length > 1) {
						// A missing "%" part leaves the last name empty instead of failing.
						String[] tmpToChangePOVUserFName = ToChangePOVUserArr[1].split("%");
						FNameArr[k] = tmpToChangePOVUserFName[0].trim();
						if (tmpToChangePOVUserFName.length > 1)
							LNameArr[k] = tmpToChangePOVUserFName[1].trim();
					}
				}
			} else {
				UserIdArr = new String[0];
				FNameArr = new String[0];
				LNameArr = new String[0];
			}
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - UserIdArr = {}", Arrays.toString(UserIdArr));
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - FNameArr  = {}", Arrays.toString(FNameArr));
			_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - LNameArr  = {}", Arrays.toString(LNameArr));

			retb.add(UserIdArr);
			retb.add(FNameArr);
			retb.add(LNameArr);
			return retb;
		} catch (Exception ex) {
			_log.catching(ex);
			ex.printStackTrace(System.out);
			retb.add(_empty_arr);
			retb.add(_empty_arr);
			retb.add(_empty_arr);
			return retb;
		} 
	}

}
