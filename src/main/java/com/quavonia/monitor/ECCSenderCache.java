/*
 * Queues outgoing ECC messages as files under each monitor directory and delivers them to the
 * primary instance in timed send cycles. Each monitor gets one DirectoryCache per priority folder,
 * plus output and output_s. sendFiles pulls batches from these caches, filters out files that must
 * wait, drops files the instance already holds, and inserts the rest as records. Sent files are
 * deleted. Failed files gain an attempt count and are retried only when a resend window opens,
 * which events can force. Files still failing at the end of a cycle count toward a byte cap, and
 * the largest are deleted once the cap is reached.
 */
package com.quavonia.monitor;

import com.glide.communications.RemoteGlideRecord;
import com.glide.util.FileUtil;
import com.glide.util.IGlideRecord;
import com.glide.util.Log;
import com.glide.util.MathUtil;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.ECCMessage;
import com.glideapp.ecc.ECCPriority;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.CacheFileDeletedEvent;
import com.quavonia.mid.events.ClearSenderCacheEvent;
import com.quavonia.mid.events.CommunicationsRestoredEvent;
import com.quavonia.mid.events.GenericCounterMetricEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MessageResponseDeliveredEvent;
import com.quavonia.mid.events.SenderQueueOverLimitEvent;
import com.quavonia.mid.events.SenderQueueStartupEvent;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.Instances;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

public class ECCSenderCache implements IMIDServerEventListener
{
	private static final Logger fLogger = LoggerFactory.getLogger(ECCSenderCache.class);

	protected static final long MEM_MULTIPLE = 3L;							//// determine if enough free memory for a send by checking if MEM_MULTIPLE * filelength memory is available
	/**
	 * Evaluates to 90,000 ms (60 s plus 30 s). checkResendTime opens a retry window only after
	 * more than this has passed since the last window opened.
	 */
	protected static final long RESEND_INTERVAL_MS = 1000L * 60L * 1 + 30000L;
	
	/**
	 * DOTALL lets the match span line breaks, and the greedy .* runs from the first <payload> to
	 * the last </payload>, so one match covers the whole payload body.
	 */
	private final Pattern PAT_PAYLOAD_SUB = Pattern.compile("<payload>.*</payload>", Pattern.MULTILINE | Pattern.DOTALL);
	private static final String OVERSIZE_OUTPUT_DIRECTORY = "output_oversize";

	private final int NEW_DIR_CHECK_INTERVAL_SECS = 90;
	private final int SEND_CYCLE_DURATION_SECS = 30;
	/**
	 * These caps limit how many files each DirectoryCache hands out per call. They are read from
	 * config once, when the object is built, so a later config change does not reach an existing
	 * instance.
	 */
	private final int DEFAULT_BATCH_SIZE = Config.get().getIntProperty(MIDConfigParameter.PRIORITY_DEFAULT_BATCH_SIZE, 10);
	private final int PRIORITY_INTERACTIVE_BATCH_SIZE = Config.get().getIntProperty(MIDConfigParameter.PRIORITY_INTERACTIVE_BATCH_SIZE, 1000);
	private final int PRIORITY_EXPEDITED_BATCH_SIZE = Config.get().getIntProperty(MIDConfigParameter.PRIORITY_EXPEDITED_BATCH_SIZE, 50);
	
	/**
	 * True during a cycle in which files with earlier attempts may be retried; checkResendTime
	 * sets it at the start of each sendFiles.
	 */
	protected boolean fResend;
	/**
	 * Zero makes the next checkResendTime open a resend window, since any current time exceeds the
	 * interval.
	 */
	protected long fLastResendMS;
	/**
	 * Set only at the end of a constructor, so isReady reports false until setup has finished.
	 */
	protected boolean fReady;
	/**
	 * Byte limit on the total size of the files still failing at the end of a cycle; see
	 * checkQueueSize.
	 */
	protected long fMaxQueueSize;
	
	/**
	 * Zero forces the first sendFiles to rescan for monitor directories.
	 */
	private long fTimeForNextNewDirCheck = 0L;

