/*
 * Builds ExecutionContext instances for pattern runs. A shared private create fills a fresh
 * context with a discovery-result holder, command domain manager, pattern library, uploaded-files
 * helper and one provider each for SSH, port scanning, WMI and SNMP. It also adds applicative
 * credentials, a file system, a placeholder MID script and config properties with defaults, and
 * finally runs the command manager's session setup. The public variants build on it: app discovery
 * adds a parent context and the initial-discovery flag, while the debug variants install a
 * DebugResultDTO, may reuse a cached SSH provider and copy task data in. The update methods
 * refresh a live context after a sync.
 */
package com.draritra.sw.context;

import com.glide.util.CsvUtil;
import com.glide.util.StringUtil;
import com.quavonia.mid.script.MIDScriptType;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.util.MidScriptWrapper;
import com.quavonia.mid.util.ServiceWatchMidFileSystem;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.sw.commands.DiscoveryCommandDomainManagerFactory;
import com.draritra.sw.commands.FindEntryPointProcessRegistryImpl;
import com.draritra.sw.dto.ComputerSystemDTO;
import com.draritra.sw.dto.ConnectionDTO;
import com.draritra.sw.dto.DebugResultDTO;
import com.draritra.sw.dto.DiscoveryResultDTO;
import com.draritra.sw.dto.PatternDebuggerTaskDTO;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.kb.MidPatternLibrary;
import com.draritra.sw.kb.groovy.GroovyProviderImpl;
import com.draritra.sw.kb.lang.closure.CreateConnectionClosure;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.providers.DebugSessionCache;
import com.draritra.sw.providers.DiscoveryProviderFactory;
import com.draritra.sw.providers.MIDServerDiscoveryProvider;
import com.draritra.sw.providers.SSHProvider;

import java.io.Serializable;
import java.util.Map;

/**
 * <code>ExecutionContextFactory</code> - factory for <code>ExecutionContext</code> objects.
 */
public class ExecutionContextFactory {

	/**
	 * Config keys copied into every context; when a key is unset in Config, create stores the
	 * default written next to it.
	 */
	private static final String XML_PARSING_MIN_SIZE_FOR_SYNC_PARAM_NAME = "mid.xml_parsing.min_size_for_sync";
	private static final String XML_PARSING_NUM_OF_PARSERS = "mid.xml_parsing.num_of_parsers";
	private static final String XML_PARSING_MAX_FILE_SIZE = "mid.xml_parsing.max_file_size";

	/**
	 * Replaces the factory used for every provider created afterwards; contexts built earlier keep
	 * the providers they already have.
	 */
	public void setDiscoveryProviderFactory(DiscoveryProviderFactory discoveryProviderFactory) {
		this.fDiscoveryProviderFactory = discoveryProviderFactory;
	}

	private DiscoveryProviderFactory fDiscoveryProviderFactory = new DiscoveryProviderFactory();

