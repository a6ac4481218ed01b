/*
 * Adds read, show and checkout access for FromRelationshipKernel to PLMPort and PLMConnection
 * objects that have one of a fixed list of policies and do not yet have that access, in two runs.
 * The -prepare run puts up to one slice of such objects into the working set named by SetName. The
 * -migrate run first migrates what is left of that set, then queries the remaining objects and
 * hands them to doSet in slices, and each slice is loaded into a recreated set and migrated by one
 * transition command. setupSet drops and recreates that shared set between steps. Three system
 * inivars are switched for the migrate run and restored afterwards, and the slice size comes from
 * the ODTSetSliceSize environment variable, or 10000 when it is empty.
 */
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.TransactionParameters;
import matrix.util.MQLExecParams;
import matrix.util.MQLExecWithBindParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class PortCxMigration_mxJPO
{
    /**
     * Name of the one working set used by every step; setupSet drops and recreates it, so each
     * call replaces whatever the set held.
     */
    private String SetName = "Set_INTERNALDS_BaselinePORTCXMigr";
    /**
     * Name of the MQL environment variable read for the slice size.
     */
    private String ODTVar = "ODTSetSliceSize";
    /**
     * Running job number shown in progress lines; mxMain resets it at the start of the migrate
     * run, and it rises once per transition command.
     */
    private int IterSet = 0;

    public PortCxMigration_mxJPO(Context context, String[] args) throws Exception
    {
    }

    /**
     * Entry point: parses the flags, then runs either the prepare path or the migrate path.
     * -prepare wins wherever it appears, because it ends parsing at once, and any flags after it
     * are ignored.
     */
    public void mxMain(Context ctx, String[] args) throws Exception
    {
        String Prepare = "";
        int nLimit = -1;
        // 1 means the accesslist update runs after migration; -no_accesslist_update sets it to 0.
        int UpdateAccesslist = 1;
        MQLCommand mql = new MQLCommand();
        for (int i = 0; i < args.length; i++)
        {
            if ("-prepare".equals(args[i]))
            {
                Prepare = args[i].trim();
                break;
            }
            if ("-migrate".equals(args[i])) Prepare = args[i].trim();
            if ("-limit".equals(args[i]))
            {
                // -limit needs a following value; as the last argument it sets nLimit to -2, which
                // leads to the usage text below. A non-numeric value makes parseInt throw
                // NumberFormatException out of mxMain.
                if (i + 1 < args.length) nLimit = Integer.parseInt(args[i + 1]); else nLimit = -2;
            }
            if ("-no_accesslist_update".equals(args[i])) UpdateAccesslist = 0;
        }

        // With no mode flag, or -limit without a value, the method only prints usage and changes
        // nothing.
        if (("".equals(Prepare)) || (nLimit == -2))
        {
            System.out.println(" ");
            System.out.println(" -> Wrong inputs");
            System.out.println(" -> Two steps need to be executed :");
            System.out.println("       1) exec program PortCxMigration -prepare");
            System.out.println("       2) exec program PortCxMigration -migrate (all objects are migrated)");
            System.out.println("          exec program PortCxMigration -migrate -limit <number>");
            System.out.println(" ");
        }
        else
        {
            Date bStart1 = new Date();
            String prevCeStamp = null;
            String prevModifiedDates = null;
            String prevComposeeSharing = null;
            // Where clause shared by both queries: the object's policy must match one entry of the
            // comma-separated list.
            String sPolicyMatchList = "policy matchlist 'VPLM_SMB_PORT_Definition,VPLM_SMB_PORT_Evaluation,VPLM_SMB_PORT_Resource,VPLM_SMB_CX_ActionApplicability,VPLM_SMB_CX_ActionAttachments,VPLM_SMB_CX_ActionImplementation,VPLM_SMB_CX_ActionInputs,VPLM_SMB_CX_Definition,VPLM_SMB_CX_DesignPrj,VPLM_SMB_CX_DesignWS,VPLM_SMB_CX_Evaluation,VPLM_SMB_CX_Management,VPLM_SMB_CX_PostIt_Management,VPLM_SMB_CX_PostIt_Management_WithRevSeq,VPLM_SMB_CX_Resource,VPLM_SMB_CX_Task_Management,VPLM_SMB_CX_Task_Management_WithRevSeq,VPLM_PosDeliverableCnx' ','";
            String sVaultPattern = "vplm,vplm_archive";
            StringList objectSelect = new StringList("physicalid");
            int SliceSize = 10000;
            // Reads the slice size; a non-numeric value makes parseInt throw before any work
            // starts.
            mql.executeCommand(ctx, "get env $1", new String[] { this.ODTVar });
            String nSetSize = mql.getResult().trim();
            if (!"".equals(nSetSize)) SliceSize = Integer.parseInt(nSetSize);

            // nAggregateCount counts the objects migrated in this run, set members included, and
            // is the figure compared with the limit. HowmanyObj counts the objects the prepare run
            // places in the set.
            int nAggregateCount = 0;
            int HowmanyObj = 0;

            if (!"-prepare".equals(Prepare))
            {
                try
                {
                    // The current values of the three inivars are saved before being overridden,
                    // so the finally block can put them back.
                    mql.executeCommand(ctx, "print $1 inivar $2 dump", new String[] { "system", "MX_CHANGE_MODIFIED_DATES" });
                    prevModifiedDates = mql.getResult().trim();
                    mql.executeCommand(ctx, "print $1 inivar $2 dump", new String[] { "system", "MX_CHANGE_CESTAMP" });
                    prevCeStamp = mql.getResult().trim();
                    mql.executeCommand(ctx, "print $1 inivar $2 dump", new String[] { "system", "MX_ENABLE_SECURITY_INDEX_COMPOSEE_OV_SHARING" });
                    prevComposeeSharing = mql.getResult().trim();

                    // For the whole migrate run, modified dates and CE stamps are not changed and
                    // composee sharing for the security index is on.
                    mql.executeCommand(ctx, "set $1 inivar set $2 $3", new String[] { "system", "MX_CHANGE_MODIFIED_DATES", "FALSE" });
                    mql.executeCommand(ctx, "set $1 inivar set $2 $3", new String[] { "system", "MX_CHANGE_CESTAMP", "FALSE" });
                    mql.executeCommand(ctx, "set $1 inivar set $2 $3", new String[] { "system", "MX_ENABLE_SECURITY_INDEX_COMPOSEE_OV_SHARING", "TRUE" });

                    this.IterSet = 0;
                    StringList slList = MQLExecWithBindParams.getParams()
                        .setCmd("list set $1")
                        .setArgs(new String[] { this.SetName })
                        .setSelects(new String[] { "name" })
                        .execList(ctx);
                    // No set means no prepare run has left one behind. The return still passes
                    // through finally, so the inivars are restored.
                    if (slList.size() == 0)
                    {
                        System.out.println(" ");
                        System.out.println(" -> It seems that \"prepare\" step was not executed at first");
                        System.out.println("       1) exec program PortCxMigration -prepare");
                        System.out.println("       2) exec program PortCxMigration -migrate (all objects are migrated)");
                        System.out.println("          exec program PortCxMigration -migrate -limit <number>");
                        System.out.println(" ");
                        return;
                    }
                    int ToMigrate = 0;
                    int HeldBack = 0;
                    StringList sLogInit = StringList.create();

                    // The dump returns the set's physical ids as one text with one id per line,
                    // split here into an array for the query.
                    String[] PhysicalIds = MQLExecParams.getParams().setCmd("print set $1 select $2 dump")
                        .setArgs(StringList.create(new String[] { this.SetName, "physicalid" }))
                        .exec(ctx).split("\\n");

                    // Objects of the initial set that already carry the FromRelationshipKernel access are collected for removal
                    try (QueryIterator qi = QueryParams.getParams().setIds(StringList.create(PhysicalIds)).setSelectStatements(StringList.create(new String[] { "physicalid", "access" })).exec(ctx))
                    {
                        for (BusinessObjectWithSelect boSel : qi)
                        {
                            // ToMigrate ends as the number of set members not yet carrying the
                            // FromRelationshipKernel access, at most the limit; those are
                            // migrated below.
                            ToMigrate++;
                            // Each access entry of the object is checked; one that mentions
                            // FromRelationshipKernel marks the object as already migrated, and the
                            // break keeps it from being counted or logged twice.
                            StringList accessList = boSel.getSelectDataList("access");
                            for (Iterator itr = accessList.iterator(); itr.hasNext();)
                            {
                                String access = (String)itr.next();
                                if (access.indexOf("FromRelationshipKernel") != -1)
                                {
                                    ToMigrate--;
                                    sLogInit.add(boSel.getSelectData("physicalid"));

                                    break;
                                }

                            }
                            // With a positive limit, the members past it are taken out of the
                            // set too, so only up to the limit are migrated from it.
                            if ((nLimit > 0) && (ToMigrate > nLimit))
                            {
                                // For example, with limit 3 and five unmigrated members, the
                                // fourth and the fifth each push ToMigrate to 4, are taken back to
                                // 3 and counted in HeldBack, which ends at 2.
                                ToMigrate--;
                                HeldBack++;
                                sLogInit.add(boSel.getSelectData("physicalid"));
                            }

                        }

                        Date bEnd = new Date();
                        long ElapTime = bEnd.getTime() - bStart1.getTime();
                        System.out.println(" ");
                        displayElapsedTime("Looking into initial set for any objects already migrated, done in %s", ElapTime);
                    }

                    int nPos = 0;
                    // sLogInit holds both already-migrated and held-back ids, so subtracting
                    // HeldBack leaves the already-migrated count for the message; 7 entries with 2
                    // held back report 5.
                    int nInitSetSize = sLogInit.size() - HeldBack;
                    // With a commit size of 1, each execForCommit call is committed on its own.
                    try (TransactionParameters.SelfClosingTransaction tx = TransactionParameters.getParams().update().setCommitSize(1).start(ctx))
                    {
                        Date intBefore = new Date();
                        // nPos stays 0 and sLogInit is replaced by its tail on each pass, so every
                        // pass takes the first 1000 ids at most; 2500 ids go in groups of 1000,
                        // 1000 and 500. The message is printed after each group.
                        while (sLogInit.size() > 0)
                        {
                            int nEndPos = sLogInit.size() < nPos + 1000 ? sLogInit.size() : nPos + 1000;
                            StringList sLogGroup = StringList.create(sLogInit.subList(nPos, nEndPos));
                            sLogInit = StringList.create(sLogInit.subList(nEndPos));
                            tx.execForCommit(() -> MQLCommand.exec(ctx, "mod set $1 remove businessobject $2", new String[] { this.SetName, sLogGroup.join(",") }));

                            Date intAfter = new Date();
                            long IntElapTime = intAfter.getTime() - intBefore.getTime();
                            System.out.println(" ");
                            displayElapsedTime("Removing " + nInitSetSize + " already migrated objects from existing set, done in %s", IntElapTime);
                        }

                        // What is left in the set is migrated by one transition command over the
                        // whole set. Its size seeds nAggregateCount, so the limit also counts
                        // these objects.
                        if (ToMigrate > 0)
                        {
                            nAggregateCount = ToMigrate;
                            Date oBefore = new Date();
                            MQLCommand.exec(ctx, "transition composee add access set " + this.SetName + " as read,show,checkout for FromRelationshipKernel logeventsoff updatesovoff norelcomposer", new String[0]);
                            Date oAfter = new Date();
                            long oElapTime = oAfter.getTime() - oBefore.getTime();
                            this.IterSet += 1;
                            displayElapsedTime(" - " + Integer.toString(this.IterSet) + " - Migrating " + Integer.toString(ToMigrate) + " PORT and CX objects, done in %s", oElapTime);
                        }
                        // A size of 0 only drops the set, so the slices below start without it.
                        tx.execForCommit(() -> setupSet(ctx, 0));
                    }

                    // doSet works through the frame context of ctx, while the queries and the
                    // accesslist update use ctx itself.
                    Context migrContext = ctx.getFrameContext();

                    StringList BatchSet = StringList.create();
                    // The iterator walks the objects still without FromRelationshipKernel access;
                    // the count below runs the same filter to size the job for the messages.
                    try (QueryIterator qi = QueryParams.getParams().setWhereExpression(sPolicyMatchList + " && !(access ~~ *FromRelationshipKernel)").setVaultPattern(sVaultPattern).setTypePattern("PLMPort,PLMConnection").setNamePattern("*").setRevisionPattern("*").setSelectStatements(objectSelect).exec(ctx))
                    {
                        mql.executeCommand(ctx, "eval expr $1 on temp query bus $2 $3 $4 vault $5 where $6", new String[] { "count true", "PLMPort,PLMConnection", "*", "*", "vplm,vplm_archive", "policy matchlist  'VPLM_SMB_PORT_Definition,VPLM_SMB_PORT_Evaluation,VPLM_SMB_PORT_Resource,VPLM_SMB_CX_ActionApplicability,VPLM_SMB_CX_ActionAttachments,VPLM_SMB_CX_ActionImplementation,VPLM_SMB_CX_ActionInputs,VPLM_SMB_CX_Definition,VPLM_SMB_CX_DesignPrj,VPLM_SMB_CX_DesignWS,VPLM_SMB_CX_Evaluation,VPLM_SMB_CX_Management,VPLM_SMB_CX_PostIt_Management,VPLM_SMB_CX_PostIt_Management_WithRevSeq,VPLM_SMB_CX_Resource,VPLM_SMB_CX_Task_Management,VPLM_SMB_CX_Task_Management_WithRevSeq,VPLM_PosDeliverableCnx' ',' && !(access ~~ *FromRelationshipKernel)" });
                        int totNumber = Integer.parseInt(mql.getResult().trim());
                        int BatchPort = totNumber;
                        // BatchPort is the total, or the limit when that is positive and smaller.
                        // For example, 25000 objects with a slice size of 10000 give NumbOfSet 2
                        // with remainder, raised to 3; -limit 5000 gives BatchPort 5000 and one
                        // job.
                        if ((nLimit < totNumber) && (nLimit > 0)) BatchPort = nLimit;
                        int NumbOfSet = BatchPort / SliceSize;
                        if (NumbOfSet * SliceSize != BatchPort) NumbOfSet++;
                        System.out.println(" ");
                        if (BatchPort == 0)
                        {
                            System.out.println("No PORT & CX to migrate");
                        }
                        else
                        {
                            System.out.println("Total number of PORT & CX to migrate: " + totNumber);
                            if (nLimit > 0) System.out.println("  -> only " + nLimit + " are migrated");
                            System.out.println(" ");
                            if (NumbOfSet == 1) System.out.println("Migration is split into " + NumbOfSet + " job of " + BatchPort + " objects"); else {
                                System.out.println("Migration is split into " + NumbOfSet + " jobs of " + SliceSize + " objects (max)");
                            }
                        }

                        // The loop stops at the end of the query or once nAggregateCount reaches
                        // the limit; -1 means no limit. Because nAggregateCount starts at the
                        // number migrated from the set, those objects count against the limit.
                        // Each full slice goes to doSet and the list is then cleared.
                        while ((qi.hasNext()) && ((nAggregateCount < nLimit) || (nLimit == -1)))
                        {
                            nAggregateCount++;
                            BusinessObjectWithSelect bws = qi.next();
                            BatchSet.add(bws.getSelectData("physicalid"));
                            if (BatchSet.size() >= SliceSize)
                            {
                                doSet(migrContext, BatchSet, Prepare);
                                BatchSet.clear();
                            }
                        }
                        // Migrates the last, partial slice, if there is one.
                        if (BatchSet.size() > 0)
                        {
                            doSet(migrContext, BatchSet, Prepare);
                            BatchSet.clear();
                        }

                        // Runs over every PLMPort and PLMConnection object in the two vaults in
                        // batches of 500. It runs only when something was migrated, set members
                        // included, and -no_accesslist_update was not given.
                        if ((UpdateAccesslist != 0) && (nAggregateCount > 0))
                        {
                            Date aBefore = new Date();
                            MQLCommand.exec(ctx, "update accesslist on temp query bus $1 $2 $3 vault $4 size $5", new String[] { "PLMPort,PLMConnection", "*", "*", sVaultPattern, "500" });
                            Date aAfter = new Date();
                            long aElapTime = aAfter.getTime() - aBefore.getTime();
                            System.out.println(" ");
                            displayElapsedTime(" - Accesslist update done in %s", aElapTime);
                        }

                        Date bEnd = new Date();
                        // Measured from bStart1, so it includes the initial set check and the set
                        // cleanup.
                        long BscElapTime = bEnd.getTime() - bStart1.getTime();
                        System.out.println(" ");
                        displayElapsedTime(" -> Total migration done in %s", BscElapTime);
                    }
                }
                finally
                {
                    // Restores the values read at start; one that was never read is left untouched.
                    if (null != prevModifiedDates) mql.executeCommand(ctx, "set $1 inivar set $2 $3", new String[] { "system", "MX_CHANGE_MODIFIED_DATES", prevModifiedDates });
                    if (null != prevCeStamp) mql.executeCommand(ctx, "set $1 inivar set $2 $3", new String[] { "system", "MX_CHANGE_CESTAMP", prevCeStamp });
                    if (null != prevComposeeSharing) mql.executeCommand(ctx, "set $1 inivar set $2 $3", new String[] { "system", "MX_ENABLE_SECURITY_INDEX_COMPOSEE_OV_SHARING", prevComposeeSharing });
                }

            }
            else
            {
                // The prepare run collects one slice at most: the query's find limit and the loop
                // bound are both the slice size, so doPrepInitSet runs once with that many ids at
                // most.
                short maxPort = (short)SliceSize;
                try (QueryIterator qi = QueryParams.getParams().setWhereExpression(sPolicyMatchList + " && !(access ~~ *FromRelationshipKernel)").setVaultPattern(sVaultPattern).setTypePattern("PLMPort,PLMConnection").setNamePattern("*").setRevisionPattern("*").setSelectStatements(objectSelect).setFindLimit(maxPort).exec(ctx))
                {
                    Context migrContext = ctx.getFrameContext();
                    StringList BatchSet = StringList.create();

                    while ((qi.hasNext()) && (HowmanyObj < maxPort))
                    {
                        HowmanyObj++;
                        BusinessObjectWithSelect bws = qi.next();
                        BatchSet.add(bws.getSelectData("physicalid"));
                        // This branch is taken only when a full slice is read; a partial batch is
                        // handled after the loop.
                        if (BatchSet.size() == maxPort) {
                            doPrepInitSet(migrContext, BatchSet);
                            BatchSet.clear();
                        }
                    }
                    if (BatchSet.size() > 0)
                    {
                        doPrepInitSet(migrContext, BatchSet);
                        BatchSet.clear();
                    }
                }
                // Nothing matched, so this run builds no set.
                if (HowmanyObj == 0)
                {
                    System.out.println(" -> No object to migrate.");
                    System.out.println(" -> Launching \"exec program PortCxMigration -migrate\" is meaningless.");
                }
            }
        }
    }

    /**
     * Replaces the working set with one holding Pids: setupSet drops any existing set and creates
     * an empty one, then ids are added in groups of 1000, each committed through its own
     * execForCommit. Unlike doSet, it migrates nothing and leaves the set in place for the
     * -migrate run. An empty list does nothing.
     */
    private void doPrepInitSet(Context prepContext, StringList Pids) throws Exception
    {
        if (Pids.size() > 0)
        {
            int nPos = 0;
            try (TransactionParameters.SelfClosingTransaction tx = TransactionParameters.getParams().update().setCommitSize(1).start(prepContext))
            {
                Date oBefore = new Date();
                int nSize = Pids.size();

                tx.execForCommit(() -> setupSet(prepContext, nSize));
                while (Pids.size() > 0)
                {
                    // nPos stays 0 while Pids is rebound to its tail, so each pass takes the next
                    // 1000 ids at most.
                    int nEndPos = Pids.size() < nPos + 1000 ? Pids.size() : nPos + 1000;
                    StringList sLogGroup = StringList.create(Pids.subList(nPos, nEndPos));
                    Pids = StringList.create(Pids.subList(nEndPos));
                    tx.execForCommit(() -> MQLCommand.exec(prepContext, "mod set $1 add businessobject $2", new String[] { this.SetName, sLogGroup.join(",") }));
                }
                Date oAfter = new Date();
                long oElapTime = oAfter.getTime() - oBefore.getTime();
                System.out.println(" ");
                displayElapsedTime("Preparing initial set done in %s", oElapTime);
                System.out.println(" ");
            }
        }
    }

    /**
     * Migrates one slice: recreates the working set, fills it with Pids in groups of 1000, runs
     * the transition command over every set member, then drops the set. Prepare is not used.
     * IterSet rises once per call and numbers both log lines of the job.
     */
    private void doSet(Context ctx, StringList Pids, String Prepare) throws Exception
    {
        if (Pids.size() > 0)
        {
            int nPos = 0;
            try (TransactionParameters.SelfClosingTransaction tx = TransactionParameters.getParams().update().setCommitSize(1).start(ctx))
            {
                Date oBefore = new Date();
                this.IterSet += 1;
                int nSize = Pids.size();

                tx.execForCommit(() -> setupSet(ctx, nSize));
                while (Pids.size() > 0)
                {
                    int nEndPos = Pids.size() < nPos + 1000 ? Pids.size() : nPos + 1000;
                    StringList sLogGroup = StringList.create(Pids.subList(nPos, nEndPos));
                    Pids = StringList.create(Pids.subList(nEndPos));
                    tx.execForCommit(() -> MQLCommand.exec(ctx, "mod set $1 add businessobject $2", new String[] { this.SetName, sLogGroup.join(",") }));
                }
                Date mEnd = new Date();
                long SetElapTime = mEnd.getTime() - oBefore.getTime();
                System.out.println(" ");
                displayElapsedTime(" - " + Integer.toString(this.IterSet) + " - Creating set done in %s", SetElapTime);

                Date sxBefore = new Date();
                // The command acts on the set by name, so it must come after the adds above; it
                // runs outside execForCommit.
                MQLCommand.exec(ctx, "transition composee add access set " + this.SetName + " as read,show,checkout for FromRelationshipKernel logeventsoff updatesovoff norelcomposer", new String[0]);
                Date sxAfter = new Date();
                long sxElapTime = sxAfter.getTime() - sxBefore.getTime();
                displayElapsedTime(" - " + Integer.toString(this.IterSet) + " - Migrating " + Integer.toString(nSize) + " PORT and CX objects done in %s", sxElapTime);

                // Pids is empty after the loop, so remainSize is 0 and setupSet only drops the
                // set, leaving no set after each slice.
                int remainSize = Pids.size();
                tx.execForCommit(() -> setupSet(ctx, remainSize));
            }
        }
    }

    // Drops the working set if it exists and recreates it when nSize is positive
    private void setupSet(Context ctx, int nSize) throws MatrixException
    {
        // nSize acts only as a flag: any positive value recreates an empty set, and 0 just removes
        // it.
        if (MQLExecWithBindParams.getParams()
            .setCmd("list set $1")
            .setArgs(new String[] { this.SetName })
            .setSelects(new String[] { "name" })
            .execList(ctx).size() > 0) MQLCommand.exec(ctx, "delete set " + this.SetName, new String[0]);
        if (nSize > 0) MQLCommand.exec(ctx, "add set $1", new String[] { this.SetName });
    }

    /**
     * Splits a millisecond duration into days, hours, minutes, seconds and milliseconds, and
     * prints msg with its %s replaced by the result. msg is a format string, so it needs a single
     * %s and no other % sign.
     */
    private void displayElapsedTime(String msg, long ElapTime)
    {
        long eldays = TimeUnit.MILLISECONDS.toDays(ElapTime);
        // Each unit subtracts the larger units already counted; for example, 3723456 ms gives 0
        // days, 1 h, 2 min, 3 s and 456 ms.
        long elhours = TimeUnit.MILLISECONDS.toHours(ElapTime) - eldays * 24L;
        long elminutes = TimeUnit.MILLISECONDS.toMinutes(ElapTime) - eldays * 24L * 60L - elhours * 60L;
        long elseconds = TimeUnit.MILLISECONDS.toSeconds(ElapTime) - eldays * 24L * 60L * 60L - elhours * 60L * 60L - elminutes * 60L;
        long elmillis = TimeUnit.MILLISECONDS.toMillis(ElapTime) - eldays * 24L * 60L * 60L * 1000L - elhours * 60L * 60L * 1000L - elminutes * 60L * 1000L - elseconds * 1000L;
        String sdays = Long.toString(eldays);
        String shours = Long.toString(elhours);
        String sminutes = Long.toString(elminutes);
        String sseconds = Long.toString(elseconds);
        String smillis = Long.toString(elmillis);
        String display = "";
        // Only leading zero units are left out, so 3723456 ms prints 1h 2min 3s 456ms, and 1 day
        // with 0 hours still prints 0h.
        if (!"0".equals(sdays)) display = String.format("%sdays %sh %smin %ss %sms", sdays, shours, sminutes, sseconds, smillis);
        else if (!"0".equals(shours)) display = String.format("%sh %smin %ss %sms", shours, sminutes, sseconds, smillis);
        else if (!"0".equals(sminutes)) display = String.format("%smin %ss %sms", sminutes, sseconds, smillis);
        else if (!"0".equals(sseconds)) display = String.format("%ss %sms", sseconds, smillis); else
            display = String.format("%sms", smillis);
        System.out.println(String.format(msg, display));
    }
}
