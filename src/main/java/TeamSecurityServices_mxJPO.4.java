import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import java.util.ArrayList;
import java.util.Arrays;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

///////////////////////////////////////////////////////
//
// UTILITIES METHODS - FOR ALL PnO SECURITY STUFF
//
///////////////////////////////////////////////////////


public class TeamSecurityServices_mxJPO
{

	private static final XLogger _log = XLoggerFactory.getXLogger("TeamSecurityServices_mxJPO");
	private static final String[] _empty_arr = {""};


    /////////////////////////////////////////////////////////////////////////
    //
    // Utilities
    //
    /////////////////////////////////////////////////////////////////////////


	public boolean UserCanChangePOVDimension(Context context,
											 String user,
											 String org,
											 String prj,
											 String RoleOrgToCheck,
											 String strictOrgOwnership) throws Exception
	{
		_log.debug("UserCanChangePOVDimension - User: {}", user);
		_log.debug("UserCanChangePOVDimension - Organization: {}", org);
		_log.debug("UserCanChangePOVDimension - Project: {}", prj);
		_log.debug("UserCanChangePOVDimension - RolesChangingAltowner: {}",RoleOrgToCheck);
		_log.debug("UserCanChangePOVDimension - StrictOrgOwnership: {}",strictOrgOwnership);

		try
    	{
    		boolean okToChange = false;

    		StringList RoleOrg = FrameworkUtil.split(RoleOrgToCheck,",");
    		String RoleLst = "";

    	// Translate symbolic role names to actual role names
    		for(int i=0; i < RoleOrg.size(); i++)
    		{
    			String RoleVal = ((String)RoleOrg.get(i)).toString().trim();
    			RoleVal = PropertyUtil.getSchemaProperty(context, RoleVal);
    			_log.debug("UserCanChangePOVDimension - RoleOrg: {} - {}", ((String)RoleOrg.get(i)).toString().trim(),RoleVal);
    			if(i == 0)
    			{
    				RoleLst = RoleVal;
    			}
    			else
    			{
    				RoleLst = RoleLst + "," + RoleVal;
    			}
    		}

    		_log.debug("UserCanChangePOVDimension - RoleLst: {}",RoleLst);

    		// An empty role list means no role may change the dimension, so false is returned.
    		if(!"".equals(RoleLst))
    		{
				String PrjAdmSymb		= "role_VPLMProjectAdministrator";
				String RestPrjAdmSymb	= "role_3DSRestrictedOwner";
				String PrjLdrSymb		= "role_VPLMProjectLeader";

				String PrjAdmin		= PropertyUtil.getSchemaProperty(context, PrjAdmSymb);
				String RestPrjAdmin	= PropertyUtil.getSchemaProperty(context, RestPrjAdmSymb);
				String PrjLdr		= PropertyUtil.getSchemaProperty(context, PrjLdrSymb);

				_log.debug("UserCanChangePOVDimension - Role PrjAdmin: {" + PrjAdmSymb + "} - {}",PrjAdmin);
				_log.debug("UserCanChangePOVDimension - Role RestPrjAdmin: {" + RestPrjAdmSymb + "} - {}",RestPrjAdmin);
				_log.debug("UserCanChangePOVDimension - Role Leader: {" + PrjLdrSymb + "} - {}",PrjLdr);

   				// All three schema roles must resolve to non-empty names; otherwise the answer is
   				// false.
   				if(null != PrjAdmin && !"".equals(PrjAdmin) && null != RestPrjAdmin && !"".equals(RestPrjAdmin) && null != PrjLdr && !"".equals(PrjLdr))
    			{
					String sRole = context.getRole();

    				if(null != sRole && !"".equals(sRole))
					{
						boolean BO = false;
			    		// indexOf is a substring test on the comma-joined list, so a role name
			    		// contained inside a longer role name also counts as a match.
			    		int iO = RoleLst.indexOf(PrjAdmin);

			    		int iL = RoleLst.indexOf(PrjLdr);

			    		_log.debug("UserCanChangePOVDimension - iO {}", iO);
			    		_log.debug("UserCanChangePOVDimension - iL {}", iL);

						// Administrator path: the admin role must be among the allowed roles, the
						// active role must hold the admin or restricted-owner role, and the user
						// must administer the project within the organization.
						if(iO != -1  && (sRole.indexOf(PrjAdmin) != -1 || sRole.indexOf(RestPrjAdmin) != -1) && !"".equals(UserCanAdministratePrjOnly(context,user,prj,org)))
		    				BO = true;

			    		okToChange = BO;

			    		_log.debug("UserCanChangePOVDimension - CanChangeAltowner {}", okToChange);

						boolean LO = false;
						if(!BO)
						{
				    		if(iL != -1)
				    		{
				    			// Only roles from the leader's position onward in RoleLst are
				    			// compared, so roles listed before the leader role are ignored in
				    			// this branch.
				    			String L = RoleLst.substring(iL);
				    			String BPO= "expression_MultiContextualAuthoringAbility";
				    			String LoggedSelectBPO = PropertyUtil.getSchemaProperty(context, BPO);

								String cmdLoggedSelect = "print expression $1 select $2 dump";
								String[] strLoggedSelect = new String[]{LoggedSelectBPO, "value"};
								String MCAA =  MqlUtil.mqlCommand(context,cmdLoggedSelect,strLoggedSelect).trim();

								String TmpRes = "";
				    			String ResArr[] = null;
					    		String LArr[] = L.split(",");

					    		_log.debug("UserCanChangePOVDimension - MultiCtxAuthAbility {}", MCAA);

					    		String cmd = "print context select $1 $2 $3 dump $4";
					    		String[] StrTab = new String[]{"role.org", "role.project", "role.role.ancestor", ","};

					    		if("false".equalsIgnoreCase(MCAA))
								{
							     	TmpRes = MqlUtil.mqlCommand(context,cmd,StrTab).trim();
							     	ResArr = TmpRes.split(",");
							    	_log.debug("UserCanChangePOVDimension - TmpRes {}", TmpRes);
								}

								else
								{
					    			// When multi-contextual authoring is not "false", the user's
					    			// roles come from credentials for the given project and
					    			// organization rather than from the active context.
					    			_log.debug("UserCanChangePOVDimension - getAuthoringRolesFromCredentials...");
							     	TmpRes = getAuthoringRolesFromCredentials(context, strictOrgOwnership, user, prj, org).trim();
							     	ResArr = TmpRes.split(",");
								}

				    			for(int i=0; i < LArr.length; i++)
				    			{
				    				if(Arrays.asList(ResArr).contains(LArr[i]))
				    				{
				    					// ResArr must hold at least two entries here; a
				    					// single-value result throws
				    					// ArrayIndexOutOfBoundsException, which the
				    					// MatrixException handler does not catch.
				    					_log.debug("UserCanChangePOVDimension - ResArr[0] - {}", ResArr[0]);
				    					_log.debug("UserCanChangePOVDimension - ResArr[1] - {}", ResArr[1]);
					    				if("false".equalsIgnoreCase(MCAA))
					    				{
					    					// Without strict org ownership a project match is
					    					// enough unless the active roles contain
					    					// "3DSRestricted"; otherwise both project and
					    					// organization must match. Index 0 is role.org and
					    					// index 1 is role.project, as selected in StrTab.
					    					if((ResArr[1].equals(prj) && "false".equalsIgnoreCase(strictOrgOwnership) && TmpRes.indexOf("3DSRestricted") == -1) ||
					    					(ResArr[1].equals(prj) && ResArr[0].equals(org)))
								    		LO = true;
					    				}
					    				else
						    				LO = true;
				    				}
				    			}
				    		}
				    		okToChange = LO;
						}
					}

					else
					{
						_log.debug("UserCanChangePOVDimension - Internal ERROR: No active credential found");
			    		okToChange = false;
					}
    			}
    			else
    			{
		    		_log.debug("UserCanChangePOVDimension - Login Role is {}", PrjAdmin);
		    		_log.debug("UserCanChangePOVDimension - Login Role is {}", RestPrjAdmin);
		    		_log.debug("UserCanChangePOVDimension - Login Role is {}", PrjLdr);
		    		okToChange = false;
    			}
    		}

    		return okToChange;
    	} // Bloc Try
    	catch (MatrixException me)
    	{
			_log.catching(me);
			me.printStackTrace(System.out);
			return false;
    	}
	}



