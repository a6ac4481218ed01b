/*
 * Reads and switches the version graph stack mode by running MQL commands against the database and
 * checking a set of named expressions and policy properties. The constructor sets shared static
 * flags from the trace setting and from which optional expressions exist, so it must run before
 * the query methods rely on them. The query methods (getRevMode, get3DPartPolicy, the is...Active
 * methods) read expression values directly. The write methods (setRevMode, setVGStack, resetStack,
 * mqlCommand) run program TeamSecuritySetup2 through "exec prog" and read its integer result from
 * the environment variable of the same name. Each write wraps that call in popCtx/pushCtx so the
 * call runs outside the User Agent context.
 */
import com.dassault_systemes.knowledge_itfs.KweInterfacesServices;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

public class TeamSecuritySetup_mxJPO
{ 
    // -----
    // Constants
    // -----
    private static final    String      MX_LOGGED_IN    = "MX_LOGGED_IN_USER_NAME";
    private static final    String      USER_AGENT      = "User Agent";
    private static final    String      GET_GLOBAL      = "get env global $1";
    private static final    String      PRT_EXPR        = "print expression $1 select $2 dump";
    private static final    String      LST_EXPR        = "list expression $1";
    private static final    String      LST_PROG        = "list program $1";
    /**
     * Registers PROG_NAME as a Java program run as User Agent; the constructor issues it only when
     * "list program" does not echo the name back.
     */
    private static final    String      ADD_PROG        = "add program $1 java execute user $2";
    private static final    String      EXPR_AUTH       = "EnableMinorRevisionAuthoringCommands";
    private static final    String      EXPR_POL        = "MinorRevisionPolicyChoice";
    private static final    String      EXPR_NAT        = "NativeClientRevisionAuthoringOnServer";
    private static final    String      EXPR_NAT_EXT    = "NativeClientRevisionAuthoringOnServer_ExtRev";
    private static final    String      EXPR_NAT_MD34   = "NativeClientRevisionAuthoringOnServer_mode34";
    private static final    String      EXPR_NAT_FORCED = "NativeClientRevisionAuthoringOnServer_forced";
    private static final    String      PROG_NAME       = "TeamSecuritySetup2";
    private static final    String      PRT_POLICY      = "print policy $1 select $2 dump";
    private static final    String      LST_POLICY      = "list policy $1";
    /**
     * The order matters: getRevMode stores the property of POLICY_NAME[i] in vm[i], and its trace
     * labels vm[0]..vm[7] in this order (Def, Def-Maj, Def_Doc, and so on).
     */
    private static final    String []   POLICY_NAME     = { "VPLM_SMB_Definition",
                                                            "VPLM_SMB_Definition_MajorRev",
                                                            "VPLM_SMB_Definition_Document",
                                                            "VPLM_SMB_Definition_Document_MajorRev",
                                                            "VPLM_SMB_Evaluation",
                                                            "VPLM_SMB_Evaluation_MajorRev",
                                                            "VPLM_SMB_Resource",
                                                            "VPLM_SMB_Resource_MajorRev" };
    private static final    String      POLICY_PROP_NAME= "IPML.VersionBranchGeneratorMode";
    private static final    String      POLICY_PROP_VAL = "PrimarySequence";
    private static final    String      POLICY_PROP_VAL_SW = "PrimarySequenceSW";
    /**
     * Expands to "property[IPML.VersionBranchGeneratorMode].value", the select used by PRT_POLICY
     * to read a policy's version mode.
     */
    private static final    String      ATTR_PROP_NAME  = "property[" + POLICY_PROP_NAME + "].value"; 
    private static final    String      ATTR_VAL        = "value";
    private static final    String      EMPTY_STR       = "";
    private static final    String      TRUE_STR        = "true";
    private static final    String      FALSE_STR       = "false";
    private static final    String      PLMQL           = "FULL_PLMQL";
    private static final    String      AUTHO           = "AUTHORING_ENOVersioning";
    // -----
    // modes definition: mode, mrcmd, pol, vm, native
    // -----
    private static final    String  [][]SETUP_VALUES    = { 
                                                            {
                                                              "1", FALSE_STR, FALSE_STR, EMPTY_STR, PLMQL
                                                            }, { 
                                                              "2", TRUE_STR, TRUE_STR, EMPTY_STR, PLMQL
                                                              }, { 
                                                                "3", FALSE_STR, FALSE_STR, POLICY_PROP_VAL, AUTHO
                                                            }, { 
                                                              "4", FALSE_STR, TRUE_STR, POLICY_PROP_VAL, AUTHO
                                                            }, { 
                                                              "5", FALSE_STR, TRUE_STR, EMPTY_STR, PLMQL
                                                            }, { 
                                                              "SW_WithoutMinorCmd", FALSE_STR, TRUE_STR, POLICY_PROP_VAL_SW, PLMQL 
                                                            }, { 
                                                              "SW_WithMinorCmd", TRUE_STR, TRUE_STR, POLICY_PROP_VAL_SW, PLMQL 
                                                            }
                                                          };
    // -----
    // Routine traces
    // -----
    public static boolean   _trace              = false;
    /**
     * Set by the constructor from the trace output and shared by every instance, because all of
     * these flags are static.
     */
    public static boolean   _trace2             = false;    // Mql internal traces
    /**
     * True only when expression EXPR_NAT_EXT exists; the flag gates reading that expression, so a
     * missing expression is treated as "false".
     */
    public static boolean   _ExtRev             = false;
    public static boolean   _NatMod34           = false;
	public static boolean   _NatForced          = false;

