/*
 * Registers the monitoring web endpoints and background services on the local web server. addApi
 * checks that the web server is running, then adds the /events websocket, the REST package under
 * /mon, and static files. It also registers credential and configuration listeners and starts the
 * scheduler, and removeApi stops them in reverse.
 */
package com.quavonia.mid.mon;

import com.quavonia.mid.mon.model.Check;
import com.quavonia.mid.mon.model.CheckRegistry;
import com.quavonia.mid.mon.model.Policy;
import com.quavonia.mid.mon.model.PolicyRegistry;
import com.quavonia.mid.mon.rest.MonitoringRest;
import com.quavonia.mid.mon.util.MonitoringLogger;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.webserver.MidWebServer;
import com.quavonia.mid.webserver.jetty.WebServer;
import com.quavonia.mid.webserver.rest.service.RestServiceManager;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.logging.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MonitoringEPManager extends RestServiceManager {
	private static Logger LOG = MonitoringLogger.getLogger(MonitoringEPManager.class);

	private Scheduler fScheduler;

	public MonitoringEPManager() {
		fScheduler = Scheduler.getInstance();
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void restarting() {
	}

	public void addApi() {
		//add the websocket and rest services
		if(!WebServer.getInstance().isRunning()){
			LOG.error("Error starting websocket. Web server extension is not started");
		} else {
			try {
					LOG.info( "Starting websocket.");
					MidWebServer.getInstance().addWebsocket(MonitoringEndpoint.class);

					MidWebServer.getInstance().addRestApi(MonitoringRest.class.getPackage().getName(), "/mon");
					MidWebServer.getInstance().addStaticFolder(FileSystem.get().getHomePath()+"/static", "/static");
					CredentialsProviderFactory.registerListener(new MonitoringCredentialEventListener());
					Config.get().registerListener(new ConfigListener());
					fScheduler.start();

			} catch( Exception e ) {
				LOG.error("Failed starting MonitoringRest",e);
			}
		}
		subscribeToWebServerEvents();

	}


	public void removeApi() {
		LOG.info( "Stopping websocket.");
		fScheduler.stop();
		WebServer.getInstance().stopWebsocket(MonitoringEndpoint.class);
		WebServer.getInstance().removeRestApi(MonitoringRest.class.getPackage().getName());


		unsubscribeFromWebServerEvents();
	}

	/**
	 * Listens for credential changes and updates the relevant checks upon reload
	 */
	private static class MonitoringCredentialEventListener implements CredentialsProviderFactory.ICredentialEventListener {

		@Override
		public void onReload() {
			// Re-adds each check that carries a cred_id and gathers its policy's clients. Only
			// those clients are passed to the checksum update, so checks without credentials are
			// left alone.
			Set<String> clientsWithCredentialsData = new HashSet<>();
			for (Policy policy : PolicyRegistry.getInstance().getPolicies()){
				for (Check check : policy.getChecks()){
					Map<String, Object> checkParams = CheckConfigurationBuilder.getCheckParameters(check);
					if (checkParams != null && checkParams.containsKey(MonConstants.CRED_ID)){
						CheckRegistry.getInstance().addCheck(check, policy);
						clientsWithCredentialsData.addAll(policy.getClients());
					}
				}
			}
			if (clientsWithCredentialsData.size() > 0){
				CheckRegistry.getInstance().updateClientsCheckSum(clientsWithCredentialsData, false);
			}
		}
	}

}
