import com.dassault_systemes.enovia.versioning.factory.VersioningFactory;
import com.dassault_systemes.enovia.versioning.interfaces.IVersioningServices;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningCreatingVersionInTrans;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningVersion;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.vplm.teamengineering.services.TETransactionServices;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Per-transaction caches, keyed by the context's CE stamp, so that several trigger calls in one
 * transaction share their lookups. Map 2 holds the behavior flags, map 3 the versioning targets,
 * map 4 the ids already handled, and map 5 is only cleared here.
 */
public class TeamSecurityServices_mxJPO {
  private static final XLogger _log               = XLoggerFactory.getXLogger(TeamSecurityServices_mxJPO.class.getName());

  private static ConcurrentHashMap<String, Map<String, Boolean>>                     _ceStampMap2    = null;
  private static ConcurrentHashMap<String, Map<String, ENOVersioningCreatingVersionInTrans>>  _ceStampMap3    = null;
  private static ConcurrentHashMap<String, Set<String>>                              _ceStampMap4    = null;
  private static ConcurrentHashMap<String, Map<String, Boolean>>                     _ceStampMap5    = null;

  //
  // Usual operations & utilities
  //
  private String GetTranslatedMessage(Context context, String strResourceId)
  {
      return EnoviaResourceBundle.getProperty(context,
                                              "emxVPLMAdministrationStringResource",
                                              context.getSession().getLocale(),
                                              strResourceId);
  }

  private String GetTranslatedMessage(Context context, String strApplicationName, String strResourceId)
  {
      return EnoviaResourceBundle.getProperty(context, strApplicationName,
                                              context.getSession().getLocale(),
                                              strResourceId);
  }

