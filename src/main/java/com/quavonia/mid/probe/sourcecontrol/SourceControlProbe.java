package com.quavonia.mid.probe.sourcecontrol;

import com.glide.sourcecontrol.SourceControlException;
import com.glide.util.StringUtil;
import com.glide.util.SystemUtil;
import com.glide.util.XMLUtil;
import com.quavonia.mid.creds.provider.MIDCredentialsConfigProvider;
import com.quavonia.mid.pipeline.streaming.AttachmentSinkImpl;
import com.quavonia.mid.pipeline.streaming.AttachmentSourceImpl;
import com.quavonia.mid.pipeline.streaming.FileSourceImpl;
import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.sourcecontrol.TrackerUtil;
import com.quavonia.mid.sourcecontrol.git.GitRepository;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationComponentException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.EncryptionException;
import com.draritra.commons.ParameterEncrypter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.pipeline.streaming.FileSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.w3c.dom.Document;

/**
 * Abstract implementation for source control probes. This class offers the
 * common methods needed for all source control implementation.
 * 
 * <b>Note<b>: that there is a relationship between this class and the base java
 * class {@link SourceControlException}. This class will try to create the source
 * control exception specific error code if one is set.
 * 
 * See {@link com.glide.sourcecontrol.ISourceControlConstants.ErrorCode} for all the possible error codes.
 * 
 */
public abstract class SourceControlProbe extends AProbe {

	/**
	 * Pattern for request_exp_time: 24-hour clock, no zone. hasRequestExpired reads the value as
	 * UTC.
	 */
	public static String INTERNAL_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
	private static final Logger fLogger = LoggerFactory.getLogger(SourceControlProbe.class);

	private String fTrackerId;

	public SourceControlProbe(Map<String, String> parameters) {
		super(parameters);
		// The tracker id is read once here and cached. getTrackerId() does not read the payload
		// again.
		fTrackerId = getTrackerIdFromPayload();
	}