	/**
	 * Resolves project titles to names via the name query, then reads the name and Title of
	 * matching Team projects. The result always has two arrays: names, then titles.
	 */
	public ArrayList<String[]> canUserChangePOV_ChecksWithUserQueryOnProjectTitle(Context context,
// Title instead of Name
																				  String[] args) throws Exception
	{
    	ArrayList<String[]> rtnList = new ArrayList<String[]>();
		try
		{

			String[] PrjArgs = new String[5];

	    	PrjArgs[0]	= args[0].trim();	// Principal User Name
	    	PrjArgs[1]	= args[1].trim();	// Project Title
	    	PrjArgs[2]	= args[2].trim();	// Roles Org
	    	PrjArgs[3]	= args[3].trim();	// Strict Org Ownership
	    	PrjArgs[4]	= "QryOnTitle";		// Query on Title and not on Name

			ArrayList<String[]> rtnListPrjNames = canUserChangePOV_ChecksWithUserQueryOnProject(context, PrjArgs);

			_log.debug("ChecksWithUserQueryOnProjectTitle - rtnListPrjNames of Names ({})",Arrays.toString(rtnListPrjNames.get(0)));

			String CSListName = String.join(",",rtnListPrjNames.get(0));
			CSListName = CSListName.trim();

			_log.debug("ChecksWithUserQueryOnProjectTitle - CSList of Names ({})",CSListName);

			if("".equals(CSListName))
			{
				// The shared one-element array holding "" stands for "no result" in both
				// positions; callers must not modify it.
				rtnList.add(_empty_arr);
				rtnList.add(_empty_arr);
			}

			else
			{
				String cmd = "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7";
				// Names are joined with commas and used as a matchlist, so a name that itself
				// contains a comma or quote changes the query.
				String strWhereClause =	"name matchlist const '" + CSListName + "' ',' && attribute[PnO Solution].value == Team";
				String[] strArr = new String[]{"PnOProject", "*", "*", strWhereClause, "name", "attribute[Title].value", "|"};
				String[] tmpArrRes2 =  MqlUtil.mqlCommand(context,cmd,strArr).split("\\n");

				String CSNameArr[] = new String[tmpArrRes2.length];
				String CSTitleArr[] = new String[tmpArrRes2.length];
				Object tmpStr2D = null;

				for(int i=0; i < tmpArrRes2.length; i++)
				{
					if(tmpArrRes2[i].indexOf("|") != -1)
					{
						String[] tmpSplitArr = tmpArrRes2[i].split("\\|");
						// With "|" as dump separator, fields 0 to 2 are type, name and revision,
						// so 3 is the selected name and 4 the Title. Lines without "|" leave null
						// entries in both arrays.
						CSNameArr[i] = tmpSplitArr[3];
						CSTitleArr[i] = tmpSplitArr[4];
					}
				}

				_log.debug("ChecksWithUserQueryOnProjectTitle - CSNameArr  ({})",Arrays.toString(CSNameArr));
				_log.debug("ChecksWithUserQueryOnProjectTitle - CSTitleArr ({})",Arrays.toString(CSTitleArr));

				rtnList.add(CSNameArr);
				rtnList.add(CSTitleArr);
			}

			return rtnList;
		}

		catch (Exception e)
		{
			_log.catching(e);
			e.printStackTrace(System.out);

			// Any failure, including an empty result list from the name query, gives the same
			// empty result as no match.
			rtnList.add(_empty_arr);
			rtnList.add(_empty_arr);
			return rtnList;
		}
	}