	/**
	 * 
	 * @param ipAddress
	 *            - ip address of host that it entry point targets, might be null
	 * @param entryPoint
	 *            - entry point to start discovery from
	 * @param credAffinity
	 *            - mapping of credential affinity per provider type
	 * @param privCommandAffinity
	 *            - privileged command affinity
	 * @return
	 */
	private ExecutionContext create(String ipAddress, ConnectionDTO entryPoint, Map<String, String> credAffinity, String privCommandAffinity, ComputerSystemDTO cs, String portAffinity) {
		ExecutionContextImpl context = new ExecutionContextImpl();
		// Mutates the caller's entry point: when its ip parameter is blank, the ip_address
		// parameter is copied into it, so both names resolve for later code.
		if (entryPoint != null && StringUtil.nil(entryPoint.getParameter("ip")))
			entryPoint.setParameter("ip", entryPoint.getParameter("ip_address"));
		context.setEntryPoint(entryPoint);
		context.setManagementIP(ipAddress);
		// A plain result holder; the debug variants overwrite it with a DebugResultDTO after
		// create returns.
		context.setDiscoveryResult(new DiscoveryResultDTO());
		context.setDiscoveryCommandDomainManager(DiscoveryCommandDomainManagerFactory.create());
		context.setFindEntryPointProcessRegistry(new FindEntryPointProcessRegistryImpl());
		context.getWork().setGroovyProvider(new GroovyProviderImpl());
		context.setKb(MidPatternLibrary.get().getPatternLibrary());
		context.setUploadedFilesHelper(MidPatternLibrary.get().getUserUploadedFilesHelper());

		// SSH is the only provider given the port affinity, and the port scanner gets no
		// credential affinity. The cast right after assumes the factory returns an SSHProvider for
		// the SSH type; a different class would throw ClassCastException.
		MIDServerDiscoveryProvider sshProvider = fDiscoveryProviderFactory.create(context, ProviderType.SSH, credAffinity, ipAddress, portAffinity);
		// The literal No Source means there is no real target, so the provider host is left null
		// instead of that text.
		sshProvider.setHost("No Source".equals(ipAddress) ? null : ipAddress);
		context.addDiscoveryProvider(ProviderType.SSH, sshProvider);
		((SSHProvider) sshProvider).setPrivCommandAffinity(privCommandAffinity);

		MIDServerDiscoveryProvider portScanner = fDiscoveryProviderFactory.create(context, ProviderType.PORTSCANNER, null, ipAddress, null);
		portScanner.setHost("No Source".equals(ipAddress) ? null : ipAddress);
		context.addDiscoveryProvider(ProviderType.PORTSCANNER, portScanner);

		MIDServerDiscoveryProvider wmiProvider  = fDiscoveryProviderFactory.create(context, ProviderType.WMI, credAffinity, ipAddress, null);
		wmiProvider.setHost("No Source".equals(ipAddress) ? null : ipAddress);
		context.addDiscoveryProvider(ProviderType.WMI, wmiProvider);

		MIDServerDiscoveryProvider snmpProvider = fDiscoveryProviderFactory.create(context, ProviderType.SNMP, credAffinity, ipAddress, null);
		snmpProvider.setHost("No Source".equals(ipAddress) ? null : ipAddress);
		context.addDiscoveryProvider(ProviderType.SNMP, snmpProvider);

		// Applicative credentials are looked up by the same address used for the providers, even
		// when it is null or No Source.
		context.setApplicativeCredentials(fDiscoveryProviderFactory.getApplicativeCredentials(ipAddress));

		// The MID script set next is a fixed ad-hoc placeholder, so calls made outside a pattern
		// run still find a script on the context.
		context.setFileSystem(new ServiceWatchMidFileSystem());

		// dummy midScript for ad-hoc calls that occur outside a pattern run
		context.setMidScript(new MidScriptWrapper(MIDScriptType.AD_HOC, "some_name", "return something"));

		if (entryPoint != null) {
			// A null entry point or a blank target CI type leaves the context's target type
			// untouched.
			if (StringUtil.notNil(entryPoint.getTargetCiType())) {
				context.setTargetCiType(entryPoint.getTargetCiType());
			}
		}

		String propValue = Config.get().getProperty(XML_PARSING_NUM_OF_PARSERS);
		// Each XML-parsing key falls back to its default when unset or blank: 2 parsers, 1000 as
		// the minimum size for sync and 15000 as the maximum file size, all stored as strings.
		context.setConfigProperty(XML_PARSING_NUM_OF_PARSERS, StringUtil.nil(propValue) ? "2" : propValue);

		propValue = Config.get().getProperty(XML_PARSING_MIN_SIZE_FOR_SYNC_PARAM_NAME);
		context.setConfigProperty(XML_PARSING_MIN_SIZE_FOR_SYNC_PARAM_NAME, StringUtil.nil(propValue) ? "1000" : propValue);

		propValue = Config.get().getProperty(XML_PARSING_MAX_FILE_SIZE);
		context.setConfigProperty(XML_PARSING_MAX_FILE_SIZE, StringUtil.nil(propValue) ? "15000" : propValue);

		propValue = Config.get().getProperty("mid.sm.disable_ci_attribute_truncation_by_max_size");
		// Truncation by max size stays enabled unless this property is set, because the stored
		// default is false.
		context.setConfigProperty("mid.sm.disable_ci_attribute_truncation_by_max_size", StringUtil.nil(propValue) ? "false" : propValue);

		if (cs != null) {
			// A null system CI is not written, so the context keeps its own default;
			// createDebugParent later overrides this value with the parent host.
			context.setSystem(cs);
		}

		// used by create connection closure
		propValue = Config.get().getProperty((CreateConnectionClosure.CONVERT_DNS_NAME_TO_LOWER_CASE));
		// Both connection-closure switches default to true, so DNS names are lowercased and URLs
		// rewritten unless the property says otherwise.
		if (StringUtil.nil(propValue)) {
			propValue = "true";
		}
		context.setConfigProperty(CreateConnectionClosure.CONVERT_DNS_NAME_TO_LOWER_CASE, propValue);

		propValue = Config.get().getProperty(CreateConnectionClosure.REWRITE_URL);
		if (StringUtil.nil(propValue)) {
			propValue = "true";
		}
		context.setConfigProperty(CreateConnectionClosure.REWRITE_URL, propValue);

		// Runs last so session setup sees every provider and config property set above.
		context.getCommandManager().sessionSetup(context);

		return context;
	}