    // -----
    //  Constructor
    // -----
    public TeamSecuritySetup_mxJPO ( Context  context, String[] args )
        throws Exception
    {
        // -----
        // add trace
        // -----
        boolean flag = false;
        // Each line of the "print trace" output is scanned below; both flags come from this one
        // read.
        String  res[] = MqlUtil.mqlCommand (context, "print $1", new String [] {"trace"}).split("\n");

        for (int i=0; i < res.length; i++) {
          // A line holding "revmode2" also holds "revmode", so enabling trace2 turns on _trace as
          // well. For example, a line "type revmode2" sets both flags.
          if (res[i].toLowerCase().indexOf("type") != -1 && res[i].toLowerCase().indexOf("revmode") != -1) {
            flag = true;
          }
        }
        _trace = flag;
        // -----
        // add trace2
        // -----
        boolean flag2 = false;
        for (int i=0; i < res.length; i++) {

          if (res[i].toLowerCase().indexOf("type") != -1 && res[i].toLowerCase().indexOf("revmode2") != -1) {
            flag2 = true;
          }
        }
        _trace2 = flag2;

        // -----
        // set extended revision indicator
        // -----
        _ExtRev = false;
        // "list expression" echoes the name only when the expression exists, so comparing the
        // trimmed result with the name tests for existence.
        String exprRes = MqlUtil.mqlCommand (context, LST_EXPR, new String [] {EXPR_NAT_EXT});

        if ( EXPR_NAT_EXT.equals (exprRes.trim()) ) {
          _ExtRev = true;
        }
        // -----
        // set Nat Mod 3 & 4 indicator
        // -----
        _NatMod34 = false;
        // The same existence test gives _NatMod34, which decides whether getRevMode reads the
        // mode34 value or leaves m34 empty.
        exprRes = MqlUtil.mqlCommand (context, LST_EXPR, new String [] {EXPR_NAT_MD34});

        if ( EXPR_NAT_MD34.equals (exprRes.trim()) ) {
          _NatMod34 = true;
        } 
		
		// The forced flag follows the same rule; an absent expression leaves the forced value at
		// "false" in the readers below.
		_NatForced = false;
		exprRes = MqlUtil.mqlCommand (context, LST_EXPR, new String [] {EXPR_NAT_FORCED});
        if ( EXPR_NAT_FORCED.equals (exprRes.trim()) ) {
          _NatForced = true;
        } 

        // -----
        // Add program
        // -----
        exprRes = MqlUtil.mqlCommand (context, LST_PROG, new String [] {PROG_NAME});

        // The program must exist before execMethod and mqlCommand can "exec prog" it.
        if ( !PROG_NAME.equals (exprRes.trim()) ) {
          MqlUtil.mqlCommand (context, ADD_PROG, new String [] {PROG_NAME, USER_AGENT});
        }

    } // end of constructor    
    // -----
    // ---------------------------------------
    //  Version Graph Stack Mode Management
    // ---------------------------------------
    //
    //  Arg 1 = Stack Mode (1..5/SW_WithoutMinorCmd/SW_WithMinorCmd)
    //
	public int setRevMode (Context  context, String[] args)  
        throws Exception
    {
        // The cache is invalidated only after the mode change returns 0. A false result from
        // invalidation turns success into 1, and a nonzero code from the program is passed on
        // unchanged.
        int rc = execMethod (context, "setRevMode", args);

        if ( 0 == rc ) {
          if ( KweInterfacesServices.invalidateBLcache (context) ) {
            return 0;
          } 
          else {
             return 1;
          }
        }
        else {
          return rc;
        }
    } // end of setRevMode method