  //
  // Cache management
  //
  public void resetCache(Context context, String[] args)
  {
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
      boolean pushedUserAgent = false;
      // Expects at least five args in the order oId, nId, policy, event, pId. Fewer, or null,
      // raises a MatrixException, which the catch below logs and swallows.
      try
      {
          // Retrieve all arguments
          if (null == args || args.length < 5)
              throw new MatrixException("ERROR: AutoPromoteRevision - Invalid arguments " + (null == args ? 0 : args.length));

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

          if (isInWorkStateRemoved(context, policy, ceStamp)) {
              return;
          }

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
          // The first call in a transaction reads every setting and stores it under the CE stamp.
          // Later calls in the same transaction take the cached branch and run no MQL.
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
              // Stored as false first so that the key always exists. The unboxing of this flag
              // later in the method then never meets a missing value.
              cdtData2.put("AutoLockMode", lockOnRef);
              cmd.executeCommand(context, "print expression $1 select $2 dump", new String[] { "AutoLockMode", "value" });
              // The reference is auto-locked only when the client has not asked to handle locking,
              // strict locking is "true", and AutoLockMode is "Reference" (any case) or exactly
              // "Both".
              if (!lockMode && "true".equals(strict)) {
                  if ("Reference".equalsIgnoreCase(cmd.getResult().trim()) || "Both".equals(cmd.getResult().trim())) {
                      lockOnRef = true;
                      cdtData2.put("AutoLockMode", lockOnRef);
                  }
              }
              // Cache the version trigger info
              IVersioningServices      verSvs = VersioningFactory.getVersioningServices();
              // Versioning targets are only looked up when the context carries transaction
              // parameters. Otherwise cdtData3 stays null and the event is treated as a create.
              if (null != tranParam)
                  cdtData3 = verSvs.getCloneReviseTargetFromTransaction(ceStamp);
              if (null != cdtData3) {
                  // Save version data processed in transaction
                  _ceStampMap3.put(ceStamp, cdtData3);
              }

              // A fresh set for this transaction. It collects the ancestor ids already promoted,
              // so a repeated clone/revise event on one of them can be recognised.
              cdtData4 = new HashSet<>();
              _ceStampMap4.put(ceStamp, cdtData4);

              // Save data at transaction level
              _ceStampMap2.put(ceStamp, cdtData2);

              // register transaction listener
              TETransactionServices transactionListener = new TETransactionServices();
              // Failing to register the listener is logged and does not stop the promotion.
              try {
                  context.registerTransactionListener(transactionListener);
              } catch (MatrixException me) {
                  _log.debug("AutoPromoteRevision - Error: setting Transaction Listener failed " + me.getMessage());
              }
              _log.debug("AutoPromoteRevision - cache & tr. listener passed");
          } else {
              _log.debug("AutoPromoteRevision - storedMap is not null");
              // These keys are all written on the first-call path, so unboxing them here never
              // meets a missing value.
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
              obj = cdtData3.get(pId);
              if (null == obj) {
                  _log.debug("AutoPromoteRevision - Obj is null");
                  if (null != _ceStampMap4) {
                      _log.debug("AutoPromoteRevision - Check for double trigger events.");
                      cdtData4 = _ceStampMap4.get(ceStamp);
                      // pId was recorded earlier in this transaction as a processed ancestor, so
                      // this second trigger is dropped.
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
              nId = oId;
          }

          boolean silent = false;
          boolean exception = true;

          // Promoting to IN_WORK
          _log.debug("AutoPromoteRevision    -> nId : " + nId);
          _log.debug("AutoPromoteRevision    -> pushedUserAgent : " + pushedUserAgent);
          // When the client signals that it handles save-as IN_WORK itself, no state change is
          // issued here. The error check then reads the result of the last expression query.
          if (!promo)
              cmd.executeCommand(context, silent, exception, "mod bus $1 current $2", new String[] { nId, "IN_WORK" });
          _log.debug("AutoPromoteRevision    -> cmd.getError() : " + cmd.getError());
          if (!cmd.getError().isEmpty())
              throw new MatrixException("ERROR: AutoPromoteRevision - Unable to set current on object " + nId);

          // Reset context, do not return
          if (pushedUserAgent) {
              ContextUtil.popContext(context);
          }
          pushedUserAgent = false;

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
      // Any argument count other than one yields an empty string.
      if (args.length != 1) {
          return "";
      }
      return getObjDesc(context, args[0]);
  }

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
          // Dumped as kind|name|revision|V_Name|Title, using '|' as the separator. The title is
          // taken as everything after the fourth separator.
          String  record  = MqlUtil.mqlCommand(context, "print bus $1 select $2 $3 $4 $5 $6 dump $7", new String[] { busId, kindOf, name, rev, vName, title, field });

          int p1 = record.trim().indexOf('|');
          // Without a separator the record cannot be split, and an empty description is returned.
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

          // PLM entities are labelled by V_Name and other types by Title. Either falls back to the
          // object name when empty, and the revision is always appended.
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
  public String getStrictOrgOwnershipValueFromPolicy(Context context, String policy) throws Exception
  {
      try
      {
          _log.debug("getStrictOrgOwnershipValueFromPolicy - Policy     = " + policy);

          String record1 = MqlUtil.mqlCommand(context, "print policy $1 select $2 dump", new String[] { policy, "property[BaselineContentCategory].value" });
          record1 = record1.trim();
          _log.debug("getStrictOrgOwnershipValueFromPolicy - ContentCat = " + record1);

          String  orgOwship = "";
          // A policy with no BaselineContentCategory uses the generic expression. Otherwise the
          // category is appended to the expression name, for example
          // "expression_VPLMStrictOrgOwnership_X".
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
   * Builds one name/fullname pair for each rotation of the space-separated words, all joined by
   * OR. For example, "a b" gives (name:"*a*b*") OR (fullname:"*a*b*") OR (name:"*b*a*") OR
   * (fullname:"*b*a*").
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

        // Only the first pass reads sItems[iIndex]. Each later pass wraps past the end, so the
        // index stays below sItems.length.
        for(int i=0; i< sItems.length; i++) {
            if("".equals(cTerms) == true) {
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

}