	/**
	 * Initialize the <code>ExecutionContext</code>
	 * 
	 * @param ipAddress
	 *            - ip address of host  that it entry point targets, might be null
	 * @param entryPoint
	 *            - entry point to start discovery from
	 * @return ExecutionContext
	 */
	public ExecutionContext create(String ipAddress, ConnectionDTO entryPoint) {
		// Plain contexts have no credential, privileged-command or port affinity and no system CI.
		return create(ipAddress, entryPoint, null, null, null, null);
	}

	/**
	 * Initialize the <code>ExecutionContext</code> to be used in App Discovery
	 * 
	 * @param ipAddress
	 *            - ip address of host that it entry point targets, might be null
	 * @param entryPoint
	 *            - entry point to start discovery from
	 * @param parentContextAttributes
	 *            - attributes taken from parent context (if exists)
	 * @param targetCiType
	 *            - the name (id) of the CI Type that should be produced
	 * @param credAffinity
	 *            - mapping of credential affinity of this specific context
	 * @param privCommandAffinity
	 *            - privileged command affinity
	 * @param cs
	 *            - the matching CI (existing CI that match this context)
	 * @return the created {@link ExecutionContext}, marked as initial discovery
	 */
	public ExecutionContext createAppDiscovery(String ipAddress, ConnectionDTO entryPoint, Map<String, Serializable> parentContextAttributes,
			String targetCiType, Map<String, String> credAffinity, String privCommandAffinity, ComputerSystemDTO cs, String excludePatternsSSHInteractive,
			String portAffinity) {

		ExecutionContext ctx = create(ipAddress, entryPoint, credAffinity, privCommandAffinity, cs, portAffinity);

		// The parent context is always replaced, built from the given attributes, which may be
		// null.
		ctx.setParentContext(new ExecutionContextImpl(parentContextAttributes));
		ctx.setInitialDiscovery(true);

		// The CSV is split into a list, for example a,b gives [a, b]; a blank value leaves the
		// work's exclude list unchanged.
		if (StringUtil.notNil(excludePatternsSSHInteractive)) {
			ctx.getWork().setExcludeSSHPatternInteractive(CsvUtil.toStringList(excludePatternsSSHInteractive));
		}

		return ctx;
	}

	
	/**
	 * Initialize the <code>ExecutionContext</code> to be used in App Discovery and set its system to the given CI.
	 * @param ipAddress
	 * @param cs 
	 * @param entryPoint
	 * @param parentContextAttributes
	 * @param targetCiType
	 * @param credAffinity
	 * @param privCommandAffinity
	 * @return the created {@link ExecutionContext}
	 */
	public ExecutionContext createAppDiscovery(String ipAddress, ComputerSystemDTO cs, ConnectionDTO entryPoint, Map<String, Serializable> parentContextAttributes, String targetCiType, Map<String, String> credAffinity, String privCommandAffinity, String excludePatternsSSHInteractive, String portAffinity) {
		// The CI is passed to create and then set again explicitly, so the returned context always
		// holds exactly this CI as its system.
		ExecutionContext ctx = createAppDiscovery(ipAddress, entryPoint, parentContextAttributes, targetCiType, credAffinity, privCommandAffinity, cs , excludePatternsSSHInteractive, portAffinity);
		ctx.setSystem(cs);
		return ctx;
	}
	