	/**
	 * Saves the incoming attachment to the incoming bundle file
	 * @param incomingBundle the git incoming bundle
	 * @throws SourceControlException
	 */
	public void saveBundleFromAttachment(File incomingBundle) throws SourceControlException {
		Map<String, String> sourceParams = new HashMap<String, String>();
		sourceParams.put("attachment_sys_id", getAttachmentSysId());
		AttachmentSourceImpl source = new AttachmentSourceImpl();
		InputStream inputStream = null;
		try {
			source.setParameters(sourceParams);
			inputStream = source.getDataStream();
			// An existing incoming bundle file is overwritten. Any failure is rethrown as
			// SourceControlException carrying only the message.
			Files.copy(inputStream, incomingBundle.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			fLogger.error(e.getMessage(), e);
			throw new SourceControlException(e.getMessage());
		} finally {
			// closeQuietly also accepts a null stream, which happens when getDataStream was never
			// reached.
			IOUtils.closeQuietly(inputStream);
		}

	}
    
    /**
     * Loads the credential
     * @return
     */
	public Credential loadCredential() {
		fLogger.info("Loading credentials in MID");
		MIDCredentialsConfigProvider midScp = new MIDCredentialsConfigProvider();
		ICredentialsProvider scp = midScp.getCredentialsProvider();
		Credential credential = scp.getCredentialByID(getRepoCredentialId());
		// A missing credential becomes an empty one, so callers never get null back.
		if (credential == null) {
			credential = new Credential(new HashMap<String, String>());
		}
		return credential;
	}

	/**
	 * Save the bundle as an attachment in the SN instance
	 * 
	 * @param bundleFileName
	 *            The file path for the bundle to save
	 * @throws SourceControlException
	 */
	public void saveBundleToAttachment(String bundleFileName) throws SourceControlException {
		fLogger.info("Attempting to save bundle to attachment ");

		// sink to attachment
		Map<String, String> sinkParams = new HashMap<String, String>();
		// The bundle is always attached to ecc_agent_attachment as incoming.bundle. The same map
		// configures both the file source and the attachment sink.
		sinkParams.put("attachment.table_name", "ecc_agent_attachment");
		sinkParams.put("attachment.table_sys_id", getAgentAttachmentSysId());
		sinkParams.put("attachment.file_name", "incoming.bundle");
		sinkParams.put("attachment.content_type", "application/zip");
		sinkParams.put("path", bundleFileName);
		try {
			// create the source
			FileSource source = new FileSourceImpl();
			source.setParameters(sinkParams);
			// create the sink
			AttachmentSinkImpl sink = new AttachmentSinkImpl();
			sink.setParameters(sinkParams);
			// set the input stream port with the source
			sink.setSourceStream(source.getDataStream());
			// call sink execute
			sink.execute();
		}  catch (AutomationAuthenticationException | AutomationIOException | AutomationComponentException e) {
			fLogger.error(ExceptionUtils.getStackTrace(e));
			throw new SourceControlException(e);
		}
	}

    protected void cleanUp()  {
		// Under windows, JGit may not remove properly temporary files (that are
    	// marked for deletion on close) since a file may still be opened by the
    	// git command.
    	// So we disable the ‘use mmap’ option (use by Java to optimize file access)
    	// so that the git pack file is not opened.
        try {
			// install() replaces JGit's process-wide cache configuration, so it affects every
			// repository opened afterwards, not just this one.
			if (SystemUtil.isWindows()) {
				fLogger.info("Installing windows config parameters");
				WindowCacheConfig config = new WindowCacheConfig();
				config.setPackedGitMMAP(false);
				config.install();
			}
			fLogger.info("Deleting GitRepoDirectory");
			// This deletes the whole working directory for this record's sys_id. forceDelete
			// throws when the directory is absent; that is logged and not rethrown.
			FileUtils.forceDelete(GitRepository.getGitRepoDirectory(getParameter("sys_id")));
		} catch(IOException ex) {
			fLogger.error(ex.getMessage(), ex);
			new AutomationIOException(ex);
		}
    }

	/**
	 * The error is chosen in this priority: the SourceControlException error code, then the
	 * exception itself when it has no message, otherwise its message text.
	 */
	protected void handleFailure(Exception e) {
		fLogger.error("The probe completed with a failure: " + e.getMessage());
		fLogger.error(e.getMessage(), e);
		if (e instanceof SourceControlException && ((SourceControlException) e).getErrorCode() != null)
		{
			String errorCode = ((SourceControlException) e).getErrorCode().toString();
			this.setError(errorCode);
		}
		else if (StringUtil.nil(e.getMessage()))
		{
			this.setError(e);
		}
		else
		{
			this.setError(e.getMessage());
		}
	}

	/**
	 * Returns the incoming attachment sys id
	 */
	protected String getAttachmentSysId() {
		return getInfoFromPayload("attachment_id");
	}

	/**
	 * Returns the outgoing attachment sys id
	 */
	protected String getAgentAttachmentSysId() {
		return getInfoFromPayload("agent_attachment_id");
	}

	/**
	 * Returns the tracker id
	 */
	protected String getTrackerIdFromPayload() {
		return getInfoFromPayload("tracker_id");
	}

	/**
	 * Gets the value from the payload for the tagName
	 * @param tagName
	 * @return
	 */
	protected String getInfoFromPayload(String tagName) {
		// Every payload field is looked up by tag name in fPayloadDoc.
		return XMLUtil.getElementValueByTagName(fPayloadDoc, tagName);
	}

	/**
	 * Returns the repo url
	 * @return
	 */
	public String getRepoUrl() {
		return getInfoFromPayload("url");
	}

	/**
	 * Returns the credential id from the payload
	 * @return
	 */
	protected String getRepoCredentialId() {
		return getInfoFromPayload("credential_id");
	}

	protected String getTagName() {
		return getInfoFromPayload("tag_name");
	}

	protected String getAppId() {
		return getInfoFromPayload("sys_app_id");
	}

	private String decrypt(String output) {
		String decryptedValue = output;
		try {
			// If decryption throws EncryptionException, the input is returned unchanged.
			decryptedValue = ParameterEncrypter.get().decrypt(output);
		} catch (EncryptionException e) {
			fLogger.warn("Unable to decrypt SOAP request output parameter, using undecrypted value", e);
		}
		return decryptedValue;
	}

	/**
	 * Return the tracker sys id to track probe
	 * @return
	 */
	public String getTrackerId(){
		return fTrackerId;
	}

	/**
	 * Return the app scope
	 * @return
	 */
	public String getAppScope() {
		return getInfoFromPayload("app_scope");
	}


    /**
     * The map passed in is modified: the serialized payload is put under "payload", and the same
     * map is returned.
     */
    public Map addPayLoad(Map<String, String> parameters) {
		Document payload = getPayloadDoc();
		String payloadDoc = XMLUtil.toString(payload);
		parameters.put("payload", payloadDoc);
		return parameters;
	}

	/**
	 * Gets the current branch
	 * @return
	 */
	public String getCurrentBranch(){
		return getInfoFromPayload("current_branch");
	}

    /**
     * Gets the new branch
     * @return
     */
    public String getNewBranch(){
        return getInfoFromPayload("new_branch");
    }

	/**
	 * Gets the Request expiration time
	 */
	public String getRequestExpirationTime() {
		return getInfoFromPayload("request_exp_time");
	}

	/**
	 * Returns true if the request it's expired
	 */
	public boolean hasRequestExpired() {
		String expTime = getRequestExpirationTime();
		// A missing expiration time means the request never expires.
		if (StringUtil.nil(expTime))
			return false;
		DateTimeFormatter f = DateTimeFormatter.ofPattern(INTERNAL_FORMAT);
		// A value that does not match INTERNAL_FORMAT throws DateTimeParseException to the caller.
		ZonedDateTime expiration = LocalDateTime.parse(expTime, f).atZone(ZoneId.of("UTC"));
		ZonedDateTime now = Instant.now().atZone(ZoneId.of("UTC"));
		String nowTime = now.format(f);
		// The comparison is strict, but now keeps fractions of a second. With an expiration of
		// 12:00:00, a check at 12:00:00.5 already counts as expired.
		boolean expired = now.compareTo(expiration) > 0;
		if (expired) {
			fLogger.warn("Expiration date: " + expTime + " is in the past. Current time: " + nowTime);
		}
		return expired;
	}

	/**
	 * Updates the tracker with the message and logs it
	 * @param message
	 */
    public void logTrackerInfo(String message) {
		// The tracker is updated before logging, using the id cached at construction.
		TrackerUtil.updateTracker(getTrackerId(), message);
		fLogger.info(message);
    }

}