	/**
	 * Same as the project variant, but for organizations and without the Team solution filter in
	 * the where clause.
	 */
	public ArrayList<String[]> canUserChangePOV_ChecksWithUserQueryOnOrganizationTitle(Context context,
// Title instead of Name
																				  String[] args) throws Exception
	{
    	ArrayList<String[]> rtnList = new ArrayList<String[]>();
		try
		{

			String[] OrgArgs = new String[5];

			OrgArgs[0]	= args[0].trim();	// Principal User Name
			OrgArgs[1]	= args[1].trim();	// Organization Title
			OrgArgs[2]	= args[2].trim();	// Roles Org
			OrgArgs[3]	= args[3].trim();	// Strict Org Ownership
			OrgArgs[4]	= "QryOnTitle";		// Query on Title and not on Name

			ArrayList<String[]> rtnListOrgNames = canUserChangePOV_ChecksWithUserQueryOnOrganization(context, OrgArgs);

			_log.debug("ChecksWithUserQueryOnOrganizationTitle - rtnListOrgNames of Names ({})",Arrays.toString(rtnListOrgNames.get(0)));

			String CSListName = String.join(",",rtnListOrgNames.get(0));
			CSListName = CSListName.trim();

			_log.debug("ChecksWithUserQueryOnOrganizationTitle - OrgList of Names ({})",CSListName);

			if("".equals(CSListName))
			{
				rtnList.add(_empty_arr);
				rtnList.add(_empty_arr);
			}

			else
			{
				String cmd = "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7";
				// The name list goes in unescaped, as in the project query.
				String strWhereClause =	"name matchlist const '" + CSListName + "' ','";
				String[] strArr = new String[]{"Organization", "*", "*", strWhereClause, "name", "attribute[Title].value", "|"};
				String[] tmpArrRes2 =  MqlUtil.mqlCommand(context,cmd,strArr).split("\\n");

				String OrgNameArr[] = new String[tmpArrRes2.length];
				String OrgTitleArr[] = new String[tmpArrRes2.length];
				Object tmpStr2D = null;

				for(int i=0; i < tmpArrRes2.length; i++)
				{
					if(tmpArrRes2[i].indexOf("|") != -1)
					{
						String[] tmpSplitArr = tmpArrRes2[i].split("\\|");
						OrgNameArr[i] = tmpSplitArr[3];
						OrgTitleArr[i] = tmpSplitArr[4];
					}
				}

				_log.debug("ChecksWithUserQueryOnOrganizationTitle - OrgNameArr  ({})",Arrays.toString(OrgNameArr));
				_log.debug("ChecksWithUserQueryOnOrganizationTitle - OrgTitleArr ({})",Arrays.toString(OrgTitleArr));

				rtnList.add(OrgNameArr);
				rtnList.add(OrgTitleArr);
			}

			return rtnList;
		}

		catch (Exception e)
		{
			_log.catching(e);
			e.printStackTrace(System.out);

			rtnList.add(_empty_arr);
			rtnList.add(_empty_arr);
			return rtnList;
		}
	}


}
