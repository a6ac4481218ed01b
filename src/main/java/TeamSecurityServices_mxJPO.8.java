import com.dassault_systemes.plmsolution.SolutionServices;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TeamSecurityServices_mxJPO
{
	private final static XLogger _log = XLoggerFactory.getXLogger(TeamSecurityServices_mxJPO.class.getSimpleName());

	//-----------------------------------------------------------------------------------------------------
	// Reserves the instance when both its from and to references use a supported policy
	// args: relationship id, from object id, to object id
	//-----------------------------------------------------------------------------------------------------
	public void AutoLockStrictLockingRel(Context ctx, String[] args) throws Exception
	{
		try {
			if (null == args || args.length < 3)
				throw new MatrixException("ERROR : Illegal Argument");

			String instId = args[0];
			String refFrId = args[1];
			String refToId = args[2];
			
			_log.debug("AutoLockStrictLockingRel - RelId = {}", instId);
			_log.debug("AutoLockStrictLockingRel - FrId = {}", refFrId);
			_log.debug("AutoLockStrictLockingRel - ToId = {}", refToId);

			// The "User Agent" and system users are left unlocked. Only interactive users get the
			// automatic reserve.
			if(ctx.getUser().equalsIgnoreCase("User Agent")) // internal use
				return;

			String IsSystemUser = MqlUtil.mqlCommand(ctx, "print person $1 select $2 dump;", ctx.getUser(), "system");
			if (IsSystemUser.equalsIgnoreCase("TRUE")) // internal use
				return;

			// nothing to do when the client already handles the lock at creation
			TransactionParameters trPar = ctx.getTransactionParams();
			Map map = null;
			String handledTrans = null;
			if(null != trPar) map = trPar.getData();
			if(null != map) handledTrans = (String) map.get("LockAtCreationHandledByClient");
			// The client sets this transaction data flag when it reserves at creation itself, so a
			// second reserve is avoided.
			if(null != handledTrans && "true".equalsIgnoreCase(handledTrans)) return;
			
			boolean allowed = false;
			String objPolicyTO = MqlUtil.mqlCommand(ctx, "print bus $1 select $2 dump;", refToId, "policy").trim();
			// The dump is split on "|" into policy then current state; a value containing "|" or a
			// missing field shifts or drops an index, and a short result throws
			// ArrayIndexOutOfBoundsException, which the MatrixException handler does not catch.
			String [] tmp = MqlUtil.mqlCommand(ctx, "print bus $1 select $2 $3 dump $4;", refFrId, "policy", "current", "|").trim().split("\\|");
			String objPolicyFr = tmp[0];
			String objCurrentFr = tmp[1];
			_log.debug("AutoLockStrictLockingRel - ToPolicy = {}", objPolicyTO);
			_log.debug("AutoLockStrictLockingRel - FrPolicy = {}", objPolicyFr);
			_log.debug("AutoLockStrictLockingRel - FrCurrent = {}", objCurrentFr);
			// Allow cnx for supported policies pairs
			if	(	(	"VPLM_SMB_Definition".equals(objPolicyTO) ||
						"VPLM_SMB_Definition_MajorRev".equals(objPolicyTO) ||
						"VPLM_SMB_Definition_Document".equals(objPolicyTO) ||
						"VPLM_SMB_Definition_Document_MajorRev".equals(objPolicyTO)
					) &&
					(	"VPLM_SMB_Definition".equals(objPolicyFr) ||
						"VPLM_SMB_Definition_MajorRev".equals(objPolicyFr) ||
						"VPLM_SMB_Definition_Document".equals(objPolicyFr) ||
						"VPLM_SMB_Definition_Document_MajorRev".equals(objPolicyFr)
					)
				)
			{
				allowed = true;
			}

			// When the from side is PRIVATE, the instance is reserved only if private content is
			// not truly private. Any other state of the from side is reserved whenever both
			// policies are supported.
			if (	allowed &&
					(	!"PRIVATE".equals(objCurrentFr) ||
						!isTruePrivateContent(ctx)
					) 
				)		
			{
				Relationship rel = new Relationship(instId);

				_log.debug("AutoLockStrictLockingRel - Locking inst {}", instId);

				if(null != rel) 
				{
					rel.open(ctx);
					rel.reserve(ctx, "");
					rel.update(ctx);
					rel.close(ctx);
				}
			}
		}
		catch (MatrixException ex)
		{
			_log.catching(ex);
		}
	}

	private void AutoLockRef(Context ctx, String refId) throws Exception
	{
		BusinessObject refObj = new BusinessObject(refId);
		refObj.open(ctx);
		String refPolicy = refObj.getPolicy(ctx).getName();

		_log.debug("AutoLockRef - objectId = {}", refId);			
		_log.debug("AutoLockRef - Policy   = {}", refPolicy);		

		if (!_SupportedSPoliciesForAutoReserve.contains(refPolicy))
		{
			refObj.close(ctx);
			return; 
		}

		boolean existMinorRevisions = ExistMinorRevision(ctx, refId); 
		boolean isAutoPromoteFirstMinorActive = IsAutoPromoteActive(ctx, "First");
		boolean isAutoPromoteNextMinorActive  = IsAutoPromoteActive(ctx, "Next");

		// A reference is skipped only when private content is truly private and the relevant
		// auto-promote is off. The third clause adds nothing the first two miss, because with both
		// promotes off one of the first two always holds. Example: minor revisions exist, Next is
		// off, and the expression is "false", so no reserve.
		if	(	(	(	existMinorRevisions &&
						!isAutoPromoteNextMinorActive
					) ||
					(	!existMinorRevisions &&
						!isAutoPromoteFirstMinorActive
					) ||
					(	!isAutoPromoteNextMinorActive &&
						!isAutoPromoteFirstMinorActive
					)
				) &&
				isTruePrivateContent(ctx)
			)
		{
			refObj.close(ctx);
			return;
		}

		refObj.reserve(ctx, "");
		refObj.update(ctx);
		refObj.close(ctx);
	}

	//-----------------------------------------------------------------------------------------------------
	// Reserves the new reference when its policy is supported
	// args: trigger event, policy
	//-----------------------------------------------------------------------------------------------------
	public void AutoLockStrictLocking(Context ctx, String[] args) throws Exception
	{
		try {
			if (null == args || args.length < 2) throw new MatrixException("ERROR : Illegal Argument");

			String trEvent = args[0];
			String policy = args[1];

			_log.debug("AutoLockStrictLocking - Event = {}", trEvent);
			_log.debug("AutoLockStrictLocking - Policy = {}", policy);
			_log.debug("AutoLockStrictLocking - User = {}", ctx.getUser());

			if(ctx.getUser().equalsIgnoreCase("User Agent")) // internal use
				return;

			String IsSystemUser = MqlUtil.mqlCommand(ctx, "list person $1 select $2 dump;", ctx.getUser(), "system");
			if (IsSystemUser.equalsIgnoreCase("TRUE"))	// internal use
				return;

			// nothing to do when the client already handles the lock at creation
			TransactionParameters transParam = ctx.getTransactionParams();
			Map map = null;
			String handledTrans = null;
			if(null != transParam) map = transParam.getData();
			if(null != map) handledTrans = (String) map.get("LockAtCreationHandledByClient");
			if(null != handledTrans && "true".equalsIgnoreCase(handledTrans)) return;
			
			if	(	"VPLM_SMB_Definition".equals(policy) ||
					"VPLM_SMB_Definition_MajorRev".equals(policy) ||
					"VPLM_SMB_Definition_Document".equals(policy) ||
					"VPLM_SMB_Definition_Document_MajorRev".equals(policy)
				) 
			{
				String refType = "";
				String refName = ""; 
				String refRevi = "";
				String refVaul = "";
				String refId = "";

				if (trEvent.equalsIgnoreCase("create")) 
				{	
					refType = MqlUtil.mqlCommand(ctx, "get env $1;", "TYPE");
					refName = MqlUtil.mqlCommand(ctx, "get env $1;", "NAME");
					refRevi = MqlUtil.mqlCommand(ctx, "get env $1;", "REVISION");
					refVaul = MqlUtil.mqlCommand(ctx, "get env $1;", "VAULT");				
					refId   = MqlUtil.mqlCommand(ctx, "get env $1;", "OBJECTID");				
				} 
				else 
					if ((trEvent.equalsIgnoreCase("majorrevision")) || 
						(trEvent.equalsIgnoreCase("revision"))) 
					{
						refType = MqlUtil.mqlCommand(ctx, "get env $1;", "TYPE");
						refName = MqlUtil.mqlCommand(ctx, "get env $1;", "NAME");
						refRevi = MqlUtil.mqlCommand(ctx, "get env $1;", "NEWREV");
						refVaul = MqlUtil.mqlCommand(ctx, "get env $1;", "VAULT");				
					} 
					else 
						if (trEvent.equalsIgnoreCase("copy")) 
						{
							refType = MqlUtil.mqlCommand(ctx, "get env $1;", "TYPE");
							refName = MqlUtil.mqlCommand(ctx, "get env $1;", "NEWNAME");
							refRevi = MqlUtil.mqlCommand(ctx, "get env $1;", "NEWREV");
							refVaul = MqlUtil.mqlCommand(ctx, "get env $1;", "NEWVAULT");				
						} 
						else 
							throw new MatrixException("ERROR: Unhandled trigger event");

				_log.debug("AutoLockStrictLocking - Type = {}", refType);
				_log.debug("AutoLockStrictLocking - Name = {}", refName);
				_log.debug("AutoLockStrictLocking - Rev  = {}", refRevi);
				_log.debug("AutoLockStrictLocking - Vlt  = {}", refVaul);
				_log.debug("AutoLockStrictLocking - Id   = {}", refId);

				// refId is not checked here, so on "create" an empty OBJECTID reaches GetMajorRev
				// and the BusinessObject constructor.
				if (	refType.equals("") || 
						refName.equals("") ||
						refRevi.equals("") || 
						refVaul.equals(""))
				{
					throw new MatrixException("ERROR: Incomplete BO definition");
				}

				boolean availableForAutoLocking = true;

				if (availableForAutoLocking)
				{
					String majorRevision = "";
					// Only a "create" event has an OBJECTID. The revision and copy events look the
					// object up by type, name, new revision and vault instead.
					if (trEvent.equalsIgnoreCase("create")) 
						majorRevision = GetMajorRev(ctx, refId);
					else
						majorRevision = GetMajorRev(ctx, refType, refName, refRevi);

					_log.debug("AutoLockStrictLocking - MajRev = {}", majorRevision);

					// GetMajorRev returns "" on any MatrixException, so a lookup failure ends here
					// as a logged error rather than a reserve.
					if (majorRevision.equals(""))
						throw new MatrixException("ERROR: Empty major revision");

					boolean existMinorRevision = false;
					if (trEvent.equalsIgnoreCase("create"))
						existMinorRevision = ExistMinorRevision(ctx,refId);
					else
						existMinorRevision = ExistMinorRevision(ctx, refType, refName, refRevi, majorRevision);

					_log.debug("AutoLockStrictLocking - ExMin = {}", existMinorRevision);	

					boolean isAutoPromoteFirstMinorActive = IsAutoPromoteActive(ctx, "First");
					boolean isAutoPromoteNextMinorActive  = IsAutoPromoteActive(ctx, "Next");

					_log.debug("AutoLockStrictLocking - APFirst = {}", isAutoPromoteFirstMinorActive);
					_log.debug("AutoLockStrictLocking - APNext  = {}", isAutoPromoteNextMinorActive);

					// This is the inverse of the skip test in AutoLockRef. The reference is
					// reserved when the matching auto-promote is on or private content is not
					// truly private.
					if	(	(	existMinorRevision &&
									isAutoPromoteNextMinorActive
								) ||
								(	!existMinorRevision &&
									isAutoPromoteFirstMinorActive
								) ||
								(	!isTruePrivateContent(ctx)
								)
							) 
					{
						_log.debug("AutoLockStrictLocking - Locking ref {}", refId);	

						BusinessObject refObj = null;

						if (trEvent.equalsIgnoreCase("create"))
							refObj = new BusinessObject(refId); 
						else
							refObj = new BusinessObject(refType, refName, refRevi, refVaul); 

						if(null != refObj)										
						{
							refObj.open(ctx);
							refObj.reserve(ctx, "");
							refObj.update(ctx);
							refObj.close(ctx);

							_log.debug("AutoLockStrictLocking - done");	
						}
					}
				}
			}
		}
		catch (MatrixException ex)
		{
			_log.catching(ex);
		}
	}

	//-----------------------------------------------------------------------------------------------------
	// Reserves cloned or revised objects and relationships according to the AutoLockMode expression
	// args: cloned objects map, revised objects map, event
	//-----------------------------------------------------------------------------------------------------
	public void AutoLockOnCloneOrRevise(Context ctx, String[] args) throws Exception {
		_log.debug("Entering AutoLockOnCloneOrRevise");

		try 
		{
			if (null == args || args.length < 3) throw new MatrixException("Error: missing parameters for trigger TeamSecurityServices_mxJPO::AutoLockOnCloneOrRevise");

			if(ctx.getUser().equalsIgnoreCase("User Agent")) // internal use
				return;

			String IsSystemUser = MqlUtil.mqlCommand(ctx, "list person $1 select $2 dump;", ctx.getUser(), "system");
			if (IsSystemUser.equalsIgnoreCase("TRUE"))	// internal use
				return;

			// nothing to do when the client already handles the lock at creation
			TransactionParameters trPar = ctx.getTransactionParams();
			Map map = null;
			String handledTrans = null;
			if(null != trPar) map = trPar.getData();
			if(null != map) handledTrans = (String) map.get("LockAtCreationHandledByClient");
			if(null != handledTrans && "true".equalsIgnoreCase(handledTrans)) return;

			String clonedObjectsMap = args[0];
			String revisedObjectsMap = args[1];
			String trEvent = args[2];	// either [ BatchClone | BatchRevise ]

			_log.debug("clonedObjectsMap:" + clonedObjectsMap);
			_log.debug("revisedObjectsMap:" + revisedObjectsMap);
			_log.debug("event:" + trEvent);

			String possibleValue = MqlUtil.mqlCommand(ctx, "print expression $1 select $2 dump",new String[]{"AutoLockMode" , "value"});
			// The expression value is compared untrimmed. Trailing whitespace in the dump makes it
			// unmatched and raises the unsupported mode error.
			if	(	!_AutoLockingPossibleValues.contains(possibleValue)) {
				throw new MatrixException("Error: unsupported autolocking mode for trigger TeamSecurityServices_mxJPO::AutoLockOnCloneOrRevise");
			}
			if	(	"None".equals(possibleValue) || "".equals(possibleValue)) {
				return; // feature is simply inhibited
			}

			String objectsMap = "";
			if ("BatchRevise".equals(trEvent)) {
				objectsMap = revisedObjectsMap;
			} else {
				if ("BatchClone".equals(trEvent)) {
					objectsMap = clonedObjectsMap;
				} else {
					throw new MatrixException("Error: unsupported event for trigger TeamSecurityServices_mxJPO::AutoLockOnCloneOrRevise");
				}
			}

			_log.debug("objectsMap:" + objectsMap);

			// tokens starting with B are business objects, tokens starting with R are relationships
			HashSet<String> objectsId = new HashSet<String>();
			HashSet<String> relationshipsId = new HashSet<String>();

			// Each token is expected as "<B|R>...,<one prefix char><id>". Example: "B...,X123"
			// yields id "123". A token without a comma throws ArrayIndexOutOfBoundsException,
			// which is not caught as MatrixException.
			String[] tokens = objectsMap.split(";");
			for (int i = 0; i<tokens.length; i++) {
				if	(	tokens[i] != null && !tokens[i].equals("")) {
					// Only "Reference" and "Both" collect objects, and only "Instance" and "Both"
					// collect relationships. Tokens of the other kind are ignored silently.
					if	(	tokens[i].substring(0, 1).equals("B") &&
							(	"Reference".equals(possibleValue) ||
								"Both".equals(possibleValue)
							)
						) {
						objectsId.add(tokens[i].split(",")[1].substring(1));
					} else {
						if	(	tokens[i].substring(0, 1).equals("R") &&
								(	"Instance".equals(possibleValue) ||
									"Both".equals(possibleValue)
								)
							) {
							relationshipsId.add(tokens[i].split(",")[1].substring(1));
						}
					}
				}
			}
			if (objectsId.size() > 0) {
				for (String boId : objectsId) {
					AutoLockRef(ctx, boId);
				};
			}
			if (relationshipsId.size() > 0) {
				for (String relId : relationshipsId) {
					// The relationship stays open while both ends are read. It is closed after
					// every iteration, whether or not it was reserved.
					Relationship srel = new Relationship (relId);
					srel.open(ctx);
					String policyObjectFR = srel.getFrom().getPolicy(ctx).getName();
					String policyObjectTO = srel.getTo().getPolicy(ctx).getName();
					String currentPolicyStateFR = srel.getFrom().select(ctx, "current");
					_log.debug("AutoLockOnCloneOrRevise - RelId = {}", relId);
					_log.debug("AutoLockOnCloneOrRevise - policyObjectFR = {}", policyObjectFR);
					_log.debug("AutoLockOnCloneOrRevise - policyObjectTO = {}", policyObjectTO);
					_log.debug("AutoLockOnCloneOrRevise - currentPolicyStateFR = {}", currentPolicyStateFR);

					// Lock only if supported policy categories,
					// and not on PRIVATE when private content is truly private.
					if	(	_SupportedSPoliciesForAutoReserve.contains(policyObjectFR) &&
							_SupportedSPoliciesForAutoReserve.contains(policyObjectTO) &&
							(	!"PRIVATE".equals(currentPolicyStateFR) ||
								!isTruePrivateContent(ctx)
							)
						)
					{
						srel.reserve(ctx, "");
						srel.update(ctx);
					}
					srel.close(ctx);
				};
			}

		}
		catch (MatrixException ex)
		{
			_log.catching(ex);
		}
		
		_log.debug("End AutoLockOnCloneOrRevise");
	}

	//-----------------------------------------------------------------------------------------------------

	private boolean isTruePrivateContent(Context ctx) 
	{
		try
		{
		// The value is the lowercase string "false" compared exactly, so "FALSE" or any other
		// value yields false, as does a lookup failure.
		String exprValue = MqlUtil.mqlCommand(ctx, "print expression $1 select $2 dump", new String[]{"ReadPrivateContentAsInWorkContent", "value"}).trim();

		_log.debug("isTruePrivateContent - expr value {}", exprValue);

		if("false".equals(exprValue))
		{
			_log.debug("isTruePrivateContent --> true");
			return true;
		}
		else
			_log.debug("isTruePrivateContent --> false");
			return false;

		}
		catch (MatrixException ex)
		{
			_log.catching(ex);
			return false;
		}
	}

	private boolean isInWorkStateRemoved(Context ctx, String policyName, String threadKey) throws Exception 
	{
		// first lookup thread context
		if	(	null == _ceStampMap5)	// _ceStampMap5 is a ConcurrentHashMap<String, Map<String, Boolean>>
		{
			_ceStampMap5 = new ConcurrentHashMap<String, Map<String, Boolean>>();
		}

		// The cache is keyed by threadKey, then by policy name. A result is computed once per pair
		// and never evicted.
		Map<String, Boolean> internalMap = _ceStampMap5.get(threadKey);

		if	(	null == internalMap)	// internalMap = Map<String, Boolean>  ==> Map<PolicyName, stampRemoved> 
		{
			// A new inner map is a plain HashMap. It is published into the shared map only after
			// its first entry is put.
			internalMap = new HashMap<String, Boolean>();
		}

		boolean isRemoved = false;
		// then lookup policy context
		if	(	!internalMap.containsKey(policyName)) { 
			String objPolicyFr = MqlUtil.mqlCommand(ctx, "print policy $1 select $2 dump;", policyName, "state[IN_WORK].signature.branch.name").trim();
			_log.debug("isInWorkStateRemoved - FromIW = {}", objPolicyFr);		

			String objPolicyTo = MqlUtil.mqlCommand(ctx, "print policy $1 select $2 dump;", policyName, "state.signature.branch.name").trim();
			_log.debug("isInWorkStateRemoved - ToIW = {}", objPolicyTo);	

			// The IN_WORK state counts as removed only when no branch signature leaves IN_WORK and
			// no signature of any state branches into it.
			if	(	objPolicyFr.isEmpty() && objPolicyTo.indexOf("IN_WORK") == -1) {
				isRemoved = true;
			}

			// update thread context
			internalMap.put(policyName, isRemoved);
			_ceStampMap5.put(threadKey, internalMap);
		}

		boolean valued= internalMap.get(policyName);

		_log.debug("isInWorkStateRemoved - isRemoved = {}", valued);

		return valued;
	}

	//------------------------------------------------------------------------------------------
	private boolean SkipAutoPromote(Context ctx){

		try {

			String userName = ctx.getUser();

			if(userName.equalsIgnoreCase("User Agent"))		// internal use
			{
				_log.debug("WARNING : User Agent is the current user");
				String ipmlCmdName = PropertyUtil.getGlobalRPEValue(ctx,"IPMLCommandName");
				_log.debug("INFO : IPMLCommandName = {}", ipmlCmdName);

				// do not skip on Fork command
				if(ipmlCmdName.equalsIgnoreCase("Fork"))
				{
					_log.debug("WARNING:Fork command used");
					return false;
				}
				else
					return true; // Skip internal call to set state
			}
			else	// system flag is cached per user
			{
				if (null == _UsersFlag) _UsersFlag = new ConcurrentHashMap<String, String>();
								
				// The system flag is fetched once per user and kept for the life of the class. An
				// empty answer is re-queried on the next call.
				if (null == _UsersFlag.get(userName) || "".equals(_UsersFlag.get(userName))) {
					_UsersFlag.put(userName, MqlUtil.mqlCommand(ctx, "print person $1 select $2 dump;", userName, "system").trim()); 
				}
								
				String IsSystemUser = _UsersFlag.get(userName);
								
				if (IsSystemUser.equalsIgnoreCase("TRUE"))	// internal use
				{
					_log.debug("WARNING : Current user has System privileges");
					return true; // Skip internal call to set state
				}

				String solName = SolutionServices.getService(ctx).getSolutionAndFamilyFromContext(ctx).getSolutionName();

				// Only a session opened under the "Team" solution proceeds to auto-promote. Any
				// other solution, or any exception, means skip.
				if(solName.equalsIgnoreCase("Team")) return false;

				_log.debug("WARNING : Login solution == {}", solName);

				return true;
			}

		} catch(Exception ex) {
			_log.catching(ex);
		}
		return true;
	}

	//------------------------------------------------------------------------------------------
	
	private boolean IsAutoPromoteActive(Context ctx, String selectedMode)
	{
		boolean isActive = false;

		try {
			MQLCommand cmd = new MQLCommand();

			String mql  = "";
			String mqlReturn  = "";
			String valEnum = "";

			// For a mode other than "First" or "Next", valEnum stays empty, so the expression
			// lookup fails and the method returns false.
			if(selectedMode.equalsIgnoreCase("First"))
				valEnum = "VPLMAutoPromoteFirstMinorRev";
			else if(selectedMode.equalsIgnoreCase("Next"))
				valEnum = "VPLMAutoPromoteNextMinorRev";

			mql = "print expression $1 select $2 dump";
			cmd.executeCommand(ctx, mql, valEnum, "value");
			mqlReturn = cmd.getResult().trim();

			// Only "true" or "false", in any case, is accepted. Any other value is logged as an
			// error and treated as inactive.
			if(mqlReturn.equalsIgnoreCase("true"))
				isActive = true;
			else if(mqlReturn.equalsIgnoreCase("false"))
				isActive = false;
			else
				throw new MatrixException("ERROR : Unsupported expression value: " + valEnum +" = " +mqlReturn);
		}
		catch(MatrixException ex) {
			_log.catching(ex);
		}

		return isActive;
	}

	private String GetMajorRev(Context ctx, String refType, String refName, String refRevi) 
	{
		try 
		{
			return MqlUtil.mqlCommand(ctx,"print bus $1 $2 $3 select  $4 dump $5", refType, refName, refRevi, "majorrevision", "|").trim();
		} 
		catch (MatrixException ex) 
		{
			_log.catching(ex);
			return "";
		}
	}

	private String GetMajorRev(Context ctx, String objectId) 
	{
		try 
		{
			return MqlUtil.mqlCommand(ctx,"print bus $1 select $2 dump $3", objectId, "majorrevision", "|").trim();
		} 
		catch (MatrixException ex) 
		{
			_log.catching(ex);
			return "";
		}
	}

	private boolean ExistMinorRevision(Context ctx,String refType,String refName,String refRevi,String refMajR) throws Exception 
	{
		try 
		{
			String pattern = "*";
			String sep = "|";
			// Minor revisions are the other revisions of the same name that share the major
			// revision. Values are quoted into the where clause without escaping, so a revision
			// containing a quote breaks the query.
			String where = "majorrevision == \""+ refMajR +"\" && revision != \""+ refRevi +"\"";

			String MinorRevs = MqlUtil.mqlCommand(ctx,"temp query bus $1 $2 $3 where $4 dump $5", refType, refName, pattern, where, sep).trim();

			if(MinorRevs.length() == 0) 
				return false;
			else
				return true;

		}
		catch (MatrixException ex) {
			_log.catching(ex);
			throw ex;
		}
	}

	private boolean ExistMinorRevision(Context ctx, String objectId) throws Exception 
	{
		try 
		{
			MQLCommand cmd = new MQLCommand(); 
			// The dump is "revision|firstminor". The object has earlier minor revisions when its
			// revision differs from the first minor.
			String [] tmp = MqlUtil.mqlCommand(ctx,"print bus $1 select $2 $3 dump $4", objectId, "revision", "firstminor", "|").trim().split("\\|");
			String revision = tmp[0];
			String firstminor =  tmp[1];
			_log.debug("ExistMinorRevision - Revision  = {}", revision);	
			_log.debug("ExistMinorRevision - FirstMinor = {}", firstminor);	

			if(!revision.equals(firstminor))
				return true;
			else
				return false;
		} 
		catch (MatrixException ex)
		{
			_log.catching(ex);
			throw ex;
		}
	}

	private boolean isUserAgentOrSystem(Context ctx) {

		try
		{
			if(ctx.getUser().equalsIgnoreCase("User Agent"))	// internal use
			{
				_log.debug("User Agent is the current user");
				return true;
			}
			else
			{
				String IsSystemUser = MqlUtil.mqlCommand(ctx, "list person $1 select $2 dump;", ctx.getUser(), "system");
				if (IsSystemUser.equalsIgnoreCase("TRUE"))	// internal use
				{
					_log.debug("Current user has System privileges");
					return true;
				}
			}

		} catch(MatrixException ex) {
			_log.catching(ex);
		}

		return false;
	}

	private void SendNotice(Context ctx, String description, String notice)
	{
		SendNotice(ctx, description, notice, null);		
	}

	private void SendNotice(Context ctx, String description, String notice, String[] params)
	{
		try
		{
			notice = GetTranslatedMessage(ctx, notice);

			if(null != params)
			{
				// The placeholders are 1-based. Example: params {"A","B"} replace "{1}" with "A"
				// and "{2}" with "B". "{0}" is filled last from the description.
				for(int i = 1; i < params.length +1; i++)
				{
					notice = notice.replace("{"+i+"}", params[i-1]);
				}
			}
			notice = notice.replace("{0}", getObjDesc(ctx, description)); 

			MqlUtil.mqlCommand(ctx, "notice $1", notice);
		}
		catch(MatrixException ex)
		{
			_log.catching(ex);
		}
	}


	/**
	 * These are the four policies accepted by the literal checks in AutoLockStrictLockingRel and
	 * AutoLockStrictLocking. Keep them in step.
	 */
	private final static Set<String>  _SupportedSPoliciesForAutoReserve = new HashSet<String>(
			Arrays.asList(
					"VPLM_SMB_Definition", 
					"VPLM_SMB_Definition_Document",
					"VPLM_SMB_Definition_MajorRev", 
					"VPLM_SMB_Definition_Document_MajorRev"
					));

	/**
	 * The empty string is allowed and, like "None", disables locking on clone or revise.
	 */
	private final static Set<String>  _AutoLockingPossibleValues = new HashSet<String>(
			Arrays.asList(
					"",
					"None",
					"Reference",
					"Instance",
					"Both"
					));

	private static ConcurrentHashMap<String, String> _UsersFlag = null;
	private static ConcurrentHashMap<String, Map<String, Boolean> > _ceStampMap5 = null;
}