	/**
	 * a simpler entry for when there is no parent context and no target CI type
	 */
	public ExecutionContext createAppDiscovery(String ipAddress, ComputerSystemDTO cs, ConnectionDTO entryPoint, Map<String, String> credAffinity, String privCommandAffinity, String excludePatternsSSHInteractive, String portAffinity) {
		// Passes null for both the parent attributes and the target CI type.
		return createAppDiscovery(ipAddress, cs, entryPoint, null, null, credAffinity, privCommandAffinity, excludePatternsSSHInteractive, portAffinity);
	}

	/**
	 * Initialize the <code>ExecutionContext</code> to be used in debugging
	 * 
	 * @param taskDto
	 *            - the task to run
	 * @return
	 */
	public ExecutionContext createDebug(PatternDebuggerTaskDTO taskDto) {
		ExecutionContext context = create(taskDto.getIpAddress(), taskDto.getEntryPoint(), taskDto.getCredAffinity(),
				taskDto.getPrivCommandAffinity(), taskDto.getHost(), taskDto.getPortUsingIpServiceAffinity());
		// Must follow create, because it may replace the SSH provider that create just registered.
		handleCacheProvider(taskDto, context);
		DebugResultDTO result = new DebugResultDTO();
		// The same result object stays referenced here, so the client id, process and status set
		// on it later are visible through the context.
		context.setDiscoveryResult(result);
		context.setSystem(taskDto.getHost());
		context.setRunningProcess(taskDto.getProcess());
		// Records the task's CI type id under pattern_cit_id for code that reads context
		// attributes.
		context.setAttribute("pattern_cit_id", taskDto.getCiTypeId());
		
		if (taskDto.getParentContextAttributes() != null) {
			context.setParentContext(new ExecutionContextImpl(taskDto.getParentContextAttributes()));
		}
		if (taskDto.getStartingAttributes() != null) {
			// Starting attributes are merged over whatever the context already holds, so for
			// duplicate keys the task's values win.
			context.getAttributes().putAll(taskDto.getStartingAttributes());
		}
		context.setFindProcessStrategy(taskDto.getFindProcessStrategy());
		context.setPID(taskDto.getProcessId());
		context.setResultStepId(taskDto.getResultStepId());
		context.setLastDebugStatusRowId(taskDto.getLastStatusRowId());
		context.getWork().setLookupTableFromServer(taskDto.getLookupTables());
		
		result.setClientId(taskDto.getClientId());
		result.setProcess(taskDto.getProcess());
		
		if (taskDto.getParentContextAttributes() != null) {
			context.setParentContext(new ExecutionContextImpl(taskDto.getParentContextAttributes()));
		}
		if (taskDto.getStartingAttributes() != null) {
			context.getAttributes().putAll(taskDto.getStartingAttributes());
		}
		context.setFindProcessStrategy(taskDto.getFindProcessStrategy());
		context.setResultStepId(taskDto.getResultStepId());
		context.setLastDebugStatusRowId(taskDto.getLastStatusRowId());
		context.getWork().setLookupTableFromServer(taskDto.getLookupTables());
		context.getWork().setRelatedTableFromServer(taskDto.getRelatedTables());
		context.getWork().setDiscoveryType(taskDto.getDiscoveryType());

		// The discovery type is stored both on the work and as the pattern_runtime_mode attribute.
		context.getAttributes().put("pattern_runtime_mode", taskDto.getDiscoveryType());

		// The debug flag is stored as the string true among the work's temporary attributes, not
		// as a Boolean.
		context.getWork().getTempAttributes().put("is_debug", Boolean.TRUE.toString());
		
		if (StringUtil.notNil(taskDto.getExcludePatternsInteractive())) {
			context.getWork().setExcludeSSHPatternInteractive(CsvUtil.toStringList(taskDto.getExcludePatternsInteractive()));
		}
		
		result.setClientId(taskDto.getClientId());
		result.setProcess(taskDto.getProcess());
		// The result starts as a success; later steps may change it.
		result.setStatus(OperationStatus.success());
		result.setTestStep(taskDto.isTestStep());
		return context;
	}

