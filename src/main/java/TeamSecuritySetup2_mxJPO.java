/*
 * Sets the revision mode of the IRPC policy set, or of one custom policy, by writing MQL
 * expressions and a policy property, and turns the Version Graph stack expressions on or off. The
 * constructor reads the session trace settings and checks which optional addon expressions exist,
 * storing the results in static flags. setRevMode, setVGStack and resetStack read those flags, so
 * they depend on the constructor having run in the same JVM. Each public entry point first calls
 * isAuthorized, which passes when an approved class/method pair is on the call stack or the user
 * is a business or system administrator. The entry points return "0" on success and "1" on
 * failure.
 */
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

/* ------------------------------------------------------------------------------------
	Stand-alone JPO to set up the revision mode of the VPLM_SMB_* (IRPC) policies
	or of a custom policy, and to activate or reset the Version Graph stack.

	To activate a local trace, add the following line:
    	push context;
    	trace type revmode;
------------------------------------------------------------------------------------ */

public class TeamSecuritySetup2_mxJPO
{	
	// Setup
	public static final String    MOD_EXPR		            = "modify expression $1 value $2";
	/**
	 * With "dump" the selected value is printed bare, so callers can trim it and compare it to
	 * "true"/"false" or split it on commas.
	 */
	public static final String    PRT_EXPR		            = "print expression $1 select $2 dump";
	/**
	 * The constructor treats an expression as existing only when the trimmed output of this
	 * command equals the expression's name.
	 */
	public static final String    LST_EXPR		            = "list expression $1";

	/**
	 * setRevMode writes EXPR_AUTH and EXPR_POL only for the IRPC policy set. EXPR_NAT is written
	 * by setRevMode, setVGStack and resetStack.
	 */
	public static final String    EXPR_AUTH		            = "EnableMinorRevisionAuthoringCommands";
	public static final String    EXPR_POL		            = "MinorRevisionPolicyChoice";
	public static final String    EXPR_NAT		            = "NativeClientRevisionAuthoringOnServer";
	/**
	 * These three addon expressions are optional and the constructor checks whether each exists.
	 * When any of them is active, setRevMode leaves EXPR_NAT unchanged.
	 */
	public static final String    EXPR_NAT_EXT		        = "NativeClientRevisionAuthoringOnServer_ExtRev";
	public static final String    EXPR_NAT_MD34		        = "NativeClientRevisionAuthoringOnServer_mode34";
	public static final String    EXPR_NAT_FORCED		    = "NativeClientRevisionAuthoringOnServer_forced";

	/**
	 * Sets a named property on a policy. setRevMode uses it both for a custom policy and for every
	 * entry of POLICY_NAME.
	 */
	public static final String    MOD_POLICY_ADD            = "modify policy $1 property $2 value $3";
    public static final String    PRT_POLICY                = "print policy $1 select $2 dump";
    /**
     * setRevMode treats empty output for a custom policy name as proof that the policy does not
     * exist.
     */
    public static final String    LST_POLICY                = "list policy $1";

	/**
	 * The IRPC policy set. setRevMode rejects any of these names as the custom-policy argument,
	 * and writes the property to each of them when no policy is given.
	 */
	public static final String[]  POLICY_NAME               = {"VPLM_SMB_Definition", 
			                                                   "VPLM_SMB_Definition_MajorRev", 
			                                                   "VPLM_SMB_Definition_Document", 
			                                                   "VPLM_SMB_Definition_Document_MajorRev",
			                                                   "VPLM_SMB_Evaluation", 
			                                                   "VPLM_SMB_Evaluation_MajorRev", 
			                                                   "VPLM_SMB_Resource", 
			                                                   "VPLM_SMB_Resource_MajorRev"};
	/**
	 * The value written under this property comes from column 3 of SETUP_VALUES and may be empty,
	 * which clears the setting.
	 */
	public static final String    POLICY_PROP_NAME          = "IPML.VersionBranchGeneratorMode";
    public static final String    POLICY_PROP_VAL           = "PrimarySequence";
    public static final String    POLICY_PROP_VAL_SW        = "PrimarySequenceSW";

    public static final String    ATTR_PROP_NAME            = "property[" + POLICY_PROP_NAME + "].value"; // select syntax of the policy property for "print"
    /**
     * Selectable passed to "print expression" to read an expression's current value.
     */
    public static final String    ATTR_VAL                  = "value";