	/**
	 * Holds the files that failed in the current sendFiles cycle and is cleared at its start. It
	 * lets later rounds skip those files and gives checkQueueSize the backlog to measure.
	 */
	private final List<ECCSenderQueueFile> fFailedFiles = new ArrayList<ECCSenderQueueFile>();
	private List<DirectoryCache> fOutputDirList = new ArrayList<DirectoryCache>();
	/**
	 * Monitor directories that already have caches, so refreshOutputDirList never adds duplicates.
	 * Directories later removed from disk stay here and in fOutputDirList.
	 */
	private Set<File> fValidMonitorDirs = new HashSet<File>();

//**********************************************************************************************************************
	protected ECCSenderCache() {
	}
//**********************************************************************************************************************
	public ECCSenderCache(long maxQueueSize)
	{
		// The caches must exist before getAllCacheFiles runs, since that method lists only
		// directories already in fOutputDirList.
		refreshOutputDirList();
		Events.registerListener(this);
		fMaxQueueSize = maxQueueSize;
		List files = getQueueFiles(getAllCacheFiles(), false);
		// Reports every queue file already on disk, including files with earlier attempts, because
		// nothing is filtered out here.
		Events.fire(new SenderQueueStartupEvent(files));
		fReady = true;
	}
//**********************************************************************************************************************
	private void refreshOutputDirList()
	{
		// Only newly seen writable monitor directories get caches. Each gets one per ECCPriority
		// named output_<rank>, then output and output_s with the default batch size.
		for (File monitor : getValidMonitorDirs())
			if (fValidMonitorDirs.contains(monitor) == false)
			{
				for (ECCPriority priority : ECCPriority.values())
				{
					int max;
					switch (priority)
					{
						case INTERACTIVE:
							max = PRIORITY_INTERACTIVE_BATCH_SIZE;
							break;
						case EXPEDITED:
							max = PRIORITY_EXPEDITED_BATCH_SIZE;
							break;
						default:
							max = DEFAULT_BATCH_SIZE;
							break;
					}
					createDirectoryCache(monitor, getOutputDirName(priority), max);
				}
				createDirectoryCache(monitor, "output", DEFAULT_BATCH_SIZE);
				createDirectoryCache(monitor, "output_s", DEFAULT_BATCH_SIZE);
				fValidMonitorDirs.add(monitor);
			}
	}
/*********************************************************************************************************************/
	public String getOutputDirName(ECCPriority priority)
	{
		return "output_" + priority.getRank();
	}
//**********************************************************************************************************************
	private void createDirectoryCache(File monitor, String leafDirName, int maxEntries)
	{
		// The directory need not exist yet; getAllCacheFiles skips it while listFiles returns
		// null.
		File monitorOutput = new File(monitor, leafDirName);
		fOutputDirList.add(new DirectoryCache(monitorOutput, maxEntries));
		fLogger.debug("Added to mem cache: %s", monitorOutput);
	}
//**********************************************************************************************************************
	public void cleanJunkFromCache()
	{
		// remove any files that are not ECCSenderQueueFiles
		List outputFiles = getAllCacheFiles();
		// Every file in every cache directory is wrapped and deleted unless isQueueFile accepts
		// it.
		Iterator it = outputFiles.iterator();
		while (it.hasNext())
		{
			ECCSenderQueueFile outputFile = new ECCSenderQueueFile((File) it.next());
			if (outputFile.isQueueFile())
				continue;

			deleteFile(outputFile);
		}
	}
//**********************************************************************************************************************
	public void sendFiles()
	{
		// A cycle runs for about 30 seconds. Each round takes one batch from every cache, so with
		// the defaults an INTERACTIVE folder can yield up to 1000 files per round while output
		// yields 10.
		long now = System.currentTimeMillis();
		long timeLimit = now + ((long) SEND_CYCLE_DURATION_SECS) * 1000L;	// Send for roughly SEND_CYCLE_DURATION_SECS
		if (fTimeForNextNewDirCheck < now)	// Every NEW_DIR_CHECK_INTERVAL_SECS seconds
		{
			// Rescans at most every 90 seconds so that monitor directories created after startup
			// also get caches.
			fTimeForNextNewDirCheck = now + 1000L * NEW_DIR_CHECK_INTERVAL_SECS;
			refreshOutputDirList();
		}

		// Failure tracking is per cycle. Clearing it first lets a file that failed last cycle be
		// tried again once fResend allows.
		fFailedFiles.clear();
		// Decides once per cycle whether retries are allowed; the same answer holds for every
		// round of the loop below.
		checkResendTime();

		while (timeLimit >= System.currentTimeMillis())
		{
			// If we have a signal to quit, for example when we are being stopped
			// then break out
			boolean interrupted = Thread.currentThread().isInterrupted();
			if (interrupted) {
				fLogger.info("ECCSenderCache is interrupted: Stop sending files");
				break;
			}

			List<File> rawFiles = new ArrayList<File>();
			
			for (DirectoryCache cache : fOutputDirList)
				rawFiles.addAll(cache.getFiles());
			
			// Files with attempts pass only when fResend is set and they are not in fFailedFiles,
			// so a file that fails once is not retried again within the same cycle.
			List<ECCSenderQueueFile> cacheFiles = getQueueFiles(rawFiles, true);	// remove files that have already failed from the list
			
			// An empty round ends the cycle early. A cache that returned nothing rereads its
			// directory on its next call.
			if (cacheFiles.size() == 0)
				break;
			
			// Runs before sending, so a retried file that the instance already recorded is deleted
			// instead of being inserted twice.
			purgeAlreadySentFiles(cacheFiles);
			Iterator<ECCSenderQueueFile> it = cacheFiles.iterator();
			while (it.hasNext())
			{
				ECCSenderQueueFile sqf = it.next();
				fLogger.debug("** sending file %s", sqf.getFile());	
				if (sendFile(sqf) == false)
				{
					fLogger.debug("** sending file FAILED!!! %s", sqf.getFile());	
					// Recorded so that later rounds skip this file and checkQueueSize counts it at
					// the end of the cycle.
					fFailedFiles.add(sqf);
				}
				else
					it.remove();	// remove sent files from the list
			}
		}
		// Only files that failed in this cycle count toward the limit; files never reached are not
		// measured.
		checkQueueSize(fFailedFiles);
	}
//**********************************************************************************************************************
	private void clearCache()
	{
		// Deletes only queue files, the opposite of cleanJunkFromCache. The DirectoryCache lists
		// keep the deleted names until their next refresh from disk.
		List<ECCSenderQueueFile> sqfFiles = getQueueFiles(getAllCacheFiles(), false);
		for (ECCSenderQueueFile sqfFile : sqfFiles)
			deleteFile(sqfFile);
	}
//**********************************************************************************************************************
	protected boolean sendFile(ECCSenderQueueFile sqf)
	{
		// Refuses non-queue files and, outside a resend window, any file with earlier attempts.
		// Both return false, which sendFiles records as a failure.
		int attemptCount = sqf.getAttemptCount();
		if (sqf.isQueueFile() == false || (attemptCount > 0 && !fResend))
			return false;
		
		if (attemptCount > 0)
			fLogger.debug("** sendFile enter: Attempt Count: %d for %s", attemptCount, sqf.getFile());
		// readFile returns null when memory is short or the read fails. The file is left untouched
		// and its attempt count is not raised.
		String payload = readFile(sqf);
		if (payload == null)
			return false;
		boolean overSized = false;
		// Length is counted in characters against mid.eccq.max_payload_size, default 20000000. For
		// example, a 25000000-character payload is copied to output_oversize, its body is replaced
		// by an error element, and the error is logged on the instance.
		if (payload.length() > getMaxEccqPayloadLimit())
		{
			String toDir = FileSystem.get().getMonitorDir("ECCSender") + File.separator + OVERSIZE_OUTPUT_DIRECTORY;
			String errorMsg = "Payload size of " +  payload.length() + " bytes exceeded maximum of " + getMaxEccqPayloadLimit() + " bytes." +
					"\nContents of the original payload were moved to " + toDir + File.separator + sqf.getFile().getName() + " on the MID server." +
					"\nMaximum payload size can be set with mid config parameter: mid.eccq.max_payload_size";
			payload = processLargePayload(payload, errorMsg);
			sqf.copyMessageToDirectory(toDir);
			Instances.get().getPrimaryInstance().logRemoteError(errorMsg);
			overSized = true;
		}
		fLogger.info("Sending " + sqf.getFile().getName());
		if (attemptCount > 0)
			Events.fire(new GenericCounterMetricEvent("sender.retried")); 			
		boolean messageSent;
		if (overSized)
			messageSent = sendMessage(payload, sqf);
		else
		{
			// The in-memory copy is dropped before sendQueueFile reads the file again, so the
			// string can be collected while the file is parsed.
			payload = null;
			messageSent = sendQueueFile(sqf);
		}
		if (messageSent == true)
		{
			// On success the delivered event fires and the file is removed. On failure the attempt
			// count rises instead, so the file waits for the next resend window.
			markResponseDelivered(sqf);
			deleteFile(sqf);
			Events.fire(new GenericCounterMetricEvent("sender.dequeued"));
			return true;
		}
		incrementAttemptCount(sqf);
		fLogger.debug("** sendFile exit: Attempt Count: %d for %s", sqf.getAttemptCount(), sqf.getFile());
		Events.fire(new GenericCounterMetricEvent("sender.dequeue_failed"));
		return false;
	}
//**********************************************************************************************************************
	protected boolean sendMessage(String contents, ECCSenderQueueFile sqf)
	{
		// Parses the edited XML into a message for the file's table, then inserts it through the
		// shared sendMessage.
		ECCMessage msg = ECCMessage.fromXML(Instances.get().getFactory(), sqf.getTableName(), contents);
		return sendMessage(msg, sqf);
	}
//**********************************************************************************************************************
	private boolean sendQueueFile(ECCSenderQueueFile sqf)
	{
		// Only a RemoteGlideRecord can be filled from the parsed file; any other record type
		// leaves the file queued and counts as a failure.
		IGlideRecord gr = Instances.get().getFactory().newGlideRecord(sqf.getTableName());

		if (!(gr instanceof RemoteGlideRecord)) {
			fLogger.error("Expected RemoteGlideRecord but got " + gr.getClass().getSimpleName() + " instead: file remains enqueued");
			return false;
		}

		// If this can fail with certain payloads it needs to be catched because the current thread should not stop running
		RemoteGlideRecord rgr = (RemoteGlideRecord) gr;
		File xmlFile = sqf.getFile();
		try {
			// SAX parsing into a map is tried first. On any exception the whole file is parsed
			// again as a DOM document.
			Map<String, String> result = SimpleSaxParser.parseAsMap(xmlFile, 1);
			rgr.fromMap(result);
		} catch (Exception ex) {
			fLogger.warn("Error processing payload using SAX parser: %s; reverting to using DOM parser", ex.getMessage());
			Document doc = null;
			try (InputStream is = new FileInputStream(xmlFile)) {
				doc = XMLUtil.parse(is);
			} catch (Exception e) {
				Log.error("Cannot parse XML file " + xmlFile.getPath(), e);
				return false;
			}
			rgr.fromXMLDocument(doc);
			doc = null;
			// Garbage collection is requested only for files longer than 20971520 bytes, after the
			// DOM reference has been cleared.
			if (xmlFile.length() > 20971520L)
				System.gc(); // somehow re-invite garbage collect for heavyweight XML parsing
		}

		// A non-empty sys_id from insert is the only sign of success.
		String sys_id = rgr.insert();
		if (StringUtil.notNil(sys_id))
		{
			fLogger.debug("Sent ecc_queue sys_id=%s", sys_id);
			return true;
		}
		fLogger.info("Attempt to send %s failed: file remains enqueued for later sending", sqf.getFile().getName());
		return false;
	}
//**********************************************************************************************************************
	protected boolean sendMessage(ECCMessage msg, ECCSenderQueueFile sqf)
	{
		String sys_id = msg.insert();
		if (StringUtil.notNil(sys_id))
		{
			fLogger.debug("Sent ecc_queue sys_id=" + sys_id);
			return true;
		}
		fLogger.info("Attempt to send " + sqf.getFile().getName() + " failed: file remains enqueued for later sending");
		return false;
	}
//**********************************************************************************************************************
	private void purgeAlreadySentFiles(List files)
	{
		// Runs only in resend windows, because it checks only files with earlier attempts, and
		// those are skipped outside a window anyway.
		if (!fResend)
			return;
	
		Map map = new HashMap();		// responseto -> ECCSenderQueueFile
		String sysIDs = getFilesToCheck(files, map);
		if (map.size() == 0)
			return;
	
		// One query covers all candidates; for example, two attempted files give response_toINa,b.
		// Each returned record's response_to selects the local file to drop.
		String query = "response_toIN" + sysIDs;
		ECCMessage msg = new ECCMessage(Instances.get().getFactory());
		msg.addQueryString(query);
		msg.query();
	
		while (msg.next() == true)
		{
			String rt = msg.getResponseTo();
			ECCSenderQueueFile sqf = (ECCSenderQueueFile) map.get(rt);
			if (sqf == null)
				continue;
	
			fLogger.info("Purging " + sqf.getFile().getName() + " because it was already delivered to the instance.");
			// Removing the file from the caller's list keeps sendFiles from sending it in this
			// round.
			files.remove(sqf);
			markResponseDelivered(sqf);	// delete on instance
			deleteFile(sqf);			// delete locally
		}
	}
//**********************************************************************************************************************
	private String getFilesToCheck(List files, Map map)
	{
		// Collects only attempted ecc_queue files and fills the map as a side effect, keyed by
		// response_to. If two files share one value, both appear in the string but only the last
		// stays in the map.
		StringBuilder sb = new StringBuilder();
	
		for (int i = 0; i < files.size(); i++)
		{
			ECCSenderQueueFile sqf = (ECCSenderQueueFile) files.get(i);
			if (sqf.isQueueFile() == false || "ecc_queue".equals(sqf.getTableName()) == false)
				continue;
	
			if (sqf.getAttemptCount() == 0)
				continue; // this one has yet to be attempted, so we can't have already sent it
	
			if (sb.length() > 0)
				sb.append(",");
	
			sb.append(sqf.getResponseTo());
			map.put(sqf.getResponseTo(), sqf);
		}
	
		return sb.toString();
	}
//**********************************************************************************************************************
	private void checkQueueSize(List files)
	{
		// Sizes are summed in bytes from disk. For example, failed files of 60, 30 and 20 against
		// a limit of 100 total 110, so the 60 is deleted, 50 remains and the loop stops.
		long currentQueueSize = 0;
		Iterator it = files.iterator();
		while (it.hasNext())
		{
			ECCSenderQueueFile sqf = (ECCSenderQueueFile) it.next();
			currentQueueSize += sqf.getFile().length();
		}

		if (currentQueueSize > 0)
			fLogger.debug("Queue size: %d, limit: %d", currentQueueSize, fMaxQueueSize);

		// A total exactly equal to the limit still triggers deletion.
		if (currentQueueSize < fMaxQueueSize)
			return;
	
	
		// Fired once per over-limit cycle, before any file is deleted.
		Events.fire(new SenderQueueOverLimitEvent());
		Collections.sort(files, new DescFileSizeComparator());	// sort so the biggest files will be at top of list
		while (currentQueueSize >= fMaxQueueSize)
		{
			ECCSenderQueueFile sqf = (ECCSenderQueueFile) files.remove(0);
			fLogger.debug("Deleting to reduce queue: %s", sqf.getFile().getName());
			currentQueueSize -= sqf.getFile().length();
			// Each deletion announces the file's response_to, so listeners can account for the
			// dropped message.
			Events.fire(new CacheFileDeletedEvent(sqf.getResponseTo()));
			deleteFile(sqf);
		}
	}
//**********************************************************************************************************************
	private static class DescFileSizeComparator implements Comparator
	{
		public int compare(Object arg0, Object arg1)
		{
			long size0 = ((ECCSenderQueueFile) arg0).getFile().length();
			long size1 = ((ECCSenderQueueFile) arg1).getFile().length();
			
			return MathUtil.compSignum(size1, size0);
		}
	}
//**********************************************************************************************************************
	private String processLargePayload(String payload, String content) 
	{
		// Builds a replacement payload whose only child is an error element holding the message,
		// then swaps it in for the matched payload span.
		StringBuilder sb = new StringBuilder();
		sb.append("<payload>");
		sb.append("<error>");
		sb.append(content);
		sb.append("</error>");
		sb.append("</payload>");
		payload = StringUtil.regexTransform(payload, PAT_PAYLOAD_SUB, sb.toString());

		return payload;
	}	
//**********************************************************************************************************************
	protected String readFile(ECCSenderQueueFile sqf)
	{
		File file = sqf.getFile();
	
		// Needs three times the file length in free memory; for example, a 10 MB file is deferred
		// unless 30 MB is available.
		long freeMem = getFreeMemory();
		if (freeMem < (MEM_MULTIPLE * file.length()))
		{
			fLogger.warn("Deferring sending file " + file.getName() + " - insufficient free memory (file length: " + file.length() + ". free memory: " + freeMem);
			return null;
		}
	
		try
		{
			return FileUtil.readFile(file);
		}
		catch (IOException e)
		{
			// Read errors are swallowed and reported as null, the same as a memory deferral.
			return null;
		}
	}
//**********************************************************************************************************************
	protected void markResponseDelivered(ECCSenderQueueFile sqf)
	{
		// A non-queue file carries no response_to to report, so nothing is fired.
		if (sqf.isQueueFile() == false)
			return;
	
		Events.fire(new MessageResponseDeliveredEvent(sqf.getResponseTo()));
	}
//**********************************************************************************************************************
	protected long getFreeMemory()
	{
		// Counts the memory the JVM can still obtain, both unallocated heap and free space in the
		// allocated part. For example, max 1024 MB, total 512 MB and free 100 MB give 612 MB.
		return Runtime.getRuntime().maxMemory() + Runtime.getRuntime().freeMemory() - Runtime.getRuntime().totalMemory();
	}
//**********************************************************************************************************************
	private int getMaxEccqPayloadLimit() {

		// Read from config on every call, so a changed limit applies to the next file.
		return Config.get().getIntProperty(MIDConfigParameter.MAX_ECCQ_PAYLOAD_SIZE, 20000000);
	}
//**********************************************************************************************************************
	protected List<ECCSenderQueueFile> getQueueFiles(List<File> rawFiles, boolean skipFailedFiles)
	{
		// Wraps each raw file and drops non-queue files. With skipFailedFiles set, files with
		// attempts are kept only inside a resend window and only if they have not failed this
		// cycle.
		List result = new ArrayList();
		for (File file : rawFiles)
		{
			ECCSenderQueueFile sqf = new ECCSenderQueueFile(file);
			if (sqf.isQueueFile() == false)
				continue;
			// skip files that failed in this cycle, and previously attempted files unless it is time to resend
			if (skipFailedFiles && (hasFileBeenFailed(file) || (sqf.getAttemptCount() > 0 && fResend == false)))
				continue;

			result.add(sqf);
		}
		return result;
	}
//**********************************************************************************************************************
	private boolean hasFileBeenFailed(File file)
	{
		// Matched by File equality in a linear scan over this cycle's failures.
		for (ECCSenderQueueFile sqfFailed : fFailedFiles)
			if (sqfFailed.getFile().equals(file) == true)
				return true;		
		return false;
	}
//**********************************************************************************************************************
	protected void checkResendTime()
	{
		// For example, a last resend at 0 and now at 100000 give a delta over 90000, so fResend
		// becomes true and the window restarts from now.
		long now = System.currentTimeMillis();
		long delta = now - fLastResendMS;
		fResend = delta > RESEND_INTERVAL_MS;
		if (fResend)
			fLastResendMS = now;
	}
//**********************************************************************************************************************
	public void onMIDServerEvent(AMIDServerEvent event)
	{
		// CommunicationsRestoredEvent zeroes the timestamp, so the next cycle retries failed files
		// immediately. ClearSenderCacheEvent deletes every queue file.
		if (event instanceof CommunicationsRestoredEvent)
			fLastResendMS = 0L;	// ensure resend done immediately
		else if (event instanceof ClearSenderCacheEvent)
			clearCache();
	}
//**********************************************************************************************************************
	protected boolean isValidWritableDir(File dir)
	{
		return isValidDir(dir) && dir.canWrite();
	}
//**********************************************************************************************************************
	protected boolean isValidDir(File dir)
	{
		return (dir.exists() && dir.canRead() && dir.isDirectory());
	}
//**********************************************************************************************************************
	public boolean isReady()
	{
		return fReady;
	}
//**********************************************************************************************************************
	protected synchronized File createTempFile(String prefix, File dir)
	{
		File result = null;
		try
		{
			result = File.createTempFile(prefix + ".", ".tmp", dir);
		}
		catch (IOException e)
		{
			fLogger.error("Failed to create temp file", e);
		}
		return result;
	}
//**********************************************************************************************************************
	protected synchronized void renameFile(File tmp, File newFile)
	{
		// A failed rename is only logged, and the temp file stays under its old name.
		if (tmp.renameTo(newFile))
			return;
	
		fLogger.error("Failed to rename ECC enqueued item from " + tmp.getName() + " to " + newFile.getName());
	}
//**********************************************************************************************************************
	protected synchronized List getFilesSorted(File directory)
	{
		// output_s keeps file-name order, and every other directory is ordered by modification
		// date, oldest first. A FileNotFoundException yields an empty list.
		List result = null;
		try
		{
			// output_s is sorted by file name, all other directories by last modified date
			if ("output_s".equals(directory.getName()))
				result = FileUtil.getFilesSortedByFilenameAsc(directory);
			else
				result = FileUtil.getFilesSortedByDateAsc(directory);
		}
		catch (FileNotFoundException e)
		{
			result = new ArrayList();
		}
		return result;
	}
//**********************************************************************************************************************
	private synchronized List<File> getAllCacheFiles()
	{
		// Lists directories directly, bypassing DirectoryCache batching, so every entry is
		// returned, non-queue files included. Directories for which listFiles returns null are
		// skipped.
		List<File> returnFiles = new ArrayList<File>();
		
		for (DirectoryCache cache : fOutputDirList)
		{
			File dir = cache.getDirectory();
			File[] files = dir.listFiles();
			if (files != null)
				returnFiles.addAll(Arrays.asList(files));
		}
		return returnFiles;
	}
//**********************************************************************************************************************
	protected synchronized boolean deleteFile(ECCSenderQueueFile file)
	{
		return deleteFile(file.getFile());
	}
//**********************************************************************************************************************
	protected synchronized boolean deleteFile(File file)
	{
		// Returns false without throwing when the file cannot be deleted, and callers here ignore
		// the result.
		return file.delete();
	}
//**********************************************************************************************************************
	protected synchronized void incrementAttemptCount(ECCSenderQueueFile sqf)
	{
		// Synchronized like the other file operations; ECCSenderQueueFile keeps the count itself.
		sqf.incAttemptCount();
	}
//**********************************************************************************************************************
	private synchronized List<File> getValidMonitorDirs()
	{
		List<File> returnFiles = new ArrayList<File>();
		// Entries that are not readable, writable directories are skipped, and a null listing
		// gives an empty list.
		File monitorsDir = FileSystem.get().getMonitorsDir();
		File[] monitors = monitorsDir.listFiles();
		if (monitors != null)
			for (File monitor : monitors)
				if (isValidWritableDir(monitor))	// ignore if it is a directory and it is invalid in some way
					returnFiles.add(monitor);

		return returnFiles;
	}
//**********************************************************************************************************************
	class DirectoryCache
	{
		private final File fDir;
		private final int fMaxReturnedEntries;
		
