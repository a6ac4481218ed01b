import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 *      The TeamSecurityServices class contains all the methods 
 * 		for privileges management
 *      
 */
public class TeamSecurityServices_mxJPO {

	private static final XLogger _log = XLoggerFactory.getXLogger("TeamSecurityServices_mxJPO");
	
	
	/**
	 * Trigger check that blocks revising an object while another revision in its evolution branch
	 * sits in a maturity state listed on the policy. Returns 0 to allow and 1 to block. A
	 * MatrixException is logged and turned into 1, so the operation is refused.
	 */
	public int RejectRevisionOnExistingMaturityContent(Context context, String[] args) throws Exception {
		
		boolean isPushContext = false;
		
		try {
            // User Agent and system contexts skip the check entirely.
            if (isUserAgentOrSystem(context)) {
                return 0 ;
            }
			// Validate trigger arguments
			if (args == null || args.length < 1) {
				throw new MatrixException("ERROR: Illegal Argument");
			}
			
			String ObjID = args[0];
			_log.debug("RejectRevisionOnExistingMaturityContent - ObjID     = {}", ObjID);
			String query = "";
			String result = "";
			String[] res = null;

			
			query = "print bus $1 select $2 $3 $4 $5 dump" ;
			// The select order fixes the field order used below: physicalid, policy, isMandatory,
			// type. The output is split on commas, so a value that itself holds a comma shifts the
			// fields and fails the length check.
			result = (MqlUtil.mqlCommand(context, query, new String[] {ObjID, "physicalid", "policy", "attribute[LPAbstractRepReference.V_isMandatory].value", "type"}));

			res = result.split(",");
			
			String PhysId  = "";
			String Policy  = "";
			String isMandatoryAttr = "";
			String Type = "";
			
			// Exactly four fields are required. More or fewer raises a MatrixException, which the
			// catch below turns into a rejection.
			if (res != null && res.length != 4){
				throw new MatrixException("ERROR: Expected entries are missing");
			}

			PhysId = res[0];
			Policy = res[1];
			isMandatoryAttr = res[2];
			Type = res[3];
			_log.debug("RejectRevisionOnExistingMaturityContent - PhysId = {}", PhysId);
			_log.debug("RejectRevisionOnExistingMaturityContent - Policy = {}", Policy);
			_log.debug("RejectRevisionOnExistingMaturityContent - Type   = {}", Type);
			_log.debug("RejectRevisionOnExistingMaturityContent - isMand = {}", isMandatoryAttr);				
		
			// A 3DShape whose V_isMandatory is TRUE is always allowed to revise.
			if ("3DShape".equals(Type) ) {
			  if ("TRUE".equals(isMandatoryAttr)) return 0;
			}

			query = "print expression $1 select $2 dump";
			// The expression value is a comma-separated list of policy property names. Each one
			// names a maturity state that blocks revision.
			result = (MqlUtil.mqlCommand(context, query, new String[] {PropertyUtil.getSchemaProperty(context, "expression_AllowReviseIfNoEntityOnMaturityStates"), "value"})).trim();

			String PolMaturity[] = result.split(",");
						
			// An empty expression value gives one empty element, so no state is checked and the
			// method returns 0.
			if (!"".equals(PolMaturity[0])){
			
				// Slot 0 holds the policy, and slots 1..n hold the property selects. Placeholders
				// therefore start at $2. For example, two property names build "print policy $1
				// select $2 $3 dump".
				res = new String[PolMaturity.length+1];
				res[0] = Policy;
				
				query = "print policy $1 select";
				for (int i=0; i<PolMaturity.length; i++){
					res[i+1]= "property[" + PolMaturity[i] + "].value";
					query = query + " $" + Integer.toString(i+2);
				}
				query = query + " dump";
					
				_log.debug("RejectRevisionOnExistingMaturityContent - cmd = {}", query);

				result = (MqlUtil.mqlCommand(context, query, false, res)).trim();
				_log.debug("RejectRevisionOnExistingMaturityContent - Maturity = {}", result);
	
				// No blocking property has a value on this policy, so there is nothing to compare
				// against.
				if ("".equals(result)){
					return 0;
				} else {
						
  				// Push context
        ContextUtil.pushContext(context, "User Agent", null, null);
	      isPushContext = true;
		
				LinkedHashMap<String, String[]> WOMDelivSet = getCurrentEvolutionsBranch(context, PhysId);  
					
				// Pop context
			  ContextUtil.popContext(context);
			  isPushContext = false;

				// Slot 0 collects the notice text and stays null until a blocking revision is
				// found.
				res = new String[1];
												
				Iterator It = WOMDelivSet.keySet().iterator();
				String Pid;
				while (It.hasNext()){
					Pid = (String) It.next();
					String PidRslt[] = (String []) WOMDelivSet.get(Pid);
					String Maturity = ((String) PidRslt[0]);
					String EvolRelPolicy = ((String) PidRslt[1]);
					
					_log.debug("RejectRevisionOnExistingMaturityContent - Pid = {} / maturity = {} / policy = {}", Pid , Maturity , EvolRelPolicy);
						 						
					// This is a substring test against the whole dumped property list. A state
					// whose name is contained in another listed value also matches.
					if (result.indexOf(Maturity) != -1){
						// When the object is not visible to the current user, the notice says
						// "Content not accessible" instead of describing it.
						String exist = (MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", new String[] {Pid, "exists" })).trim();
						String nlsmat = GetTranslatedMessage(context,"emxFrameworkStringResource","emxFramework.State." + EvolRelPolicy.replaceAll(" ","_") + "." + Maturity);
						_log.debug("RejectRevisionOnExistingMaturityContent - Exists = {} / nlsmat = {}", exist, nlsmat);
						
						if (null != res[0]){
							if ("false".equalsIgnoreCase(exist)){
								res[0] = res[0] + "\n - " + "Content not accessible" + " (" + nlsmat + ")";							
							} else {
								res[0] = res[0] + "\n - " + getObjDesc(context, Pid) + " (" + nlsmat + ")";
							}
						} else {
								if ("false".equalsIgnoreCase(exist)){
									res[0] = " - " + "Content not accessible" + " (" + nlsmat + ")";
								} else {
									res[0] = " - " + getObjDesc(context, Pid) + " (" + nlsmat + ")";
								}
						}
					 }
				}
					
				// At least one revision matched, so the user is notified and the revise is
				// rejected.
				if (null != res[0]){
					SendNotice(context, ObjID, "OOTBParameterization.RejectRevisionOnExistingMaturityContent.Notice.RevisionExists", res);
					return 1;
				}				
			}
						
		} 
		return 0;
		
	} catch (MatrixException e) {
		_log.catching(e);
		e.printStackTrace(System.out);
		return 1;
	}  finally {
      // Pops the User Agent context only if an exception left it pushed. The normal path already
      // popped it.
      if (isPushContext) {
		      ContextUtil.popContext(context);
      }
	}	
  }
	
	/**
	 * Rejects a major revision while another major revision of the object is in the state named by
	 * policy property args[4]. The check applies only when the object's policy is among the
	 * symbolic names listed in args[5].
	 */
	public int RejectMajorRevisionOnExistingMaturityContent(Context context, String[] args) throws Exception {
		
		try {
            if (isUserAgentOrSystem(context)) {
                return 0 ;
            }

            // Validate trigger arguments
			if (args == null || args.length < 6) {
				throw new MatrixException("ERROR: Illegal Argument");
			}
			
			String ObjID = args[0];
			String Type = args[1];
			String Name = args[2];
			String Policy = args[3];
			String StateProp = args[4];
			String Policies = args[5];
			
			_log.debug("RejectMajorRevisionOnExistingMaturityContent - ObjID     = {}", ObjID);
			_log.debug("RejectMajorRevisionOnExistingMaturityContent - Type      = {}", Type);
			_log.debug("RejectMajorRevisionOnExistingMaturityContent - Name      = {}", Name);		
			_log.debug("RejectMajorRevisionOnExistingMaturityContent - Policy    = {}", Policy);
			_log.debug("RejectMajorRevisionOnExistingMaturityContent - StateProp = {}", StateProp);
			_log.debug("RejectMajorRevisionOnExistingMaturityContent - Policies  = {}", Policies);
				
			String cmd = "";
			String result = "";    
			String [] res = null;

			String ClonedObjID = "";
      TransactionParameters transactionParam =  context.getTransactionParams();
      if(null != transactionParam) {
           // The id of the new clone is read from transaction data under a key built from the
           // type. This lets the query exclude the clone itself.
           ClonedObjID = (String)transactionParam.getData().get("RejectMajorRevisionOnExistingMaturityContent_"+ Type + "_NewId");
		       _log.debug("RejectMajorRevisionOnExistingMaturityContent - ClonedId  = {}", ClonedObjID);
      }			

      boolean process = false;
				
			String strPolicies = Policies;
			StringList cltStrPolicies = null;
			String strPolicy = "";
			String strPolSymName = "";
			String delim = ",";
			cltStrPolicies = FrameworkUtil.split(strPolicies, delim);

			for (int i=0; i < cltStrPolicies.size(); i++){
				strPolicy = ((String) cltStrPolicies.get(i)).toString().trim();
				strPolSymName = PropertyUtil.getSchemaProperty(context, strPolicy);
				_log.debug("RejectMajorRevisionOnExistingMaturityContent - Policy: {} - {}", strPolicy , strPolSymName);
				// Each entry in the list is a symbolic name and is resolved before comparing it
				// with the actual policy name.
				if (Policy.equals(strPolSymName)){
						process = true;
						break;
				}
			}

      if (process == false){
				_log.debug("RejectMajorRevisionOnExistingMaturityContent - No control on content governed by policy {}", Policy);
				return 0;
			}

  		cmd = "print policy $1 select $2 dump";
  		String [] Rt = new String[]{Policy, "property[" + StateProp + "].value"};
      result = (MqlUtil.mqlCommand(context, cmd, Rt)).trim();
      _log.debug("RejectMajorRevisionOnExistingMaturityContent - Maturity = {}", result);
	
			// The policy has no value for that state property, so no major revision can block.
			if ("".equals(result)){
				 return 0;
			} else {

			 Rt = new String[] {ObjID, "majorids", delim};
  		 cmd = "print bus $1 select $2 dump $3";
  		 String majorIds = (MqlUtil.mqlCommand(context, cmd, Rt)).trim();
 
 		 	String sType = "*";
 		 	String sName = "*";
 		 	String sRevision = "*";
			String strSelect = "id";
			// majorids is dumped comma-separated and matched as a list against physicalid. The
			// list is built into the where clause by string concatenation rather than as a
			// parameter.
			cmd = "physicalid matchlist \'" + majorIds + "\' \',\' && current == \'" + result + "\'";

			if (null != ClonedObjID && !"".equals(ClonedObjID)){
  			cmd = cmd + " && physicalid != " + ClonedObjID;
			}
			String ResultListMajorRevision = (MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", new String[] {sType, sName, sRevision, cmd, strSelect, delim}));
	
			_log.debug("RejectMajorRevisionOnExistingMaturityContent - QryMj = {}", ResultListMajorRevision.trim());
 
  		if ( ResultListMajorRevision.trim().length() != 0 ){
 					
          // Each line is one matching object. The id is taken from the fourth comma field, after
          // the type, name and revision that a temp query dumps first.
          StringList sltResultListQuery =  FrameworkUtil.split(ResultListMajorRevision.trim(),"\n");
          res = new String[1];

          for (int i=0; i < sltResultListQuery.size(); i++){
            _log.debug("RejectMajorRevisionOnExistingMaturityContent - ResultList.get({})" + "  = {}", i , ((String) sltResultListQuery.get(i)).toString().trim());
				
	         	String ResultTab[] = ((String) sltResultListQuery.get(i)).toString().trim().split(delim);
		        _log.debug("RejectMajorRevisionOnExistingMaturityContent - ResultTab[0] = {}", ResultTab[0]);
		        _log.debug("RejectMajorRevisionOnExistingMaturityContent - ResultTab[1] = {}", ResultTab[1]);
		        _log.debug("RejectMajorRevisionOnExistingMaturityContent - ResultTab[2] = {}", ResultTab[2]);		
		        _log.debug("RejectMajorRevisionOnExistingMaturityContent - ResultTab[3] = {}", ResultTab[3]);		
		
			      // The first line starts the message, and later lines are appended after a
			      // newline.
			      if (i != 0) {
              res[0] = res[0] + "\n" + getObjDesc(context, ResultTab[3]); 
		        }else {
              res[0] = getObjDesc(context, ResultTab[3]);
      
            }
		      }
			 
					_log.debug("RejectMajorRevisionOnExistingMaturityContent - ERROR : [No access due to StrictVersioning]");
					SendNotice(context, ObjID, "OOTBParameterization.RejectMajorRevisionOnExistingMaturityContent.Notice.InWorkMajorRevisionExists", res);
					return 1;
			} else {
	       _log.debug("RejectMajorRevisionOnExistingMaturityContent : [No InWork revision exists]");
	       return 0;
        }
      }
	} catch (MatrixException e) {
		_log.catching(e);
		return 1;
	}
}

	/**
	 * Returns "true" when another IN_WORK revision of the same type and name exists, and "false"
	 * otherwise. It returns "false" early when ExistMinorRevision holds, and "error" on a
	 * MatrixException.
	 */
	public String ExistInWorkRevision(Context context, String[] args) throws Exception {
		
		try {
			// Validate trigger arguments
			if (args == null || args.length < 1) {
				throw new MatrixException("ERROR: Illegal Argument");
			}
				
			String ObjID = args[0];
			_log.debug("ExistInWorkRevision - ObjID = {}", ObjID);
				
			String query = "";
			String result = "";
			String [] res = null;
	
			String slctType = "type";
			String slctName = "name";
			String slctRevision = "revision";
			String slctMajorRevision = "majorrevision";
			String delim = "|";
			query = "print bus $1 select $2 $3 $4 $5 dump $6";
			result = (MqlUtil.mqlCommand(context, query, new String[] {ObjID, slctType, slctName, slctRevision, slctMajorRevision, delim})).trim();

			// The delimiter is "|", which is a regex metacharacter in split, so it is escaped.
			res = result.split("\\" + delim);	
			String Type  = res[0];
			String Name  = res[1];
			String Rev   = res[2];
			String MajRev   = res[3];
			_log.debug("ExistInWorkRevision - Type   = {}", Type);
			_log.debug("ExistInWorkRevision - Name   = {}", Name);
			_log.debug("ExistInWorkRevision - Rev    = {}", Rev);			
			_log.debug("ExistInWorkRevision - MajRev = {}", MajRev);			
			// All four fields must be non-empty. Otherwise the trigger reports "error".
			if (Type.equals("")||Name.equals("")||Rev.equals("")||MajRev.equals("")) {
				throw new MatrixException("ERROR: Unexpected returned query result");
			}

      if (ExistMinorRevision(context, ObjID)){
         return "false";
      }

  		MQLCommand		mqlCommand = new MQLCommand();
      String strRevisionPattern = "*";
      // The object itself is excluded so that only other revisions count.
      String strWhere = "current == IN_WORK && id != " + ObjID;
			query = "temp query bus $1 $2 $3 where $4 dump $5"; 				
			result = (MqlUtil.mqlCommand(context, query, new String[] {Type, Name ,strRevisionPattern, strWhere, delim})).trim();

			if ( result.trim().length() != 0 ){
				_log.debug("ExistInWorkRevision - ERROR : [No access due to StrictVersioning]");
				return "true";
			} else {
				_log.debug("ExistInWorkRevision : [No InWork revision exists]");
				return "false";
			}
		} catch (MatrixException e) {
			_log.catching(e);
			return "error";
		}
	}
		
	/**
	 * This is the entry for ownership-change triggers. When transaction data records a previous
	 * kind of owner, the check runs only if this change is of the same kind. When nothing is
	 * recorded, it falls back to the overload without programMap.
	 */
	public int CheckChangePOV(Context context, String[] args) throws Exception {
			
		int ExistMulti = 0;

		try {
			String KindOfOwner = "";
			String LastKindOfOwner = "";
						
      // This throws ArrayIndexOutOfBounds, not MatrixException, when args has fewer than 2
      // entries. That exception is not caught here.
      KindOfOwner = args[1];     				
						
			Map programMap = null;
      TransactionParameters transactionParam =  context.getTransactionParams();
      if(null != transactionParam) {
           programMap = (Map)transactionParam.getData();
           LastKindOfOwner = (String)programMap.get("POV_LastKindOfOwner");
      }
					
			if ((null != LastKindOfOwner) && !("".equals(LastKindOfOwner))){
				if (KindOfOwner.equalsIgnoreCase(LastKindOfOwner)){
					ExistMulti = CheckChangePOV_AnyContext(context, args, programMap);
				}
			} else {
      	ExistMulti = CheckChangePOV_AnyContext(context, args);
			}
		
			return ExistMulti;
							
		} catch (MatrixException e) {
			_log.catching(e);
			e.printStackTrace(System.out);
			return 1;
		}
	}
		
	/**
	 * Validates a change of owner, organization or project against the policy's rules. It expects
	 * at least 10 args and a programMap holding the previous POV_ values. It returns 0 to allow
	 * and 1 to block, or when the role or user is missing.
	 */
	public int CheckChangePOV_AnyContext(Context context, String[] args, Map<String, String> programMap) throws Exception {
		
		try {
			String ObjID = args[0];				
			String KindOfOwner = args[1];
			String NewOwner = args[2];
			String Owner = args[3];
			String NewAltowner2 = args[4];
			String NewAltowner1 = args[5];
			String Altowner2 = args[6];
			String Altowner1 = args[7];
			String Policy = args[8];
			String Policies = args[9];
			
			_log.debug("CheckChangePOV - ObjID             = {}", ObjID);				
			_log.debug("CheckChangePOV - KindOfOwner       = {}", KindOfOwner);
			_log.debug("CheckChangePOV - NewOwner          = {}", NewOwner);
			_log.debug("CheckChangePOV - Owner             = {}", Owner);
			_log.debug("CheckChangePOV - NewAltowner2      = {}", NewAltowner2);
			_log.debug("CheckChangePOV - NewAltowner1      = {}", NewAltowner1);
			_log.debug("CheckChangePOV - Altowner2         = {}", Altowner2);
			_log.debug("CheckChangePOV - Altowner1         = {}", Altowner1);
			_log.debug("CheckChangePOV - Policy            = {}", Policy);
			_log.debug("CheckChangePOV - Policies          = {}", Policies);
			_log.debug("CheckChangePOV - Active Role       = {}", context.getRole());
			_log.debug("CheckChangePOV - User              = {}", context.getUser());
			
			String cmd = "";
      if (isUserAgentOrSystem(context)) {
          return 0 ;
      }
			String role = context.getRole();
  	
			if ((null != role) && !("".equals(role))){
			
				String user = context.getUser();
				if ((null != user) && !("".equals(user))){
			
					String VPLMAdminSymName = PropertyUtil.getSchemaProperty(context, "role_VPLMAdmin");
					_log.debug("CheckChangePOV - Role Admin: {role_VPLMAdmin} - {}", VPLMAdminSymName);
					// A login role containing the VPLMAdmin name bypasses all checks, but only
					// when that name resolves to a non-empty value.
					if (role.indexOf(VPLMAdminSymName) != -1){
						if (!("".equals(VPLMAdminSymName))){
							_log.debug("CheckChangePOV - Login Role is {}", VPLMAdminSymName);
							return 0;
						}
					}

					boolean process = false;
				
					String strPolicies = Policies;
					StringList cltStrPolicies = null;
					String strPolicy = "";
					String strPolSymName = "";
					String delim = ",";
					cltStrPolicies = FrameworkUtil.split(strPolicies, delim);
					for (int i=0; i < cltStrPolicies.size(); i++){
						strPolicy = ((String) cltStrPolicies.get(i)).toString().trim();
						strPolSymName = PropertyUtil.getSchemaProperty(context, strPolicy);
						_log.debug("CheckChangePOV - Policy: {} - {}", strPolicy , strPolSymName);
						if (Policy.equals(strPolSymName)){
							process = true;
							break;
						}
					}
					
					// An empty policy list means every policy is checked. Only a non-empty list
					// that does not name this policy skips the control.
					if (process == false && !("".equals(strPolicies))){
						_log.debug("CheckChangePOV - No control on content governed by policy {}", Policy);
						return 0;
					}
					
			    cmd = "print policy $1 select $2 dump";
					String [] Rt =  new String [] {Policy, "property[BaselineContentCreationRole].value"};

					String result = (MqlUtil.mqlCommand(context, cmd, Rt)).trim();
					String ProjectMemberShipRole = result;

					String strictOrgOwnershipStrValue  = getStrictOrgOwnershipValueFromPolicy(context,  Policy);

					String targetOwner = "";
					String targetProject = "";
					String targetOrganization = "";
					String targetRole = "";

					// Each dimension takes the new value only if it is the kind being changed. The
					// rest keep their current values.
					if ("owner".equalsIgnoreCase(KindOfOwner)) targetOwner = NewOwner; else targetOwner = Owner;
					if ("project".equalsIgnoreCase(KindOfOwner)) targetProject = NewAltowner2; else targetProject = Altowner2;
					if ("organization".equalsIgnoreCase(KindOfOwner)) targetOrganization = NewAltowner1 ; else targetOrganization = Altowner1;
					
					String [] OldOwnerShip = new String[3];
					OldOwnerShip[0] = (String) programMap.get("POV_Organization");
					OldOwnerShip[1] = (String) programMap.get("POV_Project");
					OldOwnerShip[2] = (String) programMap.get("POV_Owner");
						
					// An empty recorded value falls back to the current attribute, so an
					// unrecorded dimension compares as unchanged. A null recorded value throws at
					// the equals calls below.
					if ("".equals(OldOwnerShip[0])) OldOwnerShip[0] = Altowner1;
					if ("".equals(OldOwnerShip[1])) OldOwnerShip[1] = Altowner2;
					if ("".equals(OldOwnerShip[2])) OldOwnerShip[2] = Owner;

 			  	if (!OldOwnerShip[2].equals(targetOwner)){
 						_log.debug("CheckChangePOV - Resp has changed !");
						cmd = "print expression $1 select $2 dump";
						result = (MqlUtil.mqlCommand(context, cmd, new String[] {PropertyUtil.getSchemaProperty(context, "expression_AuthorizedRolesChangingResponsible"), "value"})).trim();
 						// Permission is judged in the old organization and project against the
 						// roles listed in the expression.
 						if (!UserCanChangePOVDimension(context, user, OldOwnerShip[0], OldOwnerShip[1], result, strictOrgOwnershipStrValue)) {
							// The login user is not allowed to change the person responsible the content
							_log.debug("CheckChangePOV - ERROR : [Login user is not allowed to change the person responsible for the content]");
							SendNotice(context, ObjID, "OOTBParameterization.CheckChangePOV.Notice.NewResponsible");
	 						return 1;
 						}
  				}
  				
 			  	if (!OldOwnerShip[0].equals(targetOrganization)){
 						_log.debug("CheckChangePOV - Org has changed !");
						cmd = "print expression $1 select $2 dump";
						result = (MqlUtil.mqlCommand(context, cmd, new String[] {PropertyUtil.getSchemaProperty(context, "expression_AuthorizedRolesChangingOrganization"), "value"})).trim();
 						if (!UserCanChangePOVDimension(context, user, OldOwnerShip[0], OldOwnerShip[1], result, strictOrgOwnershipStrValue)){
							// The login user is not allowed to change the organization ownership
							_log.debug("CheckChangePOV - ERROR : [Login user is not allowed to change the organization ownership]");
							SendNotice(context, ObjID, "OOTBParameterization.CheckChangePOV.Notice.NewOrganization");
	 						return 1;
 						}
  				}
 			
 			  	if (!OldOwnerShip[1].equals(targetProject)){
 						_log.debug("CheckChangePOV - CS has changed !");
						cmd = "print expression $1 select $2 dump";
						result = (MqlUtil.mqlCommand(context, cmd, new String[] {PropertyUtil.getSchemaProperty(context, "expression_AuthorizedRolesChangingProject"), "value"})).trim();
 						if (!UserCanChangePOVDimension(context, user, OldOwnerShip[0], OldOwnerShip[1], result, strictOrgOwnershipStrValue)){
							// The login user is not allowed to change the collaborative space ownership
							_log.debug("CheckChangePOV - ERROR : [Login user is not allowed to change the collaborative space ownership]");
							SendNotice(context, ObjID, "OOTBParameterization.CheckChangePOV.Notice.NewProject");
	 						return 1;
 						}
  				}
				
					String ProjectSymName = PropertyUtil.getSchemaProperty(context, "role_VPLMProjectAdministrator");
					String RestrictProjectSymName = PropertyUtil.getSchemaProperty(context, "role_3DSRestrictedOwner");
					_log.debug("CheckChangePOV - Role PrjAdmin: {role_VPLMProjectAdministrator} - {}", ProjectSymName);
					_log.debug("CheckChangePOV - Role RestPrjAdmin: {role_3DSRestrictedOwner} - {}", RestrictProjectSymName);

					// Project administrator and restricted owner roles skip the target-credential
					// check, but only after the three change checks above have passed.
					if ((role.indexOf(ProjectSymName) != -1) && !("".equals(ProjectSymName))
							|| (role.indexOf(RestrictProjectSymName) != -1) && !("".equals(RestrictProjectSymName))) {
						_log.debug("CheckChangePOV - Login Role is {}", ProjectSymName);
						_log.debug("CheckChangePOV - Login Role is {}", RestrictProjectSymName);
						return 0;
					}
				
					cmd = PropertyUtil.getSchemaProperty(context, "expression_AuthoringPrivilegesOnTargetOwnership");
 					if ("true".equalsIgnoreCase(MqlUtil.mqlCommand(context, "print expression $1 select $2 dump", new String[] {cmd, "value"}).trim())) {

					  _log.debug("CheckChangePOV - Check authoring priv on target ownership...");
  
					  String adminRight = UserCanAdministratePrj(context, targetOwner, targetProject, targetOrganization);

 						// An empty result means the target owner cannot administrate the project.
 						// Only then must they hold authoring credentials there.
 						if ("".equals(adminRight)) {
		  
		  			  _log.debug("CheckChangePOV - NewOwner cannot administrate the collaborative space {}", targetProject);
		  
							boolean targetAuthoringCred = UserHasAuthoringCredentials(context, ObjID, targetOwner,  targetProject,  targetOrganization,  ProjectMemberShipRole, strictOrgOwnershipStrValue);
											
							if (!targetAuthoringCred) {
								_log.debug("CheckChangePOV - ERROR: [{} has no proper credential in collaborative space {} and in organization {} to author the content", targetOwner, targetProject, targetOrganization);
								String [] subject = new String[3];
								subject[0] = targetOwner;
								subject[1] = targetProject;
								subject[2] = targetOrganization;
								SendNotice(context, ObjID, "OOTBParameterization.CheckChangePOV.Notice.NewOwner", subject);
	 							return 1;
							}
						}	
					}
				} else {
						_log.debug("CheckChangePOV - Internal ERROR: No user found");
						return 1;
				}
					
			} else {
				_log.debug("CheckChangePOV - Internal ERROR: No security context found");
				return 1;
			}					

		} catch (MatrixException e) {
			_log.catching(e);
			e.printStackTrace(System.out);
			return 1;
		}

		return 0;
	}
	
}