    // -----
    //  get Version Graph Stack Mode 
    // -----
    public String getRevMode (Context  context, String[] args)  
        throws Exception
    {
      // With no argument, or one blank argument, the method reports the mode shared by the
      // POLICY_NAME policies. With one policy name, it reports the mode for that policy alone. It
      // returns "InternalError" on a database error or when a POLICY_NAME policy is passed in.
      try {
        // Stays the result whenever no row of SETUP_VALUES matches, including when the given
        // policy does not exist.
        String         mode  = "UnknownSetup";
        String         policy = EMPTY_STR;

        // More than one argument is treated like no argument, so the POLICY_NAME policies are
        // examined.
        if ( null != args && args.length == 1 && !args[0].trim().isEmpty() ) {
          policy = args[0].trim();
        } 
        // -----
        // no IRPC as input
        // -----
        if ( Stream.of(POLICY_NAME).collect(Collectors.toSet()).contains(policy) ) {
          if (_trace ) {
            System.out.println ("\n\n"
              + "  -> Error: IRPC policy as input is forbidden"                                               + "\n" 
              + "  -> Usage: exec program TeamSecuritySetup -method getRevMode <policy name (optional)>"      + "\n" 
              + "            If no <policy name>, it appllies for IRPC"                                       + "\n" 
              + "\n");              
          }
          return "InternalError";
        }
        // -----
        // test if policy as input exists
        // -----
        if ( !policy.isEmpty() && 
             EMPTY_STR.equals(MqlUtil.mqlCommand (context, LST_POLICY, new String[] {policy}).trim()) )
        {
          if (_trace ) {
            System.out.println ("\n\n"
              + "  -> Error: Policy \"" + policy + "\" does not exist" + "\n"
              + "\n");
          }
          return mode;
        } 

        boolean        found = false;
        boolean        isSW  = false;
        // In the single-policy path only vm[0] is filled; the other slots stay null and are
        // printed only in the path that fills them all.
        String []      vm    = new String[POLICY_NAME.length];
        
        // These three values are compared with the mrcmd, pol and native columns of SETUP_VALUES.
        String autho = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_AUTH, ATTR_VAL}).trim ();
        String mrpol = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_POL, ATTR_VAL}).trim ();
        String pl    = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_NAT, ATTR_VAL}).trim ();
        // Defaults keep absent expressions neutral: ext and forced read as "false" and m34 as
        // empty, so they cannot satisfy the authoring tests below.
        String ext   = FALSE_STR;
        if ( _ExtRev ) {
          ext = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_NAT_EXT, ATTR_VAL}).trim (); 
        }
        String m34   = EMPTY_STR;
        if ( _NatMod34 ) {
          m34 = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_NAT_MD34, ATTR_VAL}).trim (); 
        }
		String forced = FALSE_STR;
        if ( _NatForced ) {
          forced = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_NAT_FORCED, ATTR_VAL}).trim (); 
        }         
		
        // -----
        // Check VM for the policy given as input
        // -----
        if ( !policy.isEmpty() ) {

          // For a single policy, only modes "1" and "3" can be reported; the minor-revision
          // expressions are not consulted on this path.
          vm[0]  = MqlUtil.mqlCommand (context, PRT_POLICY, new String [] {policy, ATTR_PROP_NAME}).trim();

		   // Mode 1 matches when the native expression is FULL_PLMQL, or when it is
		   // AUTHORING_ENOVersioning with the extended, mode34 or forced option active. In both
		   // cases the policy property must be empty.
		   if (  ( pl.equals (SETUP_VALUES[0][4])                            && vm[0].equals (SETUP_VALUES[0][3]) )  
		   || ( pl.equals (AUTHO) && ( ext.equals (TRUE_STR) || !EMPTY_STR.equals (m34) || forced.equals (TRUE_STR) )   && vm[0].equals (SETUP_VALUES[0][3]) ) ) 
          {
              mode  = SETUP_VALUES[0][0];
              found = true;

            if (_trace ) {
              System.out.println ("\n\n"
                + "  -> mode " + mode + " is active for policy "  + "\"" + policy + "\"" 
                + "\n\n");
            }
          } 
          else if ( pl.equals (AUTHO) && !EMPTY_STR.equals (m34)  && vm[0].equals (SETUP_VALUES[2][3]) ) { 
            mode  = SETUP_VALUES[2][0];
            found = true;

            if (_trace ) {
              System.out.println ("\n\n"
                + "  -> mode " + mode + " is active for policy "  + "\"" + policy + "\"" 
                + "\n\n");
            }
          }      
        } 
        else { // for IRPC

          // -----
          // Test if SW is set or not
          // -----
          for ( int i=0; i < POLICY_NAME.length; i++ ) { 
            // The property of each of the eight policies is read so that their values can be
            // compared.
            vm[i] = MqlUtil.mqlCommand (context, PRT_POLICY, new String [] {POLICY_NAME[i], ATTR_PROP_NAME}).trim();
            // -----
            // found product
            // -----
            if ( vm[i].equals (POLICY_PROP_VAL_SW) ) {
              isSW = true;
            }

          } // end for ( int i=0; i < POLICY_NAME.length; i++ )
          // -----
          // check VM for all policies
          // -----
          if ( Arrays.stream(vm).distinct().count() == 1 || isSW ) {

            // The loop does not stop at a match, so the last matching row wins. Example:
            // autho="false", mrpol="true", pl="AUTHORING_ENOVersioning" and every property
            // "PrimarySequence" match only row "4" and return "4".
            for ( int i=0; i < SETUP_VALUES.length; i++ ) { 

			  // The native test also passes for any row when pl is AUTHORING_ENOVersioning with an
			  // extended, mode34 or forced option set, so such a setup can match a FULL_PLMQL row.
			  if (  autho.equals (SETUP_VALUES[i][1])                             
                 && mrpol.equals (SETUP_VALUES[i][2]) 
                 && ( pl.equals (SETUP_VALUES[i][4]) || (pl.equals (AUTHO) && (ext.equals (TRUE_STR) || !EMPTY_STR.equals (m34) || forced.equals (TRUE_STR))) )   
                 && vm[0].equals (SETUP_VALUES[i][3]) 
                 )				   
              {
                mode  = SETUP_VALUES[i][0];

                if (_trace ) {
                  System.out.println ("\n\n"
                    + "  -> mode " + mode + " is active for IRPC policies"
                    + "\n\n");
                }

                found = true;
              }
            } // end of for ( int i=0; i < SETUP_VALUES.length; i++)

          } // end of if ( Arrays.stream(vm).distinct().count() == 1 || isSW )

        } // end of for IRPC

        // The diagnostic lists the values that were compared, which shows which condition failed
        // to match.
        if ( !found ) { 
          if ( _trace && policy.isEmpty() ) { 
            System.out.println ("\n\n"
                + "  -> Unknown mode for IRPC policies" 
              + "\n" + "     - " + EXPR_AUTH    + "          value: " + autho
              + "\n" + "     - " + EXPR_POL     + "                     value: " + mrpol
              + "\n" + "     - " + EXPR_NAT     + "         value: " + pl
              + "\n" + "     - " + EXPR_NAT_EXT + "  value: " + ext
              + "\n" + "     - " + EXPR_NAT_MD34 + "  value: " + m34
			  + "\n" + "     - " + EXPR_NAT_FORCED + "  value: " + forced
              + "\n" + "     - " + POLICY_PROP_NAME + " (Def)         value: " + vm[0]
              + "\n" + "     - " + POLICY_PROP_NAME + " (Def-Maj)     value: " + vm[1]
              + "\n" + "     - " + POLICY_PROP_NAME + " (Def_Doc)     value: " + vm[2]
              + "\n" + "     - " + POLICY_PROP_NAME + " (Def_Doc-Maj) value: " + vm[3]
              + "\n" + "     - " + POLICY_PROP_NAME + " (Eval)        value: " + vm[4]
              + "\n" + "     - " + POLICY_PROP_NAME + " (Eval-Maj)    value: " + vm[5]
              + "\n" + "     - " + POLICY_PROP_NAME + " (Res)         value: " + vm[6]
              + "\n" + "     - " + POLICY_PROP_NAME + " (Res-Maj)     value: " + vm[7]
              + "\n" + "\n"
            );
          }
          else if ( _trace && !policy.isEmpty() ) { 
            System.out.println ("\n\n"
                + "  -> Unknown mode for policy "  + "\"" + policy + "\""
              + "\n" + "     - " + EXPR_NAT     + "         value: " + pl
              + "\n" + "     - " + EXPR_NAT_EXT + "  value: " + ext
              + "\n" + "     - " + EXPR_NAT_MD34 + "  value: " + m34
			  + "\n" + "     - " + EXPR_NAT_FORCED + "  value: " + forced
              + "\n" + "     - " + POLICY_PROP_NAME + "               value: " + vm[0]
              + "\n" + "\n"
            );
          } 
        }

        return mode;  
      } 
      catch (matrix.util.MatrixException e) {
        // Only MatrixException is turned into "InternalError"; other exceptions reach the caller.
        e.printStackTrace(System.out);
        return "InternalError";
      }
    }
    // -----
    // Get Policy for 3D Parts
    // -----
    public String get3DPartPolicy (Context  context, String[] args)  
        throws Exception
    {
      try {
        // The result depends only on the minor-revision command and policy expressions.
        String autho = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_AUTH, ATTR_VAL}).trim ();
        String mrpol = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_POL, ATTR_VAL}).trim ();
        // "false" for both gives the major-revision definition policy; any other pair, including
        // empty values, gives "VPLM_SMB_Definition".
        if (FALSE_STR.equals(autho) && FALSE_STR.equals(mrpol)) return "VPLM_SMB_Definition_MajorRev";
        else return "VPLM_SMB_Definition";
      } 
      catch (matrix.util.MatrixException e) {
        e.printStackTrace(System.out);
        return "InternalError";
      }
    }
    // -----
    //  set Version Graph Stack 
    // -----
	public int setVGStack (Context  context, String[] args)  
        throws Exception
    {
        // Runs setVGStack in the program and returns its code, with no cache invalidation, unlike
        // setRevMode.
        return execMethod (context, "setVGStack", args);
    }
    // -----
    //  reset Stack 
    // -----
	public int resetStack (Context  context, String[] args)  
        throws Exception
    {
        return execMethod (context, "resetStack", args);
    }
    // -----
    //  get state of Version Graph Stack 
    // -----
    public String isVGStackActive (Context  context, String[] args)  
        throws Exception
    {
      try {
        // Returns the raw trimmed value of the native expression, for example "FULL_PLMQL" or
        // "AUTHORING_ENOVersioning", not a true/false string.
        String vgStackActive = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_NAT, ATTR_VAL}).trim ();

        if (_trace ) {
          System.out.println ("\n\n"  
            + "  -> Version Graph Stack activation is " + vgStackActive + "\n\n");
        }

        return vgStackActive;
      } 
      catch (matrix.util.MatrixException e) {
        e.printStackTrace(System.out);
        // An empty string signals a database error, as distinct from any expression value.
        return EMPTY_STR;
      }
    } // end of isVGStackActive
    // -----
    //  get state of Extended revision
    // -----
    public String isExtRevActive (Context  context, String[] args)  
        throws Exception
    {
      try {
        String extRevActive = FALSE_STR;
        String vgStackActive = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_NAT, ATTR_VAL}).trim ();
        // When the extended expression is absent, the parameter is taken as "false", so the result
        // is "false" and no incoherence is raised.
        String extRevParam   = _ExtRev ? MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_NAT_EXT, ATTR_VAL}).trim () : FALSE_STR;

        if ( vgStackActive.equals (AUTHO) && TRUE_STR.equals (extRevParam) ) {
          extRevActive = TRUE_STR;
        }

        // An extended flag of "true" without the authoring stack is rejected. The throw is caught
        // by the catch below, so the caller receives an empty string, not an exception.
        if ( false == vgStackActive.equals (AUTHO) && TRUE_STR.equals (extRevParam) ) {
          throw new MatrixException ( "Incoherent VG stack parameters");
        }

        if (_trace ) {
          System.out.println ("\n\n"  
            + "  -> Extended mode activation is " + extRevActive 
            + "\n\n");
        }
        return extRevActive;
      } 
      catch (matrix.util.MatrixException e) {
        e.printStackTrace(System.out);
        return EMPTY_STR;
      }
    } // end of isExtRevActive
    // -----
    //  get state of Forced Version Graph Stack
    // -----
	public String isForcedVGStackActive (Context  context, String[] args)  
        throws Exception
    {
      try {
        String forcedActive = FALSE_STR;
        String vgStackActive = MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_NAT, ATTR_VAL}).trim ();
        // The forced flag follows the same rules as isExtRevActive: "true" only together with the
        // authoring stack, otherwise "false" or, if incoherent, an empty string.
        String forcedParam   = _NatForced ? MqlUtil.mqlCommand (context, PRT_EXPR, new String[] {EXPR_NAT_FORCED, ATTR_VAL}).trim () : FALSE_STR;

        if ( vgStackActive.equals (AUTHO) && TRUE_STR.equals (forcedParam) ) {
          forcedActive = TRUE_STR;
        }

        if ( false == vgStackActive.equals (AUTHO) && TRUE_STR.equals (forcedParam) ) {
          throw new MatrixException ( "Incoherent VG stack parameters");
        }

        if (_trace ) {
          System.out.println ("\n\n"  
            + "  -> Forced VG stack is " + forcedActive
            + "\n\n");
        }
        return forcedActive;
      } 
      catch (matrix.util.MatrixException e) {
        e.printStackTrace(System.out);
        return EMPTY_STR;
      }
    } // end of isForcedVGStackActive
    // -----
    // mql exec method
    // -----
    public int mqlCommand (Context  context, String[] args)  
        throws Exception
    {
        // A missing or empty first argument returns 1 before the context is touched, so
        // popCtx/pushCtx are skipped.
        if ( ( null == args ) || ( args.length < 1 ) || args[0].isEmpty()) { 
          return 1;
        }

        // -----
        // Pop context if needed
        // -----
        boolean rcPop = popCtx (context);
        // -----
        // Call exec method
        // -----
        try {
          // Always passes exactly four parameters: the program, "-method", "mqlCommand" and one
          // packed string. The arguments are therefore joined here and not sent one placeholder
          // each as in execMethod.
          List<String> argList  = Stream.of (PROG_NAME, "-method", "mqlCommand").collect(Collectors.toList());
          String cmd = "exec prog $1 $2 $3 $4";
          // -----
          // Compact args into one single string taking into account empty 
          // -----
          int i = 0;
          String action = EMPTY_STR;

          // Arguments are joined with "|" and blank ones become "---empty---", so the positions
          // are kept. For example, {"print", " ", "x"} becomes "print|---empty---|x". The first
          // argument is taken as is, even if it is blank after trimming.
          for ( String arg : args) {
            if ( i == 0 ) {
              action = arg;
            }
            else {
              if ( arg.trim().isEmpty() ) {
                action += "|---empty---";
              }
              else {
                action += "|" + arg;
              }
            }
            i = i+1;
          }
          argList.add (action);
          // -----
          // trace (mql_interne)
          // -----
          if ( _trace2 ) {
            System.out.println ("mqlCommand cmd   = " + cmd);
            System.out.println ("mqlCommand pargs = " + action);

            for ( String arg : argList ) {
              System.out.println ("mqlCommand arg = " + arg);
            }
          }
          // -----
          // calling mql command
          // -----
          MqlUtil.mqlCommand (context, cmd, false, argList);

          // The program's return code is read back from the environment variable named after the
          // program.
          String res = MqlUtil.mqlCommand (context, "get env $1", new String[] {PROG_NAME}).trim();

          if ( _trace2 ) {
            System.out.println ("mqlCommand  -> rc = " + res);
          }

          // A non-numeric or empty value throws in Integer.valueOf; the catch below, like any
          // other failure, returns 1.
          return Integer.valueOf(res);
        }
        catch (Throwable e) {
          e.printStackTrace();
          return 1;
        }
        finally {
          // Restores the User Agent context only if popCtx removed it, whether the call succeeded
          // or failed.
          pushCtx (context, rcPop);
        }
    } // end of mqlCommand
    // -----
    // exec method
    // -----
    public int execMethod (Context  context, String methodName, String[] args)  
        throws Exception
    {
        // -----
        // Pop context if needed
        // -----
        boolean rcPop = popCtx (context);
        // -----
        // Call exec method
        // -----
        try {
          // Each argument gets its own placeholder numbered from $4. For example, args {"3"}
          // builds "exec prog $1 $2 $3 $4" with [TeamSecuritySetup2, -method, setRevMode, 3].
          List<String> argList  = Stream.of(PROG_NAME, "-method", methodName).collect(Collectors.toList());
          String cmd = "exec prog $1 $2 $3";
          int cpt = 4;

          for ( String arg : args) {
            argList.add (arg);
            cmd += " $" + Integer.toString (cpt);
            cpt++;
          }
          // -----
          // trace
          // -----
          if ( _trace2 ) {
            System.out.println ("cmd = " + cmd);

            for ( String arg : argList ) {
              System.out.println ("arg = " + arg);
            }
          }
          // -----
          // Set rc return code
          // -----
          MqlUtil.mqlCommand (context, cmd, false, argList);

          // As in mqlCommand, the result comes from the environment variable named after the
          // program. Here a non-numeric value is not caught and its exception reaches the caller
          // after the context is restored.
          String res = MqlUtil.mqlCommand (context, "get env $1", new String[] {PROG_NAME}).trim();

          if ( _trace2 ) {
            System.out.println ("  -> rc = " + res);
          }

          return Integer.valueOf(res);
        }
        finally {
          pushCtx (context, rcPop);
        }

    } // end of execMethod
    // ---------------------------------
    //  Pop context if needed
    // ---------------------------------
    private boolean popCtx ( Context  context) 
        throws Exception
    {
      // The return value tells pushCtx whether a context was removed and must be pushed back.
      boolean rcPop = false;

      // The context is popped only when it runs as User Agent; other users keep their context.
      if ( USER_AGENT.equals (context.getUser ().trim() ) ) {
        // The logged-in user is read only for the trace message below.
        String loggedInUser = MqlUtil.mqlCommand (context, GET_GLOBAL, new String[] {MX_LOGGED_IN}).trim ();

        if (_trace2 ) {
          System.out.println ("setCustHistOnAdmin - Pop ctx to user " + loggedInUser);
        }

        rcPop = true;
        ContextUtil.popContext (context);
      }
      
      return rcPop;
    }
    // ---------------------------------
    //  Push context if needed
    // ---------------------------------
    private void pushCtx ( Context  context, boolean rcPop) 
        throws Exception
    {
        // Pushes User Agent back with null password and vault arguments, undoing popCtx only when
        // it popped.
        if ( rcPop ) {
          if (_trace2 ) {
            System.out.println ("setCustHistOnAdmin - Push ctx to User Agent");
          }

          ContextUtil.pushContext (context, USER_AGENT, null, null);
        }
    }

} // end of TeamSecuritySetup class