		private final List<File> fFiles = new ArrayList<File>();
		
//**********************************************************************************************************************
		public DirectoryCache(File dir, int maxReturnedEntries)
		{
			fDir = dir;
			fMaxReturnedEntries = maxReturnedEntries;
		}
//**********************************************************************************************************************
		public File getDirectory()
		{
			return fDir;
		}
//**********************************************************************************************************************
		public List<File> getFiles()
		{
			// For example, with max 10 and 25 files on disk, the first call reads 25 and returns
			// 10, and the second returns 10 and leaves 5. The third sees 5 < 10 and rereads the
			// disk, picking up new files and any earlier ones not yet deleted.
			if (fFiles.size() < fMaxReturnedEntries)	// At this point, this just means we ran out of files in the cache
			{
				int initialSize = fFiles.size();
				fFiles.clear();
				fFiles.addAll(ECCSenderCache.this.getFilesSorted(fDir));
				if (fFiles.size() > 0)
					fLogger.debug("** MemDir: REFRESH from disk. Had %d files in mem cache, now have %d  %s", initialSize, fFiles.size(), fDir);	
			}
		
			int fileCount = Math.min(fMaxReturnedEntries, fFiles.size());
			List<File> returnList = new ArrayList<File>();
			if (fileCount > 0)
			{
				List<File> subList = fFiles.subList(0, fileCount);	// Remove the returned files from fFiles, a later refresh from disk restores unsent ones
				returnList.addAll(subList);
				subList.clear();
				fLogger.debug("** MemDir: got %d from mem cache %s",  fileCount, fDir);	
			}
			return returnList;
		}
	}
}
