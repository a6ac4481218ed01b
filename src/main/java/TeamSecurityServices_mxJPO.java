import com.dassault_systemes.enovia.versioning.factory.VersioningFactory;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningAncestor;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningCreatingVersionInTrans;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningVersion;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringTransitionControls;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import matrix.db.Context;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TeamSecurityServices_mxJPO
{
   private static final XLogger _log         = XLoggerFactory.getXLogger("TeamSecurityServices_mxJPO");

   /* Templates MQL du programme*/
   private static final String _star         = "*";
   private static final String _prct         = "%";   
   private static final String _blank_str    = " ";
   private static final String _empty_str    = "";   
   private static final String[] _empty_arr  = {""};
   /*************************************************************************************
   // Les variables du type STR_KINDOFOWNER... permettent d'extraire les informations de 
   // type "Owner,xxxx" dans les Team ....
   //*************************************************************************************/
   public static final String STR_USER_UA    = "User Agent";
   /**
    * Together with STR_USER_UA, a user name that skips the clone bookkeeping.
    */
   public static final String STR_USER_SYS   = "system";

   public static final String STR_KINDOFOWNER_PRJ = "project";
   public static final String STR_KINDOFOWNER_ORG = "organization";
   public static final String STR_KINDOFOWNER_OWN = "owner";
   //*************************************************************************************/
   public static final String STR_ROLE_ADMIN = "role_VPLMAdmin";
   public static final String STR_ROLE_OWNER = "role_VPLMProjectAdministrator";
   public static final String STR_ROLE_RESTOWNER = "role_3DSRestrictedOwner";
   public static final String STR_ROLE_LEADER = "role_VPLMProjectLeader";
   /*************************************************************************************
   // Constant SPOLICIES
   //*************************************************************************************/
   public static final String SUPPORTED_3DSHAPE_POLICY = "VPLM_SMB_Definition";
   public static final String SUPPORTED_3DSHAPE_POLICY_MajorRev = "VPLM_SMB_Definition_MajorRev";
   /*************************************************************************************
   // Constant Supported ISMAND Type
   //*************************************************************************************/
   public static final String SUPPORTED_ISMAND_TYPE = "3DShape";

	/**
	 * Name of the expression that switches the evolution check on, and also the property key of
	 * the class that performs it.
	 */
	private static final String DELEGATE_EXPR = "DelegateLifecycleAtModelLevel";
	private static final String PRINT_CMD = "print expression $1 select $2 dump";
	private static final String VALUE = "value";	
	private static final String TRUE = "true";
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
	
	private static ConcurrentHashMap<String, String> _UsersFlag = null;
	private static ConcurrentHashMap<String, String> _CrRolePolicy = null;
	private static ConcurrentHashMap<String, String> _ceStampMap = null;
	private static ConcurrentHashMap<String, Map<String, Boolean>> _ceStampMap2 = null;
	private static ConcurrentHashMap<String, Map<String, ENOVersioningCreatingVersionInTrans>> _ceStampMap3 = null;
	private static ConcurrentHashMap<String, Set<String>> _ceStampMap4 = null;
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
      final String methodName = args[0];
      // getMethod only finds public methods taking exactly (Context, String[]), so args[0] must
      // name one of those.
      Method method = this.getClass().getMethod(methodName, new Class[] {Context.class, String[].class});
      if(null==method)
         return 1;

      // The method name is dropped so the target method sees its own arguments starting at index
      // zero.
      String[] userArgs = new String[args.length - 1];
      for(int i = 0 ; i < userArgs.length; i++){
         userArgs[i] = args[i + 1];
      }
      // For a method returning int, the boxed Integer's hashCode is the value itself, so the exit
      // code equals the method's result; a String result gives its hash instead.
      return method.invoke(this, new Object[] { context, userArgs }).hashCode();
   }

   /**
    * isConfiguredAsEvolution : 
    * @param context
    * @param args array of string object Id
    * @return TRUE if EVOLUTION
    * @throws Exception
    */
	 public String isConfiguredAsEvolution(Context context, String[] args) throws Exception {
		 try {
			 if (args == null || args.length < 1) {
				 throw new Exception("ERROR: Illegal Argument");
			 }
			 String objId = args[0];

			 _log.debug("isConfiguredAsEvolution - ObjID = {}", objId);

			 // The expression value is compared without regard to case, so "True" also enables the
			 // delegated check.
			 if (TRUE.equalsIgnoreCase(MqlUtil.mqlCommand(context, PRINT_CMD,
					 new String[] { DELEGATE_EXPR, VALUE }).trim())) {
				 // Instantiating the Class
				 ITeamEngineeringTransitionControls myEngineeringTransitionControl = (ITeamEngineeringTransitionControls) Class
						 .forName(
								 EnoviaResourceBundle.getProperty(context, "emxTeamEngineeringTransitionControls",
										 context.getSession().getLocale(), DELEGATE_EXPR))
						 .getDeclaredConstructor().newInstance();

				 int evolutionFlag = myEngineeringTransitionControl.runTransitionControl(context, new String[] { objId });

				 // Any non-zero result from the transition control means the object is configured
				 // as evolution.
				 if (evolutionFlag != 0) {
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
      final String ToId =  args[0];
      final String FromId =  args[1];
      
      final String PTAG = "XCADCompositionDeletion_";
      
      _log.debug("XCADCompositionDeletion - ToId   = {}", ToId);
      _log.debug("XCADCompositionDeletion - FromId = {}", FromId);
      
      TransactionParameters TP = context.getTransactionParams();
      if(null!=TP){
         // The key is PTAG plus the child id; ValidateXCADCompositionDeletion rebuilds the same
         // key, so both PTAG values must stay identical.
         TP.setData(context, PTAG + ToId, FromId);
         _log.debug("XCADCompositionDeletion - TP.setData done: {}{} --> {}", PTAG, ToId, FromId);
      }
      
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
      final String ToId =  args[0];
      final String PTAG = "XCADCompositionDeletion_";
      _log.debug("ValidateXCADCompositionDeletion - ToId = {}", ToId);
      
      String FromId = null;
      // The answer stays FALSE when there are no transaction parameters, no stored data or no
      // parent recorded for this child.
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
               EVAL_ACCESS.append("current.access[").append("modify").append("]");
               String[] args2 = {EVAL_ACCESS.toString(), FromId};
               // The access check runs on the stored parent, not on the child being deleted; the
               // upper-cased result is TRUE or FALSE.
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
       // args[1] and args[2] are placed as they are inside the expression, so they must be a valid
       // minor revisions selector and access name.
       String expr = "majorid.bestsofar.to[VPMRepInstance].from.minorrevisions["+args[1]+"]."+"current.access["+args[2]+"] == TRUE";
       String[] margs2 = {expr,objId};
       objId = MqlUtil.mqlCommand(context,"eval expression $1 on bus $2",margs2).trim();        
       return objId;
          
     } catch (MatrixException ex) {
        _log.catching(ex);
      // Matrix errors turn into the lowercase string "error" rather than an exception; other
      // exceptions still propagate.
      return "error";        
     }
   }


   public void AddTransactionParameterOnClone(Context context, String[] args)
   throws Exception
   {

      try{
         // Clones made by the User Agent or system users do not record a parameter.
         if(isUserAgentOrSystem(context))
            return;
   
         if (args == null || args.length < 1) 
         {
            throw new MatrixException("ERROR: Illegal Argument");
         }
   
         final String StaticTPKey = "RejectMajorRevisionOnExistingMaturityContent_";
   
         final String Type    = args[0];
         final String NewName = args[1];
         final String NewRev  = args[2];
         _log.debug("AddTransactionParameterOnClone - Type     = {}", Type);
         _log.debug("AddTransactionParameterOnClone - NewName  = {}", NewName);
         _log.debug("AddTransactionParameterOnClone - NewRev   = {}", NewRev);   
   
         TransactionParameters TP = context.getTransactionParams();
         // Without transaction parameters, the new object is not even queried.
         if(null != TP) {      
            /*** Get the PID from the new generated Business object **/     
            String Answer = MqlUtil.mqlCommand(context,
                  "print bus $1 $2 $3 select $4 dump", 
                  new String[] {Type,                 //1
                                NewName,              //2
                                NewRev,               //3
                                "physicalid"          //4
               }).trim();
            // The key holds the type only, so a second clone of the same type in one transaction
            // replaces the earlier physical id.
            TP.setData(context, StaticTPKey + Type + "_NewId", Answer);
            _log.debug("AddTransactionParameterOnClone - NewId    = {}", Answer);
            _log.debug("AddTransactionParameterOnClone - SetData on TransactionParameters is done.");
         }
      }catch(MatrixException ex){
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
         // The new owner must be a kind of Workspace Vault, otherwise no inherited access is
         // added.
         if(!"TRUE".equals(IsExpectedType))
            return;
      
   
         final String STR_Empty = "";
         String RepId = STR_Empty;
                  
         final String PROGRAM_1 = "expand bus $1 recurse to 1 from select bus $2 where $3 dump $4";
          
         final String WHERECLAUSE = "attribute[LPAbstractRepReference.V_isMandatory].value == TRUE";
         final String SELECT = "physicalid";
         final String DUMP = ",";
         final String[] ARGS1 = {ObjId, SELECT, WHERECLAUSE, DUMP}; 
         String ExpRes = MqlUtil.mqlCommand(context, PROGRAM_1, ARGS1);
         
         String [] ExpRes_arr = ExpRes.split("\\n");
         _log.debug("AddIAOnIsMandatoryRep - ExpRes.length = {}", ExpRes_arr.length);
         
         // A representation is taken only when the expand returns exactly one row; zero rows or
         // several mandatory representations both lead to the deferred path below.
         if(ExpRes_arr.length!=1 || STR_Empty.equals(ExpRes_arr[0]))
            RepId = STR_Empty;
         else {
            
            _log.debug("AddIAOnIsMandatoryRep - ExpRes[0].trim() = |{}|", ExpRes_arr[0].trim());
            String [] RowContent = ExpRes_arr[0].trim().split(DUMP);
            _log.debug("AddIAOnIsMandatoryRep - RowContent.length = {}", RowContent.length);         
            // Only a row of exactly seven comma-separated fields is accepted; its last field is
            // the selected physicalid after the fixed expand columns.
            if(RowContent.length==7)
               RepId = RowContent[6];          
         }
         
         
         _log.debug("AddIAOnIsMandatoryRep - RepPhysId = {}", RepId);
         /*** Write IA ***/
         if (null != RepId && !"".equals(RepId)) {
            final String IOV_SE_Access    = "read";
            final String IOV_SE_Status    = "checkout";
            final String IOV_SE_Property  = "show";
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
            // Grants read, checkout and show on the representation, inherited from the object
            // under the 3DS_BASELINE_INTERNAL context.
            MqlUtil.mqlCommand(context, false, false, PROGRAM_2, true, ARGS2); 
         }
         else {
            // When no representation exists yet, the object id is kept under a key built from its
            // physical id, so a later step in the same transaction can add the access.
            final String TrParKey = "3DS_BASELINE_INTERNAL_AddIOVOnIsMandatoryRep_" + ObjPhId;
            TransactionParameters TP = context.getTransactionParams();
            if(null!=TP) {
               _log.debug("AddIAOnIsMandatoryRep - AddTransactionParameter: {} = {}", TrParKey, ObjId);
               TP.setData(context, TrParKey, ObjId);
            }
          
         }
      } catch (MatrixException ex) {
         // Matrix errors are printed and swallowed, so the trigger never blocks the transaction.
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
         final String ObjId   = args[0];         
         final String ObjType = args[1];
         _log.debug("CatchNewRevisionOf3DPart - ObjId     = {}", ObjId);
         _log.debug("CatchNewRevisionOf3DPart - ObjType   = {}", ObjType);
      
         if (SUPPORTED_ISMAND_TYPE.equals(ObjType)) {
            String[] Answer1 = MqlUtil.mqlCommand(context,
                  "print bus $1 select $2 $3 $4 $5 dump",
                    new String[]
                              {ObjId,                         //1
                               "physicalid",                  //2
                               "policy",                      //3
                               "attribute[LPAbstractRepReference.V_isMandatory].value",
                               "to[VPMRepInstance].from.physicalid"}).trim().split(",");
            final String AbstractPhysId = Answer1[0];
            final String Policy         = Answer1[1];
            final String IsMand         = Answer1[2];
            String RepPhysId = "";
            // The selects are split on commas, so four fields mean exactly one aggregating
            // reference; with none or several, RepPhysId stays empty and the method returns below.
            if (Answer1.length == 4) {
               RepPhysId = Answer1[3];
            }
            _log.debug("CatchNewRevisionOf3DPart - Policy    = {}", Policy);
            _log.debug("CatchNewRevisionOf3DPart - isMand    = {}", IsMand);
            _log.debug("CatchNewRevisionOf3DPart - RefPhysId = {}", RepPhysId);
   
            /********************************************************************************************/
            if (!"TRUE".equals(IsMand)) 
               return;
            // Only the two 3DShape definition policies are handled; any other policy leaves the
            // transaction untouched.
            if (!SUPPORTED_3DSHAPE_POLICY.equals(Policy) && !SUPPORTED_3DSHAPE_POLICY_MajorRev.equals(Policy)) 
               return;
            if ("".equals(RepPhysId))
               return;
   
            LinkedHashMap EvBr = getCurrentEvolutionsBranch(context, AbstractPhysId);
            if (null == EvBr)
               return;
   
            // Keys come back in insertion order, oldest family first, so the last key is the
            // latest evolution on the branch.
            String[] GetLast = (String[]) EvBr.keySet().toArray(new String[0]);
            String LatestPhId = GetLast[GetLast.length - 1];
            _log.debug("CatchNewRevisionOf3DPart - LatestPhyId = {}", LatestPhId);
   
            /*** Latest PhyId is the key to the Last Map element ***/
           
            final String TrParKey = "3DS_BASELINE_INTERNAL_CatchNewRevisionOf3DPart_" + RepPhysId;
            TransactionParameters TP = context.getTransactionParams();
            if (null != TP) {
               _log.debug("CatchNewRevisionOf3DPart - AddTransactionParameter - {} = {}", TrParKey, LatestPhId);
               TP.setData(context, TrParKey, LatestPhId);
            }
         }
      }catch(MatrixException ex){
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
      List<ENOVersioningVersion> EvoGraph  = VersioningFactory.getVersioningServices().getGraph(context, ObjId);
      ENOVersioningVersion     TheVersion  = null;

      LinkedHashMap<String, String[]> CurEvo = new LinkedHashMap<String, String[]>(); 
      String MyFamId        = "";
      Map<String, String>   ChFamIndex    = new LinkedHashMap<String, String>();
      Map<String, String>   PaFamIndex    = new LinkedHashMap<String, String>();
      Map<String, String>   MatIndex      = new LinkedHashMap<String, String>();
      Map<String, String>   PolicyIndex   = new LinkedHashMap<String, String>();  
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
         if(ObjId.equals(PhId))
            MyFamId = FamId;
         
         List<ENOVersioningAncestor> Graph2 = TheVersion.getPrimaryVersionGraph();
         if(null != Graph2) {
            for(Iterator<ENOVersioningAncestor> It2 = Graph2.iterator(); It2.hasNext(); ) {
               ENOVersioningAncestor ThisParent = It2.next();
               if(ThisParent.getType()==ENOVersioningSemanticRelationType.EVOLUTION) {
                  String EvolParent = ThisParent.getAncestorFamilyId();
                  // Only one child family is kept per parent; when a family has several evolution
                  // children, the one seen last in the graph wins.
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
      // Walks up the evolution parents to the oldest family. If the object is not in the graph,
      // MyFamId stays "" and the walk stops at once.
      while(null != PaFamIndex.get(AlphaFamily))
         AlphaFamily = PaFamIndex.get(AlphaFamily);

      /*** 
       * Begin the processing with the Alpha entity of that graph
       */
      ArrayList<String> CurList = FamIndex.get(AlphaFamily);
      // Happens when the object's own family was not found in the graph; the caller then gets an
      // empty map.
      if(null == CurList)
         return CurEvo;
      boolean Bothered = false;
      String TheId  = "";
      String TheMat = "";
      String ThePol = "";
      for(Iterator<String> It2 = CurList.iterator(); It2.hasNext(); ) {
         String PhId = It2.next();
         TheMat = MatIndex.get(PhId);
         ThePol = PolicyIndex.get(PhId); 
         TheId  = PhId;
         // Every best-so-far version of the family is added, in graph order.
         if(BestIndex.get(PhId)) {
           Bothered = true;
           CurEvo.put(TheId, new String[]{TheMat, ThePol});
         }
      }
      // With no best-so-far version, TheId is the last version iterated, so the family is still
      // represented by one entry. Example: family A holds a1 (best so far) and a2, and its child
      // family B holds b1 and b2 with neither best so far; the result is {a1, b2}.
      if(!Bothered)
         CurEvo.put(TheId, new String[]{TheMat, ThePol});    
      
      // Follows the child links from the oldest family down, so the map order matches the
      // evolution order.
      String NextFamily = ChFamIndex.get(AlphaFamily);
      while(null != NextFamily) {
         CurList = FamIndex.get(NextFamily);
         if(null == CurList)
            return CurEvo;

         // The per-family state is reset so a family without a best-so-far version does not
         // inherit the previous family's flag or last id.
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
         
         // The walk ends when a family has no recorded evolution child.
         NextFamily = ChFamIndex.get(NextFamily);
      }
      return CurEvo;
   }

}