    /**
     * An empty string means "no custom policy" for the policy argument and "no policy in mode 3/4"
     * for the mode34 list.
     */
    public static final String    EMPTY_STR                 = "";
	public static final String    TRUE_STR                  = "true";
	public static final String    FALSE_STR                 = "false";
	/**
	 * PLMQL and AUTHO are the two values this class writes to EXPR_NAT. setVGStack always writes
	 * AUTHO, and resetStack restores PLMQL only when no other addon is still active.
	 */
	public static final String    PLMQL                     = "FULL_PLMQL";
	public static final String    AUTHO                     = "AUTHORING_ENOVersioning";
	/**
	 * Trace detection is a case-insensitive substring test. Because "revmode" is contained in
	 * "revmode2", a "trace type revmode2" line also turns on _trace.
	 */
	public static final String    TRACE_TYPE                = "type";
	public static final String    TRACE_VAL                 = "revmode";
	public static final String    TRACE_VAL2                = "revmode2";

	/**
	 * Lookup is by exact string match on column 0. For example, mode "4" writes EXPR_AUTH=false,
	 * EXPR_POL=true, property=PrimarySequence and EXPR_NAT=AUTHORING_ENOVersioning. Column 0
	 * values are distinct, so at most one row matches.
	 */
	public static final String[][] SETUP_VALUES             =
	{
		// mode, EXPR_AUTH value, EXPR_POL value, policy property value, EXPR_NAT value
   		// 0     1            2         3                             4

		{"1",    FALSE_STR,    FALSE_STR, EMPTY_STR,                    PLMQL},
		{"2",    TRUE_STR,     TRUE_STR,  EMPTY_STR,                    PLMQL},
		{"3",    FALSE_STR,    FALSE_STR, POLICY_PROP_VAL,              AUTHO},   		 // row used as ENO Versioning value for mode 3/4 activation
		{"4",    FALSE_STR,    TRUE_STR,  POLICY_PROP_VAL,              AUTHO},
		{"5",    FALSE_STR,    TRUE_STR,  EMPTY_STR,                    PLMQL},
		{"SW_WithoutMinorCmd", FALSE_STR,    TRUE_STR,  POLICY_PROP_VAL_SW,           PLMQL},
		{"SW_WithMinorCmd", TRUE_STR,     TRUE_STR,  POLICY_PROP_VAL_SW,           PLMQL}
	};

