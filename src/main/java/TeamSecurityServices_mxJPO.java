/*
 * Trigger and service methods, run through mxMain, which picks a public method by the name in
 * args[0] and calls it by reflection. They check ownership changes (responsible, organization,
 * project), reject revisions when related content already sits in configured maturity states,
 * reserve new, cloned or revised references and instances, promote new revisions to IN_WORK, and
 * build filtered lists of projects, organizations and persons a user may pick as a new ownership.
 * Most settings come from MQL expressions and policy properties, with symbolic role and expression
 * names resolved through schema properties, and refusals are reported as translated notices.
 * Cooperating triggers pass data through the transaction parameters map, while auto-promotion
 * keeps static caches keyed by the context CE stamp that resetCache clears per transaction.
 */
import com.dassault_systemes.cv.query.search.CVSearch;
import com.dassault_systemes.enovia.versioning.factory.VersioningFactory;
import com.dassault_systemes.enovia.versioning.interfaces.IVersioningServices;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningAncestor;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningCreatingVersionInTrans;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningVersion;
import com.dassault_systemes.federated_search.search_utils.answer.JSONAnswer;
import com.dassault_systemes.federated_search.search_utils.answer.JSONHit;
import com.dassault_systemes.federated_search.search_utils.query.SearchQueryParam;
import com.dassault_systemes.plmsolution.SolutionServices;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.vplm.teamengineering.services.TETransactionServices;
import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringTransitionControls;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.Relationship;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;
import matrix.util.StringList;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TeamSecurityServices_mxJPO
{
   /**
    * Shared logger. Most methods log their inputs at debug level; catch blocks call catching(...)
    * and then return a fallback value instead of rethrowing, so callers rarely see an exception.
    */
   private static final XLogger _log         = XLoggerFactory.getXLogger("TeamSecurityServices_mxJPO");

   /* Templates MQL du programme*/
   private static final String _star         = "*";
   /**
    * Percent sign, also the separator that canUserChangePOV_ChecksWithUserQueryOnOwner uses
    * between first and last name when it prints a Person.
    */
   private static final String _prct         = "%";   
   /**
    * Single blank, the separator getObjDesc places between a label and the revision.
    */
   private static final String _blank_str    = " ";
   /**
    * Empty string constant; the methods below mostly use the "" literal directly, and an empty
    * result means "no answer" in the admin and role lookups.
    */
   private static final String _empty_str    = "";   
   /**
    * One-element array holding an empty string. The query-list methods return it as every array of
    * their result on rejected input or on error, so a caller always gets the expected number of
    * arrays, each of length 1.
    */
   private static final String[] _empty_arr  = {""};
   /*************************************************************************************
   // Les variables du type STR_KINDOFOWNER... permettent d'extraire les informations de 
   // type "Owner,xxxx" dans les Team ....
   //*************************************************************************************/
   public static final String STR_USER_UA    = "User Agent";
   /**
    * Select name used with print person to read a person's system flag; a TRUE value marks an
    * internal user that the triggers let through unchecked.
    */
   public static final String STR_USER_SYS   = "system";

   /**
    * Kind-of-owner value for a project change; CheckChangePOV_AnyContext compares args[1] with the
    * literal ignoring case.
    */
   public static final String STR_KINDOFOWNER_PRJ = "project";
   /**
    * Kind-of-owner value for an organization change, matched ignoring case in the same way.
    */
   public static final String STR_KINDOFOWNER_ORG = "organization";
   /**
    * Kind-of-owner value for a responsible change; only this kind makes the environment-based
    * check run its dimension tests.
    */
   public static final String STR_KINDOFOWNER_OWN = "owner";
   //*************************************************************************************/
   public static final String STR_ROLE_ADMIN = "role_VPLMAdmin";
   /**
    * Symbolic name of the project administrator role; resolved through
    * PropertyUtil.getSchemaProperty before any comparison with the active role.
    */
   public static final String STR_ROLE_OWNER = "role_VPLMProjectAdministrator";
   /**
    * Symbolic name of the restricted owner role, treated like the project administrator role in
    * the ownership checks except where the organization must also match.
    */
   public static final String STR_ROLE_RESTOWNER = "role_3DSRestrictedOwner";
   /**
    * Symbolic name of the project leader role; UserCanChangePOVDimension only considers roles from
    * this one onward in an authorized-roles list.
    */
   public static final String STR_ROLE_LEADER = "role_VPLMProjectLeader";
   /*************************************************************************************
   // Constant SPOLICIES
   //*************************************************************************************/
   public static final String SUPPORTED_3DSHAPE_POLICY = "VPLM_SMB_Definition";
   /**
    * Major-revision variant of the 3DShape definition policy; CatchNewRevisionOf3DPart accepts
    * either this or SUPPORTED_3DSHAPE_POLICY.
    */
   public static final String SUPPORTED_3DSHAPE_POLICY_MajorRev = "VPLM_SMB_Definition_MajorRev";
   /*************************************************************************************
   // Constant Supported ISMAND Type
   //*************************************************************************************/
   public static final String SUPPORTED_ISMAND_TYPE = "3DShape";

	/**
	 * Expression whose value switches lifecycle delegation to the model level; the same string is
	 * the key under which the resource file names the transition-control class.
	 */
	private static final String DELEGATE_EXPR = "DelegateLifecycleAtModelLevel";
	/**
	 * MQL template that prints one select of an expression: $1 is the expression name and $2 the
	 * select, normally VALUE.
	 */
	private static final String PRINT_CMD = "print expression $1 select $2 dump";
	/**
	 * Select that reads an expression's value.
	 */
	private static final String VALUE = "value";	
	/**
	 * Compared ignoring case with MQL output; the string answers of isConfiguredAsEvolution are
	 * upper-cased from it.
	 */
	private static final String TRUE = "true";
	/**
	 * Upper-cased before return, so callers of isConfiguredAsEvolution see FALSE.
	 */
	private static final String FALSE = "false";
	
	// Expression key for the Instance Auto Locking mode
	private static final String EXPR_AUTOLOCK = "AutoLockMode";
	/*************************************************************************************
	// Supported Policies for Sharing Management
	//*************************************************************************************/
	private static final Set<String> _SupportedSPolicies = new HashSet<String>(Arrays.asList(
			"VPLM_SMB_Definition",
			"VPLM_SMB_Definition_Document",
			"VPLM_SMB_Evaluation",
			"VPLM_SMB_Resource",
			"VPLM_SMB_Definition_MajorRev",
			"VPLM_SMB_Definition_Document_MajorRev",
			"VPLM_SMB_Evaluation_MajorRev",
			"VPLM_SMB_Resource_MajorRev"
			));
  	
	/*************************************************************************************
	// Supported Policies for AutoRerservation Mode on Volm
	//*************************************************************************************/
	private static final Set<String> _SupportedSPoliciesForAutoReserve = new HashSet<String>(Arrays.asList(
			"VPLM_SMB_Definition",
			"VPLM_SMB_Definition_Document",
			"VPLM_SMB_Definition_MajorRev",
			"VPLM_SMB_Definition_Document_MajorRev"
			));
	
	/*************************************************************************************
	// Possible Values for AutoReservation Mode on Volm
	//*************************************************************************************/
	private static final Set<String> _AutoLockingPossibleValues = new HashSet<String>(Arrays.asList(
			"",
			"None",
			"Reference",
			"Instance",
			"Both"
			));
	
	/**
	 * Per-user cache of the person's system flag, filled lazily by SkipAutoPromote; a missing or
	 * empty entry is fetched again, and no method here clears it.
	 */
	private static ConcurrentHashMap<String, String> _UsersFlag = null;
	/**
	 * Per-policy cache of the BaselineContentCreationRole property, filled by
	 * canCreateFromAccessRoles; an empty value is cached too and selects the expression-based
	 * create test.
	 */
	private static ConcurrentHashMap<String, String> _CrRolePolicy = null;
	private static ConcurrentHashMap<String, String> _ceStampMap = null;
	/**
	 * Per-transaction settings for AutoPromoteRevision, keyed by CE stamp: the three promotion
	 * expression flags, SaveAsInWorkHandledByClient and AutoLockMode, read on the first call in
	 * the transaction.
	 */
	private static ConcurrentHashMap<String, Map<String, Boolean>> _ceStampMap2 = null;
	/**
	 * Per-transaction clone/revise targets from the versioning services, keyed by physical id, so
	 * AutoPromoteRevision can tell a revise event and find its future ancestor.
	 */
	private static ConcurrentHashMap<String, Map<String, ENOVersioningCreatingVersionInTrans>> _ceStampMap3 = null;
	/**
	 * Per-transaction set of ancestor physical ids already handled; AutoPromoteRevision uses it to
	 * drop a second trigger call for the same promotion.
	 */
	private static ConcurrentHashMap<String, Set<String>> _ceStampMap4 = null;
	/**
	 * Per-transaction map of policy name to "IN_WORK state removed", filled by
	 * isInWorkStateRemoved and cleared with the others by resetCache.
	 */
	private static ConcurrentHashMap<String, Map<String, Boolean>> _ceStampMap5 = null;

   /**
    * The constructor
    * @param context
    * @param args
    * @throws Exception
    */
   public TeamSecurityServices_mxJPO (Context context, String[] args)
   throws Exception
   {

   }
   
  /**
   * The main method
   * @param context
   * @param args arg[0] is the JPO's method name
   * @return
   * @throws Exception
   */
   public int mxMain(Context context, String[] args)
   throws Exception
   {
      // args[0] names the public method to run; every method reached this way must take (Context,
      // String[]).
      final String methodName = args[0];
      // getMethod only finds public methods, so the private helpers of this class cannot be
      // reached through mxMain.
      Method method = this.getClass().getMethod(methodName, new Class[] {Context.class, String[].class});
      if(null==method)
         return 1;

      // The remaining arguments move down by one, so the target method reads its own arguments
      // from index 0; e.g. {"XCADCompositionDeletion", "id1", "id2"} passes {"id1", "id2"}.
      String[] userArgs = new String[args.length - 1];
      for(int i = 0 ; i < userArgs.length; i++){
         userArgs[i] = args[i + 1];
      }
      // For a method returning int, the boxed Integer's hashCode is the value itself, so the exit
      // code equals the method's result; a String result gives its hash instead, and a void
      // method gives 0.
      return Objects.hashCode(method.invoke(this, new Object[] { context, userArgs }));
   }

   /**
    * isConfiguredAsEvolution : 
    * @param context
    * @param args array of string object Id
    * @return TRUE if EVOLUTION
    * @throws Exception
    */
	 public String isConfiguredAsEvolution(Context context, String[] args) throws Exception {
		 // Any failure, whether a missing argument, a missing resource property or a class that
		 // cannot be loaded or built, is logged and turned into the string ERROR instead of an
		 // exception.
		 try {
			 if (args == null || args.length < 1) {
				 throw new Exception("ERROR: Illegal Argument");
			 }
			 // Only args[0], the object id, is used; it is handed to the transition control as a
			 // one-element array.
			 String objId = args[0];

			 _log.debug("isConfiguredAsEvolution - ObjID = {}", objId);

			 // The transition control runs only when the DelegateLifecycleAtModelLevel expression
			 // is true; otherwise FALSE is answered without loading any class.
			 if (TRUE.equalsIgnoreCase(MqlUtil.mqlCommand(context, PRINT_CMD,
					 new String[] { DELEGATE_EXPR, VALUE }).trim())) {
				 // Instantiating the Class
				 ITeamEngineeringTransitionControls myEngineeringTransitionControl = (ITeamEngineeringTransitionControls) Class
						 .forName(
								 EnoviaResourceBundle.getProperty(context, "emxTeamEngineeringTransitionControls",
										 context.getSession().getLocale(), DELEGATE_EXPR))
						 .getDeclaredConstructor().newInstance();

				 // The class named in emxTeamEngineeringTransitionControls under the
				 // DelegateLifecycleAtModelLevel key (session locale) was built with its
				 // no-argument constructor; a non-zero result from the control means the object is
				 // configured as an evolution.
				 int evolutionFlag = myEngineeringTransitionControl.runTransitionControl(context, new String[] { objId });

				 if (evolutionFlag != 0) {
					 // Answers are upper-cased, so callers compare with TRUE, FALSE or ERROR.
					 return TRUE.toUpperCase();
				 }
				 else {
					 return FALSE.toUpperCase();
				 }
			 }		
			 //engineering transition not configured
			 else {
				 return FALSE.toUpperCase();
			 }
		 } catch (Exception e) {
			 _log.catching(e);
			 return "ERROR";
		 }
       
    }

   /**
    * XCADCompositionDeletion : 
    * @param context
    * @param args array of string object Id
    * @param ToId the PID of the object where the VPMReference will be deleted
    * @param FromId the PID of the parent of the object where the VPMReference will be deleted
    * @return 0
    * @throws MatrixException
    */
   public int XCADCompositionDeletion(Context context, String[] args)
   throws MatrixException
   {
      // args[0] is the child being removed (to side) and args[1] its parent (from side); at least
      // two arguments are needed.
      final String ToId =  args[0];
      final String FromId =  args[1];
      
      // Key prefix shared with ValidateXCADCompositionDeletion, which reads the same key later in
      // the same transaction.
      final String PTAG = "XCADCompositionDeletion_";
      
      _log.debug("XCADCompositionDeletion - ToId   = {}", ToId);
      _log.debug("XCADCompositionDeletion - FromId = {}", FromId);
      
      TransactionParameters TP = context.getTransactionParams();
      if(null!=TP){
         // Stores the parent under XCADCompositionDeletion_<ToId> for the rest of the transaction;
         // e.g. ToId c1 and FromId p1 store p1 under XCADCompositionDeletion_c1. Without
         // transaction parameters nothing is stored and the later validation answers FALSE.
         TP.setData(context, PTAG + ToId, FromId);
         _log.debug("XCADCompositionDeletion - TP.setData done: {}{} --> {}", PTAG, ToId, FromId);
      }
      
      // Always 0, so this trigger only records data and never blocks the deletion.
      return 0;
   }

   /**
    * ValidateXCADCompositionDeletion : 
    * @param context
    * @param args array of string object Id
    * @param ToId the PID of the object where the VPMReference will be deleted
    * @return TRUE if the stored parent may be modified, FALSE otherwise
    * @throws MatrixException
    */
   public String ValidateXCADCompositionDeletion(Context context, String[] args)
   throws MatrixException
   {
      // Must receive the same ToId that XCADCompositionDeletion stored earlier in the transaction,
      // or no parent is found.
      final String ToId =  args[0];
      final String PTAG = "XCADCompositionDeletion_";
      _log.debug("ValidateXCADCompositionDeletion - ToId = {}", ToId);
      
      String FromId = null;
      // Default answer when there is no transaction data or no stored parent for this child.
      String TheAnswer = "FALSE";
      TransactionParameters TP = context.getTransactionParams();
      if(null!=TP){
         Map map = null;
         map = (Map) TP.getData();      
         if(null != map){
            String VarName = PTAG + ToId;
            FromId = (String)map.get(VarName);
            _log.debug("ValidateXCADCompositionDeletion - VarName = {}", VarName);
            _log.debug("ValidateXCADCompositionDeletion - FromId = {}", FromId);
            
            _log.debug("ValidateXCADCompositionDeletion - eval modify on {}", FromId);
            if(null != FromId) {
               StringBuilder EVAL_ACCESS = new StringBuilder();
               // Builds current.access[modify], which the database evaluates on the stored parent
               // for the context user.
               EVAL_ACCESS.append("current.access[").append("modify").append("]");
               String[] args2 = {EVAL_ACCESS.toString(), FromId};
               // The eval output is trimmed and upper-cased so callers compare with TRUE or FALSE;
               // e.g. true becomes TRUE.
               TheAnswer = MqlUtil.mqlCommand(context, "eval expr $1 on bus $2",args2).trim().toUpperCase();
            }
         }
         
      }
      _log.debug("ValidateXCADCompositionDeletion - OUT --> {}", TheAnswer);
      return TheAnswer;
   }

   /**
    * HasAccessFromAggregatingRef : 
    * @param context
    * @param args array of string object Id
    * @param args[0] Id(PID)
    * @param args[1] minor revisions selector of the aggregating reference
    * @param args[2] Access Type
    * @return the evaluated expression, or "error"
    * @throws Exception
    */
   public String HasAccessFromAggregatingRef (Context context, String[] args)
   throws Exception {
     
     try {      
       String objId = args[0];
       // Goes from the major id's best-so-far version to the reference aggregating it through
       // VPMRepInstance, filters that reference's minor revisions with the selector args[1], and
       // tests the access named by args[2]; e.g. args {id, S, modify} build
       // majorid.bestsofar.to[VPMRepInstance].from.minorrevisions[S].current.access[modify] ==
       // TRUE.
       String expr = "majorid.bestsofar.to[VPMRepInstance].from.minorrevisions["+args[1]+"]."+"current.access["+args[2]+"] == TRUE";
       String[] margs2 = {expr,objId};
       // The trimmed eval output is returned as printed; only a MatrixException maps to error,
       // other exceptions propagate.
       objId = MqlUtil.mqlCommand(context,"eval expression $1 on bus $2",margs2).trim();        
       return objId;
          
     } catch (MatrixException ex) {
        _log.catching(ex);
      return "error";        
     }
   }


   /**
    * Clone trigger that records the physical id of the new object in the transaction parameters,
    * so RejectMajorRevisionOnExistingMaturityContent can leave it out of its query; args are the
    * type, new name and new revision, and User Agent and system users are skipped.
    */
   public void AddTransactionParameterOnClone(Context context, String[] args)
   throws Exception
   {

      try{
         if(isUserAgentOrSystem(context))
            return;
   
         if (args == null || args.length < 1) 
         {
            throw new MatrixException("ERROR: Illegal Argument");
         }
   
         // The full key is this prefix plus the type plus _NewId, the same key
         // RejectMajorRevisionOnExistingMaturityContent reads; e.g. for type T it is
         // RejectMajorRevisionOnExistingMaturityContent_T_NewId.
         final String StaticTPKey = "RejectMajorRevisionOnExistingMaturityContent_";
   
         final String Type    = args[0];
         final String NewName = args[1];
         final String NewRev  = args[2];
         _log.debug("AddTransactionParameterOnClone - Type     = {}", Type);
         _log.debug("AddTransactionParameterOnClone - NewName  = {}", NewName);
         _log.debug("AddTransactionParameterOnClone - NewRev   = {}", NewRev);   
   
         TransactionParameters TP = context.getTransactionParams();
         if(null != TP) {      
            /*** Get the PID from the new generated Business object **/     
            String Answer = MqlUtil.mqlCommand(context,
                  "print bus $1 $2 $3 select $4 dump", 
                  new String[] {Type,                 //1
                                NewName,              //2
                                NewRev,               //3
                                "physicalid"          //4
               }).trim();
            // One key per type, so a second clone of the same type in one transaction overwrites
            // the first id.
            TP.setData(context, StaticTPKey + Type + "_NewId", Answer);
            _log.debug("AddTransactionParameterOnClone - NewId    = {}", Answer);
            _log.debug("AddTransactionParameterOnClone - SetData on TransactionParameters is done.");
         }
      }catch(MatrixException ex){
         // A MatrixException is only logged, so a failed lookup never blocks the clone.
         _log.catching(ex);
      }
   }

   /**
    * This Trigger program adds inherited access (read, checkout, show) from the object onto its mandatory
    * representation when its ownership moves to a workspace vault; if no such representation is found yet,
    * the object id is stored in the transaction parameters
    * @param context
    * @param args
    * @throws Exception
    */
   public void AddIAOnIsMandatoryRep (Context context, String[] args)
   throws Exception
   {
      try{      
         if (args == null || args.length < 2) 
         {
            throw new MatrixException("ERROR: Illegal Argument");
         }
   
         // args: object id, ownership kind, new parent id and the object's physical id.
         final String ObjId     = args[0];
         final String OwnType   = args[1];
         final String NewParent = args[2];      
         final String ObjPhId   = args[3];
   
         _log.debug("AddIAOnIsMandatoryRep - ObjId     = {}", ObjId);
         _log.debug("AddIAOnIsMandatoryRep - OwnType   = {}", OwnType);
         _log.debug("AddIAOnIsMandatoryRep - NewParent = {}", NewParent);
         _log.debug("AddIAOnIsMandatoryRep - ObjPhId   = {}", ObjPhId);
   
   
         /*****************************************************************************/
         if(!"OWNERSHIP".equals(OwnType))
            return;
         // An empty new parent means there is no ownership target, so nothing is done.
         if("".equals(NewParent))
            return;
         /*****************************************************************************/
         String IsExpectedType
             = MqlUtil.mqlCommand(context,
                                  "print bus $1 select $2 dump",
                                  new String[] {NewParent,                     //1
                                                "type.kindof[Workspace Vault]" //2
                                 }).trim();
          
         _log.debug("AddIAOnIsMandatoryRep - isExpectedType = {}", IsExpectedType);
         // Only parents whose type derives from Workspace Vault continue; the kindof select prints
         // TRUE or FALSE.
         if(!"TRUE".equals(IsExpectedType))
            return;
      
   
         final String STR_Empty = "";
         String RepId = STR_Empty;
                  
         // Expands one level from the object, keeps only connected objects whose
         // LPAbstractRepReference.V_isMandatory attribute is TRUE, and dumps each row with commas.
         final String PROGRAM_1 = "expand bus $1 recurse to 1 from select bus $2 where $3 dump $4";
          
         final String WHERECLAUSE = "attribute[LPAbstractRepReference.V_isMandatory].value == TRUE";
         final String SELECT = "physicalid";
         final String DUMP = ",";
         final String[] ARGS1 = {ObjId, SELECT, WHERECLAUSE, DUMP}; 
         String ExpRes = MqlUtil.mqlCommand(context, PROGRAM_1, ARGS1);
         
         String [] ExpRes_arr = ExpRes.split("\\n");
         _log.debug("AddIAOnIsMandatoryRep - ExpRes.length = {}", ExpRes_arr.length);
         
         // Exactly one matching row is needed; empty output or several rows leave RepId empty,
         // which stores the pending id instead.
         if(ExpRes_arr.length!=1 || STR_Empty.equals(ExpRes_arr[0]))
            RepId = STR_Empty;
         else {
            
            _log.debug("AddIAOnIsMandatoryRep - ExpRes[0].trim() = |{}|", ExpRes_arr[0].trim());
            String [] RowContent = ExpRes_arr[0].trim().split(DUMP);
            _log.debug("AddIAOnIsMandatoryRep - RowContent.length = {}", RowContent.length);         
            // Only a row of exactly seven comma fields is used, with the selected physicalid in
            // the last field; any other count leaves RepId empty.
            if(RowContent.length==7)
               RepId = RowContent[6];          
         }
         
         
         _log.debug("AddIAOnIsMandatoryRep - RepPhysId = {}", RepId);
         /*** Write IA ***/
         if (null != RepId && !"".equals(RepId)) {
            final String IOV_SE_Access    = "read";
            final String IOV_SE_Status    = "checkout";
            final String IOV_SE_Property  = "show";
            // Adds ownership inherited from ObjId onto the representation under the
            // 3DS_BASELINE_INTERNAL comment, granting read, checkout and show.
            final String PROGRAM_2 = "mod bus $1 add ownership bus $2 for $3 as $4, $5, $6"; 
            final String ARGS2[] = 
            {
                RepId, 
                ObjId, 
                "3DS_BASELINE_INTERNAL", 
                IOV_SE_Access,      //read
                IOV_SE_Status,      //checkout
                IOV_SE_Property     //show
            };
            MqlUtil.mqlCommand(context, false, false, PROGRAM_2, true, ARGS2); 
         }
         else {
            // When no mandatory representation exists yet, the object id is kept under a key built
            // from the object's physical id, for a later step of the transaction to pick up.
            final String TrParKey = "3DS_BASELINE_INTERNAL_AddIOVOnIsMandatoryRep_" + ObjPhId;
            TransactionParameters TP = context.getTransactionParams();
            if(null!=TP) {
               _log.debug("AddIAOnIsMandatoryRep - AddTransactionParameter: {} = {}", TrParKey, ObjId);
               TP.setData(context, TrParKey, ObjId);
            }
          
         }
      } catch (MatrixException ex) {
         // Errors are printed to standard output and swallowed, so the ownership change is never
         // blocked.
         ex.printStackTrace(System.out);
      }  
   }

  /**
    * Stores in the transaction parameters the latest evolution of a mandatory 3DShape,
    * keyed by the physical id of its aggregating reference
    * @param context
    * @param args
    * @throws Exception
    */
   public void CatchNewRevisionOf3DPart (Context context, String[] args)
   throws Exception
   {
      try{
         // args: object id and its type; only the 3DShape type goes further.
         final String ObjId   = args[0];         
         final String ObjType = args[1];
         _log.debug("CatchNewRevisionOf3DPart - ObjId     = {}", ObjId);
         _log.debug("CatchNewRevisionOf3DPart - ObjType   = {}", ObjType);
      
         if (SUPPORTED_ISMAND_TYPE.equals(ObjType)) {
            // One print gives physicalid, policy, isMandatory and the aggregating reference's
            // physicalid in a comma row; with no VPMRepInstance pointing to the shape the last
            // field is missing and the row has three fields.
            String[] Answer1 = MqlUtil.mqlCommand(context,
                  "print bus $1 select $2 $3 $4 $5 dump",
                    new String[]
                              {ObjId,                         //1
                               "physicalid",                  //2
                               "policy",                      //3
                               "attribute[LPAbstractRepReference.V_isMandatory].value",
                               "to[VPMRepInstance].from.physicalid"}).trim().split(",");
            // At least three fields are expected; the fourth, when present, is the aggregating
            // reference.
            final String AbstractPhysId = Answer1[0];
            final String Policy         = Answer1[1];
            final String IsMand         = Answer1[2];
            String RepPhysId = "";
            if (Answer1.length == 4) {
               RepPhysId = Answer1[3];
            }
            _log.debug("CatchNewRevisionOf3DPart - Policy    = {}", Policy);
            _log.debug("CatchNewRevisionOf3DPart - isMand    = {}", IsMand);
            _log.debug("CatchNewRevisionOf3DPart - RefPhysId = {}", RepPhysId);
   
            /********************************************************************************************/
            if (!"TRUE".equals(IsMand)) 
               return;
            // Only the two 3DShape definition policies, normal and major-revision, are handled.
            if (!SUPPORTED_3DSHAPE_POLICY.equals(Policy) && !SUPPORTED_3DSHAPE_POLICY_MajorRev.equals(Policy)) 
               return;
            if ("".equals(RepPhysId))
               return;
   
            // The branch runs from the oldest evolution family to the newest, so its last key is
            // the latest evolution of the shape.
            LinkedHashMap<String, String[]> EvBr = getCurrentEvolutionsBranch(context, AbstractPhysId);
            if (null == EvBr)
               return;
   
            // Keys are copied into an array only to take the last one; e.g. keys [A, B, C] give
            // LatestPhId C.
            String[] GetLast = EvBr.keySet().toArray(new String[0]);
            String LatestPhId = GetLast[GetLast.length - 1];
            _log.debug("CatchNewRevisionOf3DPart - LatestPhyId = {}", LatestPhId);
   
            /*** Latest PhyId is the key to the Last Map element ***/
           
            final String TrParKey = "3DS_BASELINE_INTERNAL_CatchNewRevisionOf3DPart_" + RepPhysId;
            // Keyed by the aggregating reference's physical id rather than the shape's, so a later
            // step that knows the reference finds its newest mandatory shape.
            TransactionParameters TP = context.getTransactionParams();
            if (null != TP) {
               _log.debug("CatchNewRevisionOf3DPart - AddTransactionParameter - {} = {}", TrParKey, LatestPhId);
               TP.setData(context, TrParKey, LatestPhId);
            }
         }
      }catch(MatrixException ex){
         // A MatrixException is logged and printed but never blocks the revision.
         _log.catching(ex);
         ex.printStackTrace(System.out);
      }
   }

  /**
    * getCurrentEvolutionsBranch : 
    * Computes the evolution history of an object as an ordered map, starting from
    * the oldest evolution family and following its evolution children.
    * For each family, the best so far versions are kept (or the last version if none is best so far).
    * Each key is a physical id, each value holds its maturity and its policy.
    * @param context
    * @param ObjId physical id of the object
    * @return LinkedHashMap of physical id to {maturity, policy}
    * @throws Exception
    */
   public LinkedHashMap<String, String[]> getCurrentEvolutionsBranch(Context context, String ObjId) 
   throws Exception
   {  
      // The versioning graph lists every version related to ObjId, each with its family id,
      // best-so-far flag, maturity, policy and ancestors.
      List<ENOVersioningVersion> EvoGraph  = VersioningFactory.getVersioningServices().getGraph(context, ObjId);
      ENOVersioningVersion     TheVersion  = null;

      // Insertion order of this map is the result order: oldest family first.
      LinkedHashMap<String, String[]> CurEvo = new LinkedHashMap<String, String[]>(); 
      String MyFamId        = "";
      // ChFamIndex maps a family to its evolution child family and PaFamIndex a family to its
      // parent; if one family has several children, the last one read wins.
      Map<String, String>   ChFamIndex    = new LinkedHashMap<String, String>();
      Map<String, String>   PaFamIndex    = new LinkedHashMap<String, String>();
      Map<String, String>   MatIndex      = new LinkedHashMap<String, String>();
      Map<String, String>   PolicyIndex   = new LinkedHashMap<String, String>();  
      // FamIndex keeps each family's versions in graph order, which decides which version counts
      // as "last" when none is best so far.
      Map<String, ArrayList<String>> FamIndex = new LinkedHashMap<String, ArrayList<String>>();  
      Map<String, Boolean>  BestIndex     = new LinkedHashMap<String, Boolean>();
      /*** Preliminary steps:
       * build relationships between Entities of the graph
       */
      for(Iterator<ENOVersioningVersion> It = EvoGraph.iterator(); It.hasNext(); ) {
         TheVersion = It.next();
         Boolean BestSF = TheVersion.isBestSoFar();
         String Mat = TheVersion.getMaturity();
         String Pol = TheVersion.getPolicy();
         String PhId = TheVersion.getPhysicalId();
         String FamId = TheVersion.getFamilyId();
         
         BestIndex.put(PhId, BestSF);
         MatIndex.put(PhId, Mat);         
         PolicyIndex.put(PhId, Pol);
         ArrayList<String> FamilyVersions = FamIndex.get(FamId);
         if(null == FamilyVersions) {
            FamilyVersions = new ArrayList<String>();
            FamIndex.put(FamId, FamilyVersions);
         }
         FamilyVersions.add(PhId);
         // Remembers the requested object's family; if ObjId is not in the graph MyFamId stays
         // empty and an empty map is returned.
         if(ObjId.equals(PhId))
            MyFamId = FamId;
         
         List<ENOVersioningAncestor> Graph2 = TheVersion.getPrimaryVersionGraph();
         if(null != Graph2) {
            for(Iterator<ENOVersioningAncestor> It2 = Graph2.iterator(); It2.hasNext(); ) {
               ENOVersioningAncestor ThisParent = It2.next();
               // Only EVOLUTION ancestors link families; other semantic relation types are
               // ignored.
               if(ThisParent.getType()==ENOVersioningSemanticRelationType.EVOLUTION) {
                  String EvolParent = ThisParent.getAncestorFamilyId();
                  ChFamIndex.put(EvolParent, FamId);
                  PaFamIndex.put(FamId, EvolParent);
               }
            }
         }
      }
      /**
       * The AlphaFamily variable holds the oldest evolution ancestor family of the object's family
       */
      String AlphaFamily = MyFamId;
      // Climbs parent links until a family has no evolution parent; e.g. C with parent B with
      // parent A gives AlphaFamily A.
      while(null != PaFamIndex.get(AlphaFamily))
         AlphaFamily = PaFamIndex.get(AlphaFamily);

      /*** 
       * Begin the processing with the Alpha entity of that graph
       */
      ArrayList<String> CurList = FamIndex.get(AlphaFamily);
      if(null == CurList)
         return CurEvo;
      boolean Bothered = false;
      String TheId  = "";
      String TheMat = "";
      String ThePol = "";
      // Every best-so-far version of the family is added; if none is, only the last version read
      // is added. E.g. [v1 false, v2 true, v3 false] adds v2, while [v1 false, v2 false] adds v2
      // as the last.
      for(Iterator<String> It2 = CurList.iterator(); It2.hasNext(); ) {
         String PhId = It2.next();
         TheMat = MatIndex.get(PhId);
         ThePol = PolicyIndex.get(PhId); 
         TheId  = PhId;
         if(BestIndex.get(PhId)) {
           Bothered = true;
           CurEvo.put(TheId, new String[]{TheMat, ThePol});
         }
      }
      if(!Bothered)
         CurEvo.put(TheId, new String[]{TheMat, ThePol});    
      
      // Then follows child links family by family with the same rule until a family has no child,
      // so the result traces one branch from oldest to newest.
      String NextFamily = ChFamIndex.get(AlphaFamily);
      while(null != NextFamily) {
         CurList = FamIndex.get(NextFamily);
         // A child family with no versions in the graph ends the walk with what has been collected
         // so far.
         if(null == CurList)
            return CurEvo;

         Bothered = false;
         TheId  = "";
         TheMat = "";
         ThePol = "";
         for(Iterator<String> It2 = CurList.iterator(); It2.hasNext(); ) {
            String PhId = It2.next();
            TheMat = MatIndex.get(PhId);
            ThePol = PolicyIndex.get(PhId); 
            TheId  = PhId;         
            if(BestIndex.get(PhId)) {
              Bothered = true;
              CurEvo.put(TheId, new String[]{TheMat, ThePol});
            }
         }
         if(!Bothered)
            CurEvo.put(TheId, new String[]{TheMat, ThePol});
         
         NextFamily = ChFamIndex.get(NextFamily);
      }
      return CurEvo;
   }


/**
 *      The TeamSecurityServices class contains all the methods 
 * 		for privileges management
 *      
 */

	
	
	public int RejectRevisionOnExistingMaturityContent(Context context, String[] args) throws Exception {
		
		// Revision trigger: returns 1 with a notice when an evolution of the object already sits
		// in a maturity state configured on its policy, else 0. User Agent and system users and
		// mandatory 3DShapes pass, and isPushContext lets the finally block pop the pushed context
		// exactly once.
		boolean isPushContext = false;
		
		try {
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
			// The dump has four comma fields: physicalid, policy, isMandatory attribute and type;
			// any other count is rejected, and a value containing a comma would change the count
			// too.
			result = (MqlUtil.mqlCommand(context, query, new String[] {ObjID, "physicalid", "policy", "attribute[LPAbstractRepReference.V_isMandatory].value", "type"}));

			res = result.split(",");
			
			String PhysId  = "";
			String Policy  = "";
			String isMandatoryAttr = "";
			String Type = "";
			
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
		
			if ("3DShape".equals(Type) ) {
			  // Mandatory 3DShapes are never checked by this trigger.
			  if ("TRUE".equals(isMandatoryAttr)) return 0;
			}

			query = "print expression $1 select $2 dump";
			// The expression value lists, with commas, the names of policy properties whose values
			// give the blocking maturity states; an empty value disables the check.
			result = (MqlUtil.mqlCommand(context, query, new String[] {PropertyUtil.getSchemaProperty(context, "expression_AllowReviseIfNoEntityOnMaturityStates"), "value"})).trim();

			String PolMaturity[] = result.split(",");
						
			if (!"".equals(PolMaturity[0])){
			
				// Builds print policy with one property[...].value select per listed name; e.g.
				// names P1,P2 give res {Policy, property[P1].value, property[P2].value} and the
				// query print policy $1 select $2 $3 dump.
				res = new String[PolMaturity.length+1];
				res[0] = Policy;
				
				query = "print policy $1 select";
				for (int i=0; i<PolMaturity.length; i++){
					res[i+1]= "property[" + PolMaturity[i] + "].value";
					query = query + " $" + Integer.toString(i+2);
				}
				query = query + " dump";
					
				_log.debug("RejectRevisionOnExistingMaturityContent - cmd = {}", query);

				// The dump joins the states found on the policy; an empty result means none is set
				// and the revision passes.
				result = (MqlUtil.mqlCommand(context, query, false, res)).trim();
				_log.debug("RejectRevisionOnExistingMaturityContent - Maturity = {}", result);
	
				if ("".equals(result)){
					return 0;
				} else {
						
  				// Push context
        ContextUtil.pushContext(context, "User Agent", null, null);
	      // The evolution graph is read as User Agent so versions the user cannot see are still
	      // listed; the flag makes the finally block pop if the lookup throws.
	      isPushContext = true;
		
				LinkedHashMap<String, String[]> WOMDelivSet = getCurrentEvolutionsBranch(context, PhysId);  
					
				// Pop context
			  ContextUtil.popContext(context);
			  // Cleared right after popping, so the finally block does not pop a second time.
			  isPushContext = false;

				res = new String[1];
												
				// Walks the evolution branch from oldest to newest, collecting every version whose
				// maturity is blocking.
				Iterator It = WOMDelivSet.keySet().iterator();
				String Pid;
				while (It.hasNext()){
					Pid = (String) It.next();
					String PidRslt[] = WOMDelivSet.get(Pid);
					String Maturity = PidRslt[0];
					String EvolRelPolicy = PidRslt[1];
					
					_log.debug("RejectRevisionOnExistingMaturityContent - Pid = {} / maturity = {} / policy = {}", Pid , Maturity , EvolRelPolicy);
						 						
					// Substring test against the joined state list; e.g. states RELEASED,FROZEN
					// block a version whose maturity is FROZEN.
					if (result.indexOf(Maturity) != -1){
						// An exists value of false is reported as Content not accessible instead
						// of the version's description.
						String exist = (MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", new String[] {Pid, "exists" })).trim();
						// The state label comes from emxFrameworkStringResource under
						// emxFramework.State.<policy with blanks as underscores>.<state>; e.g.
						// policy My Policy and state FROZEN give
						// emxFramework.State.My_Policy.FROZEN.
						String nlsmat = GetTranslatedMessage(context,"emxFrameworkStringResource","emxFramework.State." + EvolRelPolicy.replaceAll(" ","_") + "." + Maturity);
						_log.debug("RejectRevisionOnExistingMaturityContent - Exists = {} / nlsmat = {}", exist, nlsmat);
						
						// res[0] gathers one line per blocking version, prefixed by " - " and
						// joined by newlines; it stays null when nothing blocks.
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
					
				if (null != res[0]){
					// The collected lines fill {1} of the notice and the object's description
					// fills {0}.
					SendNotice(context, ObjID, "OOTBParameterization.RejectRevisionOnExistingMaturityContent.Notice.RevisionExists", res);
					return 1;
				}				
			}
						
		} 
		return 0;
		
	} catch (MatrixException e) {
		_log.catching(e);
		e.printStackTrace(System.out);
		// A MatrixException blocks the revision with 1; other exceptions propagate to the caller.
		return 1;
	}  finally {
      if (isPushContext) {
		      ContextUtil.popContext(context);
      }
	}	
  }
	
	/**
	 * Major-revision trigger: returns 1 with a notice when another major revision is already in
	 * the state named by policy property args[4], else 0. args: object id, type, name, policy,
	 * state property name, and a comma list of symbolic policy names to control.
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
           // Reads the id that AddTransactionParameterOnClone stored under the same key, so the
           // object just created by the clone is not counted.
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

			// Each listed symbolic name is resolved to a real policy name; only objects whose
			// policy matches one are checked, and an unmatched or empty list lets the revision
			// pass.
			for (int i=0; i < cltStrPolicies.size(); i++){
				strPolicy = ((String) cltStrPolicies.get(i)).trim();
				strPolSymName = PropertyUtil.getSchemaProperty(context, strPolicy);
				_log.debug("RejectMajorRevisionOnExistingMaturityContent - Policy: {} - {}", strPolicy , strPolSymName);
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
      // The property value on the policy is the state to look for; an empty value disables the
      // check.
      result = (MqlUtil.mqlCommand(context, cmd, Rt)).trim();
      _log.debug("RejectMajorRevisionOnExistingMaturityContent - Maturity = {}", result);
	
			if ("".equals(result)){
				 return 0;
			} else {

			 Rt = new String[] {ObjID, "majorids", delim};
  		 cmd = "print bus $1 select $2 dump $3";
  		 // majorids prints the physical ids of all major revisions joined by commas, which feeds
  		 // the matchlist below.
  		 String majorIds = (MqlUtil.mqlCommand(context, cmd, Rt)).trim();
 
 		 	String sType = "*";
 		 	String sName = "*";
 		 	String sRevision = "*";
			String strSelect = "id";
			// Where clause: physicalid among the major ids and current equal to the blocking
			// state, e.g. physicalid matchlist 'a,b,c' ',' && current == 'FROZEN'; the cloned
			// object is left out when its id is known.
			cmd = "physicalid matchlist \'" + majorIds + "\' \',\' && current == \'" + result + "\'";

			if (null != ClonedObjID && !"".equals(ClonedObjID)){
  			cmd = cmd + " && physicalid != " + ClonedObjID;
			}
			// Each result row is type,name,revision,id, so the selected id is the fourth comma
			// field.
			String ResultListMajorRevision = (MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", new String[] {sType, sName, sRevision, cmd, strSelect, delim}));
	
			_log.debug("RejectMajorRevisionOnExistingMaturityContent - QryMj = {}", ResultListMajorRevision.trim());
 
  		if ( ResultListMajorRevision.trim().length() != 0 ){
 					
          // One row per matching major revision; any row blocks the revision.
          StringList sltResultListQuery =  FrameworkUtil.split(ResultListMajorRevision.trim(),"\n");
          res = new String[1];

          for (int i=0; i < sltResultListQuery.size(); i++){
            _log.debug("RejectMajorRevisionOnExistingMaturityContent - ResultList.get({})" + "  = {}", i , ((String) sltResultListQuery.get(i)).trim());
				
	         	String ResultTab[] = ((String) sltResultListQuery.get(i)).trim().split(delim);
		        _log.debug("RejectMajorRevisionOnExistingMaturityContent - ResultTab[0] = {}", ResultTab[0]);
		        _log.debug("RejectMajorRevisionOnExistingMaturityContent - ResultTab[1] = {}", ResultTab[1]);
		        _log.debug("RejectMajorRevisionOnExistingMaturityContent - ResultTab[2] = {}", ResultTab[2]);		
		        _log.debug("RejectMajorRevisionOnExistingMaturityContent - ResultTab[3] = {}", ResultTab[3]);		
		
			      // res[0] collects one description per matching revision, joined by newlines.
			      if (i != 0) {
              res[0] = res[0] + "\n" + getObjDesc(context, ResultTab[3]); 
		        }else {
              res[0] = getObjDesc(context, ResultTab[3]);
      
            }
		      }
			 
					_log.debug("RejectMajorRevisionOnExistingMaturityContent - ERROR : [No access due to StrictVersioning]");
					// The descriptions fill {1} of the notice and the object's own description
					// fills {0}.
					SendNotice(context, ObjID, "OOTBParameterization.RejectMajorRevisionOnExistingMaturityContent.Notice.InWorkMajorRevisionExists", res);
					return 1;
			} else {
	       _log.debug("RejectMajorRevisionOnExistingMaturityContent : [No InWork revision exists]");
	       return 0;
        }
      }
	} catch (MatrixException e) {
		_log.catching(e);
		// A MatrixException blocks the revision with 1.
		return 1;
	}
}

	/**
	 * Returns true when another revision with the same type and name is IN_WORK, false when none
	 * is or when the object already has minor revisions, and error on a MatrixException.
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
			// Prints type, name, revision and major revision separated by |.
			result = (MqlUtil.mqlCommand(context, query, new String[] {ObjID, slctType, slctName, slctRevision, slctMajorRevision, delim})).trim();

			// The delimiter is "|", which is a regex metacharacter in split, so it is escaped.
			// Trailing empty fields are kept, so an empty one is reported below.
			res = result.split("\\" + delim, -1);	
			String Type  = res[0];
			String Name  = res[1];
			String Rev   = res[2];
			String MajRev   = res[3];
			_log.debug("ExistInWorkRevision - Type   = {}", Type);
			_log.debug("ExistInWorkRevision - Name   = {}", Name);
			_log.debug("ExistInWorkRevision - Rev    = {}", Rev);			
			_log.debug("ExistInWorkRevision - MajRev = {}", MajRev);			
			if (Type.equals("")||Name.equals("")||Rev.equals("")||MajRev.equals("")) {
				throw new MatrixException("ERROR: Unexpected returned query result");
			}

      // An object whose revision differs from its first minor answers false at once, before any
      // query.
      if (ExistMinorRevision(context, ObjID)){
         return "false";
      }

  		MQLCommand		mqlCommand = new MQLCommand();
      String strRevisionPattern = "*";
      // Any revision of the same type and name in IN_WORK, other than the object itself.
      String strWhere = "current == IN_WORK && id != " + ObjID;
			query = "temp query bus $1 $2 $3 where $4 dump $5"; 				
			result = (MqlUtil.mqlCommand(context, query, new String[] {Type, Name ,strRevisionPattern, strWhere, delim})).trim();

			// Any output row means such a revision exists.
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
	 * Ownership-change dispatcher; args[1] is the kind of owner being changed. With
	 * POV_LastKindOfOwner in the transaction data, the map-based check runs only if it matches
	 * args[1] ignoring case and 0 is returned otherwise; without it the environment-based check
	 * runs.
	 */
	public int CheckChangePOV(Context context, String[] args) throws Exception {
			
		int ExistMulti = 0;

		try {
			String KindOfOwner = "";
			String LastKindOfOwner = "";
						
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
		
			// 0 lets the change go on, 1 blocks it.
			return ExistMulti;
							
		} catch (MatrixException e) {
			_log.catching(e);
			e.printStackTrace(System.out);
			// A MatrixException blocks the change with 1.
			return 1;
		}
	}
		
	/**
	 * Map-based check. args: object id, kind of owner, new and current owner, new and current
	 * project (altowner2), new and current organization (altowner1), policy and the controlled
	 * policy list; the original ownership comes from POV_Organization, POV_Project and POV_Owner
	 * in programMap.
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
      // Internal users skip all checks, after the inputs have been logged.
      if (isUserAgentOrSystem(context)) {
          return 0 ;
      }
			String role = context.getRole();
  	
			if ((null != role) && !("".equals(role))){
			
				String user = context.getUser();
				if ((null != user) && !("".equals(user))){
			
					String VPLMAdminSymName = PropertyUtil.getSchemaProperty(context, "role_VPLMAdmin");
					_log.debug("CheckChangePOV - Role Admin: {role_VPLMAdmin} - {}", VPLMAdminSymName);
					// Substring test on the active role string, so any context whose role contains
					// the admin role name passes; the empty-name test keeps an unresolved
					// property, which indexOf would always find, from passing.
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
						strPolicy = ((String) cltStrPolicies.get(i)).trim();
						strPolSymName = PropertyUtil.getSchemaProperty(context, strPolicy);
						_log.debug("CheckChangePOV - Policy: {} - {}", strPolicy , strPolSymName);
						if (Policy.equals(strPolSymName)){
							process = true;
							break;
						}
					}
					
					// An empty controlled-policy list controls every policy; a non-empty list
					// without the object's policy lets the change pass.
					if (process == false && !("".equals(strPolicies))){
						_log.debug("CheckChangePOV - No control on content governed by policy {}", Policy);
						return 0;
					}
					
			    cmd = "print policy $1 select $2 dump";
					// BaselineContentCreationRole on the policy lists the roles allowed to create
					// content under it; it is handed on to UserHasAuthoringCredentials.
					String [] Rt =  new String [] {Policy, "property[BaselineContentCreationRole].value"};

					String result = (MqlUtil.mqlCommand(context, cmd, Rt)).trim();
					String ProjectMemberShipRole = result;

					// Strict organization ownership decides whether authoring roles must match the
					// organization as well as the project.
					String strictOrgOwnershipStrValue  = getStrictOrgOwnershipValueFromPolicy(context,  Policy);

					String targetOwner = "";
					String targetProject = "";
					String targetOrganization = "";
					String targetRole = "";

					// The target takes the new value only for the dimension being changed and the
					// current value for the other two; e.g. kind project gives (Owner,
					// NewAltowner2, Altowner1).
					if ("owner".equalsIgnoreCase(KindOfOwner)) targetOwner = NewOwner; else targetOwner = Owner;
					if ("project".equalsIgnoreCase(KindOfOwner)) targetProject = NewAltowner2; else targetProject = Altowner2;
					if ("organization".equalsIgnoreCase(KindOfOwner)) targetOrganization = NewAltowner1 ; else targetOrganization = Altowner1;
					
					String [] OldOwnerShip = new String[3];
					OldOwnerShip[0] = (String) programMap.get("POV_Organization");
					OldOwnerShip[1] = (String) programMap.get("POV_Project");
					OldOwnerShip[2] = (String) programMap.get("POV_Owner");
						
					// An empty stored value falls back to the object's current value before the
					// comparisons below.
					if ("".equals(OldOwnerShip[0])) OldOwnerShip[0] = Altowner1;
					if ("".equals(OldOwnerShip[1])) OldOwnerShip[1] = Altowner2;
					if ("".equals(OldOwnerShip[2])) OldOwnerShip[2] = Owner;

 			  	// Each dimension that differs from its original must be allowed by its own
 			  	// AuthorizedRolesChanging expression, checked on the original organization and
 			  	// project; the first refusal sends its notice and returns 1.
 			  	if (!OldOwnerShip[2].equals(targetOwner)){
 						_log.debug("CheckChangePOV - Resp has changed !");
						cmd = "print expression $1 select $2 dump";
						result = (MqlUtil.mqlCommand(context, cmd, new String[] {PropertyUtil.getSchemaProperty(context, "expression_AuthorizedRolesChangingResponsible"), "value"})).trim();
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

					// Project administrators and restricted owners skip the target-authoring check
					// once the dimension checks have passed.
					if ((role.indexOf(ProjectSymName) != -1) && !("".equals(ProjectSymName))
							|| (role.indexOf(RestrictProjectSymName) != -1) && !("".equals(RestrictProjectSymName))) {
						_log.debug("CheckChangePOV - Login Role is {}", ProjectSymName);
						_log.debug("CheckChangePOV - Login Role is {}", RestrictProjectSymName);
						return 0;
					}
				
					cmd = PropertyUtil.getSchemaProperty(context, "expression_AuthoringPrivilegesOnTargetOwnership");
 					// Only when AuthoringPrivilegesOnTargetOwnership is true is the target owner
 					// checked: one who can administer the target project passes, otherwise they
 					// need authoring credentials there.
 					if ("true".equalsIgnoreCase(MqlUtil.mqlCommand(context, "print expression $1 select $2 dump", new String[] {cmd, "value"}).trim())) {

					  _log.debug("CheckChangePOV - Check authoring priv on target ownership...");
  
					  String adminRight = UserCanAdministratePrj(context, targetOwner, targetProject, targetOrganization);

 						if ("".equals(adminRight)) {
		  
		  			  _log.debug("CheckChangePOV - NewOwner cannot administrate the collaborative space {}", targetProject);
		  
							boolean targetAuthoringCred = UserHasAuthoringCredentials(context, ObjID, targetOwner,  targetProject,  targetOrganization,  ProjectMemberShipRole, strictOrgOwnershipStrValue);
											
							if (!targetAuthoringCred) {
								_log.debug("CheckChangePOV - ERROR: [{} has no proper credential in collaborative space {} and in organization {} to author the content", targetOwner, targetProject, targetOrganization);
								// subject fills {1}, {2} and {3} of the notice with owner, project
								// and organization.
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
						// An empty user name blocks the change with 1.
						_log.debug("CheckChangePOV - Internal ERROR: No user found");
						return 1;
				}
					
			} else {
				// An empty active role blocks the change with 1.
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
	


    /**
     * Environment-based check with the same argument order. On each call it keeps the object's
     * original organization|project in a global environment variable; only when the kind is owner
     * does it consume that value and check each changed dimension.
     */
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

            // Internal users skip all checks after the inputs are logged.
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

            // Same admin test as the map-based form: substring of the active role, ignored when
            // the role name did not resolve.
            if ((sActiveRole.indexOf(sRoleAdmin) != -1) && (!"".equals(sRoleAdmin))) {
              _log.debug("CheckChangePOV - Login Role is {}", sRoleAdmin);
              return 0;
            }

            /* ---------------------------------------------------------------------------------
               Check that the content of is governed by one of the policies
               --------------------------------------------------------------------------------- */
            boolean bFound = false;
            StringList PolicyToCtrl = FrameworkUtil.split(sPolicies, ",");

            for (int i = 0; i < PolicyToCtrl.size(); i++) {

              String sPolicyToCtrl = PropertyUtil.getSchemaProperty(context, ((String) PolicyToCtrl.get(i)).trim());
              _log.debug("CheckChangePOV - Policy: {} - {}", ((String) PolicyToCtrl.get(i)).trim(), sPolicyToCtrl);

              if (sPolicy.equals(sPolicyToCtrl)) {
                bFound = true;
                break;
              }
            }

            // An empty list controls every policy; a non-empty list without the object's policy
            // lets the change pass.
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
            // The variable TeamSecurityServices_CheckChangePOV_<objectId> holds
            // organization|project as they were before this session's changes.
            String sOrgPrjOnEnv = MqlUtil.mqlCommand(context, "get env $1", new String[] { sCxtOnEnv }).trim();

            if ("".equals(sOrgPrjOnEnv)) {
              // Only the first call stores the pair, so later calls keep the original; e.g.
              // Org1|Prj1 stays even after the organization becomes Org2.
              sOrgPrjOnEnv = sOrg + "|" + sPrj;
              _log.debug("CheckChangePOV - OrgPrj: {}", sOrgPrjOnEnv);
              MqlUtil.mqlCommand(context, "set env global $1 $2", new String[] { sCxtOnEnv, sOrgPrjOnEnv });
            }

            /* ---------------------------------------------------------------------------------
               Check context update only is the sKindOfOwnership is Owner
               --------------------------------------------------------------------------------- */
            if (!"owner".equalsIgnoreCase(sKindOfOwner)) {
              // Project and organization changes return 0 here; their checks run once the
              // owner-kind call arrives.
              return 0;
            }

            // The variable is cleared before checking, so the next change of this object starts
            // afresh even when a check then fails.
            MqlUtil.mqlCommand(context, "unset env global $1", new String[] { sCxtOnEnv });
            String[] OrgPrj = sOrgPrjOnEnv.split("\\|");
            // An empty project leaves a trailing empty field that split drops, giving one part,
            // which is rejected like any count other than two.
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

              // A responsible change is checked against the original organization and project read
              // from the environment.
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

            // Project administrators and restricted owners pass once every changed dimension has
            // been allowed.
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

            if ("true".equalsIgnoreCase(sExpression)) {
              _log.debug("CheckChangePOV - Check authoring priv on target ownership...");

              /* ---------------------------------------------------------------------------------
                 Can the used has needed priv on the target Org/Prj ?
                 --------------------------------------------------------------------------------- */
              String sCanAdminPrj = UserCanAdministratePrj(context, sNewOwner, sPrj, sOrg);
              if ("".equals(sCanAdminPrj)) {
                _log.debug("CheckChangePOV - NewOwner cannot administrate the collaborative space {}", sPrj);

                /* ---------------------------------------------------------------------------------
                   ERROR : [NewOwner has no credential on the new collaborative space to author the content]
                   --------------------------------------------------------------------------------- */
                bFound = UserHasAuthoringCredentials(context, sObjId, sNewOwner, sPrj, sOrg, sBCCR, sStrictOrgOwnership);
                if (!bFound) {
                  _log.debug("CheckChangePOV - ERROR: [{} has no proper credential in collaborative space {} and in organization {} to author the content", sNewOwner, sPrj, sOrg);
                  SendNotice(context, sObjId, LNEWOWN, new String[] { sNewOwner, sPrj, sOrg });
                  return 1;
                }
              } else {
                // A new owner who can administer the project passes at once.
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

    public String UserCanAdministratePrj(Context context, String[] args) throws Exception {
        // Program-callable form; anything other than exactly three arguments (person, project,
        // organization) answers empty.
        if (args.length != 3) {
            return "";
        }
        return UserCanAdministratePrj(context, args[0], args[1], args[2]);
    }

    /**
     * Returns OnAnyCS when the person holds a role derived from the admin role in any assignment,
     * otherwise the answer of UserCanAdministratePrjOnly; an empty answer means no administration
     * right.
     */
    public String UserCanAdministratePrj(Context context, String sEmpl, String sPrj, String sOrg) throws Exception {
        try {
            String sRoleAdmin = PropertyUtil.getSchemaProperty(context, "role_VPLMAdmin");
            _log.debug("UserCanAdministratePrj - Role Admin: {role_VPLMAdmin} - {}", sRoleAdmin);

            // An unresolved admin role name gives no answer.
            if ((null == sRoleAdmin) || ("".equals(sRoleAdmin))) {
              _log.debug("UserCanAdministratePrj - ERROR : Login Role is {}", sRoleAdmin);
              return "";
            }

            // Both selects test role ancestry against the admin role, one over role assignments
            // and one over ctx:: security contexts; each prints TRUE or FALSE per assignment.
            String sCanAdmin = MqlUtil.mqlCommand(context, "print person $1 select $2 $3 dump $4", new String[] { sEmpl, "assignment.roleassignment.role.ancestor[" + sRoleAdmin + "]", "assignment[ctx::*.*.*].role.ancestor[" + sRoleAdmin + "]", "," }).trim();

            // Any TRUE among the printed values grants OnAnyCS.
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
        // Program-callable form; anything other than exactly three arguments answers empty.
        if (args.length != 3) {
            return "";
        }
        return UserCanAdministratePrjOnly(context, args[0], args[1], args[2]);
    }

    /**
     * Looks at every role the person holds on the given project, from security contexts and role
     * assignments: OnAnyOrg if one derives from project administrator, OnSingleOrg if one derives
     * from restricted owner and its organization matches, else empty.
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

            // Both role names must resolve, otherwise empty is returned.
            if ((null == sRolePrjAdmin) || ("".equals(sRolePrjAdmin)) || (null == sRoleRestPrjAdmin) || ("".equals(sRoleRestPrjAdmin))) {
              _log.debug("UserCanAdministratePrjOnly - Login Role is {}", sRolePrjAdmin);
              _log.debug("UserCanAdministratePrjOnly - Login Role is {}", sRoleRestPrjAdmin);
              return "";
            }

            String sUserRole = MqlUtil.mqlCommand(context, "print person $1 select $2 $3 $4 dump $5", new String[] { sEmpl, "assignment[ctx::*].role", "assignment[ctx::*].project", "assignment[ctx::*].org", "," }).trim();
            // The dump lists all roles, then all projects, then all organizations, so n
            // assignments give 3n fields and assignment i sits at i, i+n and i+2n; e.g.
            // R1,R2,P1,P2,O1,O2 give (R1,P1,O1) and (R2,P2,O2).
            tTabRole1 = sUserRole.split(",");
            // Integer division drops a trailing partial group; empty output gives one empty field
            // and so zero assignments.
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

            // Security-context assignments come first, then role assignments, in three parallel
            // arrays.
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

            HashMap tLoopMap = new HashMap();

            int k = 0;

            // Stops at the first positive answer; tLoopMap makes each role name be looked up once,
            // even when it appears in several assignments.
            while ((k < iNb) && ("".equals(sCanAdmin))) {
              if ((sPrj.equals(tPrj[k])) && (null == tLoopMap.get(tRole[k]))) {
                // tTabAdmin[0] is the project administrator ancestry test and tTabAdmin[1] the
                // restricted owner test, each TRUE or FALSE.
                String[] tTabAdmin = MqlUtil.mqlCommand(context, "print role $1 select $2 $3 dump $4", new String[] { tRole[k], "ancestor[" + sRolePrjAdmin + "]", "ancestor[" + sRoleRestPrjAdmin + "]", "," }).trim().split(",");

                /* Admin sur tous les Org/Prj */
                if (tTabAdmin[0].equalsIgnoreCase("true")) {
                  sCanAdmin = "OnAnyOrg";
                } else if ((tTabAdmin[1].equalsIgnoreCase("true")) && (sOrg.equals(tOrg[k]))) {
                  // The restricted owner ancestry counts only when the assignment's organization
                  // matches the one asked for.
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

    public String getAuthoringRolesFromCredentials(Context context, String[] args) throws Exception {
        // Program-callable form; needs exactly four arguments: strict flag, user, project,
        // organization.
        if (args.length != 4) {
            return "";
        }
        return getAuthoringRolesFromCredentials(context, args[0], args[1], args[2], args[3]);
    }

    /**
     * Collects, as one comma list that may hold duplicates, the ancestry output of each role the
     * user holds on the project (and organization under strict ownership); an empty answer means
     * no authoring role.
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
            // Same layout as in UserCanAdministratePrjOnly: n assignments give roles, then
            // projects, then organizations.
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
              _log.debug("getAuthoringRolesFromCredentials - ALLCrCtxRol[{}] - {}", k, tRole[k]);
              _log.debug("getAuthoringRolesFromCredentials - ALLCrCtxPrj[{}] - {}", k, tPrj[k]);
              _log.debug("getAuthoringRolesFromCredentials - ALLCrCtxOrg[{}] - {}", k, tOrg[k]);

              // With strict ownership true both project and organization must match; with false
              // the project alone; any other value matches nothing. Each role name is looked at
              // once.
              if (((("true".equalsIgnoreCase(sStrictOrgOwnership)) && (sPrj.equals(tPrj[k])) && (sOrg.equals(tOrg[k])))
                      || (("false".equalsIgnoreCase(sStrictOrgOwnership)) && (sPrj.equals(tPrj[k]))))
                      && (null == tLoopMap.get(tRole[k]))) {
                // Prints the role's ancestors followed by the TRUE/FALSE result of the
                // 3DSRestricted* ancestry test.
                sRole = MqlUtil.mqlCommand(context, "print role $1 select $2 $3 dump $4", new String[] { tRole[k], "ancestor", "ancestor[3DSRestricted*]", "," }).trim();

                _log.debug("getAuthoringRolesFromCredentials - ICrAncRoles - {}", sRole);

                // A role not derived from 3DSRestricted (output holding FALSE) is kept on the
                // filter above; a restricted one only where project and organization both match.
                // The whole printed line, flag included, is appended.
                if ((!"".equals(sRole))
                        && ((sRole.indexOf("FALSE") != -1) || ((sPrj.equals(tPrj[k])) && (sOrg.equals(tOrg[k]))))) {
                  if (!"".equals(sRolesList)) {
                    sRolesList = sRolesList + "," + sRole;
                  } else {
                    sRolesList = sRole;
                  }
                }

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
     * Without sRoles: true when the user's authoring roles on the project/organization have create
     * or all access in some state of the object's policy. With sRoles: true when any of those
     * comma roles is among the user's authoring roles.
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

              // No authoring role at all answers false in both modes.
              if ("".equals(sUserRolesList)) {
                return false;
              }
              String[] verif1 = sUserRolesList.split(",");
              // Duplicates are removed in first-seen order before the list goes into the
              // expression.
              String[] verif = Arrays.stream(verif1).distinct().toArray(String[]::new);

              String sUserProcessedRolesList = verif[0];
              for (int i = 1; i < verif.length; i++) {
                sUserProcessedRolesList = sUserProcessedRolesList + "," + verif[i];
              }

              // Matches create or all anywhere in the access of any policy state for those users;
              // e.g. roles A,B build policy.state.user[A,B].access ~~ *create* ||
              // policy.state.user[A,B].access ~~ *all*.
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
            String[] verif = Arrays.stream(verif1).distinct().toArray(String[]::new);
            String[] tRoles = sRoles.split(",");
            for (int i = 0; (i < tRoles.length) && (!bFound); i++) {
              // Exact name match: a role in sRoles counts only if it appears as is among the
              // user's roles or their ancestors.
              if (Arrays.asList(verif).contains(tRoles[i])) bFound = true;
            }

            return bFound;
        } catch (MatrixException e) {
            _log.catching(e);
            e.printStackTrace(System.out);
        }
        return false;
    }

    public String UserCanChangePOVDimension(Context context, String[] args) throws Exception {
        // Program-callable form; args are user, organization, project, the authorized-roles value
        // and the strict flag, answering the strings true or false.
        if (args.length != 5) {
            return "false";
        }
        if (UserCanChangePOVDimension(context, args[0], args[1], args[2], args[3], args[4]))
            return "true";
        else
            return "false";
    }

///////////////////////////////////////////////////////
//
// UTILITIES METHODS - FOR ALL PnO SECURITY STUFF
//
///////////////////////////////////////////////////////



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
		// Decides whether the context user may change one ownership dimension, given the symbolic
		// role list of that dimension's expression and the original organization and project. The
		// admin path needs the project administrator role in the list, that or restricted owner in
		// the active role, and administration of the project; the leader path needs a listed role
		// from the leader onward held in the right context.
		_log.debug("UserCanChangePOVDimension - User: {}", user);
		_log.debug("UserCanChangePOVDimension - Organization: {}", org);
		_log.debug("UserCanChangePOVDimension - Project: {}", prj);
		_log.debug("UserCanChangePOVDimension - RolesChangingAltowner: {}",RoleOrgToCheck);
		_log.debug("UserCanChangePOVDimension - StrictOrgOwnership: {}",strictOrgOwnership);

		try
    	{
    		boolean okToChange = false;

    		// The list is comma-separated symbolic names, each resolved below.
    		StringList RoleOrg = FrameworkUtil.split(RoleOrgToCheck,",");
    		String RoleLst = "";

    	// Translate symbolic role names to actual role names
    		for(int i=0; i < RoleOrg.size(); i++)
    		{
    			String RoleVal = ((String) RoleOrg.get(i)).trim();
    			// An unresolved name becomes an empty string, which leaves an empty entry in
    			// RoleLst.
    			RoleVal = PropertyUtil.getSchemaProperty(context, RoleVal);
    			_log.debug("UserCanChangePOVDimension - RoleOrg: {} - {}", ((String) RoleOrg.get(i)).trim(),RoleVal);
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

    		// An empty role list means nobody may change this dimension, so false is returned.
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

   				// All three role names must resolve, otherwise false.
   				if(null != PrjAdmin && !"".equals(PrjAdmin) && null != RestPrjAdmin && !"".equals(RestPrjAdmin) && null != PrjLdr && !"".equals(PrjLdr))
    			{
					String sRole = context.getRole();

    				if(null != sRole && !"".equals(sRole))
					{
						boolean BO = false;
			    		// Substring positions of the administrator and leader names in the
			    		// resolved list, -1 when absent.
			    		int iO = RoleLst.indexOf(PrjAdmin);

			    		int iL = RoleLst.indexOf(PrjLdr);

			    		_log.debug("UserCanChangePOVDimension - iO {}", iO);
			    		_log.debug("UserCanChangePOVDimension - iL {}", iL);

						// The administrator path also requires UserCanAdministratePrjOnly to give
						// a non-empty answer for the original project and organization.
						if(iO != -1  && (sRole.indexOf(PrjAdmin) != -1 || sRole.indexOf(RestPrjAdmin) != -1) && !"".equals(UserCanAdministratePrjOnly(context,user,prj,org)))
		    				BO = true;

			    		okToChange = BO;

			    		_log.debug("UserCanChangePOVDimension - CanChangeAltowner {}", okToChange);

						boolean LO = false;
						if(!BO)
						{
				    		if(iL != -1)
				    		{
				    			// Only the part of the list from the leader role onward is used;
				    			// e.g. RoleLst A,Leader,B gives L = Leader,B, so A is ignored.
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
					    		// Prints role.org, role.project then the role's ancestors, so
					    		// ResArr[0] is the organization and ResArr[1] the project.
					    		String[] StrTab = new String[]{"role.org", "role.project", "role.role.ancestor", ","};

					    		// Without multi-contextual authoring only the active context
					    		// counts; otherwise the user's authoring roles on the original
					    		// project and organization are used.
					    		if("false".equalsIgnoreCase(MCAA))
								{
							     	TmpRes = MqlUtil.mqlCommand(context,cmd,StrTab).trim();
							     	ResArr = TmpRes.split(",");
							    	_log.debug("UserCanChangePOVDimension - TmpRes {}", TmpRes);
								}

								else
								{
					    			_log.debug("UserCanChangePOVDimension - getAuthoringRolesFromCredentials...");
							     	TmpRes = getAuthoringRolesFromCredentials(context, strictOrgOwnership, user, prj, org).trim();
							     	ResArr = TmpRes.split(",");
								}

				    			for(int i=0; i < LArr.length; i++)
				    			{
				    				// A listed role found in ResArr allows the change; with only
				    				// the active context, its project must also equal the original
				    				// one and, under strict ownership or a restricted role, its
				    				// organization too.
				    				if(Arrays.asList(ResArr).contains(LArr[i]))
				    				{
				    					// Roles from the credentials may be a single value,
				    					// which has no second entry to log.
				    					_log.debug("UserCanChangePOVDimension - ResArr[0] - {}", ResArr[0]);
				    					_log.debug("UserCanChangePOVDimension - ResArr[1] - {}", ResArr.length > 1 ? ResArr[1] : "");
					    				if("false".equalsIgnoreCase(MCAA))
					    				{
					    					if((ResArr[1].equals(prj) && "false".equalsIgnoreCase(strictOrgOwnership) && TmpRes.indexOf("3DSRestricted") == -1) ||
					    					(ResArr[1].equals(prj) && ResArr[0].equals(org)))
								    		LO = true;
					    				}
					    				else
						    				LO = true;
				    				}
				    			}
				    		}
				    		// okToChange takes the leader result only when the administrator path
				    		// failed.
				    		okToChange = LO;
						}
					}

					else
					{
						_log.debug("UserCanChangePOVDimension - Internal ERROR: No active credential found");
			    		// A context user without an active role may not change anything.
			    		okToChange = false;
					}
    			}
    			else
    			{
		    		_log.debug("UserCanChangePOVDimension - Login Role is {}", PrjAdmin);
		    		_log.debug("UserCanChangePOVDimension - Login Role is {}", RestPrjAdmin);
		    		_log.debug("UserCanChangePOVDimension - Login Role is {}", PrjLdr);
		    		// Unresolved role names refuse the change.
		    		okToChange = false;
    			}
    		}

    		return okToChange;
    	} // Bloc Try
    	catch (MatrixException me)
    	{
			_log.catching(me);
			me.printStackTrace(System.out);
			// A MatrixException refuses the change.
			return false;
    	}
	}



	public ArrayList<String[]> canUserChangePOV_ChecksWithUserQueryOnProjectTitle(Context context,
// Title instead of Name
																				  String[] args) throws Exception
	{
    	// Filled with two parallel arrays, names then titles, or two one-empty-string arrays.
    	ArrayList<String[]> rtnList = new ArrayList<String[]>();
		try
		{

			String[] PrjArgs = new String[5];

	    	// The four trimmed args are passed on in order, and the callee reads them as object id
	    	// list, search key, user and organization.
	    	PrjArgs[0]	= args[0].trim();	// Principal User Name
	    	PrjArgs[1]	= args[1].trim();	// Project Title
	    	PrjArgs[2]	= args[2].trim();	// Roles Org
	    	PrjArgs[3]	= args[3].trim();	// Strict Org Ownership
	    	PrjArgs[4]	= "QryOnTitle";		// Query on Title and not on Name

			// The callee returns one array of matching project names, filtered in title mode.
			ArrayList<String[]> rtnListPrjNames = canUserChangePOV_ChecksWithUserQueryOnProject(context, PrjArgs);

			_log.debug("ChecksWithUserQueryOnProjectTitle - rtnListPrjNames of Names ({})",Arrays.toString(rtnListPrjNames.get(0)));

			// Names are joined for a matchlist; an empty join means no match.
			String CSListName = String.join(",",rtnListPrjNames.get(0));
			CSListName = CSListName.trim();

			_log.debug("ChecksWithUserQueryOnProjectTitle - CSList of Names ({})",CSListName);

			if("".equals(CSListName))
			{
				rtnList.add(_empty_arr);
				rtnList.add(_empty_arr);
			}

			else
			{
				String cmd = "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7";
				// Only PnOProject objects of the Team solution with those names are read.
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
						// Each row is type|name|revision|name|title, so the selected name is field
						// 3 and the title field 4; a row without | leaves null at its index.
						String[] tmpSplitArr = tmpArrRes2[i].split("\\|");
						CSNameArr[i] = tmpSplitArr[3];
						CSTitleArr[i] = tmpSplitArr[4];
					}
				}

				_log.debug("ChecksWithUserQueryOnProjectTitle - CSNameArr  ({})",Arrays.toString(CSNameArr));
				_log.debug("ChecksWithUserQueryOnProjectTitle - CSTitleArr ({})",Arrays.toString(CSTitleArr));

				rtnList.add(CSNameArr);
				rtnList.add(CSTitleArr);
			}

			// Names and titles stay aligned by row index.
			return rtnList;
		}

		catch (Exception e)
		{
			_log.catching(e);
			e.printStackTrace(System.out);

			// Any exception yields the two empty arrays.
			rtnList.add(_empty_arr);
			rtnList.add(_empty_arr);
			return rtnList;
		}
	}


	public ArrayList<String[]> canUserChangePOV_ChecksWithUserQueryOnOrganizationTitle(Context context,
// Title instead of Name
																				  String[] args) throws Exception
	{
    	ArrayList<String[]> rtnList = new ArrayList<String[]>();
		try
		{

			String[] OrgArgs = new String[5];

			// The four trimmed args are passed on in order, and the callee reads them as object id
			// list, search key, user and project.
			OrgArgs[0]	= args[0].trim();	// Principal User Name
			OrgArgs[1]	= args[1].trim();	// Organization Title
			OrgArgs[2]	= args[2].trim();	// Roles Org
			OrgArgs[3]	= args[3].trim();	// Strict Org Ownership
			OrgArgs[4]	= "QryOnTitle";		// Query on Title and not on Name

			// The callee returns one array of organization names.
			ArrayList<String[]> rtnListOrgNames = canUserChangePOV_ChecksWithUserQueryOnOrganization(context, OrgArgs);

			_log.debug("ChecksWithUserQueryOnOrganizationTitle - rtnListOrgNames of Names ({})",Arrays.toString(rtnListOrgNames.get(0)));

			// An empty join of names means no match and two one-empty-string arrays.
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
				// Unlike the project form, there is no solution filter here.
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
						// Each row is Organization|name|revision|name|title, so field 3 is the
						// name and field 4 the title.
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






	/**
	 * Returns one array of project names the user may pick for the objects, filtered by a
	 * case-insensitive substring key. args: comma object ids, key, user to query (context user
	 * when empty), organization, and optionally QryOnTitle to match titles. Administrators see
	 * every Team project; others see their assigned projects, checked per object when required; a
	 * project shared by all objects is left out.
	 */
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

		// An empty key, or * in key, user or organization, returns a single empty entry.
		if ("".equals(CSkey) || CSkey.indexOf("*") != -1 || iUser.indexOf("*") != -1 || iOrg.indexOf("*") != -1) { ret.add(_empty_arr); return ret; }
		// Quotes in the id list are refused, since the ids are later placed inside quoted
		// matchlist clauses.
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
		// Every required name must be present; a throw here ends in the catch with a single empty
		// entry.
		if (null == Role || "".equals(Role))     throw new MatrixException("Internal ERROR: No security context found");
		if (null == dbRoleAdmin || "".equals(dbRoleAdmin)) throw new MatrixException("Internal ERROR: No Administrator role defined");
		if (null == dbRolePrjAdmin || "".equals(dbRolePrjAdmin)) throw new MatrixException("Internal ERROR: No Owner role defined");
		if (null == dbRoleRestPrjAdmin || "".equals(dbRoleRestPrjAdmin)) throw new MatrixException("Internal ERROR: No Restricted Owner role defined");
		_log.debug("ChecksWithUserQueryOnProject - role               ({})",Role);
		_log.debug("ChecksWithUserQueryOnProject - dbRoleAdmin        ({})",dbRoleAdmin);
		_log.debug("ChecksWithUserQueryOnProject - dbRolePrjAdmin     ({})",dbRolePrjAdmin);
		_log.debug("ChecksWithUserQueryOnProject - dbRoleRestPrjAdmin ({})",dbRoleRestPrjAdmin);

		// Substring test on the active role, as in the other checks.
		if (Role.indexOf(dbRoleAdmin) != -1 && !"".equals(dbRoleAdmin)) {
		  // VPLMAdmin has always visibility on all the PNO SOLUTION TEAM Checks
					if (null == setCS){
						setCS=new HashSet<String>();
					}

					// Rows are PnOProject|name|revision|title, so field 1 is the name kept and
					// field 3 the title matched in title mode.
					String csResultTitle = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", new String[] {"PnOProject","*","*", AdminQryCS,"attribute[Title].value","|"});
					String[]  LArr = csResultTitle.split("\\n");
					List<String> csListTitle = new ArrayList<String>(Arrays.asList(Arrays.stream(LArr).toArray(String[]::new)));
					String currentUniqueCheck = null;
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnProject - List of CS:\n{}", csListTitle);
					for (String csData : csListTitle) {
						String[] csDataArr = csData.split("\\|");
						currentUniqueCheck = csDataArr[1];
						String currentCheckToPresent = csDataArr[1];
						// A row without a title has only three fields after split and is matched
						// on its name.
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
		  // A given user replaces the context user for the assignment lookup.
		  if (!"".equals(iUser)) QryUser = iUser;
		  _log.debug("ChecksWithUserQueryOnProject - QryUser ({})",QryUser);

		  String InitListOfCS = null;

			// Prints the projects of the user's security contexts, then of role assignments, all
			// joined by |, so duplicates are removed next.
			InitListOfCS = MqlUtil.mqlCommand(context,"print person $1 select $2 $3 dump $4",new String[] {QryUser, sCTX,sRAsgn,"|"}).trim();

			_log.debug("ChecksWithUserQueryOnProject - InitListOfCS ({})", InitListOfCS);

			if (!"".equals(InitListOfCS) && "QryOnTitle".equalsIgnoreCase(WhereQryAttr)) {
			  // In title mode the unique names are turned into titles by a query, keeping field 3
			  // of each four-field row.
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
				// In name mode, the assigned project names are used as they are.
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
		     // Per-object filtering runs only for users who are neither project administrators nor
		     // restricted owners, and only when this expression is true and
		     // ODT_TeamSecurityServices is set in the transaction data; otherwise the assigned
		     // projects are returned as they are.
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

			    // Caches for the object loop: project to admin answer, project to organization to
			    // authoring roles, project+organization to admin answer, role list to policy to
			    // create answer, and policy to strict flag.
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
				  // All objects are read in one query; ObjLst[counter] is taken as the current
				  // object, so results are expected in the order of the ids.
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
					// Branch values are preferred; an empty branch organization falls back to the
					// object's own owner, organization and policy.
					if (0 == ObjOrg.length()) {
						ObjOwner = bus.getSelectData("owner");
						ObjOrg = bus.getSelectData("organization");
						ObjPolicy = bus.getSelectData("policy");
					}
					// Owner and organization used for the role checks default to the object's when
					// none were given.
					if ("".equals(iUser)) Owner = ObjOwner;
					if ("".equals(iOrg)) Org = ObjOrg;
					POwn = ObjPolicy;
				    String psFound = (String)hmPolicyHaveStrictOrgOwnership.get(POwn);
				    if (null == psFound) {
				      POwn = getStrictOrgOwnershipValueFromPolicy(context, POwn);
				      hmPolicyHaveStrictOrgOwnership.put(ObjPolicy, POwn);
				    } else POwn = psFound;

				    // The candidate list is split once per object, with duplicates removed.
				    arQryCS = Arrays.stream(ListOfUniqueCS.split(",")).distinct().toArray(String[]::new);
				    for (int idx = 0; idx < arQryCS.length; idx++) {
				      fUserCanAdmin = 0;
				      // A cached OnAnyCS or OnAnyOrg covers every organization, while a cached
				      // OnSingleOrg is rechecked per project+organization key.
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
				      // A project the user administers is kept without a role check.
				      if (fUserCanAdmin == 1)
				        // Consider that User has Administration role on the specific Prj, Org
				        setCS.add(arQryCS[idx]);
				      else {
				    	// otherwise check the authoring roles from the credentials against the access roles of the policy
				        SingleOrg = "";
				        HashMap hmDoubleCount = (HashMap) hmStoredAccessCheckXorgRel.get(arQryCS[idx]);
				        if (null != hmDoubleCount) SingleOrg = (String) hmDoubleCount.get(Org);
				        // Authoring roles are computed once per project and organization and
				        // stored without duplicates.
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
				            // The create answer is cached per role list and policy, and evaluated
				            // on the current object.
				            rbac_Key = canCreateFromAccessRoles(context, ObjLst[counter], ObjPolicy, SingleOrg);

				            if (null == hmPolicyValue) {
				              HashMap smPolicy = new HashMap();
				              smPolicy.put(ObjPolicy, rbac_Key);
				              hmPerRoleCheckPerPolicy.put(SingleOrg, smPolicy);
				            } else
				              hmPolicyValue.put(ObjPolicy, rbac_Key);
				          }
				          // Only a true create answer keeps the project.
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
		// Ids are queried in chunks cut at the first comma after 32000 characters; e.g. a
		// 70000-character list gives chunks of about 32000, 32000 and the rest.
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
		  // Rows are type|name|revision|project, so field 3 is the object's project; ids match
		  // either by id or physicalid.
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

		// The result is one array in set order.
		ret.add(setCS.toArray(new String[setCS.size()]));

		return ret;

	}catch(Exception ex) {
        _log.catching(ex);
        ex.printStackTrace(System.out);
        // Any exception yields a single empty entry.
        ret.add(_empty_arr);
        return ret;
      }
	}




	/**
	 * Returns one array of organization names the user may pick for the objects, filtered by a
	 * case-insensitive substring key. args: comma object ids, key, user (context user when empty),
	 * project, and optionally QryOnTitle. Administrators see every organization; project
	 * administrators and restricted owners keep their assigned ones; others are checked per object
	 * when required.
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

			if( args.length==5 && "QryOnTitle".equalsIgnoreCase(args[4]) )
				WhereQryAttr = args[4];
			_log.debug("ChecksWithUserQueryOnOrganization - WhereQryAttr ({})", WhereQryAttr);

			HashSet<String> setOrg = null;
			String dbRoleAdmin        = PropertyUtil.getSchemaProperty(context, "role_VPLMAdmin");
			String dbRolePrjAdmin     = PropertyUtil.getSchemaProperty(context, "role_VPLMProjectAdministrator");
			String dbRoleRestPrjAdmin = PropertyUtil.getSchemaProperty(context, "role_3DSRestrictedOwner");
			String role = context.getRole();
			// Every required name must be present, else a single empty entry via the catch.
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
				// Lists every Organization with its Title; rows are
				// Organization|name|revision|title, with no where clause.
				String out = MqlUtil.mqlCommand(context, cmd, cmdArgs);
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
					// Field 1 is the name kept; in title mode field 3 is the title matched, when
					// the row has one.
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
				// Organizations of the user's security contexts, then of role assignments, joined
				// by |.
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
					// In title mode the unique names are turned into titles, keeping field 3 of
					// each four-field row.
					cmdArgs = new String[] { "Organization", "*", "*", "name matchlist const '"+ListOfUniqueORGname+"' ','", "attribute[Title].value", "|" };
					out = MqlUtil.mqlCommand(context, cmd, cmdArgs);

					String[] ORGArrTitle = out.split("\\n");
					_log.debug("ChecksWithUserQueryOnOrganization - ORGArrTitle from qry ({})", String.join(",", ORGArrTitle ));
					// now extract the only title for each ORG
					for (int kk = 0; kk < ORGArrTitle.length ; kk++) {
						String[] tmpOrgTitle = ORGArrTitle[kk].split("\\|");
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
					// From filtered titles back to names: rows are
					// Organization|name|revision|name, so field 3 is the name.
					cmdArgs = new String[] { "Organization", "*", "*", "attribute[Title].value matchlist const '"+ListOfUniqueORG+"' ','", "name", "|" };
					out = MqlUtil.mqlCommand(context, cmd, cmdArgs);

					String[] ORGArr = out.split("\\n");
					_log.debug("ChecksWithUserQueryOnOrganization - uniqueORGArr ({})", String.join(",", ORGArr));
					// now extract the only name for each ORG
					for (int kk = 0; kk < ORGArr.length ; kk++) {
						if( ORGArr[kk].indexOf("|") != -1 )
							ORGArr[kk] = ORGArr[kk].split("\\|")[3];
					}
					listOrg = new ArrayList<String>(
							Arrays.asList(ORGArr) );
					ListOfUniqueORG = String.join(",",listOrg);
					_log.debug("ChecksWithUserQueryOnOrganization - ListOfUniqueORG of Titles ({})", ListOfUniqueORG);
				}

				// An empty filtered list gives an empty result.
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
					// Per-object checks run only when this expression is true and
					// ODT_TeamSecurityServices is set; otherwise the filtered list is returned as
					// it is.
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

						// Caches: project+organization to admin answer, project to admin answer,
						// role list to policy to create answer, project to organization to roles,
						// and policy to strict flag.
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

						// FounOrg becomes 1 once the user administers the project on any
						// organization; every candidate is then added and both loops stop.
						while (QIter.hasNext() && FounOrg == 0) {
							cred_owner = ChosenUSER;
							cred_cs = ChosenCS;

							bo = QIter.next();

							String Prj_cred    = "";
							String StrOwnCreds = "";
							String policyName  = "";

							Prj_cred = bo.getSelectData("branch.owner");
							StrOwnCreds = bo.getSelectData("branch.project");
							policyName  = bo.getSelectData("branch.policy");
							// An empty branch project falls back to the object's own owner,
							// project and policy.
							if ( StrOwnCreds.length() == 0) {
								// try on main object in case of Object is Physical
								Prj_cred = bo.getSelectData("owner");
								StrOwnCreds = bo.getSelectData("project");
								policyName  = bo.getSelectData("policy");
							}
							// The owner and project used for the checks default to the object's
							// when none were chosen.
							if ( "".equals(ChosenUSER) )
								cred_owner = Prj_cred;
							if ( "".equals(cred_cs) )
								cred_cs = StrOwnCreds;

							StrictOrgOwnership = lpolicy_Hmap.get(policyName);
							if ( null == StrictOrgOwnership) {
								StrictOrgOwnership = getStrictOrgOwnershipValueFromPolicy(context, policyName);
								lpolicy_Hmap.put(policyName,StrictOrgOwnership);
							}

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
										String cle = cred_cs + ArrORG[kString];
										String FlagOwner = isOwnerAdmin_Hmap.get(cle);
										if ( null == FlagOwner) {
											FlagOwner = UserCanAdministratePrj(context, logged_in_User,cred_cs,ArrORG[kString]);
											isOwnerAdmin_Hmap.put(cle, FlagOwner);
										}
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
									if ( null == hmap || null == rolesOnThisOrg) {
										// Authoring roles are computed once per project and
										// organization and stored without duplicates.
										roles = getAuthoringRolesFromCredentials(context, StrictOrgOwnership, cred_owner, cred_cs, ArrORG[kString]);

										// remove duplicate roles
										if (!"".equals(roles)) {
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

											// The create answer is cached per role list and
											// policy, and evaluated on objLst[objIdx].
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
				i_ExtractNext = nextLovStr.indexOf(",", itSize);
				if (i_ExtractNext != -1) {
					// extract the ID List
					currentLovStr = nextLovStr.substring(0, i_ExtractNext);
					// Save the remaining ID List
					nextLovStr = nextLovStr.substring(i_ExtractNext + 1);
				} else { // case of the last entry
					String id = nextLovStr;
					currentLovStr = id;
					nextLovStr = "";
				}
				String cmd = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
				String[] cmdArgs = new String[] { "*", "*", "*", "id matchlist '" + currentLovStr + "' ',' || physicalid matchlist '" + currentLovStr + "' ','", "organization", "|" };
				String out = MqlUtil.mqlCommand(context, cmd, cmdArgs);
				String objOrgData[] = out.split("\\n");
				for (i_ExtractNext = 0; i_ExtractNext < objOrgData.length ; i_ExtractNext++) {
					String[] tmpFilterOrg = objOrgData[i_ExtractNext].split("\\|");
					// Rows are type|name|revision|organization; field 3 is the object's
					// organization.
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
				// The result is one array in set order.
				returnList.add(setOrg.toArray(new String[setOrg.size()]));

				return returnList;

		} catch(Exception e){
			_log.catching(e);
			e.printStackTrace(System.out);
			// Any exception yields a single empty entry.
			returnList.add(_empty_arr);
			return returnList;
		}
	}

	/**
	 * Rejoins the comma id list, dropping every id that holds a single or double quote; e.g.
	 * a,b'c,d gives a,d.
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
		try{						
			ArrayList<String[]> result = new ArrayList<String[]>();

			// One entry per object, filled in the iteration order of the query below.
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
			
			// isOwnerish gates the admin lookups below: a user whose active role is neither
			// project administrator nor restricted owner is never treated as an administrator
			// here.
			boolean isOwnerish = false;
			if ( (ctxRole.indexOf(ownerRole)!=-1 && !"".equals(ownerRole)) || (ctxRole.indexOf(restrictedOwnerRole)!=-1 && !"".equals(restrictedOwnerRole)) )
			{
				isOwnerish = true;
			}
			
			// An administrator gets OK on all three dimensions for every object, with no query.
			if (ctxRole.indexOf(ROLE_ADMINISTRATOR_WITHOUT_BU)!=-1 && !"".equals(ROLE_ADMINISTRATOR_WITHOUT_BU)) // one of the context role is Administrator WO BU
			{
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

				String tmp = MqlUtil.mqlCommand(context, EXEC_MQL_STATEMENT , new String [] {projectPOV_Expr_Name , EXPRESSION_SYNTAX});
				
				// Symbolic names in the expression value are resolved and rejoined; e.g.
				// role_A,role_B become the two real role names.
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
				// When true, only the person responsible may move content they can create, unless
				// they administer its project.
				String transferRestriction = MqlUtil.mqlCommand(context, EXEC_MQL_STATEMENT , new String [] {transferResponsibleExpr_Name , EXPRESSION_SYNTAX}).trim();
			
				final String MA_ABILITY_Expr_Name = PropertyUtil.getSchemaProperty(context, "expression_MultiContextualAuthoringAbility");
				String MAAbility = MqlUtil.mqlCommand(context, EXEC_MQL_STATEMENT , new String [] {MA_ABILITY_Expr_Name , EXPRESSION_SYNTAX}).trim();
				
				// Get the role, organization and project of the context and the ancestors of the context role
				if ("false".equalsIgnoreCase(MAAbility))
				{
					// Without multi-contextual authoring, the active context alone is used: its
					// role, organization and project, then all ancestors of the role.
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
				
				int id_index = 0;
				QueryIterator itr = null;
				String sExists = "";
				String sReserved = "";
				String sReservedBy = "";
				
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
							
						// A missing or unreadable object is KO on all three with its own message.
						if ("FALSE".equals(sExists)) {
							POV1status[id_index] = "KO";
							POV2status[id_index] = "KO";
							POV3status[id_index] = "KO";
							errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.NotFoundOrDeletedContent");
							id_index++; continue;							
						}
						
						// An empty branch project falls back to the object's own values.
						if ( project.length() == 0 ) { // The branch info could be empty
							owner		 = busO.getSelectData("owner");
							organization = busO.getSelectData("organization");
							project 	 = busO.getSelectData("project");
							branchPolicy = busO.getSelectData("policy");
						}						
						
						// Strict flag cached per policy.
						String ownerWiseContextualPolicy = hmPolicyRoleLevel.get(branchPolicy);
						if (null == ownerWiseContextualPolicy) {
							ownerWiseContextualPolicy = getStrictOrgOwnershipValueFromPolicy(context, branchPolicy); // true if ownershipCS is defined on the policy
							hmPolicyRoleLevel.put(branchPolicy,ownerWiseContextualPolicy);
						}
						
						// "Admin" means the user can administrate the project of the object
						boolean isAdmin = false;
						// Admin answers cached per project; a cached OnSingleOrg is rechecked per
						// project+organization.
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
							if ("OnAnyCS".equals(orgLevel) || "OnAnyOrg".equals(orgLevel))
							{
								isAdmin = true;
							}
							else if ("OnSingleOrg".equals(orgLevel))
							{
								orgLevel = hmProjectRoleOrgAdmin.get(project+organization);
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
						
						// Authoring roles cached per project+policy and then organization.
						String policyUserRole = hmPolicyAuthoringRoles.get(project+branchPolicy) != null ? hmPolicyAuthoringRoles.get(project+branchPolicy).get(organization) : null;
						if (null==hmPolicyAuthoringRoles.get(project+branchPolicy) || null==policyUserRole) 
						{
							String roles = "";

							if ("false".equalsIgnoreCase(MAAbility))
							{
								// With only the active context, its role ancestors apply when the
								// object's project matches and, under strict ownership, its
								// organization too; otherwise there is no authoring role.
								if (project.equals(contextProject) && 
										(("true".equalsIgnoreCase(ownerWiseContextualPolicy) && organization.equals(contextOrganization)) || "false".equalsIgnoreCase(ownerWiseContextualPolicy))
									)  // owner contextual but constant ctx organization and workspace context
								{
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
								// Duplicates are removed, and the loop after it rebuilds the same
								// comma list.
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
								// The create answer is cached per role list and policy and
								// evaluated on the object at id_index.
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
							// Transfer restriction: a non-admin who could create but is not the
							// owner, compared ignoring case, is refused.
							POV1status[id_index] = "KO";
							POV2status[id_index] = "KO";
							POV3status[id_index] = "KO";
							errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.RestrictedToPersonResponsibleFor");
							id_index++; continue;
						}
						
						//Reserved Object
						if ("true".equalsIgnoreCase(sReserved) && isCreateCtr && !strUser.equals(sReservedBy) && !isAdmin)
						{
							// Reserved by someone else, compared case-sensitively: refused unless
							// the user administers the project.
							POV1status[id_index] = "KO";
							POV2status[id_index] = "KO";
							POV3status[id_index] = "KO";
							errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.ReservedObject");
							id_index++; continue;
						}
						
						if (!isAdmin && !isCreateCtr)
						{
							// Neither administration nor create access: refused.
							POV1status[id_index] = "KO";
							POV2status[id_index] = "KO";
							POV3status[id_index] = "KO";
							errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.NoCreateNeitherAdminPriv");
							id_index++; continue;
						}
						
						String[] policyUserRoles = "".split(",");
						if (isAdmin)
						{
							// Administrators are judged by the owner and restricted owner role
							// names.
							policyUserRoles = new String[] {ownerRole,restrictedOwnerRole};
						}
						else
						{
							// The admin, owner and restricted owner role names are stripped from
							// the list. Any entries left empty are skipped below.
							policyUserRoles = policyUserRole.replace(ROLE_ADMINISTRATOR_WITHOUT_BU,"").replace(ownerRole,"").replace(restrictedOwnerRole,"").split(",");
						}
											
						// Each object is judged on its own roles. Stop looking once every role has been found
						roleFound1 = false;
						roleFound2 = false;
						roleFound3 = false;
						// A role counts for a dimension when its name is a substring of that
						// dimension's resolved list; e.g. Leader found in Owner,Leader sets that
						// flag.
						for (int i = 0; i < policyUserRoles.length ; i++)
						{
							if (!roleFound1 || !roleFound2 || !roleFound3)
							{
								if (!"".equals(policyUserRoles[i]))
								{									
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
											
						// Start from KO; each found dimension turns OK and clears the message,
						// which stays only when none is found.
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
			_log.catching(e);
			e.printStackTrace(System.out);
			// On any error, four one-empty-string arrays are returned.
			return new ArrayList<String[]> ( Arrays.asList(_empty_arr, _empty_arr, _empty_arr, _empty_arr) );										
		}
	}
	
	// Cache of the BaselineContentCreationRole property value per policy
	private String canCreateFromAccessRoles(Context context, String oid, String schemaType, String rolesList) {
		// True when the policy's BaselineContentCreationRole list shares a role name with
		// rolesList; with an empty property, the answer is the printed result of the create-or-all
		// access expression for those roles on object oid. Errors give false.
		String result = "false";
		try {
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
				// Exact element match; e.g. property A,B and roles B,C give true.
				List l = Arrays.asList(rolesList.split(","));
				for (final String s : policyprop.split(",")) {
					if (l.contains(s) && "false".equals(result) ) {
						result = "true";
					}
				}
				
			} else  {
				result = MqlUtil.mqlCommand(context, false ,false,"eval expression $1 on bus $2 dump", true, new String [] {"policy.state.user[" + rolesList + "].access ~~ *create* || policy.state.user[" + rolesList + "].access ~~ *all*", oid}).trim();
			}
			
			return result;
		}
		catch(Exception e)
		{
			_log.catching(e);
			e.printStackTrace(System.out);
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
		// args[0] holds comma ids; args[1] to args[3] are the target responsible, project and
		// organization, empty meaning keep the object's.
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
			// When this expression is not true, every object is OK.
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
				// One query reads all objects; id_index follows the iterator.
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
				
					// An empty branch project falls back to the object's own values.
					if ( branchProject.length() == 0 ) { // The branch info could be empty
						branchOwner = item.getSelectData("owner");
						branchOrganization = item.getSelectData("organization");
						branchProject = item.getSelectData("project");
						branchPolicy = item.getSelectData("policy");
					}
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
					
					// Start as KO with the no-privilege message.
					POV1status[id_index] = "KO";
					errorStatus[id_index] = GetTranslatedMessage(context, "OOTBParameterization.CheckChangePOV.Notice.NoPrivOnTargetPOV");
					
					if ("true".equalsIgnoreCase(isCheckNeeded)) {
						boolean hasPrivOnTgtBusPOV = false;
						// Admin rights are checked for the target responsible, not for the context
						// user. The cache is keyed by target responsible and project, so each
						// responsible is checked on its own.
						String orgLevel = hmAdminProject.get(targetResp + targetProject);
						if (null == orgLevel) {
							// The target responsible passes if they administer the target project;
							// a cached OnSingleOrg is rechecked per
							// responsible+project+organization.
							String adminDone = UserCanAdministratePrj(context, targetResp, targetProject, targetOrg);
							if (!"".equals(adminDone)) {
								hasPrivOnTgtBusPOV = true;
							}
							hmAdminProject.put(targetResp + targetProject, adminDone);
						} else if ("OnAnyCS".equals(orgLevel) || "OnAnyOrg".equals(orgLevel)) {
							hasPrivOnTgtBusPOV = true;
						} else if ("OnSingleOrg".equals(orgLevel)) {
							String orgKey = targetResp + targetProject + targetOrg;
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
							
							// Without administration, the target responsible's authoring roles on
							// the target project and organization decide.
							String policyUserRole = getAuthoringRolesFromCredentials ( context, policOrgOwnerShipCS, targetResp, targetProject, targetOrg);
							if ("".equals(policyUserRole)) {
								// An empty role list is replaced by the word empty, so it still
								// has a cache key and goes through the create test.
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
							// Cache path: roles, policy, project, organization; a miss at any
							// level reruns the create test and rebuilds the missing levels.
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
							
							if (null == hmPolicyCreate || null == hmProjectCreate || null == hmOrgCreate || null == canCreate)
							{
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
			// A MatrixException returns null, not an empty list.
			return null;
		}
	}



	//-----------------------------------------------------------------------------------------------------
	// Reserves the instance when both its from and to references use a supported policy
	// args: relationship id, from object id, to object id
	//-----------------------------------------------------------------------------------------------------
	public void AutoLockStrictLockingRel(Context ctx, String[] args) throws Exception
	{
		try {
			if (null == args || args.length < 3)
				throw new MatrixException("ERROR : Illegal Argument");

			// args: relationship id, from reference id, to reference id.
			String instId = args[0];
			String refFrId = args[1];
			String refToId = args[2];
			
			_log.debug("AutoLockStrictLockingRel - RelId = {}", instId);
			_log.debug("AutoLockStrictLockingRel - FrId = {}", refFrId);
			_log.debug("AutoLockStrictLockingRel - ToId = {}", refToId);

			if(ctx.getUser().equalsIgnoreCase("User Agent")) // internal use
				return;

			// The system flag is read with print person and compared with TRUE ignoring case.
			String IsSystemUser = MqlUtil.mqlCommand(ctx, "print person $1 select $2 dump;", ctx.getUser(), "system");
			if (IsSystemUser.equalsIgnoreCase("TRUE")) // internal use
				return;

			// nothing to do when the client already handles the lock at creation
			TransactionParameters trPar = ctx.getTransactionParams();
			Map map = null;
			String handledTrans = null;
			if(null != trPar) map = trPar.getData();
			// A client that already locks at creation sets LockAtCreationHandledByClient to true
			// in the transaction data.
			if(null != map) handledTrans = (String) map.get("LockAtCreationHandledByClient");
			if(null != handledTrans && "true".equalsIgnoreCase(handledTrans)) return;
			
			boolean allowed = false;
			String objPolicyTO = MqlUtil.mqlCommand(ctx, "print bus $1 select $2 dump;", refToId, "policy").trim();
			// Policy and current state of the from reference, split on |.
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

			// A relationship whose from reference is PRIVATE is reserved only when private content
			// is read as in-work content.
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
					// Reserved with an empty comment, then updated so the reservation is saved.
					rel.reserve(ctx, "");
					rel.update(ctx);
					rel.close(ctx);
				}
			}
		}
		catch (MatrixException ex)
		{
			// A MatrixException is only logged and never blocks the connection.
			_log.catching(ex);
		}
	}

	/**
	 * Reserves a reference when its policy supports auto-reservation, unless private content is
	 * truly private and auto-promotion does not apply to it.
	 */
	private void AutoLockRef(Context ctx, String refId) throws Exception
	{
		BusinessObject refObj = new BusinessObject(refId);
		refObj.open(ctx);
		String refPolicy = refObj.getPolicy(ctx).getName();

		_log.debug("AutoLockRef - objectId = {}", refId);			
		_log.debug("AutoLockRef - Policy   = {}", refPolicy);		

		if (!_SupportedSPoliciesForAutoReserve.contains(refPolicy))
		{
			// The object is closed on every return path.
			refObj.close(ctx);
			return; 
		}

		boolean existMinorRevisions = ExistMinorRevision(ctx, refId); 
		boolean isAutoPromoteFirstMinorActive = IsAutoPromoteActive(ctx, "First");
		boolean isAutoPromoteNextMinorActive  = IsAutoPromoteActive(ctx, "Next");

		// Skipped when truly private and either minor revisions exist with next-minor promotion
		// off, none exist with first-minor promotion off, or both are off; e.g. with minor
		// revisions and next-minor on, it is reserved.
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

			// args: trigger event and the policy of the new object.
			String trEvent = args[0];
			String policy = args[1];

			_log.debug("AutoLockStrictLocking - Event = {}", trEvent);
			_log.debug("AutoLockStrictLocking - Policy = {}", policy);
			_log.debug("AutoLockStrictLocking - User = {}", ctx.getUser());

			if(ctx.getUser().equalsIgnoreCase("User Agent")) // internal use
				return;

			// The system flag is read with list person here.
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
			
			// Only the four definition policies are locked.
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
					// For create, type, name, revision, vault and OBJECTID come from trigger
					// environment variables.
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
						// Revision events read NEWREV instead of REVISION and have no object id.
						refType = MqlUtil.mqlCommand(ctx, "get env $1;", "TYPE");
						refName = MqlUtil.mqlCommand(ctx, "get env $1;", "NAME");
						refRevi = MqlUtil.mqlCommand(ctx, "get env $1;", "NEWREV");
						refVaul = MqlUtil.mqlCommand(ctx, "get env $1;", "VAULT");				
					} 
					else 
						if (trEvent.equalsIgnoreCase("copy")) 
						{
							// Copy reads NEWNAME, NEWREV and NEWVAULT; any other event is an
							// error.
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

				// OBJECTID is not needed here; it is only read for create.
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
					// The major revision is looked up by id for create and by type, name and
					// revision otherwise; empty means failure.
					if (trEvent.equalsIgnoreCase("create")) 
						majorRevision = GetMajorRev(ctx, refId);
					else
						majorRevision = GetMajorRev(ctx, refType, refName, refRevi);

					_log.debug("AutoLockStrictLocking - MajRev = {}", majorRevision);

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

					// Reserved when auto-promotion applies to this revision (next-minor with minor
					// revisions, first-minor without) or when private content is not truly
					// private.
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

						// Create opens by id; other events by type, name, new revision and vault.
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
			// A MatrixException is only logged and never blocks the event.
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
			// args: cloned objects map, revised objects map and the event, BatchClone or
			// BatchRevise.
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

			// AutoLockMode must be one of the allowed values: None or empty disables, Reference
			// locks objects, Instance relationships, Both both.
			String possibleValue = MqlUtil.mqlCommand(ctx, "print expression $1 select $2 dump",new String[]{"AutoLockMode" , "value"});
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

			// The map is ;-separated tokens starting with B or R; the id is the second comma field
			// without its first character, e.g. a token B,#1 yields 1.
			String[] tokens = objectsMap.split(";");
			for (int i = 0; i<tokens.length; i++) {
				if	(	tokens[i] != null && !tokens[i].equals("")) {
					if	(	tokens[i].substring(0, 1).equals("B") &&
							(	"Reference".equals(possibleValue) ||
								"Both".equals(possibleValue)
							)
						) {
						// Object ids are collected only in Reference or Both mode, and sets remove
						// duplicates.
						objectsId.add(tokens[i].split(",")[1].substring(1));
					} else {
						if	(	tokens[i].substring(0, 1).equals("R") &&
								(	"Instance".equals(possibleValue) ||
									"Both".equals(possibleValue)
								)
							) {
							// Relationship ids are collected only in Instance or Both mode.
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
					Relationship srel = new Relationship (relId);
					srel.open(ctx);
					// Both ends' policies and the from end's current state decide, with the same
					// PRIVATE rule as AutoLockStrictLockingRel.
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
					// The relationship is closed whether or not it was reserved.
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
		// Only the exact value false of ReadPrivateContentAsInWorkContent makes private content
		// truly private; any other value, or an error, gives false.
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

	/**
	 * True when the policy's IN_WORK state has no signature branches and no signature anywhere in
	 * the policy branches to IN_WORK; cached per transaction key and policy.
	 */
	private boolean isInWorkStateRemoved(Context ctx, String policyName, String threadKey) throws Exception 
	{
		// first lookup thread context
		if	(	null == _ceStampMap5)	// _ceStampMap5 is a ConcurrentHashMap<String, Map<String, Boolean>>
		{
			_ceStampMap5 = new ConcurrentHashMap<String, Map<String, Boolean>>();
		}

		Map<String, Boolean> internalMap = _ceStampMap5.get(threadKey);

		if	(	null == internalMap)	// internalMap = Map<String, Boolean>  ==> Map<PolicyName, stampRemoved> 
		{
			// A new inner map is stored only after its first policy lookup fills it.
			internalMap = new HashMap<String, Boolean>();
		}

		boolean isRemoved = false;
		// then lookup policy context
		if	(	!internalMap.containsKey(policyName)) { 
			String objPolicyFr = MqlUtil.mqlCommand(ctx, "print policy $1 select $2 dump;", policyName, "state[IN_WORK].signature.branch.name").trim();
			_log.debug("isInWorkStateRemoved - FromIW = {}", objPolicyFr);		

			String objPolicyTo = MqlUtil.mqlCommand(ctx, "print policy $1 select $2 dump;", policyName, "state.signature.branch.name").trim();
			_log.debug("isInWorkStateRemoved - ToIW = {}", objPolicyTo);	

			// Both conditions must hold; e.g. an IN_WORK with an outgoing branch keeps the state.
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

		// Answers false, meaning do not skip, only for User Agent running the Fork IPML command,
		// or for a non-system user whose login solution is Team; every other case, errors
		// included, skips.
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
								
				// A missing or empty cached flag is fetched again.
				if (null == _UsersFlag.get(userName) || "".equals(_UsersFlag.get(userName))) {
					_UsersFlag.put(userName, MqlUtil.mqlCommand(ctx, "print person $1 select $2 dump;", userName, "system").trim()); 
				}
								
				String IsSystemUser = _UsersFlag.get(userName);
								
				if (IsSystemUser.equalsIgnoreCase("TRUE"))	// internal use
				{
					_log.debug("WARNING : Current user has System privileges");
					return true; // Skip internal call to set state
				}

				// The login solution decides for ordinary users.
				String solName = SolutionServices.getService(ctx).getSolutionAndFamilyFromContext(ctx).getSolutionName();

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
		// Reads VPLMAutoPromoteFirstMinorRev or VPLMAutoPromoteNextMinorRev; a value other than
		// true or false, or an unknown mode, logs an error and answers false.
		boolean isActive = false;

		try {
			MQLCommand cmd = new MQLCommand();

			String mql  = "";
			String mqlReturn  = "";
			String valEnum = "";

			if(selectedMode.equalsIgnoreCase("First"))
				valEnum = "VPLMAutoPromoteFirstMinorRev";
			else if(selectedMode.equalsIgnoreCase("Next"))
				valEnum = "VPLMAutoPromoteNextMinorRev";

			mql = "print expression $1 select $2 dump";
			cmd.executeCommand(ctx, mql, valEnum, "value");
			mqlReturn = cmd.getResult().trim();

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
			// Empty string on error; callers treat empty as failure.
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
			// Empty string on error.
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
			// Same type and name, same major revision, other revision; any row means minor
			// revisions exist.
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
			// True when the object's revision differs from its firstminor, that is, it is not the
			// first minor of its major.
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

	/**
	 * True for User Agent or a person whose system flag prints TRUE; a lookup error answers false,
	 * so the checks then run.
	 */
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
		// Same as the four-argument form with no parameters.
		SendNotice(ctx, description, notice, null);		
	}

	private void SendNotice(Context ctx, String description, String notice, String[] params)
	{
		try
		{
			// Translates the key, replaces {1}..{n} with params in order, then {0} with the
			// description of the object whose id is passed as description; e.g. params {a, b} fill
			// {1} with a and {2} with b.
			notice = GetTranslatedMessage(ctx, notice);

			if(null != params)
			{
				for(int i = 1; i < params.length +1; i++)
				{
					notice = notice.replace("{"+i+"}", params[i-1]);
				}
			}
			notice = notice.replace("{0}", getObjDesc(ctx, description)); 

			// The text is raised through the MQL notice command.
			MqlUtil.mqlCommand(ctx, "notice $1", notice);
		}
		catch(MatrixException ex)
		{
			_log.catching(ex);
		}
	}







  //
  // Usual operations & utilities
  //
  private String GetTranslatedMessage(Context context, String strResourceId)
  {
      // Reads the key from emxVPLMAdministrationStringResource in the session locale.
      return EnoviaResourceBundle.getProperty(context,
                                              "emxVPLMAdministrationStringResource",
                                              context.getSession().getLocale(),
                                              strResourceId);
  }

  private String GetTranslatedMessage(Context context, String strApplicationName, String strResourceId)
  {
      // Reads the key from the given resource file in the session locale.
      return EnoviaResourceBundle.getProperty(context, strApplicationName,
                                              context.getSession().getLocale(),
                                              strResourceId);
  }

  //
  // Cache management
  //
  public void resetCache(Context context, String[] args)
  {
      // Drops caches 2 to 5 for the current CE stamp, for use at transaction end; the per-user and
      // per-policy caches stay.
      try
      {
          String  ceStamp = context.getCEStamp();
          Map<String, Boolean>    ceStampData2;
          Map<String, ENOVersioningCreatingVersionInTrans>  ceStampData3;
          Set<String>     ceStampData4;
          Map<String, Boolean>    cdtData5;

          if (null == _ceStampMap2) {
              _log.debug("resetCache - no cache 2 available");
          } else {
              ceStampData2 = _ceStampMap2.get(ceStamp);
              if (null == ceStampData2) {
                  _log.debug("resetCache - empty cache 2 available for transaction " + ceStamp);
              } else {
                  _ceStampMap2.remove(ceStamp);
                  _log.debug("resetCache - cache 2 removed for transaction " + ceStamp);
              }
          }

          if (null == _ceStampMap3) {
              _log.debug("resetCache - no cache 3 available");
          } else {
              ceStampData3 = _ceStampMap3.get(ceStamp);
              if (null == ceStampData3) {
                  _log.debug("resetCache - empty cache 3 available for transaction " + ceStamp);
              } else {
                  _ceStampMap3.remove(ceStamp);
                  _log.debug("resetCache - cache 3 removed for transaction " + ceStamp);
              }
          }

          if (null == _ceStampMap4) {
              _log.debug("resetCache - no cache 4 available");
          } else {
              ceStampData4 = _ceStampMap4.get(ceStamp);
              if (null == ceStampData4) {
                  _log.debug("resetCache - empty cache 4 available for transaction " + ceStamp);
              } else {
                  _ceStampMap4.remove(ceStamp);
                  _log.debug("resetCache - cache 4 removed for transaction " + ceStamp);
              }
          }

          if (null != _ceStampMap5) {
              cdtData5 = _ceStampMap5.get(ceStamp);
              if (null == cdtData5) {
                  _log.debug("resetCache - empty cache 5 available for transaction " + ceStamp);
              } else {
                  _ceStampMap5.remove(ceStamp);
                  _log.debug("resetCache - cache 5 removed for transaction " + ceStamp);
              }
          }
      } catch (Exception ex) {
          _log.catching(ex);
      }
  }


  //
  // Object operations
  //
  public void AutoPromoteRevision(Context context,
                                  // oId, nId, policy, event, pId
                                  String[]  args) throws Exception
  {
      // pushedUserAgent lets the finally block pop the User Agent context only if it is still
      // pushed.
      boolean pushedUserAgent = false;
      try
      {
          // Retrieve all arguments
          if (null == args || args.length < 5)
              throw new MatrixException("ERROR: AutoPromoteRevision - Invalid arguments " + (null == args ? 0 : args.length));

          // args: old id, new id, policy, event and physical id of the object.
          String  oId     = args[0];
          String  nId     = args[1];
          String  policy  = args[2];
          String  event   = args[3];
          String  pId     = args[4];

          _log.debug("AutoPromoteRevision - oId    = " + oId);
          _log.debug("AutoPromoteRevision - nId    = " + nId);
          _log.debug("AutoPromoteRevision - Policy = " + policy);
          _log.debug("AutoPromoteRevision - event  = " + event);
          _log.debug("AutoPromoteRevision - pId    = " + pId);

          // Any support for this policy?
          if (!_SupportedSPolicies.contains(policy)) {
              return;
          }

          // Is object qualified for promotion?
          String  ceStamp = context.getCEStamp();

          // Policies whose IN_WORK state is removed are never promoted.
          if (isInWorkStateRemoved(context, policy, ceStamp)) {
              return;
          }

          // Internal or non-Team calls are skipped, as decided by SkipAutoPromote.
          if (SkipAutoPromote(context)) {
              return;
          }

          // optimization: cache (MQL calls)
          ContextUtil.pushContext(context, "User Agent", null, null);
          pushedUserAgent = true;
          MQLCommand  cmd = new MQLCommand();

          boolean ctrlEvt = false;
          boolean majEvt  = false;
          boolean minEvt  = false;
          boolean promo   = false;
          Map<String, Boolean>                            cdtData2 = null;
          Map<String, ENOVersioningCreatingVersionInTrans>  cdtData3 = null;
          Set<String>                                     cdtData4 = null;

          // Initialize cache (if required)
          if (null == _ceStampMap2)
              _ceStampMap2 = new ConcurrentHashMap<String, Map<String, Boolean>>();
          if (null == _ceStampMap3)
              _ceStampMap3 = new ConcurrentHashMap<String, Map<String, ENOVersioningCreatingVersionInTrans>>();
          if (null == _ceStampMap4)
              _ceStampMap4 = new ConcurrentHashMap<String, Set<String>>();

          cdtData2 = _ceStampMap2.get(ceStamp);
          cdtData3 = _ceStampMap3.get(ceStamp);
          cdtData4 = _ceStampMap4.get(ceStamp);
          // First call in the transaction: reads and caches the flags and registers a transaction
          // listener; later calls reuse the cache.
          if (null == cdtData2) {
              _log.debug("AutoPromoteRevision - storedMap is null");
              cdtData2 = new HashMap<String, Boolean>();

              cmd.executeCommand(context, "print expression $1 select $2 dump", new String[] { "VPLMAutoPromoteFirstMinorRev", "value" });
              if ("true".equals(cmd.getResult().trim())) {
                  majEvt = true;
              }
              cdtData2.put("VPLMAutoPromoteFirstMinorRev", majEvt);

              cmd.executeCommand(context, "print expression $1 select $2 dump", new String[] { "DoNotAutoPromotePrivateRevision", "value" });
              if ("true".equals(cmd.getResult().trim())) {
                  ctrlEvt = true;
              }
              cdtData2.put("DoNotAutoPromotePrivateRevision", ctrlEvt);

              cmd.executeCommand(context, "print expression $1 select $2 dump", new String[] { "VPLMAutoPromoteNextMinorRev", "value" });
              if ("true".equals(cmd.getResult().trim())) {
                  minEvt = true;
              }
              cdtData2.put("VPLMAutoPromoteNextMinorRev", minEvt);

              // Get Skip promotion flag if on context
              TransactionParameters   tranParam = context.getTransactionParams();
              Map                     tagList   = null;
              String                  tagValue  = null;
              String                  lockValue = null;
              boolean                 lockMode  = false;

              if (null != tranParam) {
                  tagList = tranParam.getData();
              }
              if (null != tagList) {
                  tagValue = (String)tagList.get("SaveAsInWorkHandledByClient");
              }
              if (null != tagList) {
                  lockValue = (String) tagList.get("LockAtCreationHandledByClient");
              }
              
              if (null != tagValue && "true".equalsIgnoreCase(tagValue)) {
                  promo = true;
              }
              if (null != lockValue && "true".equalsIgnoreCase(lockValue)) {
                  lockMode = true;
              }
              cdtData2.put("SaveAsInWorkHandledByClient", promo);

              // Save locking hints
              cmd.executeCommand(context, "print expression $1 select $2 dump", new String[] { "VPLMStrictLocking_Definition", "value" });
              String strict = cmd.getResult().trim();

              // Cache the final behavior
              boolean lockOnRef = false;
              // AutoLockMode is cached true only when strict locking is true, the client does not
              // lock at creation, and the expression is Reference (ignoring case) or Both.
              cdtData2.put("AutoLockMode", lockOnRef);
              cmd.executeCommand(context, "print expression $1 select $2 dump", new String[] { "AutoLockMode", "value" });
              if (!lockMode && "true".equals(strict)) {
                  if ("Reference".equalsIgnoreCase(cmd.getResult().trim()) || "Both".equals(cmd.getResult().trim())) {
                      lockOnRef = true;
                      cdtData2.put("AutoLockMode", lockOnRef);
                  }
              }
              // Cache the version trigger info
              IVersioningServices      verSvs = VersioningFactory.getVersioningServices();
              // Clone/revise targets are fetched only when transaction parameters exist.
              if (null != tranParam)
                  cdtData3 = verSvs.getCloneReviseTargetFromTransaction(ceStamp);
              if (null != cdtData3) {
                  // Save version data processed in transaction
                  _ceStampMap3.put(ceStamp, cdtData3);
              }

              cdtData4 = new HashSet<>();
              _ceStampMap4.put(ceStamp, cdtData4);

              // Save data at transaction level
              _ceStampMap2.put(ceStamp, cdtData2);

              // register transaction listener
              TETransactionServices transactionListener = new TETransactionServices();
              try {
                  context.registerTransactionListener(transactionListener);
              } catch (MatrixException me) {
                  _log.debug("AutoPromoteRevision - Error: setting Transaction Listener failed " + me.getMessage());
              }
              _log.debug("AutoPromoteRevision - cache & tr. listener passed");
          } else {
              _log.debug("AutoPromoteRevision - storedMap is not null");
              ctrlEvt = cdtData2.get("DoNotAutoPromotePrivateRevision");
              majEvt  = cdtData2.get("VPLMAutoPromoteFirstMinorRev");
              minEvt  = cdtData2.get("VPLMAutoPromoteNextMinorRev");
              promo   = cdtData2.get("SaveAsInWorkHandledByClient");
          }
          _log.debug("AutoPromoteRevision - major = " + majEvt);
          _log.debug("AutoPromoteRevision - ctrl  = " + ctrlEvt);
          _log.debug("AutoPromoteRevision - minor = " + minEvt);
          _log.debug("AutoPromoteRevision - promo = " + promo);
          if (null == cdtData3)
              _log.debug("AutoPromoteRevision - data is null");

          boolean revEvt = false;
          ENOVersioningVersion data = null;
          String pState = "";
          ENOVersioningCreatingVersionInTrans   obj = null;
          if (null != cdtData3) {
              _log.debug("AutoPromoteRevision - data not null");
              // pId not among the targets: if it is already recorded as an ancestor, this is a
              // second event for the same promotion and is dropped.
              obj = cdtData3.get(pId);
              if (null == obj) {
                  _log.debug("AutoPromoteRevision - Obj is null");
                  if (null != _ceStampMap4) {
                      _log.debug("AutoPromoteRevision - Check for double trigger events.");
                      cdtData4 = _ceStampMap4.get(ceStamp);
                      if ((null != cdtData4) && (cdtData4.contains(pId))) {
                          // Cancel current event as this INWORK has just (previously) been processed.
                          _log.debug("AutoPromoteRevision - Double trigger events detected.");
                          return;
                      }
                  }
              } else {
                  _log.debug("AutoPromoteRevision - Obj not null");
                  revEvt = obj.isForRevise();
                  _log.debug("AutoPromoteRevision - revEvt = " + revEvt);
                  if (revEvt)
                      data = obj.getFuturAncestorObject();
              }
          }

          // Checking if Event from User
          boolean lMinor = false;
          // For a revise, the future ancestor's maturity and whether the new version is a minor
          // revision decide; otherwise the Revision event counts as minor.
          if (revEvt && null != data) {
              String faId = data.getPhysicalId();
              pState = data.getMaturity();
              _log.debug("AutoPromoteRevision    -> Ancestor " + faId + " : " + pState);
              // Early stop: limit the risk to catch double ON_CLONE_REVISE
              cdtData4.add(faId);
              if (null != obj) {
                  if (obj.isMinorRevision())
                      lMinor = true;
              }
              _log.debug("AutoPromoteRevision    -> minorEvt : " + lMinor);
          } else {
              if ("Revision".equals(event))
                  lMinor = true;
              _log.debug("AutoPromoteRevision    -> minorEvt : " + lMinor);
          }

          // Exit conditions
          if (revEvt) {
              // Major revisions need the first-minor flag and, with
              // DoNotAutoPromotePrivateRevision, an ancestor not PRIVATE; minor ones need the
              // next-minor flag; create events need the first-minor flag.
              if (!lMinor) {
                  if (!majEvt)
                      return;
                  if (ctrlEvt) {
                      if ("PRIVATE".equals(pState))
                          return;
                  }
              } else {
                  if (!minEvt)
                      return;
              }
          } else {
              // Create events
              if (!majEvt)
                  return;
          }

          // Promote created revision or new version -> INWORK
          if ("Create".equals(event)) {
              // For Create the created object is the old-id argument.
              nId = oId;
          }

          boolean silent = false;
          boolean exception = true;

          // Promoting to IN_WORK
          _log.debug("AutoPromoteRevision    -> nId : " + nId);
          _log.debug("AutoPromoteRevision    -> pushedUserAgent : " + pushedUserAgent);
          // When the client handles save as in work, no state change is made.
          if (!promo)
              cmd.executeCommand(context, silent, exception, "mod bus $1 current $2", new String[] { nId, "IN_WORK" });
          _log.debug("AutoPromoteRevision    -> cmd.getError() : " + cmd.getError());
          if (!cmd.getError().isEmpty())
              throw new MatrixException("ERROR: AutoPromoteRevision - Unable to set current on object " + nId);

          // Reset context, do not return
          if (pushedUserAgent) {
              // Popped before locking, so AutoLockRef runs as the user.
              ContextUtil.popContext(context);
          }
          pushedUserAgent = false;

          // Locks the promoted object when the cached AutoLockMode allows it.
          if (cdtData2.get("AutoLockMode"))
              AutoLockRef(context, nId);
      } catch (MatrixException ex) {
          _log.catching(ex);
          ex.printStackTrace(System.out);
          return;
      } finally {
          if (pushedUserAgent) {
              ContextUtil.popContext(context);
          }
      }
  }

  public String getObjDesc(Context context, String[] args) throws Exception
  {
      // Program-callable form; anything other than exactly one id answers empty.
      if (args.length != 1) {
          return "";
      }
      return getObjDesc(context, args[0]);
  }

  /**
   * Builds a label: for PLMEntity kinds V_Name, otherwise Title, falling back to name, then a
   * space and the revision; e.g. V_Name Bracket and revision A give Bracket A.
   */
  private String getObjDesc(Context context, String busId)
  {
      String  result = "";
      try
      {
          String  field   = "|";
          String  kindOf  = "type.kindof";
          String  name    = "name";
          String  rev     = "revision";
          String  vName   = "attribute[" + PropertyUtil.getSchemaProperty(context, "attribute_PLMEntity.V_Name") + "]";
          String  title   = "attribute[" + PropertyUtil.getSchemaProperty(context, "attribute_Title") + "]";
          String  record  = MqlUtil.mqlCommand(context, "print bus $1 select $2 $3 $4 $5 $6 dump $7", new String[] { busId, kindOf, name, rev, vName, title, field });

          // The first four | separate type.kindof, name, revision, V_Name and Title.
          int p1 = record.trim().indexOf('|');
          if (p1 == -1) {
              _log.debug("SendNotice - Internal ERROR");
              return result;
          }
          int p2 = record.indexOf(field, p1 + 1);
          int p3 = record.indexOf(field, p2 + 1);
          int p4 = record.indexOf(field, p3 + 1);

          String vkind = record.substring(0, p1);
          String vname = record.substring(p1 + 1, p2);
          String vrev  = record.substring(p2 + 1, p3);
          String vVN   = record.substring(p3 + 1, p4);
          String vT    = record.substring(p4 + 1);
          _log.debug("getObjDesc - KindOf = " + vkind);
          _log.debug("getObjDesc - Name   = " + vname);
          _log.debug("getObjDesc - Rev    = " + vrev);
          _log.debug("getObjDesc - VName  = " + vVN);
          _log.debug("getObjDesc - Title  = " + vT);

          if (vkind.indexOf("PLMEntity") != -1) {
              if (vVN.equals("")) {
                  result = vname + " " + vrev;
              } else {
                  result = vVN + " " + vrev;
              }
          } else {
              if (vT.equals("")) {
                  result = vname + " " + vrev;
              } else {
                  result = vT + " " + vrev;
              }
          }
      } catch (MatrixException me) {
          _log.catching(me);
          return result;
      }

      return result;
  }

  //
  // getOrgOwnershipValue for Policy
  //
  public String getStrictOrgOwnershipValueFromPolicy(Context context, String[] args) throws Exception
  {
      return getStrictOrgOwnershipValueFromPolicy(context, args[0]);
  }
  /**
   * Uses expression VPLMStrictOrgOwnership, or VPLMStrictOrgOwnership_<category> when the policy
   * has a BaselineContentCategory, and returns that expression's value; an error answers true.
   */
  public String getStrictOrgOwnershipValueFromPolicy(Context context, String policy) throws Exception
  {
      try
      {
          _log.debug("getStrictOrgOwnershipValueFromPolicy - Policy     = " + policy);

          String record1 = MqlUtil.mqlCommand(context, "print policy $1 select $2 dump", new String[] { policy, "property[BaselineContentCategory].value" });
          record1 = record1.trim();
          _log.debug("getStrictOrgOwnershipValueFromPolicy - ContentCat = " + record1);

          String  orgOwship = "";
          if ("".equals(record1)) {
              orgOwship = PropertyUtil.getSchemaProperty(context, "expression_VPLMStrictOrgOwnership");
          } else {
              orgOwship = PropertyUtil.getSchemaProperty(context, "expression_VPLMStrictOrgOwnership_" + record1);
          }

          String record2 = MqlUtil.mqlCommand(context, "print expression $1 select $2 dump", new String[] { orgOwship, "value" });
          record2 = record2.trim();
          _log.debug("getStrictOrgOwnershipValueFromPolicy - StrictOrgOwnership  = " + record2);
          return record2;
      } catch (MatrixException ex) {
          _log.catching(ex);
          return "true";
      }
  }

  /**
   * For terms t1..tn builds n alternatives, each name and fullname matching the terms rotated to
   * start at ti and joined with *; e.g. "ab cd" gives (name:"*ab*cd*") OR (fullname:"*ab*cd*") OR
   * (name:"*cd*ab*") OR (fullname:"*cd*ab*").
   */
  private String BuildCVWhereClause(String sValue) {
      String              term   = sValue.trim();
      String              res    = "";
      String              expr   = "";
      String[]            Tokens = term.split(" ");
      String              exprFN = "";
      String              exprN  = "";
      String[]            AClause = new String[Tokens.length];

      for(int i=0; i< Tokens.length; i++) {
          expr = ConcatCVItems(Tokens, i);
          exprFN = "(fullname:\""+  expr +"\")";
          exprN = "(name:\""+  expr +"\")";
          AClause[i] = exprN  +" OR "+ exprFN;
      }

      res = String.join(" OR ", AClause);
      return res;
  }

    // Joins all items with '*' wildcards, starting at iIndex and wrapping around
    private String ConcatCVItems(String[] sItems, int iIndex) {
        String cTerms  = "";
        int    iTest   = 0;
        int    iNIndex = 0;

        for(int i=0; i< sItems.length; i++) {
            if("".equals(cTerms) == true) {
                // E.g. items [a, b, c] and index 1 give *b*c*a*.
                cTerms = "*"+ sItems[iIndex];
            } else {
                if ((iIndex+i)>= sItems.length) {
                    iNIndex = ((iIndex+i)- sItems.length);
                } else {
                    iNIndex = (iIndex+i);
                }
                cTerms += "*"+  sItems[iNIndex];
            }
        }
        cTerms += "*";
        return cTerms;
    }



	/****************************************************************************************
	 * Given an userKey, a CS and an Organization, this method
	 * returns the list, if any, of proposed users that are creators of objects
	 * relative to the organization and CS that grant the minimum authoring access,
	 * return in 3 arrays: the user names, first Names and last names
	 * 
	 *****************************************************************************************/


	public ArrayList<String[]> canUserChangePOV_ChecksWithUserQueryOnOwner(Context context, String[] args) throws Exception {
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
			// An empty key, a wildcard in key, project or organization, or quote or backslash
			// characters in the ids or project return three one-empty-string arrays.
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
			// Administrators search all active persons matching the key; others are limited to
			// persons whose security or group context is on the user's projects or organizations,
			// or on the chosen project.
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
					String TmpBNNames2[] = Arrays.stream(TmpBNNames).distinct().toArray(String[]::new);
					for (int t2 = 0; t2 < TmpBNNames2.length; t2++) {
						if (t2 == 0) {
							// Context patterns are *.<project>* for projects and *.<org>.* for
							// organizations, each against both context fields.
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
					queryParam.setQuery("(type:Person) AND (current:Active) AND (" + PersonWhereClause + ") AND (" + ListOfCS + " OR " + ListOfOrg + ")");
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - (1) - {}","(type:Person) AND (current:Active) AND (" + PersonWhereClause + ") AND (" + ListOfCS + " OR " + ListOfOrg + ")" );
				}
				// With a chosen project, only that project's contexts filter the persons.
				if (!"".equals(ChoosenCS)) {
					ListOfCS = "(assigned_95_security_95_context:(\"*." + ChoosenCS + "*\")) "+ "OR (assigned_95_group_95_security_95_context:(\"*." + ChoosenCS + "*\"))";
					queryParam.setQuery("(type:Person) AND (current:Active) AND (" + PersonWhereClause + ") AND (" + ListOfCS + ")" );
					_log.debug("canUserChangePOV_ChecksWithUserQueryOnOwner - (2) - {}","(type:Person) AND (current:Active) AND (" + PersonWhereClause + ") AND (" + ListOfCS + ")" );
				}
			}

			String myLabel = "TeamSecurityServices_canUserChangePOV_ChecksWithUserQueryOnOwner" + Instant.now().toString();
			queryParam.setLabel(myLabel);
			// At most 1000 hits, with a timestamped label, selecting name, first and last name.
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
			// Hits up to infos.nresults are read; name, firstname and lastname go to three lists
			// kept in step by index.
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
				// Each candidate becomes name|first%last, the form later split back into three
				// arrays.
				ListOfUniqueResp[t2] = ListOfNames.get(t2) + "|" + ListOfFirstNames.get(t2) + "%" + ListOfLastNames.get(t2);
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
				// Per-candidate, per-object checks like the project search: a candidate is added
				// once if they administer the target project or can create there; target project
				// and organization default to the object's.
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
	                    // The candidate's person name, before the |.
	                    String resp_id= ListOfUniqueResp[t3].split("\\|")[0].trim();
	                    StringList objSelects = new StringList();
	                    objSelects.add("branch.organization");
	                    objSelects.add("branch.project");
	                    objSelects.add("branch.policy");
	                    objSelects.add("organization");
	                    objSelects.add("project");
	                    objSelects.add("policy");
						int iterator_counter=0;
						QueryIterator idsBusObjsIterator = null;
						try{
							idsBusObjsIterator = QueryParams.getParams().setIds(oid).setSelectStatements(objSelects).exec(context);
							while (idsBusObjsIterator.hasNext())
			                {
								final BusinessObjectWithSelect obj = idsBusObjsIterator.next();
			                    String organization = obj.getSelectData("branch.organization");
			                    String project = obj.getSelectData("branch.project");
			                    String policy = obj.getSelectData("branch.policy");
			                    /* fall back to the object's own selectables when there is no branch data */
			                    if (project .length() == 0) {
			                        organization = obj.getSelectData("organization");
			                        project = obj.getSelectData("project");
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
			                    if("".equals(ChoosenCS)) {
			                    	good_for_odt_project = project;
			                    }else {
			                    	good_for_odt_project = ChoosenCS;
			                    }
			                    if("".equals(ChoosenORG)) {
			                    	good_for_odt_Org = organization;
			                    }else {
			                    	good_for_odt_Org = ChoosenORG;
			                    }
			                    // role(s) to be used for the createFromAccess
								String roles;
								// evaluated again for every object
								added_with_administration=false;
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
								// A candidate is added at most once on each path.
								if(added_with_administration){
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
										// A true create answer adds the candidate once.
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
			// Owners are queried in chunks cut at the first comma after 32000 characters.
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
					if (OwnerArray2.length >= 4)
						ProjectLeadIdsSet.add(OwnerArray2[3].trim());
				}
			}
			if (!"".equals(resourceIds)) {
				String retOwner = MqlUtil.mqlCommand(context,IDResponseHeader,new String[] {"*","*","*", "id matchlist '" + resourceIds + "' ',' || physicalid matchlist '" + resourceIds + "' ','" ,"owner","|"});
				String[] OwnerArr2 = retOwner.split("\\n");
				for (int t1 = 0; t1 < OwnerArr2.length; t1++) {
					String[] OwnerArr3 = OwnerArr2[t1].split("\\|");
					if (OwnerArr3.length >= 4)
						ProjectLeadIdsSet.add(OwnerArr3[3].trim());
				}
			}
			// With a single owner across all objects, that owner is dropped from the candidates,
			// rebuilt as name|first%last to match their form.
			if (ProjectLeadIdsSet.size() == 1) {
				String[] ProjectOnLyID = ProjectLeadIdsSet.toArray(new String[ProjectLeadIdsSet.size()]);
				// Person objects are read by name with revision -, printing first and last name
				// joined by %.
				String personFirstLastName = MqlUtil.mqlCommand(context,"print bus $1 $2 $3 select $4 $5 dump $6", new String[] { "Person", ProjectOnLyID[0], "-","attribute[First Name].value","attribute[Last Name].value", "%" });
				ProjectOnLyID[0] = ProjectOnLyID[0] + "|" + personFirstLastName.trim();
				ProjectLeadIdsSet.clear();
				ProjectLeadIdsSet.add(ProjectOnLyID[0]);
				String TmpNameToBeRemoved = String.join(",", ProjectLeadIdsSet);
				ResponderIdsSet.remove(TmpNameToBeRemoved);
			}

			String ToChangePOVUserId = null;
			String ToChangePOVUserFName = null;
			String ToChangePOVUserLName = null;
			String[] ResponderIdsArr = ResponderIdsSet.toArray(new String[ResponderIdsSet.size()]);
			String[] UserIdArr;
			String[] FNameArr;
			String[] LNameArr;
			// Splits name|first%last back; missing parts stay empty strings.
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
			// Any exception yields three one-empty-string arrays.
			return retb;
		} 
	}

}
