/*
 * Runs an HTTP GET or POST against a Windows target, trying authentication methods in a fixed
 * order until one yields an accepted response body. execute first rejects URLs that java.net.URL
 * cannot parse. handleCredentialsAndExecute then tries basic-auth credentials and a request
 * without credentials, both sent directly through HTTPRequest. After that it sends requests
 * through the WMIProvider with light-bootstrap credentials, collector service credentials and each
 * named Windows credential. A body counts only when RegexCommandValidationHelper.checkAccessDenied
 * accepts it for the URL; if nothing succeeds, the last caught CategorizedException is rethrown,
 * else null is returned.
 */
package com.draritra.sw.commands.wmi;

import com.glide.communications.HTTPRequest;
import com.glide.communications.HTTPResponse;
import com.glide.util.CollectionUtil;
import com.glide.util.StringUtil;
import com.google.common.net.UrlEscapers;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.sw.commands.CommandMetaData;
import com.draritra.sw.commands.CommandType;
import com.draritra.sw.commands.arguments.HttpCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.DebugResultDTO;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.ValidationException;
import com.draritra.sw.kb.lang.CredentialsInjector;
import com.draritra.sw.kb.lang.closure.CredentialsClosure;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.RegexCommandValidationHelper;
import com.draritra.sw.providers.WMIProvider;
import com.draritra.sw.providers.WmiHttpResponse;
import com.draritra.sw.providers.wmi.WMIProviderImpl;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@CommandMetaData(applyToOsFamily="WINDOWS", order=0)
public class WindowsHttpCommand extends WmiCommand<String, HttpCommandArguments> {

	private static final DiscoLog logger = DiscoLog.getLogger(WindowsHttpCommand.class);

	@Override
	public CommandType<String, HttpCommandArguments> getCommandType() {
		return CommandType.HTTP;
	}

	@Override
	public String execute(HttpCommandArguments input) {
		try{
			new URL(input.getUrl());
		}
		catch (MalformedURLException e) {
			throw new ValidationException("Cannot parse url: " + input.getUrl(), e);
		}
		
		return handleCredentialsAndExecute(input.getContext(), input);
	}
	
	private String handleCredentialsAndExecute(ExecutionContext ctx, HttpCommandArguments input) {
		final WMIProvider wmiProvider = getWmiProvider(ctx);

		// Without a WMI provider no attempt is made at all, not even the direct basic-auth or
		// anonymous requests.
		if(wmiProvider == null) {
			return null;
		}
		
		String encodedString = UrlEscapers.urlFragmentEscaper().escape(input.getUrl());
		URI build;
		try {
			build = new URI(encodedString);
		}catch(URISyntaxException e1) {
			throw new ValidationException("Cannot parse url: " + input.getUrl(), e1);
		}
		
		// This one request object is used by the basic-auth loop; the anonymous attempt that
		// follows it uses a fresh one.
		final HTTPRequest request = new HTTPRequest(build.toString());

		// handle basic authentication
		String basicAuthenticationResults = handleBasicAuthentication(ctx, request, null, input.getUrl(), false);
		
		if(StringUtil.notNil(basicAuthenticationResults)) {
			logger.debug("Result retrieved with basic authentication credentials");
			
			return basicAuthenticationResults;
		}

		// try anonymous authentication
        String noAuthenticationResults = executeMethod(new HTTPRequest(build.toString()), null, null, null, false);

		if(StringUtil.notNil(noAuthenticationResults)) {
			return noAuthenticationResults;
		}

		/******************* try using credentials from password bag *****************/
		// In debug mode, execute a dummy command first
		if (ctx.getDiscoveryResult() != null && ctx.getDiscoveryResult() instanceof DebugResultDTO) {
			wmiProvider.executeCommand("echo xx");
		}
		List<Credential> credList = wmiProvider.getCredentialsToTry();

		CategorizedException lastException = null;
		String citype = input.getCitype();

		//try light bootstrap credentials if any
		if(!StringUtil.nil(citype)){
			//if this is a light bootstrap - the CI type should not be null and it's value not empty
			CredentialsClosure credentialsClosure = new CredentialsClosure(citype, null);
			// The injector fills this template once per credential found for the CI type.
			// Splitting with a limit of 2 keeps colons inside the password, so admin:p:w gives
			// user admin and password p:w. A CategorizedException thrown here is not caught and
			// ends the whole method.
			String commandStr = "$$username$$:$$password$$";
			CredentialsInjector injector = new CredentialsInjector(commandStr, ctx, credentialsClosure);

			while(injector.hasNext()){
				commandStr = injector.inject(); // username:password

				String[] credentials = commandStr.split(":", 2);

				logger.info("trying HTTP with credentials " + credentials[0]);

				String result = invoke(wmiProvider, input, credentials[0], credentials[1], null);

				if (result != null)	{
					return result;
				}
			}
		}

		//try with collector service credentials
		if(!CollectionUtil.isEmpty(filterCredByUserName(credList, true))) {
			logger.info("trying HTTP with collector service credentials ");

			try{
				String result = invoke(wmiProvider, input, null, null, null);

				if (result != null)	{
					return result;
				}
			}
			catch (CategorizedException e) {
				lastException = e;
			}
		}

		//try each credential with a user name, keeping the last failure
		for(Credential cred : filterCredByUserName(credList, false)){
			logger.info("trying HTTP with credentials " + cred.getUsername());

			// User and domain are split from the stored name here; because the domain is then
			// passed explicitly, invoke does not split the name again.
			final String windowsUser = WMIProviderImpl.getWindowsUser(cred.getUsername());
			final String windowsDomain = WMIProviderImpl.getWindowsDomain(cred.getUsername());
			try {
				String result = invoke(wmiProvider, input, windowsUser, cred.getPassword(), windowsDomain);
				if(result != null){
					return result;
				}
			}
			catch (CategorizedException e) {
				lastException = e;
			}
		}

		if (lastException != null) throw lastException;

		return null;
	}

