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

	private static final String[] _empty_arr = new String[] {""};

	public ArrayList<String []> canUserChangePOV_ChecksWithUserQueryOnProject(Context context, String[] args) throws Exception {
		final ArrayList<String []> ret = new ArrayList<String []>();

	    try {
		String[] ObjLst = args[0].split(",");

		String CSkey = args[1].trim();
	  String iUser = args[2].trim();
	  String iOrg = args[3].trim();
		_log.debug("ChecksWithUserQueryOnProject - ObjLst ({})",args[0]);
		_log.debug("ChecksWithUserQueryOnProject - CSkey  ({})",args[1]);
		_log.debug("ChecksWithUserQueryOnProject - iUser  ({})",args[2]);
		_log.debug("ChecksWithUserQueryOnProject - iOrg   ({})",args[3]);

		if ("".equals(CSkey) || CSkey.indexOf("*") != -1 || iUser.indexOf("*") != -1 || iOrg.indexOf("*") != -1) { ret.add(_empty_arr); return ret; }
		if (args[0].indexOf("'") != -1 || args[0].indexOf("\"") != -1) { ret.add(_empty_arr); return ret; }

		String WhereQryAttr = "";
		String AdminQryCS = "attribute[PnO Solution].value == Team";
		String sCTX = "assignment[ctx::*].project";
		String sRAsgn = "assignment.roleassignment.project";

		if (args.length == 5)
		  if ("QryOnTitle".equalsIgnoreCase(args[4])) WhereQryAttr = args[4];

		_log.debug("ChecksWithUserQueryOnProject - WhereQryAttr ({})",WhereQryAttr);
		_log.debug("ChecksWithUserQueryOnProject - AdminQryCS   ({})",AdminQryCS);

		String[] ListOfCS;
		String ListOfUniqueCS;
		HashSet<String> setCS = null;

		// Check if user has the role inside CTX[...] for project
		String Role = null;
		String dbRoleAdmin = PropertyUtil.getSchemaProperty(context, "role_VPLMAdmin");
		String dbRolePrjAdmin = PropertyUtil.getSchemaProperty(context, "role_VPLMProjectAdministrator");
		String dbRoleRestPrjAdmin = PropertyUtil.getSchemaProperty(context, "role_3DSRestrictedOwner");

		Role = context.getRole();
		if (null == Role || "".equals(Role))     throw new MatrixException("Internal ERROR: No security context found");
		if (null == dbRoleAdmin || "".equals(dbRoleAdmin)) throw new MatrixException("Internal ERROR: No Administrator role defined");
		if (null == dbRolePrjAdmin || "".equals(dbRolePrjAdmin)) throw new MatrixException("Internal ERROR: No Owner role defined");
		if (null == dbRoleRestPrjAdmin || "".equals(dbRoleRestPrjAdmin)) throw new MatrixException("Internal ERROR: No Restricted Owner role defined");
		_log.debug("ChecksWithUserQueryOnProject - role               ({})",Role);
		_log.debug("ChecksWithUserQueryOnProject - dbRoleAdmin        ({})",dbRoleAdmin);
		_log.debug("ChecksWithUserQueryOnProject - dbRolePrjAdmin     ({})",dbRolePrjAdmin);
		_log.debug("ChecksWithUserQueryOnProject - dbRoleRestPrjAdmin ({})",dbRoleRestPrjAdmin);

		if (Role.indexOf(dbRoleAdmin) != -1 && !"".equals(dbRoleAdmin)) {
		  // VPLMAdmin has always visibility on all the PNO SOLUTION TEAM Checks
					if (null == setCS){
						setCS=new HashSet<String>();
					}

					String csResultTitle = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", new String[] {"PnOProject","*","*", AdminQryCS,"attribute[Title].value","|"});
					String[]  LArr = csResultTitle.split("\\n");
					List<String> csListTitle = new ArrayList<String>(Arrays.asList(Arrays.stream(LArr).toArray(String[]::new)));
					String currentUniqueCheck = null;
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnProject - List of CS:\n{}", csListTitle);
					for (String csData : csListTitle) {
						String[] csDataArr = csData.split("\\|");
						currentUniqueCheck = csDataArr[1];
						String currentCheckToPresent = csDataArr[1];
						if (csDataArr.length == 4) if ("QryOnTitle".equalsIgnoreCase(WhereQryAttr)) currentCheckToPresent = csDataArr[3];
						// checking substring
						if (currentCheckToPresent.toLowerCase().contains(CSkey.toLowerCase())) setCS.add(currentUniqueCheck);
					}
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnProject - List of filtered setCS:\n{}", setCS);
			} else {
		  // check if user is Assigned to a participant list
		  String User = context.getUser();
		  String QryUser = null;
		  if (null == User || "".equals(User)) throw new MatrixException("Internal ERROR: No user found");
		  _log.debug("ChecksWithUserQueryOnProject - User    ({})",User);

		  QryUser = User;
		  if (!"".equals(iUser)) QryUser = iUser;
		  _log.debug("ChecksWithUserQueryOnProject - QryUser ({})",QryUser);

		  String InitListOfCS = null;

			InitListOfCS = MqlUtil.mqlCommand(context,"print person $1 select $2 $3 dump $4",new String[] {QryUser, sCTX,sRAsgn,"|"}).trim();

			_log.debug("ChecksWithUserQueryOnProject - InitListOfCS ({})", InitListOfCS);

			if (!"".equals(InitListOfCS) && "QryOnTitle".equalsIgnoreCase(WhereQryAttr)) {
			  ListOfCS = Arrays.stream(InitListOfCS.split("\\|")).distinct().toArray(String[]::new);
			  String ListOfUniqueCSname = String.join(",", new ArrayList<String>(Arrays.asList(ListOfCS)));
			  _log.debug("ChecksWithUserQueryOnProject - ListOfUniqueCSname ({})", ListOfUniqueCSname);

			  String QryForCheckByTitle = "name matchlist const '" + ListOfUniqueCSname + "' ',' && attribute[PnO Solution].value == Team";
			  String CSArrTitle = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", new String[] {"PnOProject","*","*", QryForCheckByTitle,"attribute[Title].value","|"});
			  String[] CSArrT = CSArrTitle.split("\\n");
			  _log.debug("ChecksWithUserQueryOnProject - CSArrTitle from qry ({})", String.join(",", CSArrT));
			  for (int t = 0 ; t < CSArrT.length; t++)
			    if (CSArrT[t].split("\\|").length == 4) CSArrT[t] = CSArrT[t].split("\\|")[3];
			  _log.debug("ChecksWithUserQueryOnProject - Extracted CSArrTitle ({})", String.join(",", CSArrT));
			   ListOfCS = Arrays.stream(CSArrT).distinct().toArray(String[]::new);
			 } else {
				ListOfCS = Arrays.stream(InitListOfCS.split("\\|")).distinct().toArray(String[]::new);
			 }

			 List<String> strings = new ArrayList<String>(Arrays.asList(ListOfCS));
			 // removes all elements for which the given predicate evaluates the value true.
			 strings.removeIf(str -> !str.toLowerCase().contains(CSkey.toLowerCase()));
			 ListOfUniqueCS = String.join(",", strings);
			 _log.debug("ChecksWithUserQueryOnProject - ListOfUniqueCS of Names ({})", ListOfUniqueCS);

			 if (!"".equals(ListOfUniqueCS) && "QryOnTitle".equalsIgnoreCase(WhereQryAttr)) {
			   // Transform titles back into names
			   String uniqueCSArrAsString = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", new String[] {"PnOProject","*","*","attribute[Title].value matchlist const '" + ListOfUniqueCS + "' ',' && attribute[PnO Solution].value == Team", "name","|"});
			   String[] uniqueCSArr = uniqueCSArrAsString.split("\\n");
			   _log.debug("ChecksWithUserQueryOnProject - uniqueCSArr ({})", String.join(",", uniqueCSArr));

			   ListOfUniqueCS = null;
			   // Extract in the list the name of each row
			   for (int t = 0; t < uniqueCSArr.length; t++)
			     if (uniqueCSArr[t].indexOf("|") != -1) uniqueCSArr[t] = uniqueCSArr[t].split("\\|")[3];

			   strings = new ArrayList<String>(Arrays.asList(uniqueCSArr));
			   ListOfUniqueCS = String.join(",", strings);
			   _log.debug("ChecksWithUserQueryOnProject - ListOfUniqueCS of Titles ({})", ListOfUniqueCS);
			 }

		 // Further checks only if the context role is neither project administrator nor restricted owner
		 if (!"".equals(ListOfUniqueCS) &&
				 ((Role.indexOf(dbRolePrjAdmin) == -1 || "".equals(dbRolePrjAdmin)) &&
				 (Role.indexOf(dbRoleRestPrjAdmin) == -1 || "".equals(dbRoleRestPrjAdmin)))) {
		   // The per-object checks are done only if:
			 // a) if expression "expression_AuthoringPrivilegesOnTargetOwnership=true".
			 // b) the transaction data holds a non-empty value under key ODT_TeamSecurityServices

			 String query = "print expression $1 select $2 dump";
			 String select = "value";
		     String result = MqlUtil.mqlCommand(context, query,	new String[] {PropertyUtil.getSchemaProperty(context,"expression_AuthoringPrivilegesOnTargetOwnership"),select}).trim();
			 TransactionParameters tx               = context.getTransactionParams();
		 	 Map txData                        		= null;
		 	 String bus_ID				              = null;


				 if (null != tx) {
				   txData = tx.getData();
				   if (null != txData) bus_ID = (String)txData.get("ODT_TeamSecurityServices");

				 }

			  if ("true".equalsIgnoreCase(result) && null != bus_ID && !bus_ID.isEmpty()) {
			    String Owner = "";
			    String Org = "";
			    String arQryCS[] = null;
	 		    String POwn = null;
			    int fUserCanAdmin = 0;
			    String SingleOrg = null;

			    HashMap hmStoredAccessCheckXorgRole = new HashMap();
			    HashMap hmStoredAccessCheckXorgRel = new HashMap();
			    HashMap hmStoredAccessCheckXorgCalc = new HashMap();
			    HashMap hmPerRoleCheckPerPolicy = new HashMap();
			    HashMap hmPolicyHaveStrictOrgOwnership = new HashMap();

			      if (null == setCS) {
					setCS = new HashSet<String>();
				} else
					setCS.clear();

			    // owner, organization and policy of each object, branch values first
			    StringList busSel = new StringList();
				busSel.add("branch.owner");
				busSel.add("branch.organization");
				busSel.add("branch.policy");
				busSel.add("owner");
				busSel.add("organization");
				busSel.add("policy");
				int counter = 0;
				QueryIterator qItr = null;
				try {
				  qItr   = QueryParams.getParams().setIds(ObjLst).setSelectStatements(busSel).exec(context);
				  while (qItr.hasNext()) {
				    Owner = iUser;
				    Org = iOrg;
				    // each iteration is per each item id
				    BusinessObjectWithSelect bus = null;
				    bus = qItr.next();

				    String ObjOwner = bus.getSelectData("branch.owner");
					String ObjOrg = bus.getSelectData("branch.organization");
					String ObjPolicy = bus.getSelectData("branch.policy");
					if (0 == ObjOrg.length()) {
						ObjOwner = bus.getSelectData("owner");
						ObjOrg = bus.getSelectData("organization");
						ObjPolicy = bus.getSelectData("policy");
					}
					if ("".equals(iUser)) Owner = ObjOwner;
					if ("".equals(iOrg)) Org = ObjOrg;
					POwn = ObjPolicy;
				    String psFound = (String)hmPolicyHaveStrictOrgOwnership.get(POwn);
				    if (null == psFound) {
				      POwn = getStrictOrgOwnershipValueFromPolicy(context, POwn);
				      hmPolicyHaveStrictOrgOwnership.put(ObjPolicy, POwn);
				    } else POwn = psFound;

				    arQryCS = (String []) Arrays.stream(ListOfUniqueCS.split(",")).distinct().toArray(String[]::new);
				    for (int idx = 0; idx < arQryCS.length; idx++) {
				      fUserCanAdmin = 0;
				      SingleOrg = (String) hmStoredAccessCheckXorgRole.get(arQryCS[idx]);
				      if (null == SingleOrg) {
				    	String canAdmin = UserCanAdministratePrj(context, User, arQryCS[idx], Org);
						if (!"".equals(canAdmin)) {
							fUserCanAdmin = 1;
						}
						hmStoredAccessCheckXorgRole.put(arQryCS[idx], canAdmin);
				      } else if ("OnAnyCS".equals(SingleOrg) || "OnAnyOrg".equals(SingleOrg))
				    	  {
				    	  fUserCanAdmin = 1;
				    	  }
				      else
				        if ("OnSingleOrg".equals(SingleOrg)) {
				    	  SingleOrg = arQryCS[idx] + Org;
				          String storedCanAdmin = (String) hmStoredAccessCheckXorgCalc.get(SingleOrg);
				          if (null != storedCanAdmin && !"".equals(storedCanAdmin)) fUserCanAdmin = 1;
				          else if (null == storedCanAdmin) {
				        	  String canAdmin = UserCanAdministratePrj(context, User, arQryCS[idx], Org);
								if (!"".equals(canAdmin)) {
									fUserCanAdmin = 1;
								}
								hmStoredAccessCheckXorgCalc.put(SingleOrg, canAdmin);
				                }
						}
				      if (fUserCanAdmin == 1)
				        // Consider that User has Administration role on the specific Prj, Org
				        setCS.add(arQryCS[idx]);
				      else {
				    	// otherwise check the authoring roles from the credentials against the access roles of the policy
				        SingleOrg = "";
				        HashMap hmDoubleCount = (HashMap) hmStoredAccessCheckXorgRel.get(arQryCS[idx]);
				        if (null != hmDoubleCount) SingleOrg = (String) hmDoubleCount.get(Org);
				        if (null == hmDoubleCount || null == SingleOrg) {
				          SingleOrg = getAuthoringRolesFromCredentials(context, POwn, Owner, arQryCS[idx], Org);
				          if (!"".equals(SingleOrg)) {
				            String[] arrRoles = Arrays.stream(SingleOrg.split(",")).distinct().toArray(String[]::new);
				            SingleOrg = arrRoles[0];
				            for (int ix = 1; ix < arrRoles.length; ix++)
				              SingleOrg = SingleOrg + "," + arrRoles[ix];
				          } else SingleOrg = "";
				          // cache: queried CS -> (organization -> role list)
				          if (null != hmDoubleCount)
				            hmDoubleCount.put(Org, SingleOrg);
				          else {
				            HashMap hmOrgName = new HashMap();
				            hmOrgName.put(Org, SingleOrg);
				            hmStoredAccessCheckXorgRel.put(arQryCS[idx], hmOrgName);
				          }
				        }

				        if (!"".equals(SingleOrg)) {
				          String rbac_Key = "";
				          HashMap hmPolicyValue = (HashMap) hmPerRoleCheckPerPolicy.get(SingleOrg);
				          if (null != hmPolicyValue) rbac_Key = (String) hmPolicyValue.get(ObjPolicy);
				          if (null == hmPolicyValue || null == rbac_Key) {
				            rbac_Key = canCreateFromAccessRoles(context, ObjLst[counter], ObjPolicy, SingleOrg);

				            if (null == hmPolicyValue) {
				              HashMap smPolicy = new HashMap();
				              smPolicy.put(ObjPolicy, rbac_Key);
				              hmPerRoleCheckPerPolicy.put(SingleOrg, smPolicy);
				            } else
				              hmPolicyValue.put(ObjPolicy, rbac_Key);
				          }
				          if ("true".equalsIgnoreCase(rbac_Key)) setCS.add(arQryCS[idx]);
				        }
				      } // else
				    } // for
				    counter++;
				  } // while
				} finally {
				  if (null != qItr) qItr.close();
				}

			      } else setCS = new HashSet<String>(strings);
					} else setCS = new HashSet<String>(strings);
		 }

		// collect the projects of the given objects, querying in chunks of about 32000 characters
		HashSet<String> setPrj = new HashSet<String>();
		String remainingIds = args[0];
		while (remainingIds.length() > 32000) {
		  int cut = remainingIds.indexOf(",", 32000);
		  String chunkIds;
		  if (cut != -1) {
		    chunkIds = remainingIds.substring(0, cut);
		    remainingIds = remainingIds.substring(cut + 1);
		  } else {
		    chunkIds = remainingIds;
		    remainingIds = "";
		  }
		  String[] prjRows = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", new String[] {"*","*","*","id matchlist '" + chunkIds + "' ',' || physicalid matchlist '" + chunkIds + "' ','", "project","|"}).split("\\n");
		  for (int r = 0; r < prjRows.length; r++) {
		    String[] prjRow = prjRows[r].split("\\|");
		    if (prjRow.length >= 4) setPrj.add(prjRow[3].trim());
		  }
		}
		if (!"".equals(remainingIds)) {
		  String[] prjRows = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", new String[] {"*","*","*","id matchlist '" + remainingIds + "' ',' || physicalid matchlist '" + remainingIds + "' ','", "project","|"}).split("\\n");
		  for (int r = 0; r < prjRows.length; r++) {
		    String[] prjRow = prjRows[r].split("\\|");
		    if (prjRow.length >= 4) setPrj.add(prjRow[3].trim());
		  }
		}
		if (setPrj.size() == 1) {
		  // all objects share one project: drop it from the result
		  setCS.remove(String.join(",", setPrj));
		}

		ret.add((String [])setCS.toArray(new String[setCS.size()]));

		return ret;

	}catch(Exception ex) {
        _log.catching(ex);
        ex.printStackTrace(System.out);
        ret.add(_empty_arr);
        return ret;
      }
	}

}
