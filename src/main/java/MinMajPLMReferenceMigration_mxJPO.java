/*
 * Migrates a whole revision family of PLM objects, plus the objects that data-model completions
 * tie to it, onto either the minor/major or the major-only revision policies, then refreshes their
 * search index or leaves them in a set for later indexing. mxMain checks privileges and arguments,
 * takes a marker business object as a run lock, aligns formats between each policy pair, and
 * collects ids through the versioning services. getVersionIdObjectsFromInputList groups the
 * collected ids by target policy, and doSet moves each group through a temporary set in a single
 * transaction. The finally block in mxMain restores the saved ini variables and removes the lock
 * marker only when this run created it.
 */
import com.dassault_systemes.enovia.versioning.factory.VersioningFactory;
import com.dassault_systemes.enovia.versioning.interfaces.IRequestCompletion;
import com.dassault_systemes.enovia.versioning.interfaces.IVersioningServices;
import com.dassault_systemes.enovia.versioning.util.CompletionCmd;
import com.dassault_systemes.enovia.versioning.util.CompletionMode;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningVersion;
import com.dassault_systemes.enovia.versioning.util.GraphSubsetMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.MQLExecParams;
import matrix.util.MQLExecWithBindParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MinMajPLMReferenceMigration_mxJPO
{
	private static final XLogger _log = XLoggerFactory.getXLogger(MinMajPLMReferenceMigration_mxJPO.class);
	/**
	 * Prefix of the temporary set names: each per-policy set appends a base policy name, and the
	 * bare prefix names the set that collects objects left for manual re-indexing.
	 */
	private static final String _setName = "Set_INTERNALDS_BaselineMinMajMigr_";
	private static final String _isOnceAttr = "attribute[PLMCoreRepReference.V_isOnceInstantiable]";
	/**
	 * Select for the once-instantiable attribute's value; mxMain rejects an input object whose
	 * value is TRUE.
	 */
	private static final String _isOnceValue = _isOnceAttr +".value";
	private static final String _zero = "0";
	private static final String _empty = "";
	private static final String _physid = "physicalid";
	private static final String _polDef   = "VPLM_SMB_Definition";
	private static final String _polEvl   = "VPLM_SMB_Evaluation";
	private static final String _polRes   = "VPLM_SMB_Resource";
	private static final String _polDoc   = "VPLM_SMB_Definition_Document";
	private static final String _polPrv   = "VPLM_PRIVATE";
	private static final String _majPol   = "_MajorRev";
	
	/**
	 * All eight accepted policies, each base policy together with its _MajorRev variant; an object
	 * under any other policy except VPLM_PRIVATE aborts the migration.
	 */
	private static final Set<String> _SupportedPol = Stream.of(
			_polDef,_polDef+_majPol,
			_polEvl,_polEvl+_majPol,
			_polRes,_polRes+_majPol,
			_polDoc,_polDoc+_majPol
			).collect(Collectors.toSet());
	
	/**
	 * The four base policies; they are the keys of the categorization map and the policies whose
	 * formats are aligned with their _MajorRev pair.
	 */
	private static final Set<String> _SupMinMajPol = Stream.of(_polDef,_polEvl,_polRes,_polDoc).collect(Collectors.toSet());
	/**
	 * One set per category, each pairing a base policy with its _MajorRev variant, so an object is
	 * grouped the same way whichever of the two it currently uses.
	 */
	private static final Set<String> _SupDefPol = Stream.of(_polDef,_polDef+_majPol).collect(Collectors.toSet());
	private static final Set<String> _SupEvlPol = Stream.of(_polEvl,_polEvl+_majPol).collect(Collectors.toSet());
	private static final Set<String> _SupResPol = Stream.of(_polRes,_polRes+_majPol).collect(Collectors.toSet());
	private static final Set<String> _SupDocPol = Stream.of(_polDoc,_polDoc+_majPol).collect(Collectors.toSet());
	
	/**
	 * Progress counter printed in front of each step; doSet and indexMigratedObj both increment
	 * it, and mxMain resets it to 0 before indexing so the indexing steps count from 1 again.
	 */
	private int IterSet = 0;

	/**
	 * Standard constructor
	 * @param context - user's context
	 * @param args - not used
	 * @throws Exception on encountered problem
	 */
	public MinMajPLMReferenceMigration_mxJPO(Context context, String[] args) throws Exception {
		// DO NOTHING
	}
	
	/**
	 *  This is the main method - it expects -major or -minor, the id of one object of the revisions family to migrate
	 *  and optionally -no_searchindex_update
	 * @param context - user's context
	 * @param args - migration options and input object id
	 * @throws Exception on encountered problem
	 */
	public void mxMain(Context context, String[] args) throws Exception
	{
		String prevMdts = null;
		String prevCest = null;
		
		// Stays true until this run sets the marker itself, so the finally block deletes only a
		// marker of its own.
		boolean running = true;
		// One command object serves the privilege check, the ini variable reads and writes, and
		// their restore in the finally block.
		MQLCommand mql = new MQLCommand();		
		try {
			boolean majorOpt = false;
			boolean minorOpt = false;
			boolean toMajor = false;
			boolean reidx = true;
			String physicalId = _empty;
			String msg = _empty;
			// check user's privileges
			mql.executeCommand(context, "print person $1 select $2 dump", new String[] {context.getUser().trim(),"system"});
			// The dumped "system" select of the current person reads TRUE only when that user
			// holds the system privilege; anything else stops the run before any change.
			if (!"TRUE".equals(mql.getResult().trim())) {
				System.out.println(" ");
				System.out.println(" -> Migration interrupted because of insufficient privileges (\"system\" priv. is required).");
				System.out.println(" ");
				return;
			}
			// Arguments may come in any order; anything that is not a known option is taken as the
			// object id, so a second id gives an "invalid arg" error, and msg keeps the last error
			// met.
			if (args.length == 2 || args.length == 3) {
				for (int i = 0 ; i < args.length ; i++) {
					if ("-major".equals(args[i])) {
						majorOpt = true;
						if (minorOpt) {
							msg = " -> Error: -major and -minor options are exclusive" ;
						}
						toMajor = true;
					}
					else if ("-minor".equals(args[i])) {
						minorOpt = true;
						if (majorOpt) {
							msg = " -> Error: -major and -minor options are exclusive" ;
						}
						toMajor = false;
					}
					else if ("-no_searchindex_update".equals(args[i])) {
						reidx = false;
					} else {
						String phId = args[i];
						_log.trace("mxMain - Input ObjId to migrate: {}",phId);
						try {
							// only one object id is accepted
							if (!physicalId.isEmpty())
								throw new MatrixException("Error: invalid arg: "+phId);
							// Get physical id and isOnce value of the input object
							MQLCommand mqlObj = new MQLCommand();
							// With two selects the dump prints "physicalid,isOnce", so anything
							// other than two comma-separated fields means the id did not resolve.
							mqlObj.executeCommand(context, "print bus $1 select $2 $3 dump", new String[] {phId,_physid,_isOnceValue});
							String[] result = mqlObj.getResult().split(",");		
							if (result.length!=2)
								throw new MatrixException("Error: unable to find any object whose id is "+phId);
							physicalId = result[0].trim();
							String isOnce = result[1].trim();
							_log.trace("mxMain - Input iPhysId to migrate: {} / {}",physicalId,isOnce);
							if (null==physicalId || physicalId.isEmpty())
								throw new MatrixException("Error: unable to find any object whose id is "+phId);
							if (null!=isOnce && "TRUE".equals(isOnce))
								throw new MatrixException("Error: non-sharable Representation cannot be an input");
						} catch(MatrixException e){
							msg = e.getMessage();
						}
					}
				}
			}
			else {
				System.out.println(" ");
				System.out.println(" -> Error: two input arguments are expected");
				System.out.println("    - First  arg: -major or -minor");
				System.out.println("    - Second arg: id of one of the revisions family to migrate");
				System.out.println("    - Third optional arg: -no_searchindex_update");
				System.out.println(" ");
				return;
			}
			// With no option at all, for example only an id and -no_searchindex_update, this error
			// is reported before any change is made.
			if (!minorOpt && !majorOpt) {
				msg = "Error: -major or -minor option must be specified" ;				
			}
			_log.trace("mxMain - msg: {}",msg);
			if (!msg.isEmpty()) {
				// Invalid args => display some help for the end user...
				System.out.println(" ");
				System.out.println(" -> "+msg);
				System.out.println("    - First  arg: -major or -minor");
				System.out.println("    - Second arg: id of one of the revisions family to migrate");
				System.out.println("    - Third optional arg: -no_searchindex_update");
				System.out.println(" ");
				return;
			}
			// Another run's marker object blocks this one; running stays true here so the finally
			// block leaves that marker in place.
			if (existRunningProcess(context)) {
				System.out.println(" ");
				System.out.println(" -> Migration interrupted because another process is supposed to be running.");
				System.out.println(" ");
				running = true;
				return;
			}
			try {
				long elapsed;
				Date date2;				
				Date date1 = new Date();
				// Set running process indicator
				running = false;
				setRunningProcess(context);
				
				// Check target policy format
				for (String pol : _SupMinMajPol) {
					// Policy formats are aligned before any object moves, and outside the
					// migration transaction, so both policies of each pair accept the same
					// formats.
					checkPolFmt(context, pol);
				}
				
				// Save INI var value and disable "MX_CHANGE_MODIFIED_DATES" & "MX_CHANGE_CESTAMP"
				mql.executeCommand(context, "print $1 inivar $2 dump", new String[]{"system","MX_CHANGE_MODIFIED_DATES"});
				// The current values are kept so the finally block can put them back; a null value
				// there means they were never read and nothing is restored.
				prevMdts = mql.getResult().trim();
				mql.executeCommand(context, "print $1 inivar $2 dump", new String[]{"system","MX_CHANGE_CESTAMP"});
				prevCest = mql.getResult().trim();
				mql.executeCommand(context, "set $1 inivar set $2 $3", new String[]{"system", "MX_CHANGE_MODIFIED_DATES", "FALSE"});
				mql.executeCommand(context, "set $1 inivar set $2 $3", new String[]{"system", "MX_CHANGE_CESTAMP", "FALSE"});
				// Extract the full branch
				_log.trace("mxMain - Extract revisions branches from input object");
				// Get full branch
				IVersioningServices serv = VersioningFactory.getVersioningServices();			
				// Starts from the resolved physical id, not the raw argument, and returns every
				// revision in the input's branch.
				LinkedList<ENOVersioningVersion>  graph = serv.getGraphSubset(context, physicalId, GraphSubsetMode.FULL_BRANCH, null);		
				// get CTX Data Completions ON the input revision object
				_log.trace("mxMain - Get data model completion");
				// Apply the modeler completion
				List<IRequestCompletion> reqCompList1 = new ArrayList<>();
				ArrayList<String> input1 = new ArrayList<>(); 
				for (ENOVersioningVersion obj : graph) {
					input1.add(obj.getPhysicalId());
					_log.trace("mxMain - Input PhysId for Mdl = {}",obj.getPhysicalId());
				}
				// A single REVISE request in modeler mode covers the whole branch; its result maps
				// ids to lists of related ids, and both keys and values join the ids to migrate.
				IRequestCompletion modele = serv.newRequestCompletion(input1 , CompletionCmd.REVISE , CompletionMode.MODELER,false);
				reqCompList1.add(modele);
				serv.getDataCompletion(context,reqCompList1);
				Map<String,ArrayList<String>> complResult = modele.getResultFromModelerCompletion();
				// Built from the branch ids first, so duplicates between branch and completion
				// results collapse.
				Set <String> idsMdlToMigr = input1.stream().collect(Collectors.toCollection(HashSet::new));
				for (Map.Entry<String,ArrayList<String>> entry : complResult.entrySet()) {
					idsMdlToMigr.add(entry.getKey());
					idsMdlToMigr.addAll(entry.getValue().stream().collect(Collectors.toSet()));
				}
				_log.trace("mxMain - IdsMdlToMigr = {}",Arrays.toString(idsMdlToMigr.toArray(new String[0])));
				// Identify objects to be migrated
				_log.trace("mxMain - Get isOnce completion");
				// get CTX Data Completions ONCE INSTANCIANBLE
				List<IRequestCompletion> reqCompList2 = new ArrayList<>();
				for (String id : idsMdlToMigr) {
					_log.trace("mxMain - Input PhysId for isOnce = {}",id);
					// The once-instantiable completion runs on the already extended id set, so ids
					// brought in by the modeler completion are covered too, with one request per
					// id.
					reqCompList2.add(serv.newRequestCompletion(id , CompletionMode.ONCE_INSTANCIABLE, false));
				}
				_log.trace("mxMain - before getDataCompletion: ctx.isTransactionActive() = {}" , context.isTransactionActive());
				// Apply the once completion
				serv.getDataCompletion(context,reqCompList2);
				_log.trace("mxMain - after getDataCompletion: ctx.isTransactionActive() = {}" , context.isTransactionActive());
				// Get Once result if any
				Set <String> isOnceCompl = new HashSet<> ();
				for (IRequestCompletion compListe : reqCompList2) {
					isOnceCompl.addAll(compListe.getResultFromOnceInstanciableCompletion());					
				}
				_log.trace("mxMain - isOnceCompl.size = {}",isOnceCompl.size());
				_log.trace("mxMain - isOnceCompl = {}",Arrays.toString(isOnceCompl.toArray(new String[0])));
				// An empty string entry stands for no completion and is dropped, so it is never
				// added as an id.
				isOnceCompl.remove(_empty);
				if (isOnceCompl.size() > 0)
					idsMdlToMigr.addAll(isOnceCompl);
				// Get list of all objects to be migrated (main obj + completion(s))
				List<String> inputList = idsMdlToMigr.stream().collect(Collectors.toList());
				_log.trace("mxMain - \"First\" objects to migrate: {}",inputList);
				// Process categorization of all objects to migrate
				_log.trace("mxMain - Categorize objects to migrate");
				// Expands the ids to every PLMEntity sharing their version ids and groups them by
				// base policy; it throws on a minor-revised object in major mode or on an
				// unsupported policy, which the catch below reports.
				Map<String,Set<String>> plmObjectsToMigrate = getVersionIdObjectsFromInputList(context, inputList, toMajor);
				// Individual logs
				plmObjectsToMigrate.forEach((pol,ids) -> _log.trace("mxMain - Policy = {}, List of objects = {}",pol,Arrays.toString(ids.toArray(new String[0]))));
				// Count how many objects will be migrated
				int size = 0;
				for (Map.Entry<String,Set<String>> entry : plmObjectsToMigrate.entrySet()) {
					size += ((Set)entry.getValue()).size();
				}
				System.out.println(" ");
				System.out.println(" -> Number of objects to be migrated : "+size);
				System.out.println(" ");
				// With nothing to migrate no set, transaction or index work is done and no total
				// time is printed.
				if (size != 0) {
					// Clean tmp sets if any
					for (String pol : _SupportedPol) {
						// Deletes any leftover set named after each of the eight supported
						// policies; a pidSize of 0 deletes without recreating.
						setupSet(context, _setName + pol,0);
					}
					// Process migration
					System.out.println(" -> Starting migration");
					// All set filling and policy transitions for every category run in one update
					// transaction; an error aborts it in the catch below, so objects are not left
					// partly migrated.
					context.start(true);
					System.out.println(" ");
					for (Map.Entry<String,Set<String>> entry : plmObjectsToMigrate.entrySet()) {
						// Map keys are base policy names; doSet adds the _MajorRev suffix itself
						// when migrating to major.
						StringList slist = StringList.create((Set)entry.getValue());
						doSet(context, _setName + entry.getKey(), slist,entry.getKey(),toMajor);
					}
					context.commit();	
					System.out.println(" ");
					// Proceed re-indexation as requested
					if (reidx) {
						IterSet = 0;
						System.out.println(" -> Starting indexation");
						System.out.println(" ");
						// Indexing happens after the commit, through the frame context; each
						// per-policy set is indexed and then deleted.
						Context frameCtx = context.getFrameContext();
						for (Map.Entry<String,Set<String>> entry : plmObjectsToMigrate.entrySet()) {
							indexMigratedObj(frameCtx, _setName + entry.getKey());
						}
						System.out.println(" ");
					} else {
						// Update searchindex not processed => appending logged object to main set
						for (Map.Entry<String,Set<String>> entry : plmObjectsToMigrate.entrySet()) {
							// Each per-policy set's members move into the set named by the bare
							// prefix, and the per-policy set is deleted.
							appendObjInSet(context, _setName, _setName + entry.getKey());
						}
						System.out.println(" -> Search index not updated");
						System.out.println("    -> Objects to be re-indexed are appended to set "+_setName);
						System.out.println("    -> Re-indexation can be manually launched as following: update searchindex set "+_setName+";");
						System.out.println("    -> After re-indexation the set should be manually deleted: delete set "+_setName+";");
						System.out.println(" ");
					}
					// display total elapsed time
					date2 = new Date();
					elapsed = date2.getTime() - date1.getTime();
					System.out.println(" ");
					dislayElapsTime(" -> Total migration done in %s",elapsed);
					System.out.println(" ");
				}
			} catch (Exception e) {
				System.out.println(" ");
				System.out.println(" -> Process interrupted due to encountered error.");
				System.out.println("    "+e.getMessage());
				System.out.println(" ");
				// Only the transaction opened before doSet can be active here, so an error raised
				// before it skips the abort.
				if (context.isTransactionActive())
					context.abort();
				_log.catching(e);
				return;
			}
		} finally {
			// Re-enable "MX_CHANGE_MODIFIED_DATES" & "MX_CHANGE_CESTAMP" by restoring ini var with previous value,
			// when it was read (an early exit leaves them untouched)
			if (null != prevMdts)
				mql.executeCommand(context, "set $1 inivar set $2 $3", new String[]{"system",
					"MX_CHANGE_MODIFIED_DATES", prevMdts});
			if (null != prevCest)
				mql.executeCommand(context, "set $1 inivar set $2 $3", new String[]{"system",
					"MX_CHANGE_CESTAMP", prevCest});
	     	// Once this run has set the marker, it is removed on every exit path, including failed
	     	// migrations, so a failed run does not block the next one.
	     	if (!running) {
	     		unsetRunningProcess(context);
	     	}
			_log.trace("mxMain - End");
		}
	}
	
	/**
	 * Fills a fresh set with the given ids in chunks and then transitions the revisions of every
	 * set member to the target policy in one command; an empty list does nothing, not even advance
	 * the counter.
	 */
	private void doSet(Context ctx, String plmRefSet,StringList slist,String tgtPol,boolean majorOnly) throws Exception {
		_log.trace("doSet - setName / pids.size() / policy / toMajorOnly - {} / {} / {} / {}",plmRefSet,slist.size(),tgtPol,majorOnly);
		if (slist.size()>0) {
			int idx=0;
			// Ids are added 1000 at a time, so one "mod set" command never carries the whole list.
			int thresh = 1000;
			Date date1 = new Date();
			IterSet++;
			int pidsize = slist.size();
			_log.trace("doSet - Size of set {} = {}",plmRefSet,pidsize);
			setupSet(ctx, plmRefSet,pidsize);
			// fill the set by chunks
			while (slist.size()>0) {
				StringList slistchunk = null;
				// idx stays 0 and the list shrinks to its remainder after each chunk; for 2500 ids
				// the chunks hold 1000, 1000, then 500, and the loop ends when the remainder is
				// empty.
				int idxmax = slist.size() < idx+thresh ? slist.size() : idx+thresh;
				slistchunk = StringList.create(slist.subList(idx, idxmax));
				slist = StringList.create(slist.subList(idxmax));
				_log.trace("doSet - mod set...");
				MQLCommand.exec(ctx, "mod set $1 add businessobject $2", new String[] {
						plmRefSet,slistchunk.join(",")});
				_log.trace("doSet - done");
			}
			Date date2 = new Date();
			long elapsed = date2.getTime() - date1.getTime();
			dislayElapsTime(" - "+Integer.toString(IterSet)+" - Creating set done in %s",elapsed);
			String polname = tgtPol;
			// The same base name is used for both modes; in major mode "VPLM_SMB_Definition"
			// becomes "VPLM_SMB_Definition_MajorRev".
			if (majorOnly) {
				polname += _majPol;
			}
			Date date3 = new Date();
			// The policy name is concatenated into the command rather than bound, and it is always
			// one of the supported policy names built above.
			MQLCommand.exec(ctx, "transition revisions policy " + polname + " set "+plmRefSet,new String[]{});
			Date date4 = new Date();
			long elapsed2 = date4.getTime() - date3.getTime();
			dislayElapsTime(" - "+Integer.toString(IterSet)+" - Migrating "+Integer.toString(pidsize)+" objects to policy "+polname+" done in %s",elapsed2);
		}
	}
	
	/**
	 * Resets a named set: deletes it if it exists, then recreates it empty only when pidSize is
	 * positive, so passing 0 just removes it.
	 */
	private void setupSet(Context ctx, String setName,int pidSize) throws MatrixException {
		_log.trace("setupSet - setName / pidSize - {} / {}",setName,pidSize);
		List<BusinessObjectWithSelect> objList = (List<BusinessObjectWithSelect>) MQLExecWithBindParams.getParams().setCmd("list set $1")
		        	.setArgs(new String[]{setName}).setSelects(new String[]{"name"}).execList(ctx);
		// "list set" returns one row per set matching the name, so a non-empty result means the
		// set already exists.
		if (objList.size()>0) {
			MQLCommand.exec(ctx, "delete set " + setName,new String[]{});
		}
		if (pidSize>0)
			MQLCommand.exec(ctx, "add set $1", new String[]{setName});
	}

	/**
	 * Moves the members of setToAppend into setName, creating setName if needed, and deletes
	 * setToAppend afterwards; a missing setToAppend leaves everything as is.
	 */
	private void appendObjInSet(Context ctx, String setName,String setToAppend) throws MatrixException {
		_log.trace("appendObjInSet - appending set {} into set {}",setToAppend,setName);
		List<BusinessObjectWithSelect> objList = (List<BusinessObjectWithSelect>) MQLExecWithBindParams.getParams().setCmd("list set $1")
		        	.setArgs(new String[]{setName}).setSelects(new String[]{"name"}).execList(ctx);
		if (objList.size()==0) {
			MQLCommand.exec(ctx, "add set $1", new String[]{setName});
		}
		List<BusinessObjectWithSelect> objList1 = (List<BusinessObjectWithSelect>) MQLExecWithBindParams.getParams().setCmd("list set $1")
	        	.setArgs(new String[]{setToAppend}).setSelects(new String[]{"name"}).execList(ctx);
		if (objList1.size()>0) {
	        // The dump prints one physical id per line for each set member, so splitting on
	        // newlines gives the ids joined below with commas.
	        String[] ids = MQLExecParams.getParams().setCmd("print set $1 select $2 dump").setArgs(StringList.create(new String[] {setToAppend,_physid}))
					.exec(ctx).split("\\n");
			MQLCommand.exec(ctx, "mod set $1 add bus $2", new String[] {setName,String.join(",", ids)});
			setupSet(ctx, setToAppend,0);
		}
	}
	
	/**
	 * Splits a millisecond count into days, hours, minutes, seconds and milliseconds by
	 * subtracting the larger units already counted; 90061001 ms gives 1 day, 1 h, 1 min, 1 s and 1
	 * ms, printed as "1days 1h 1min 1s 1ms".
	 */
	private void dislayElapsTime(String msg,long millis) {
		Long days = TimeUnit.MILLISECONDS.toDays(millis);
		Long totalDays = days;
		Long totalHours = totalDays * 24;
		Long totalMins = totalHours * 60;
		Long totalSecs = totalMins * 60;
		Long totalMillis = totalSecs * 1000;
		
		// toHours counts all hours since zero, so the 24 hours per counted day are removed; for
		// 90061001 ms that is 25 - 24 = 1.
		Long hours = TimeUnit.MILLISECONDS.toHours(millis) - totalHours;
		totalHours += hours;
		totalMins += hours * 60;
		totalSecs += hours * 60 * 60;
		totalMillis += hours * 60 * 60 * 1000;
		
		Long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) -totalMins;
		totalMins += minutes;
		totalSecs += minutes * 60;
		totalMillis  += minutes * 60 * 1000;
		
		Long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - totalSecs;
		totalSecs += seconds;
		totalMillis += seconds * 1000;
		
		// Whatever is left below one second; for 61500 ms it is 61500 - 61000 = 500.
		Long ms = TimeUnit.MILLISECONDS.toMillis(millis) - totalMillis;
		
		String day = Long.toString(days);
		String hour = Long.toString(hours);
		String min = Long.toString(minutes);
		String sec = Long.toString(seconds);
		String msec = Long.toString(ms);
		
		String str = _empty;
		
		// Output starts at the largest non-zero unit and keeps every smaller one, even when zero:
		// 3600000 ms prints "1h 0min 0s 0ms", and 61500 ms prints "1min 1s 500ms".
		if (!_zero.equals(day)) {
			str = String.format("%sdays %sh %smin %ss %sms",day,hour,min,sec,msec);
		}
		else if (!_zero.equals(hour)) {
			str = String.format("%sh %smin %ss %sms",hour,min,sec,msec);
		}
		else if (!_zero.equals(min)) {
			str = String.format("%smin %ss %sms",min,sec,msec);
		}
		else if (!_zero.equals(sec)) {
			str = String.format("%ss %sms",sec,msec);
		}
		else  {
			str = String.format("%sms",msec);
		}
		
		// msg must hold a single %s, which receives the formatted duration.
		System.out.println(String.format(msg,str));
	}

	/**
	 * Get all supported objects to migrate from the initial object list
	 * @param ctx - user's context
	 * @param inputList - list of ids
	 * @param majorOnly - true when migrating to the major revision policies
	 * @return Map<String,Set<String>> : outputList
	 * @throws Exception
	 */
	public static Map<String,Set<String>> getVersionIdObjectsFromInputList(Context ctx, List<String> inputList,boolean majorOnly) throws Exception{
		// First reads the version id of every input id, then queries every PLMEntity sharing any
		// of those version ids, so the result can hold objects absent from the input; null or
		// empty input returns an empty map.
		Map<String,Set<String>> ObjectsToMigrate = new HashMap<>();
		_log.trace("getVersionIdObjectsFromInputList - inputList : {}",inputList);
		if(inputList == null || inputList.isEmpty())
			return ObjectsToMigrate;
		StringList envIdSelectList = new StringList();
		String versionid = "versionid";
		envIdSelectList.add(versionid);
		// get the RevId objetcs
		QueryIterator iter = QueryParams.getParams().setIds(inputList.toArray(new String[inputList.size()])).setSelectStatements(envIdSelectList).exec(ctx);
		Set<String> RevId = new HashSet<>();
		while (iter.hasNext()) {
			BusinessObjectWithSelect busWithSelect = iter.next();
			RevId.add(busWithSelect.getSelectData(versionid));
		}
		iter.close();
		iter = null;
		_log.trace("getVersionIdObjectsFromInputList - RevId : {}",Arrays.toString(RevId.toArray(new String[0])));
		if(RevId == null || RevId.size() == 0)
			return ObjectsToMigrate;
		// For version ids A and B the where clause is "versionid matchlist 'A,B' ','", matching
		// objects whose versionid is in the comma-separated list.
		String versionIdCsv = "versionid matchlist '" + String.join(",", RevId.toArray(new String[0])) + "' '" + ',' + "'";
		_log.trace("getVersionIdObjectsFromInputList - Prepare where clause: {}",versionIdCsv);
		String physicalid = "physicalid";
		String policy = "policy";
		String minorrev = "minororder";
		StringList allIdVersiontListSelect = new StringList();
		allIdVersiontListSelect.add(physicalid);
		allIdVersiontListSelect.add(policy);
		allIdVersiontListSelect.add(minorrev);
		Set<String> ObjDef = new HashSet<>();
		Set<String> ObjEvl = new HashSet<>();
		Set<String> ObjRes = new HashSet<>();
		Set<String> ObjDoc = new HashSet<>();
		_log.trace("getVersionIdObjectsFromInputList - QueryIterator...");
		// loop over obtained objects
		try (QueryIterator iter2 = QueryParams.getParams().setWhereExpression(versionIdCsv)
				.setTypePattern("PLMEntity").setNamePattern("*").setRevisionPattern("*").setSelectStatements(allIdVersiontListSelect).exec(ctx)) {
			_log.trace("getVersionIdObjectsFromInputList - QueryIterator over");
			// Problems are only flagged during the scan; the exceptions are thrown after every row
			// has been read and the iterator closed.
			boolean minorFound = false;
			boolean suppfound = false;
			while (iter2.hasNext()) {
				BusinessObjectWithSelect busWithSelect2 = iter2.next();
				String id   = busWithSelect2.getSelectData(physicalid);
				String minor = busWithSelect2.getSelectData(minorrev);
				String pol   = busWithSelect2.getSelectData(policy);
				_log.trace("getVersionIdObjectsFromInputList - physicalid / minorOrder / policy : {} / {} / {}",id,minor,pol);
				// A minor order other than "0" matters only when migrating to major; in minor mode
				// such objects are accepted.
				if (!_zero.equals(minor) && majorOnly)
					minorFound = true;
				// VPLM_PRIVATE objects raise no error, but as they are in no category set below
				// they are never migrated.
				if (!_SupportedPol.contains(pol) && ! _polPrv.equals(pol))
					suppfound = true;
				if (_SupDefPol.contains(pol)) {
					_log.trace("getVersionIdObjectsFromInputList - one Def !");
					ObjDef.add(id);
				}
				else if (_SupEvlPol.contains(pol)) {
					_log.trace("getVersionIdObjectsFromInputList - one Evl !");
					ObjEvl.add(id);
				}
				else if (_SupResPol.contains(pol)) {
					_log.trace("getVersionIdObjectsFromInputList - one Res !");
					ObjRes.add(id);
				}
				else if (_SupDocPol.contains(pol)) {
					_log.trace("getVersionIdObjectsFromInputList - one Doc !");
					ObjDoc.add(id);
				}
			}
			_log.trace("getVersionIdObjectsFromInputList - iter2.close()");
			iter2.close();
			if (minorFound) {
				throw new Exception("Error: at least one minor revised object has been found");
			}
			if (suppfound) {
				throw new Exception("Error: at least one object is governed by an unsupported policy");
			}
			_log.trace("getVersionIdObjectsFromInputList - minorFound : {}",minorFound);
			_log.trace("getVersionIdObjectsFromInputList - ObjDef.size() : {}",ObjDef.size());
			_log.trace("getVersionIdObjectsFromInputList - ObjEvl.size() : {}",ObjEvl.size());
			_log.trace("getVersionIdObjectsFromInputList - ObjRes.size() : {}",ObjRes.size());
			_log.trace("getVersionIdObjectsFromInputList - ObjDoc.size() : {}",ObjDoc.size());
			// Only non-empty categories become map entries, keyed by base policy name, so callers
			// never meet an empty id set.
			if (ObjDef.size() > 0) {
				ObjectsToMigrate.put(_polDef,ObjDef);
			}
			if (ObjEvl.size() > 0) {
				ObjectsToMigrate.put(_polEvl,ObjEvl);
			}
			if (ObjRes.size() > 0) {
				ObjectsToMigrate.put(_polRes,ObjRes);
			}
			if (ObjDoc.size() > 0) {
				ObjectsToMigrate.put(_polDoc,ObjDoc);
			}
		}
		return ObjectsToMigrate;
	}

	/**
	 * Updates the search index for every member of the set and then deletes the set; the elapsed
	 * time includes both steps.
	 */
	private void indexMigratedObj(Context ctx, String setName) throws MatrixException {
		IterSet++;
		_log.trace("indexMigratedObj - processing set {}",setName);
		Date date1 = new Date();
		MQLCommand.exec(ctx, "update searchindex set $1",new String[]{setName});
		setupSet(ctx, setName, 0);
		Date date2 = new Date();
		long elapsed = date2.getTime() - date1.getTime();
		dislayElapsTime(" - "+Integer.toString(IterSet)+" - Indexing migrated objects from set "+setName+" done in %s",elapsed);
	}

	private boolean existRunningProcess(Context ctx) throws MatrixException {
		_log.trace("existRunningProcess - processing");
		// Check if "VPLMDataMigration" "BaselineMinMajPLMReferenceMigration" "---" is already present
		List<BusinessObjectWithSelect> objList = (List<BusinessObjectWithSelect>) MQLExecWithBindParams.getParams().setCmd("temp query bus $1 $2 $3")
	        	.setArgs(StringList.create(new String[]{"VPLMDataMigration","BaselineMinMajPLMReferenceMigration","---"})).setSelects(new String[]{"name"}).execList(ctx);
		if (objList.size()>0) {
			return true;
		} else {
			return false;
		}
	}

	private void setRunningProcess(Context ctx) throws MatrixException {
		_log.trace("setRunningProcess - processing");
		// Check if "VPLMDataMigration" "BaselineMinMajPLMReferenceMigration" "---" is already present
		List<BusinessObjectWithSelect> objList = (List<BusinessObjectWithSelect>) MQLExecWithBindParams.getParams().setCmd("temp query bus $1 $2 $3")
        	.setArgs(StringList.create(new String[]{"VPLMDataMigration","BaselineMinMajPLMReferenceMigration","---"})).setSelects(new String[]{"name"}).execList(ctx);
		// Created only when absent, so calling this twice leaves a single marker.
		if (objList.size()==0) {
			MQLCommand.exec(ctx, "add bus $1 $2 $3 policy $4 vault $5", new String[] {"VPLMDataMigration","BaselineMinMajPLMReferenceMigration","---",
					"VPLMDataMigration_Policy","vplm"});
		}
	}

	private void unsetRunningProcess(Context ctx) throws MatrixException {
		_log.trace("unsetRunningProcess - processing");
		// Check if "VPLMDataMigration" "BaselineMinMajPLMReferenceMigration" "---" is already present
		List<BusinessObjectWithSelect> objList = (List<BusinessObjectWithSelect>) MQLExecWithBindParams.getParams().setCmd("temp query bus $1 $2 $3")
        	.setArgs(StringList.create(new String[]{"VPLMDataMigration","BaselineMinMajPLMReferenceMigration","---"})).setSelects(new String[]{"name"}).execList(ctx);
		// Deletes the marker only when present, so a run that never created it, or already removed
		// it, raises no error here.
		if (objList.size()>0) {
			MQLCommand.exec(ctx, "delete bus $1 $2 $3",new String[] {"VPLMDataMigration","BaselineMinMajPLMReferenceMigration","---"});
		}
	}

	/**
	 * Makes the base policy and its _MajorRev variant list the same formats, adding to each the
	 * formats only the other has; with base formats {generic, A} and major {generic}, A is added
	 * to the major policy.
	 */
	private void checkPolFmt(Context ctx, String polname) throws MatrixException {
		_log.trace("checkPolFmt - processing");
		MQLCommand mql = new MQLCommand();
		mql.executeCommand(ctx, "print policy $1 select $2 dump",new String[] { polname,"format"});
		// A policy with no format dumps an empty result, which splits into a single empty string
		// that PushFmt skips.
		String[] fmtpol = mql.getResult().trim().split(",");		
		HashSet hsetpol = new HashSet<String>(Arrays.asList(fmtpol));
		mql.executeCommand(ctx, "print policy $1 select $2 dump",new String[] { polname+_majPol,"format"});
		String[] fmtpolmaj = mql.getResult().trim().split(",");		
		HashSet hsetpolmaj = new HashSet<String>(Arrays.asList(fmtpolmaj));
		// align formats of minor and major policies on each other
		PushFmt(ctx,polname,hsetpol,fmtpolmaj);
		PushFmt(ctx,polname+_majPol,hsetpolmaj,fmtpol);
	}
	
	/**
	 * Adds to polname every non-empty format from fmtpolmaj that hsetpol lacks; formats already
	 * present are left untouched, so a second call adds nothing.
	 */
	private void PushFmt(Context ctx, String polname, HashSet hsetpol, String[] fmtpolmaj) throws MatrixException {
		_log.trace("PushFmt - processing");
		// check missing formats
		for (int i=0 ; i<fmtpolmaj.length ; i++) {
			if (!_empty.equals(fmtpolmaj[i])) {
				if (!hsetpol.contains(fmtpolmaj[i])) {
					MQLCommand.exec(ctx, "mod policy $1 add format $2",new String[] { polname,fmtpolmaj[i]});
				}
			}
		}
	}
}