	/**
	 * With true, returns the credentials whose user name is null or empty; with false, returns the
	 * rest. Each credential therefore falls into exactly one list, and an empty input gives an
	 * empty list.
	 */
	private List<Credential> filterCredByUserName(List<Credential> credList, boolean shouldUnameBeEmpty){
		List<Credential> result = new ArrayList<>();

		for(Credential cred : credList){
			//we are checking either all username "" or at least something of value
			if (shouldUnameBeEmpty && StringUtil.nil(cred.getUsername())){
				result.add(cred);
			}
			else if (!shouldUnameBeEmpty && !StringUtil.nil(cred.getUsername())){
				result.add(cred);
			}
		}

		return result;
	}
	
	private String invoke(WMIProvider wmiProvider, HttpCommandArguments input, String uname, String pass, String domain) {
		// When no domain is given, a name with a backslash is split, so CORP\bob becomes domain
		// CORP and user bob; a name without a backslash is kept as it is.
		if(domain == null && uname != null) {
			String[] cred = uname.split("\\\\");
			if(cred.length > 1) {
				domain = cred[0];
				uname = cred[1];
			}
		}
		
		String url = input.getUrl();

		// Any method type other than GET, in any letter case and including null, is sent as a POST
		// with the input's content and content type.
		if ("GET".equalsIgnoreCase(input.getMethodType())) {
			WmiHttpResponse resp = wmiProvider.httpGet(input.getUrl(), uname, pass, domain);
			if (resp == null) {
				return null;
			}
			// A null response, a status of 400 or more, or a body the access check rejects all
			// give null, so the caller goes on to the next credential.
			if (resp.getStatusCode() < 400) {

				if (RegexCommandValidationHelper.checkAccessDenied(url, resp.getResponse())){
					return resp.getResponse();
				} 
				else {
					return null;
				}
			}
		}
		else {
			WmiHttpResponse resp = wmiProvider.httpPost(input.getUrl(), input.getContent(), input.getContentType(),
					uname, pass, domain);
			if (resp == null) {
				return null;
			}
			if (resp.getStatusCode() < 400) {
				if(RegexCommandValidationHelper.checkAccessDenied(url, resp.getResponse())) {
					return resp.getResponse();
				} 
				else {
					return null;
				}
			}
		}
		return null;
		
		
	}

	/**
	 * Returns the first non-empty body the access check accepts across the basic-auth credentials;
	 * no iterator or no accepted body gives null. The callers here always pass null content and
	 * GET.
	 */
	private String handleBasicAuthentication(ExecutionContext ctx, HTTPRequest request, String content, String url,
			boolean isPost) {
		
		String result;
		ICredentialsIterator iterator = getBasicAuthCredentials(ctx);

		if (iterator != null) {
			while (iterator.hasNext()) {
				// get the basic authentication credentials
				Credential basicCred = iterator.next();

				result = executeMethod(request, basicCred.getUsername(), basicCred.getPassword(), content,
						isPost);

				if(StringUtil.notNil(result) && RegexCommandValidationHelper.checkAccessDenied(url, result)) {
					return result;
				}
			}
		}
		return null;
	}

	private String executeMethod(HTTPRequest request, String uname,
			String pass, String content, boolean isPost) {
		String result = null;
		HTTPResponse response;
		
		if (StringUtil.notNil(uname) && StringUtil.notNil(pass)) {
			//set basic authentication
			request.setBasicAuth(uname,	pass);
        }

		if (isPost) {
			response = request.post(content);
			result = getBody(response);
		}
		else {
			response = request.get();
			result = getBody(response);
		}
		
		return result;
	}
	
	private String getBody(HTTPResponse response) {
		String result = null;

		if (response != null){
			// An error is only logged and the body is still returned, so callers judge the result
			// by its content, not by its status.
			if (response.haveError()) {
				logger.debugex("Response has error. Status code is " + response.getStatusCode() +
						" . error code: " + response.getErrorCode() + " . error message: " + response.getErrorMessage());
			}
			result = response.getBody();
		}
		
		return result;
	}
	
    /**
     * Asks the credentials provider for BASIC_AUTH credentials matched to the target's management
     * IP.
     */
    private ICredentialsIterator getBasicAuthCredentials(ExecutionContext ctx) {
    	
        String managementIP = ctx.getManagementIP();
        ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
        ICredentialsIterator iterator = provider.iterator(new CredentialType[] { CredentialType.BASIC_AUTH }, managementIP,
                null, null);
        return iterator;
    }
}