	/**
	 * Initialize the <code>ExecutionContext</code> to be used in debugging a parent pattern that called the current pattern in the task
	 * 
	 * @param taskDto
	 *            - the task to run
	 * @return
	 */
	public ExecutionContext createDebugParent(PatternDebuggerTaskDTO taskDto) {
		// Requires the task to carry a parent CI type, since its id is read below without a null
		// check.
		ExecutionContext context = create(taskDto.getIpAddress(), taskDto.getEntryPoint(), taskDto.getCredAffinity(),
				taskDto.getPrivCommandAffinity(), taskDto.getHost(), taskDto.getPortUsingIpServiceAffinity());
		handleCacheProvider(taskDto, context);
		DebugResultDTO result = new DebugResultDTO();
		context.setDiscoveryResult(result);
		context.setSystem(taskDto.getParentHost());
		// The parent entry point replaces the one passed to create, but the providers were already
		// built from the task's own IP address.
		context.setEntryPoint(taskDto.getParentEntryPoint());
		context.setProducedCIType(taskDto.getParentCiType().getId());
		context.setTargetCiType(taskDto.getParentCiType().getId());
		context.setRunningProcess(taskDto.getParentProcess());
		context.setPID(taskDto.getProcessId());
		// Ports already scanned by the task are handed to the context.
		context.updateScannedPorts(taskDto.getScannedPorts());
		context.setLastDebugStatusRowId(taskDto.getLastStatusRowId());
		context.getAttributes().put("pattern_runtime_mode", taskDto.getDiscoveryType());
		result.setClientId(taskDto.getClientId());
		result.setStatus(OperationStatus.success());
		if (taskDto.getStartingAttributes() != null) {
			context.getAttributes().putAll(taskDto.getStartingAttributes());
		}
		return context;
	}

	/**
	 * Used when the patterns\probes were synced in the middle of a mid pattern process so the next lookup of a pattern\probe will take the new one
	 * 
	 * @param context
	 */
	public void updateKb(ExecutionContext context) {
		((ExecutionContextImpl) context).setKb(MidPatternLibrary.get().getPatternLibrary());
	}

	/**
	 * Used when the files were synced in the middle of a mid pattern process so the next lookup of some file will take the new one
	 * 
	 * @param context
	 */
	public void updateUploadedFilesHelper(ExecutionContext context) {
		// Later uploaded-file lookups on this context use the helper the pattern library holds
		// now.
		context.setUploadedFilesHelper(MidPatternLibrary.get().getUserUploadedFilesHelper());
	}

	/**
	 * When the debug session cache is enabled, reuses the ssh provider cached for this debug client if it has no permission
	 * problems; otherwise caches the context's ssh provider for the client.
	 * @param taskDto
	 * @param context
	 */
	private void handleCacheProvider(PatternDebuggerTaskDTO taskDto, ExecutionContext context) {
		DiscoveryProvider ssh = context.getDiscoveryProvider(ProviderType.SSH);
		// The debug session cache is on by default; without an SSH provider, or with the cache
		// turned off, the context is left unchanged.
		if (ssh != null && Config.get().getBooleanProperty(MIDConfigParameter.DEBUG_SESSION_CACHE, true)) {
			DiscoveryProvider cacheProvider = DebugSessionCache.instance().getProvider(taskDto.getClientId());
			// A cached provider is reused only when it reports no permission problems. Otherwise
			// the fresh provider is stored under the client id, so the first debug run for a
			// client caches its provider and later runs reuse it.
			if (cacheProvider != null && cacheProvider.getPermissionProblems() == null) {
				// The fresh provider is removed from the map before the cached one is added, so
				// the context ends up with exactly one SSH provider.
				context.getProviders().remove(ProviderType.SSH);
				context.addDiscoveryProvider(ProviderType.SSH, cacheProvider);
			}
			else {
				DebugSessionCache.instance().putProvider(taskDto.getClientId(), ssh);
			}
		}
	}
}
