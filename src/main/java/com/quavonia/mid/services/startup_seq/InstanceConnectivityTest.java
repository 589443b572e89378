/*
 * Queries the primary instance's InstanceInfo page once and logs the identity details it reports.
 * On success it returns the populated query object so the caller can reuse those values; on
 * failure it returns null.
 */
package com.quavonia.mid.services.startup_seq;

import com.quavonia.mid.InstanceInfoQuery;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

/**
 * Try to scrape the instance info and log what it reports.
 */
public class InstanceConnectivityTest
{
	private static final Logger fLogger = LoggerFactory.getLogger(InstanceConnectivityTest.class);

	public InstanceInfoQuery test()
	{
		// The query object carries both the request outcome and every getter that is logged below.
		InstanceInfoQuery scraper = new InstanceInfoQuery();

		// On a false result none of the getters are read, so the caller never sees a partly filled
		// object.
		if (!scraper.query())
		{
			fLogger.error("Problem invoking InstanceInfo on "+Instances.get().getPrimaryInstance().getURL()+": " + "Please check that the InstanceInfo page exists in the sys_public table and active=\"true\".");
			String errorMsg = scraper.getErrorMsg();
			if (errorMsg != null)
				fLogger.error(errorMsg);
			// Callers must treat null as a failed connectivity check.
			return null;
		}

		fLogger.info("Successfully connected to instance:");
		fLogger.info("    Install name: " + scraper.getInstallName());
		fLogger.info("   Instance name: " + scraper.getInstanceName());
		fLogger.info("            Node: " + scraper.getClusterNode());
		fLogger.info("      Build date: " + scraper.getInstanceBuildDate());
		fLogger.info("       Build tag: " + scraper.getInstanceBuildTag());
		fLogger.info("     Instance ID: " + scraper.getInstanceID());
		fLogger.info("       System ID: " + scraper.getSystemID());
		fLogger.info("     Instance IP: " + scraper.getInstanceIP());
		fLogger.info("     MID buildstamp: " + scraper.getMIDServerBuildstamp());

		// Returns the same object that was queried, so its getters return the values just logged.
		return scraper;
	}
}