	/**
	 * isAuthorized compares each stack frame's fully qualified class name and method name to these
	 * pairs exactly and case-sensitively. That is why "SetRevisionModeJPO" and
	 * "setRevisionModeJPO" are separate entries that each match only their own spelling.
	 */
	public static final String[][] APPROVED_API             =
	{
		// java-class                                                                           java-method-name 

	    // Revision id custom
	    {"com.matrixone.vplm.revisionid.impl.TeamEngineeringParameter_RevisionId_Evaluation",    "ApplyRevisionId"},
	    {"com.matrixone.vplm.revisionid.impl.TeamEngineeringParameter_RevisionId_Resource",      "ApplyRevisionId"},
	    {"com.matrixone.vplm.revisionid.impl.TeamEngineeringParameter_RevisionId_Definition",    "ApplyRevisionId"},
	
	    // Versioning and EVP parameters
	    {"com.dassault_systemes.enovia.versioning.core.codegen.ENOVersioningRevisionSequenceManager",  "manageVGStack"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AllowDesignRespToRelease",    "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AllowFrozenContentMod",       "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AllowOwnerToChangeAnyMaturityState",    "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AllowReleasedContentMod",               "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AllowReviseIfNoEntityOnMaturityStates", "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AllowReviseOfReservedContent",          "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AllowReviseOnMaturityStates",           "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AllowToReleaseIfUsedLatestRevision",    "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AuthoringPrivilegesOnTargetOwnership",  "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AuthorizedRolesChangingOrganization",   "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AuthorizedRolesChangingProject",        "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AuthorizedRolesChangingResponsible",    "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_AutoReserveOnDefinition",               "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_DelegateLifecycleAtModelLevel",         "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_DoNotAutoPromotePrivateRevision",       "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_MinorRevisionPolicyChoice",             "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_MinorRevisionPolicyModeImportAsRef",     "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_RestrictChangeMaturityToResponsible",   "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_RestrictShareToResponsible",            "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_RestrictTransferToResponsible",         "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_VersionBranchGeneratorMode",            "ApplyParam"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_VersionNamingBehavior",                 "SetRevisionModeJPO"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_VersionNamingBehaviorForER",            "setRevisionModeJPO"},
		{"com.matrixone.vplm.evpparameters.impl.TeamEngineeringParameter_ReadPrivateContentAsInWorkContent",     "ApplyParam"},

		// Experiment
		{"com.matrixone.vplm.experimentrights.impl.TeamEngineeringParameter_ExperimentRights",   "ExtendReleaseDataAbility"},

		// VPLM parameters
		{"com.matrixone.vplm.modifyaccess.impl.TeamEngineeringParameter_MultiCxtModifyAccess",                        "ApplyVPLMMultiCxtModifyAccess"},
		{"com.matrixone.vplm.privateconnectaccess.impl.TeamEngineeringParameter_MultiCxtPrivateConnectAccess",        "ApplyVPLMMultiCxtPrivateConnectAccess"},
		{"com.matrixone.vplm.privatereadaccess.impl.TeamEngineeringParameter_MultiCxtPrivateReadAccess",              "ApplyVPLMMultiCxtPrivateReadAccess"},
		{"com.matrixone.vplm.siteaffix.impl.TeamEngineeringParameter_SiteAffix",                                      "SetTeamSiteAffix"},
		{"com.matrixone.vplm.strictextpubaccess.impl.TeamEngineeringParameter_StrictExtPubAccess",                   "ApplyVPLMStrictExtPubAccess"},
		{"com.matrixone.vplm.strictlocking.impl.TeamEngineeringParameter_StrictLockingOnDefinition",                  "ApplyVPLMStrictLocking"},
		{"com.matrixone.vplm.strictorgownership.impl.TeamEngineeringParameter_StrictOrgOwnershipOnContentCategory",   "ApplyVPLMStrictOrgOwnership"},
		{"com.matrixone.vplm.strictownership.impl.TeamEngineeringParameter_StrictOwnershipOnDefinition",              "ApplyVPLMStrictOwnership"},
		{"com.matrixone.vplm.strictownership.impl.TeamEngineeringParameter_StrictOwnershipOnEvaluation",              "ApplyVPLMStrictOwnership"},
		{"com.matrixone.vplm.viewerrights.impl.TeamEngineeringParameter_ViewerRights",                                "ExtendInWorkDataAbility"},

		// AutoPromote
		{"com.matrixone.vplm.autopromote.impl.TeamEngineeringParameter_AutoPromoteFirstMinorRev",  "ApplyAutoPromoteFirstMinorRev"},
		{"com.matrixone.vplm.autopromote.impl.TeamEngineeringParameter_AutoPromoteNextMinorRev",   "ApplyAutoPromoteNextMinorRev"}
	};
	
	public static boolean _trace     = false; // local trace, enabled by "trace type revmode;"
	public static boolean _trace2    = false; // local trace for mqlCommand, enabled by "trace type revmode2;"
	/**
	 * These flags are static, so all instances share them, and every constructor call overwrites
	 * them with fresh results from the database.
	 */
	public static boolean _ExtRev    = false; // true if expression EXPR_NAT_EXT exists
	public static boolean _NatMod34  = false; // true if expression EXPR_NAT_MD34 exists
	public static boolean _NatForced = false; // true if expression EXPR_NAT_FORCED exists


	/**
	 * Fills the five static flags from the current session and database. It must run before any
	 * other method, because those methods only read the flags.
	 */
	public TeamSecuritySetup2_mxJPO(Context context, String[] args) throws Exception
	{		
		boolean bRet = false;
		// Gets the session's trace settings and scans them line by line. A line counts only when
		// it contains both "type" and the trace value.
		String sBuffer = MqlUtil.mqlCommand(context, "print $1", "trace");
		String[] sLines = sBuffer.split("\n");
    	for (int i = 0; i < sLines.length; i++)
    	{
    		if ((sLines[i].toLowerCase().indexOf(TRACE_TYPE ) != -1) && (sLines[i].toLowerCase().indexOf(TRACE_VAL) != -1) ) { bRet = true; }
    	}
    	_trace = bRet; // will be true if "trace type revmode;" command has been issued in the current matrix session.
    	
		boolean bRet2 = false;
		for (int i = 0; i < sLines.length; i++)
    	{
    		if ((sLines[i].toLowerCase().indexOf(TRACE_TYPE ) != -1) && (sLines[i].toLowerCase().indexOf(TRACE_VAL2 ) != -1) ) { bRet2 = true; }
    	}
		_trace2 = bRet2; // will be true if "trace type revmode2;" command has been issued in the current matrix session.
		
		// Each flag is reset before being checked, so a value left by an earlier instance cannot
		// carry over when the expression has since been removed.
		_ExtRev = false; // default value
		if (EXPR_NAT_EXT.equals( MqlUtil.mqlCommand(context, LST_EXPR, EXPR_NAT_EXT) .trim())) { _ExtRev = true; }
		
		_NatMod34 = false; // default value
		if (EXPR_NAT_MD34.equals( MqlUtil.mqlCommand(context, LST_EXPR, EXPR_NAT_MD34) .trim())) { _NatMod34 = true; }
		
		_NatForced = false; // default value
		if (EXPR_NAT_FORCED.equals( MqlUtil.mqlCommand(context, LST_EXPR, EXPR_NAT_FORCED) .trim())) { _NatForced = true; }
   	}



	/* ---------------------------------------------------------------------------------
	 * setRevMode - Function that setup "IRPC via Authoring" mode
	 * 				- mode          : see supported value in SETUP_VALUES
	 *              - policy (opt.) : policy name with IRPC property
	 * ---------------------------------------------------------------------------------
	 * */
	public String setRevMode(Context context, String[] args) throws Exception 
	{
		// Only a MatrixException is turned into the "1" result. Any other exception propagates to
		// the caller.
		try
		{
			// User context
			if (!isAuthorized(context)) {
				if (_trace) {
					System.out.println("\n\n  -> Error: Not authorized to change Revision Mode\n\n");
				}
				return "1";
			}

			// Accepts one argument (mode only, applied to IRPC) or two (mode plus policy). Any
			// other count falls through to the usage message.
			if (args != null && ((args.length == 1) || (args.length == 2))) {

				String mode = args[0].trim();

				// focus is policy
				String policy = EMPTY_STR; // default value
				// A blank second argument is treated as absent, so "1 ''" applies mode 1 to the
				// IRPC policies.
				if ((args.length == 2) && (!args[1].trim().isEmpty())) {
					policy = args[1].trim();
				}

				// IRPC policy protection
				Set<String> IRPC_POLICY = Stream.of(POLICY_NAME).collect(Collectors.toSet());
				// The IRPC names can only be changed through the no-policy path. The empty default
				// policy never matches this set.
				if (IRPC_POLICY.contains(policy)) {
					if (_trace) {
						System.out.println("\n\n  -> Error: IRPC policy as input is forbidden\n\n");
					}
					return "1";
				}

				// only mode 1 or 3 can be used with a custom policy
				if ((!policy.isEmpty()) && ((!"1".equals(mode)) && (!"3".equals(mode)))) {
					if (_trace) {
						System.out.println("\n\n  -> Error: Policy \"" + policy + "\" can only be used with mode 1 or 3\n\n");
					}
					return "1";
				}

				// existing custom policy ?
				if (!policy.isEmpty() && EMPTY_STR.equals( MqlUtil.mqlCommand(context, LST_POLICY, policy) .trim())) {
					if (_trace) {
						System.out.println("\n\n  -> Error: Policy \"" + policy + "\" does not exist\n\n");
					}
					return "1";
				}

				boolean bModeOK = false; // default value

				// ENO Versioning activator: list of policies in mode 3 or 4
				String sMode34 = EMPTY_STR; // default value
				// The mode34 list is rewritten only when that expression exists and the mode is
				// one of SETUP_VALUES. An unknown mode leaves it untouched before being rejected
				// further down.
				if (_NatMod34 && Stream.of(SETUP_VALUES).anyMatch(row -> row[0].equals(mode))) {
					// The token "IRPC" stands for the whole IRPC policy set inside the
					// comma-separated mode34 list.
					String sMode34Policy = "IRPC"; // default is IRPC
					if (!policy.isEmpty()) {sMode34Policy = policy;} // custom one
					String sPRT_String = MqlUtil.mqlCommand(context, PRT_EXPR, EXPR_NAT_MD34, ATTR_VAL).trim();
					// Splitting an empty value yields a single empty string, which the next line
					// removes so that it does not become a list member.
					Set<String> mPolicies  = Stream.of(sPRT_String.split(",")).collect(Collectors.toSet()) ;
					if ((mPolicies.size() == 1) && EMPTY_STR.equals(mPolicies.stream().findFirst().get())) { mPolicies.clear(); } // remove the only empty one
					// Modes 3 and 4 add the target and every other mode removes it; duplicates
					// collapse because this is a Set. Example: stored "IRPC,VPLM_test" with mode 1
					// on VPLM_test gives "IRPC". The order of the joined names is not guaranteed.
					if (("3".equals(mode)) || ("4".equals(mode))) { mPolicies.add(sMode34Policy); } else { mPolicies.remove(sMode34Policy); }
					sMode34 = String.join(",", mPolicies).trim(); // "IRPC,VPLM_test,xxx,yyy"
					MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT_MD34, sMode34); // active or desactivate
					// While any policy remains in mode 3/4, EXPR_NAT is set to ENO Versioning (row
					// 2, column 4) regardless of the mode now being applied.
					if (!EMPTY_STR.equals(sMode34)) { MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT, SETUP_VALUES[2][4]); } // force ENO Versioning
				}

				// extended revision addon
				String sExtRev = FALSE_STR; // default value
				if (_ExtRev) {
					// Any stored text other than exactly "false", such as "true", counts as active
					// in the check below.
					sExtRev = MqlUtil.mqlCommand(context, PRT_EXPR, EXPR_NAT_EXT, ATTR_VAL).trim();
				}
				
				// force mode addon
				String sForced = FALSE_STR; // default value
				if (_NatForced) {
					sForced = MqlUtil.mqlCommand(context, PRT_EXPR, EXPR_NAT_FORCED, ATTR_VAL).trim();
				}

				// The loop does not break, but because column 0 values are distinct at most one
				// row runs the body.
				for (int i = 0; i < SETUP_VALUES.length; i++)
				{
					if (mode.equals(SETUP_VALUES[i][0])) {

						bModeOK = true;

						if (_trace && !policy.isEmpty()) {
							System.out.println("\n\n  -> Setting up mode " + mode + " for policy \"" + policy + "\"...");
						} else if (_trace) {
							System.out.println("\n\n  -> Setting up mode " + mode + " for IRPC policies...");
						}
						// EXPR_NAT is written from the row only when no addon is active. Example:
						// if sMode34 is "IRPC", mode 1 leaves EXPR_NAT at the value set above
						// instead of writing PLMQL. sMode34 stays empty whenever the mode34
						// expression does not exist.
						if (FALSE_STR.equals(sExtRev) && EMPTY_STR.equals(sMode34) &&FALSE_STR.equals(sForced)) {
							MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT, SETUP_VALUES[i][4]);
						}

						if (!policy.isEmpty()) {

							// For a custom policy only its property changes; the global EXPR_AUTH
							// and EXPR_POL are left as they were.
							MqlUtil.mqlCommand(context, MOD_POLICY_ADD, policy, POLICY_PROP_NAME, SETUP_VALUES[i][3]);

						} else {

							// Rxx parameters
							MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_AUTH, SETUP_VALUES[i][1]);

							// ENO parameter
							MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_POL, SETUP_VALUES[i][2]);

							// Set all policies
							// In modes SW_WithoutMinorCmd & SW_WithMinorCmd only VPLM_SMB_Definition gets the property value, the others are cleared
							for (int j = 0; j < POLICY_NAME.length; j++)
							{
								// Rows whose mode name contains "SW_" are the two SW modes.
								if (SETUP_VALUES[i][0].indexOf("SW_") != -1) {
									if ("VPLM_SMB_Definition".equals(POLICY_NAME[j])) {
										MqlUtil.mqlCommand(context, MOD_POLICY_ADD, POLICY_NAME[j], POLICY_PROP_NAME, SETUP_VALUES[i][3]);
									} else {
										// Writing an empty value clears any previous mode from the
										// other IRPC policies.
										MqlUtil.mqlCommand(context , MOD_POLICY_ADD, POLICY_NAME[j], POLICY_PROP_NAME, "");
									}
								} else {
									MqlUtil.mqlCommand(context, MOD_POLICY_ADD, POLICY_NAME[j], POLICY_PROP_NAME, SETUP_VALUES[i][3]);
								}
							}
						}

						if (_trace) {
							System.out.println("  -> Done\n\n");
						}
					}
				}

				// An unknown mode is reported here; the mode34 expression above is rewritten only for a
				// known mode.
				if (!bModeOK) {
					if (_trace) {
						System.out.println("\n\n  -> Supported mode for IRPC policies are: 1,2,3,4,5,SW_WithoutMinorCmd or SW_WithMinorCmd"
								+ "\n  -> Supported mode for non-IRPC policies are: 1 or 3"
								+ "\n\n");
					}
					return "1";
				}

				return "0";

			} else {

				// Wrong argument count: nothing is written, and the message is printed only when
				// tracing is on.
				if (_trace) {
					System.out.println("\n\n  -> Usage: exec program TeamSecuritySetup -method setRevMode <mode> <policy name (optional)>"
							+ "\n            <mode> is 1,2,3,4,5,SW_WithoutMinorCmd or SW_WithMinorCmd"
							+ "\n            If no <policy name>, it appllies for IRPC"
							+ "\n\n");
				}

				return "1";
			}
		}
		catch (MatrixException e)
		{
			// The stack trace goes to standard output, and the caller only sees "1".
			e.printStackTrace(System.out);
			return "1";
		}
	}
	
	/* ------------------------------------------------------------------------------------
	 * setVGStack : activates the VG stack in one of 2 usages
	 * 
	 * 1st : no "force" argument -> NativeClientRevisionAuthoringOnServer_ExtRev
	 * 2nd : argument "force"    -> NativeClientRevisionAuthoringOnServer_forced
     * ------------------------------------------------------------------------------------
     */
	public String setVGStack(Context context, String[] args) throws Exception 
	{
		try
		{
			// User context
			if (!isAuthorized(context)) {
				if (_trace) {
					System.out.println("\n\n  -> Error: Not authorized to change VG stack\n\n");
				}
				return "1";
			}
			
	        // Only an exact, case-sensitive "force" as the first argument selects the forced path.
	        // No argument, or any other value, selects the extended-revision path.
	        if(null != args && args.length > 0 && "force".equals(args[0]))
	        {
	        	// 2nd
	        	MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT, AUTHO);
	        	// Both paths set EXPR_NAT to ENO Versioning first and then raise their own flag
	        	// expression. Each path writes its flag without checking the constructor's
	        	// existence flags.
	        	MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT_FORCED, TRUE_STR);
	        }
	        else
	        {
	        	// 1st
	        	MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT, AUTHO);
	        	MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT_EXT, TRUE_STR);
	        }

			return "0";

		}
		catch (MatrixException e)
		{
			e.printStackTrace(System.out);
			return "1";
		}
	}

	/* ---------------------------------------------------------------------------------
	 * resetStack
	 * --------------------------------------------------------------------------------- */
	public String resetStack(Context context, String[] args) throws Exception 
	{
		try
		{

			// User context
			if (!isAuthorized(context)) {
				if (_trace) {
					System.out.println("\n\n  -> Error: Not authorized to reset VG stack\n\n");
				}
				return "1";
			}
			
			// check NativeClientRevisionAuthoringOnServer_ExtRev (an expression that is not defined
			// counts as its default value, as in setRevMode)
			String sExtRev = _ExtRev ? MqlUtil.mqlCommand(context, PRT_EXPR, EXPR_NAT_EXT, ATTR_VAL).trim() : FALSE_STR;
			// check NativeClientRevisionAuthoringOnServer_mode34
			String sMode34 = _NatMod34 ? MqlUtil.mqlCommand(context, PRT_EXPR, EXPR_NAT_MD34, ATTR_VAL).trim() : EMPTY_STR;
			// check NativeClientRevisionAuthoringOnServer_forced
			String sForced = _NatForced ? MqlUtil.mqlCommand(context, PRT_EXPR, EXPR_NAT_FORCED, ATTR_VAL).trim() : FALSE_STR;

	        if(null != args && args.length > 0 && "force".equals(args[0]))
	        {
	        	// 2nd
	        	MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT_FORCED, FALSE_STR);
	        	// EXPR_NAT returns to PLMQL only if neither the mode34 list nor extended revision
	        	// still needs ENO Versioning. Example: sMode34="IRPC" keeps EXPR_NAT at its
	        	// current value after the forced flag is cleared.
	        	if (EMPTY_STR.equals(sMode34) && FALSE_STR.equals(sExtRev))
	        	{
	        		MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT, PLMQL);
	        	}
	        	if (_trace) {System.out.println("\n\n  -> Version Graph Stack desactivation done for \"force\" mode\n\n");}
	        }
	        else
	        {
	        	// 1st
	        	MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT_EXT, FALSE_STR);
	        	// This mirrors the forced branch, but here the remaining addon that can keep ENO
	        	// Versioning is the forced flag rather than extended revision.
	        	if (EMPTY_STR.equals(sMode34) && FALSE_STR.equals(sForced))
	        	{
	        		MqlUtil.mqlCommand(context, MOD_EXPR, EXPR_NAT, PLMQL);
	        	}
	        	if (_trace) {System.out.println("\n\n  -> Version Graph Stack desactivation done for \"extended revision\" mode\n\n");}
	        }

			return "0";

		}
		catch (MatrixException e)
		{
			e.printStackTrace(System.out);
			return "1";
		}
	}

	/* ---------------------------------------------------------------------------------
	 * mqlCommand - runs "cmd|arg1|arg2..." ("---empty---" stands for an empty argument)
	 * ---------------------------------------------------------------------------------
	 * */
	public String mqlCommand(Context context, String[] args) throws Exception 
	{		
		if (_trace2) {
			System.out.println( "args.length = " + args.length );
		}
		// Exactly one argument is required, holding the whole pipe-separated command. Any other
		// count returns "1" without running anything.
		if ((args != null) && (args.length == 1))
		{		
			// User context
			if (!isAuthorized(context)) {
				if (_trace) { System.out.println( "\n\n  -> Error: User is not authorized to perform MQL statement\n\n" ); }
				return "1";			
			}

			// The pipe is escaped because split takes a regular expression. Example: "modify
			// expression $1 value $2|Foo|---empty---" gives the command "modify expression $1
			// value $2" and the parameters ["Foo", ""].
			String[] sMqlCmd = args[0].trim().split("\\|");

			String mqlCmd = EMPTY_STR; //cmd with no parameters
			List<String> param = new ArrayList<>(); // parameter
			int index = 0;
			for (String mqlCmdPARAM : sMqlCmd) {
				if (index == 0) {mqlCmd = mqlCmdPARAM;}
				else {
					// String.split drops trailing empty strings, so the marker is the way to pass
					// an empty value in last position.
					if ("---empty---".equals(mqlCmdPARAM)) {param.add(EMPTY_STR);} else {param.add(mqlCmdPARAM);}
				}
				index += 1;
			}

			if (_trace2) {
				System.out.println( "mqlCommand2 cmd = " + mqlCmd );
				for (String sParam : param) {System.out.println( "mqlCommand2 arg = " + sParam );}
			}

			// The statement's output is discarded and "0" is returned once the call completes.
			// There is no try block, so an exception from this call propagates to the caller.
			MqlUtil.mqlCommand(context , mqlCmd, false, param);

			return "0";

		}

		return "1";
	}

	/* ---------------------------------------------------------------------------------
	 * isAuthorized
	 * --------------------------------------------------------------------------------- */
	public boolean isAuthorized(Context context) throws Exception
	{
		boolean bRet = false; // default value

		// stack search
		StackTraceElement[] eltAppelant = Thread.currentThread().getStackTrace();
		if ( eltAppelant == null ) { return bRet; }

		for (StackTraceElement element : eltAppelant) {

			if (_trace2) {
				System.out.println( "-> eltAppelant.getClassName()  =  " + element.getClassName() );
				System.out.println( "-> eltAppelant.getMethodName() =  " + element.getMethodName() );
				System.out.println("***************************************************");
			}

			for(String[] strApi : APPROVED_API)
			{
				if (element.getClassName().equals(strApi[0]) && element.getMethodName().equals(strApi[1])) {
					// The inner break stops scanning the table, and the check after the loop stops
					// the frame walk, so the first match is final.
					bRet = true; break;
				}
			}

			if (bRet) { break; }

		}

		// business or system administrators are authorized
		if (!bRet) {
			String res = MqlUtil.mqlCommand(context, "print person $1 select $2 $3 dump", context.getUser().trim(), "business", "system");
			// A "TRUE" anywhere in the dump output authorizes, so either administrator flag alone
			// is enough.
			if (res.trim().indexOf("TRUE") != -1) {
				bRet = true;
			}
		}

		// false only when neither an approved caller nor an administrator flag was found. Each
		// public entry point returns "1" in that case before writing anything.
		return bRet;
	}
}
