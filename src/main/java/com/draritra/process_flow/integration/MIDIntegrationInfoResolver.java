/*
 * Resolves IntegrationInfo on the MID by asking the instance through
 * IntegrationHubMidChannelWrapper, either by alias ID or by posting an inline connection's data as
 * JSON. Both paths treat a nil response body as failure and then share one parser that maps the
 * JSON onto IntegrationInfo. Every failure, whether an empty reply or a JSON read error, surfaces
 * as ProcessAutomationException, so callers handle only one exception type.
 */
package com.draritra.process_flow.integration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.glide.util.StringUtil;
import com.draritra.core_automation_common.connections.IConnectionInfo;
import com.draritra.process_flow.exception.ProcessAutomationException;
import com.draritra.process_flow.operation.JSONUtil;

import java.io.IOException;
import java.util.Optional;

public class MIDIntegrationInfoResolver implements IIntegrationInfoResolver {

    /**
     * A nil body covers a null or empty reply; the alias goes into the message so the failed
     * lookup can be traced.
     */
    public IntegrationInfo getIntegrationInfo(String aliasID) {
        String infoJson = IntegrationHubMidChannelWrapper.getIntegrationInfoJSON(aliasID);
        if(StringUtil.nil(infoJson)){
            throw new ProcessAutomationException("Failed to get integration info for alias: " + aliasID);
        }
        else{
            return retrieveIntegrationInfoFromAPICall(infoJson);
        }
    }

    /**
     * The catch handles IOException from serialising connInfo, since the parser converts its own
     * errors. The nil-body exception is thrown inside the try but is not an IOException, so it
     * passes out unchanged.
     */
    public IntegrationInfo getIntegrationInfo(IConnectionInfo connInfo){
            try {
                String connDataStr = JSONUtil.toJSONString(connInfo);
                String infoJson = IntegrationHubMidChannelWrapper.getIntegrationInfoFromConnection(connDataStr);
                if(StringUtil.nil(infoJson)){
                    throw new ProcessAutomationException("Failed to get integration info for connection info: " + connDataStr);
                }
                else{
                    return retrieveIntegrationInfoFromAPICall(infoJson);
                }
            } catch (IOException e) {
                throw new ProcessAutomationException("Failed to read connection data for inline connection configuration" + e.getMessage());
            }
    }

    /**
     * Parses into IntegrationInfo through an anonymous TypeReference and unwraps the Optional that
     * JSONUtil returns.
     */
    private IntegrationInfo retrieveIntegrationInfoFromAPICall(String infoJson){
        try {
            Optional<IntegrationInfo> info = JSONUtil.parseJsonToType(infoJson,new TypeReference<IntegrationInfo>(){});
            return info.get();
        } catch (IOException e) {
            throw new ProcessAutomationException("Failed to read Integration info: " + e.getMessage());
        }
    }

}
