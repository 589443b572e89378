/*
 * Builds a large synthetic flow load and checks that Statistics can turn it into JSON. Each of the
 * 30000 rounds adds three flows between generated addresses and the fixed host 6.6.6.6. After the
 * loop the window is emptied and the result is serialized. The JSON is then parsed back only to
 * print the service count and size, and the raw string is returned.
 */
package com.draritra.sw.netflow.nfdump;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.draritra.sw.dto.HostPort;
import com.draritra.sw.netflow.Statistics;

import java.time.LocalDateTime;

public class NetflowBigJsonTest {

	public String bigJson() {
		Statistics stats = new Statistics();
		// Octet counters carry like an odometer over 1..254. With 30000 rounds, thirdOct reaches
		// 118 (30000 / 254), so secondOct stays 0.
		int secondOct = 0,thirdOct =0,forthOct= 0;
		int numOfRounds = 30000;
		for (int i = 0; i < numOfRounds; i++) {
			forthOct++;
			if(forthOct > 254) {
				forthOct = 1;
				thirdOct++;
				if(thirdOct > 254) {
					thirdOct = 1;
					secondOct++;
					if(secondOct > 254) {
						secondOct = thirdOct = forthOct = 1;
					}
				}
			}
			// srcPort cycles through 1..8999 and then 0; destPort equals i + 1 except in the last
			// round, where 30000 % 30000 gives 0.
			int srcPort = (i + 1) %9000;
			int destPort = (i+1) % numOfRounds;
			stats.add(FlowBuilder.makeFlow(LocalDateTime.now(),
					new HostPort("1." + secondOct + "." + thirdOct +  "." + forthOct, srcPort), new HostPort("6.6.6.6", destPort)));
			stats.add(FlowBuilder.makeFlow(LocalDateTime.now(),
					new HostPort("2." + secondOct + "." + thirdOct + "." + forthOct, srcPort), new HostPort("6.6.6.6", destPort)));
			stats.add(FlowBuilder.makeFlow(LocalDateTime.now(),
					new HostPort("6.6.6.6", destPort), new HostPort("2." + secondOct + "." + thirdOct + "." + forthOct, srcPort)));
		}
		// Runs once, after every flow is added and before serialization.
		stats.emptyWindow();
		String json = stats.toJson();
		int len =json.length(); 
		try {
			JSONObject jo = new JSONObject(json);
			JSONArray services =jo.getJSONArray("services"); 
			System.out.println("\n\n\n ****************** VVVVVVVV number of services: " + services.length() + ", JSON size:" + len + "  ************** \n\n\n");

		}catch(JSONException e) {
		e.printStackTrace();
	}
		
		return json;
	}
}
