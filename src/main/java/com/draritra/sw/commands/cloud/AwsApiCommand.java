/*
 * Sends signed HTTP requests to AWS service endpoints for a cloud API command. Before a request is
 * built, getCredentials makes sure a session token has been stored. getCloudAuthenticationData
 * either reuses a session token already present in the stored credentials or gets a temporary one
 * from STS with the root keys. In both cases it passes the token through a CloudSessionTokenWallet
 * with the root secret key and saves it with setSessionToken. performCloudRequest builds an Apache
 * HTTP request, buildAndSign builds and signs an SDK DefaultRequest from the same URL, headers and
 * body, and the signed headers are copied onto the HTTP request before it runs.
 */
package com.draritra.sw.commands.cloud;

import com.amazonaws.AmazonClientException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.Signer;
import com.amazonaws.auth.SignerFactory;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.amazonaws.services.securitytoken.model.GetSessionTokenRequest;
import com.amazonaws.services.securitytoken.model.GetSessionTokenResult;
import com.glide.collections.StringList;
import com.glide.collections.StringMap;
import com.glide.util.CollectionUtil;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.util.CloudServiceAccountCredentialUtil;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.sw.commands.arguments.CloudApiCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.util.StringPair;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HTTP;

public class AwsApiCommand extends CloudApiCommand {

    /**
     * Attribute names used to read the stored credential map; the session-token name is also the
     * key under which the session token is saved and read back.
     */
    private static String AWS_ROOT_ACCESS_KEY = "access_key";
    private static String AWS_ROOT_SECRET_ACCESS_KEY = "secret_key";
    private static String AWS_ROOT_SESSION_TOKEN = "aws_session_token";
    private static String AWS_REGION_PATTERN = "[a-z]{2}-[a-z]+-\\d+";

	/**
	 * Used only when the config property is not set; the value is in minutes and becomes seconds
	 * for STS, so the default 60 requests 3600 seconds.
	 */
	private int fTempCredentialsValidityTimeInMinutes = 60;

    public static final ContentType APPLICATION_HAL_JSON = ContentType.create("application/hal+json", Consts.UTF_8);

    /**
     * getMethodName upper-cases the input before looking it up, so "get" and "Get" both resolve to
     * GET; any name not in this map is rejected.
     */
    private Map<String, HttpMethodName> fMethodNames = new HashMap<String, HttpMethodName>() {
    	private static final long serialVersionUID = 1L;
    	{
    		put("GET", HttpMethodName.GET);
    		put("PUT", HttpMethodName.PUT);
    		put("POST", HttpMethodName.POST);
    		put("DELETE", HttpMethodName.DELETE);
    		put("PATCH", HttpMethodName.PATCH);
    		put("HEAD", HttpMethodName.HEAD);
    	}
    };

    /**
     * Default provider: it takes the first entry of the context's "service_account" list and
     * resolves a credential for its account_id. It returns null when the list is empty, the id is
     * empty, or no credential resolves.
     */
    private IMasterAccountCredentialProvider fMasterAccountCredentialsProvider = new IMasterAccountCredentialProvider() {
    	
    	@Override
        public Credential getMasterAccountCredential(CloudApiCommandArguments input) {
    		ExecutionContext context = input.getContext();
    		@SuppressWarnings("unchecked")
			List<Map<String, String>> serviceAccountAttr = (List<Map<String, String>>) context.getAttribute("service_account");
    		
    		if (CollectionUtil.isEmpty(serviceAccountAttr)) {
    			return null;
    		}
    		
    		String accountId = serviceAccountAttr.get(0).get("account_id");
    		
    		if (StringUtil.nil(accountId)) {
    			return null;
    		}
    		
	        Optional<Credential> optMasterCred = CloudServiceAccountCredentialUtil.resolveCredentialForAccount(
	        		accountId);
	        
	        return optMasterCred.isPresent() ? optMasterCred.get() : null;
        }

    };

    /**
     * Services matched against the first host label, as in "iam" from "iam.amazonaws.com".
     * Requests to them are signed with the root keys rather than the stored session token.
     */
    private StringList fPrivilegedServices = new StringList(new String[]{"iam", "sts"});

    // instantiated once at class load for its SDK initialization side effects
    static {
        new AmazonS3Client();
    }
    
    /**
     * Always returns an empty string; the real result is the session token stored through
     * setSessionToken. Any failure is recorded as a permission problem on the context and rethrown
     * as CLOUD_AUTHENTICATION_FAILED.
     */
    @Override
    String getCloudAuthenticationData(CloudApiCommandArguments input, HttpClient client) {
    	StringMap credentials = getCloudCredentials(input);
    	
    	// Credentials that already carry a session token are stored as they are, so STS is not
    	// called.
    	if (credentials.containsKey(AWS_ROOT_SESSION_TOKEN)) {
    		CloudSessionTokenWallet<BasicSessionCredentials> tokenWallet = new CloudSessionTokenWallet<BasicSessionCredentials>(
    				StringList.asList(credentials.get(AWS_ROOT_ACCESS_KEY),
    				credentials.get(AWS_ROOT_SECRET_ACCESS_KEY),
    				credentials.get(AWS_ROOT_SESSION_TOKEN)));

    		try {
    			setSessionToken(AWS_ROOT_SESSION_TOKEN, tokenWallet.getToken(
    					credentials.get(AWS_ROOT_SECRET_ACCESS_KEY)), input);
    			return "";
    		} catch (IOException e) {
    			CommandFailureException ex = new CommandFailureException(ExceptionCode.CLOUD_AUTHENTICATION_FAILED,
    					new Object[]{"AWS", "No status returned", "", e.getMessage()});
    			input.getContext().addPermissionProblem(ex.getMessage());
    			throw ex;
    		}
    	}
	
    	AWSCredentialsProvider rootCredentialsProvider = getCredentialsProvider(credentials);
    	AWSSecurityTokenServiceClient stsClient = new AWSSecurityTokenServiceClient(rootCredentialsProvider,
    			new AwsClientConfiguration());
    	GetSessionTokenRequest getSessionTokenRequest = new GetSessionTokenRequest();

    	// The property overrides the default; for example, a value of 15 requests 900 seconds of
    	// validity.
    	int credValidityTimeInMins = Config.get().getIntProperty(MIDConfigParameter.CLOUD_REQUEST_AWS_TEMP_CREDENTIALS_VALIDITY_TIME,
    			fTempCredentialsValidityTimeInMinutes);

    	getSessionTokenRequest.setDurationSeconds(credValidityTimeInMins * 60);
    	try {
    		GetSessionTokenResult sessionTokenResult = stsClient.getSessionToken(getSessionTokenRequest);

    		Credentials sessionCredentials = sessionTokenResult.getCredentials();
    		CloudSessionTokenWallet<BasicSessionCredentials> tokenWallet = new CloudSessionTokenWallet<BasicSessionCredentials>(
    				StringList.asList(sessionCredentials.getAccessKeyId(),
    				sessionCredentials.getSecretAccessKey(),
    				sessionCredentials.getSessionToken()));

    		// The wallet is given the root secret key, not the temporary one, so getCredentials
    		// must supply the same root secret key when it reads the token back.
    		setSessionToken(AWS_ROOT_SESSION_TOKEN, tokenWallet.getToken(
    				rootCredentialsProvider.getCredentials().getAWSSecretKey()), input);
    		return "";
    	} catch (AmazonClientException | IOException e) {
    		CommandFailureException ex = new CommandFailureException(ExceptionCode.CLOUD_AUTHENTICATION_FAILED,
    				new Object[]{"AWS", "No status returned", "", e.getMessage()});
    		input.getContext().addPermissionProblem(ex.getMessage());
    		throw ex;
    	} finally {
    		stsClient.shutdown();
    	}
    }
    
    /**
     * A new HTTP client is created for each call and closed in the outer finally block.
     * Credentials are resolved first, so authentication failures surface before any URL or header
     * checks.
     */
    @Override
    public String performCloudRequest(CloudApiCommandArguments input) {
        HttpResponse response;
        AWSCredentials credentials = getCredentials(input);
        CloseableHttpClient client = CloudHttpClientBuilder.create().build();
    	String result;
    	
        try {
            URL url = new URL(input.getValue());

            HttpRequestBase requester = getHttpRequester(input.getMethod(), url);
            
            StringMap headers = input.getHeaders();

            // Methods that carry a body must state a Content-Type, even when the body is empty and
            // no entity is attached. Other methods get JSON Content-Type and Accept defaults only
            // when the caller did not give those headers.
            if (requester instanceof HttpEntityEnclosingRequestBase) {
                String body = input.getBody();
                String contentTypeValue = input.getHeaders().get(HTTP.CONTENT_TYPE);
                if (StringUtil.nil(contentTypeValue)) {
                    throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS,
                            new Object[]{input.getValue() + ". No mandatory Content-Type header in " +
                            input.getMethod() + " request. Add Content-Type in the headers parameter." +
                            " For example: Content-Type:" + ContentType.APPLICATION_JSON.toString()});
                }
                // A malformed value makes ContentType.parse throw ParseException, which the outer
                // catch turns into an invalid-parameters failure naming the header.
                ContentType contentType = ContentType.parse(contentTypeValue);
                if (contentType.getCharset() == null) {
                    contentType = ContentType.create(contentType.getMimeType(), Consts.UTF_8);
                }
                if (StringUtil.notNil(body)) {
                    StringEntity entity = new StringEntity(body, contentType);
                    ((HttpEntityEnclosingRequestBase)requester).setEntity(entity);
                }
            } else {
            	if (!headers.containsKey(HTTP.CONTENT_TYPE)) {
            		headers.put(HTTP.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
            	}
            	if (!headers.containsKey(HttpHeaders.ACCEPT)) {
            		headers.put(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
            	}
            }

            // Signing happens after the header defaults are set. The Connection: close header is
            // added after signing, so it is not part of the signed set.
            DefaultRequest<String> amazonRequest = buildAndSign(input, credentials);
            
            // disable persistent connection
            amazonRequest.addHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);
            
            // Copies every signed header, including those the signer added, onto the Apache
            // request. That request targets the same URL, so the path and query match what was
            // signed.
            Map<String, String> amazonHeaders = amazonRequest.getHeaders();
            for (String amazonHeader : amazonHeaders.keySet()) {
                requester.addHeader(amazonHeader, amazonHeaders.get(amazonHeader));
            }
            applyTimeouts(requester);
            
            response = execute(requester, client);
            
	        try {
	            StatusLine statusLine = response.getStatusLine();
	            int httpStatusCode = statusLine.getStatusCode();
	            
	        	// The body is read before the status check. On a non-success status the exception
	        	// carries the response object rather than this text.
	        	String responseContent = getResponseContent(response);
	        
	
            	if (!isSuccess(httpStatusCode)) {
                    throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_FAILED,
                            new Object[]{url.toString(), Integer.toString(httpStatusCode), "Server response: ", response});
            	}

                result = responseContent;
	       } finally {
	            // The response is closed only if it implements Closeable, and errors while closing
	            // are ignored so they cannot hide the result or an earlier exception.
	            if (response instanceof Closeable) {
	                try {
	                    ((Closeable) response).close();
	                } catch (IOException ignore) {}
	            }
	       }
	
        } catch (MalformedURLException e) {
        	throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS,
        			new Object[]{"Invalid URL: " + input.getValue() + ". Check the URL"});
        } catch (ParseException e) {
	        throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS,
	                new Object[]{"Invalid content type: " + input.getHeaders().get(HTTP.CONTENT_TYPE) +
	                        ". Change the Content-Type in the headers parameter." +
	                        " For example: Content-Type:" + ContentType.APPLICATION_JSON.toString()});
        } finally {
        	try {
        		client.close();
            } catch (IOException ignore) {}
        }

        return result;
    }

    /**
     * Authenticates first when no session token is stored yet, passing no HTTP client. For iam and
     * sts hosts it returns new credentials copied from the root ones, with the session token kept
     * if the root credentials have one. For every other host it reads the stored session token
     * back through the wallet with the root secret key. Any exception on either path becomes an
     * "Invalid session token" failure recorded on the context.
     */
    private AWSCredentials getCredentials(CloudApiCommandArguments input) {
    	if (!isAuthenticated(input)) {
    		getCloudAuthenticationData(input, null);
    	}
    	
    	AWSCredentialsProvider rootCredentialsProvider =
    			getCredentialsProvider(getCloudCredentials(input));
    	
    	try {
	    	// For example, "ec2.us-east-1.amazonaws.com" gives "ec2" as its first token.
	    	String[] hostTokens = getURI(input).getHost().split("\\.");
	    	AWSCredentials rootCredentials = rootCredentialsProvider.getCredentials();
	    	
	    	if (fPrivilegedServices.contains(hostTokens[0].toLowerCase())) {
	    		if (rootCredentials instanceof BasicSessionCredentials) {
	    			BasicSessionCredentials masterCredentials = (BasicSessionCredentials)rootCredentials;
	    			return new BasicSessionCredentials(masterCredentials.getAWSAccessKeyId(), masterCredentials.getAWSSecretKey(),
	    					masterCredentials.getSessionToken());
	    		}
	    		return new BasicAWSCredentials(rootCredentials.getAWSAccessKeyId(), rootCredentials.getAWSSecretKey());
	    	}
	
			CloudSessionTokenWallet<BasicSessionCredentials> tokenWallet = new CloudSessionTokenWallet<BasicSessionCredentials>(
					BasicSessionCredentials.class);

			return tokenWallet.getObject(getSessionToken(AWS_ROOT_SESSION_TOKEN, input),
					rootCredentialsProvider.getCredentials().getAWSSecretKey());
		} catch (Exception e) {
			CommandFailureException ex = new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS,
					new Object[]{"Invalid session token. Please check your cloud credentials"});

			input.getContext().addPermissionProblem(ex.getMessage());
			throw ex;
		}
    }
    
    /**
     * The provider reads the credential map again on every getCredentials call and does nothing on
     * refresh, so missing keys fail at the moment credentials are requested.
     */
    private AWSCredentialsProvider getCredentialsProvider(final StringMap credentials) {
    	return new AWSCredentialsProvider() {
    		@Override
    		public void refresh() {	
    		}
		
    		@Override
    		public AWSCredentials getCredentials() {
    			return getRootCredentials(credentials);
    		}
    	};
    }
    
    /**
     * Matching ignores case; an unknown method fails with an invalid-parameters error before
     * anything is signed.
     */
    private HttpMethodName getMethodName(CloudApiCommandArguments input) {
		HttpMethodName res = fMethodNames.get(input.getMethod().toUpperCase());
		if (res == null) {
			throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS,
					new Object[]{
							"Wrong method: " + input.getMethod() + " specified in the method parameter. "
									+ ". Allowed methods are: GET, POST, PUT, DELETE"});
		}
		return res;
    }

    /**
     * The signer is chosen from the service and region that AWSHostParser finds in the host. A
     * null result means the host is not recognised and the URL is rejected.
     */
    private DefaultRequest<String> buildAndSign(CloudApiCommandArguments input, AWSCredentials credentials) {
        try {
        	URI uri = getURI(input);

        	StringPair serviceAndRegion = AWSHostParser.parseHost(uri.getHost());
        	
        	if (serviceAndRegion == null) {
        		throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS,
                       	 new Object[]{"Invalid URL: " + input.getValue() + ". Check the URL"});
        	}
        	
        	String serviceName = serviceAndRegion.getKey();
            String regionName = serviceAndRegion.getValue();
            
            // An empty region is turned into null before it is passed to SignerFactory.
            if (StringUtil.nil(regionName)) {
            	regionName = null;
            }
            
            String[] hostTokens = uri.getHost().split("\\.");
            // A host whose second label is "s3", such as "bucket.s3.amazonaws.com", always gets
            // the s3 signer with an empty region, whatever the parser returned.
            if ("s3".equals(hostTokens[1])) {
            	serviceName = "s3";
                regionName = "";
            }
            Signer signer = SignerFactory.getSigner(serviceName, regionName);

            DefaultRequest<String> res = new DefaultRequest<String>(null, serviceName);
            res.setHttpMethod(getMethodName(input));
            res.setResourcePath(uri.getPath());
            // The endpoint carries only the scheme and host; the path is set separately as the
            // resource path above.
            res.setEndpoint(new URI(uri.getScheme(), uri.getHost(), "", null));
            
            String query = uri.getRawQuery();
            // Each query part must be name or name=value: "a=1&b" adds a="1" and b="". A part such
            // as "a=b=c" splits into three tokens and is rejected.
            String[] params = StringUtil.nil(query) ? new String[]{} : query.split("&");
            for (String param : params) {
            	String[] paramTokens = param.split("=");
            	if (paramTokens.length == 1) {
            		res.addParameter(decodeQueryPart(paramTokens[0]), "");
            	} else if (paramTokens.length == 2) {
            		res.addParameter(decodeQueryPart(paramTokens[0]), decodeQueryPart(paramTokens[1]));
            	} else {
                	throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS,
                		 	new Object[]{"Wrong parameter " + param + " in " + input.getValue() +
               			 	". URL parameters should be specified in format <name>=<value>"});
            	}
            }
            
            StringMap headers = input.getHeaders();
            for (String headerName : headers.keySet()) {
            	 res.addHeader(headerName, headers.get(headerName));
            }
            // The host is added as a header explicitly so that it is part of what the signer
            // signs.
            res.addHeader(HTTP.TARGET_HOST, uri.getHost());
            if (StringUtil.notNil(input.getBody())) {
                // The body is attached as UTF-8 content so the signature covers the same payload
                // that performCloudRequest sends.
                res.setContent(IOUtils.toInputStream(input.getBody(),"UTF-8"));
            }
            signer.sign(res, credentials);
            
            return res;
        } catch (IOException | URISyntaxException e) {
       	 throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS,
       			 new Object[]{"Invalid URL: " + input.getValue()});
        }
    }

	private static String decodeQueryPart(String part) throws IOException {
		return URLDecoder.decode(part.replace("+", "%2B"), "UTF-8");
	}

	/**
	 * The access key and secret key are required, and a missing one fails with an
	 * invalid-parameters error. A present session token selects session credentials instead of
	 * basic ones.
	 */
	private AWSCredentials getRootCredentials(StringMap credentials) {
        String accessKeyId = credentials.get(AWS_ROOT_ACCESS_KEY);
        if (StringUtil.nil(accessKeyId)) {
       	 throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS,
      			 new Object[]{"Credentials do not contain access key ID. Check your cloud credentials"});
        }
        String secretAccessKey = credentials.get(AWS_ROOT_SECRET_ACCESS_KEY);
        if (StringUtil.nil(secretAccessKey)) {
       	 throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS,
      			 new Object[]{"Credentials do not contain secret access key. Check your cloud credentials"});
        }
        
        String awsSessionToken = credentials.get(AWS_ROOT_SESSION_TOKEN);

        return StringUtil.nil(awsSessionToken) ? new BasicAWSCredentials(accessKeyId, secretAccessKey) : 
			new BasicSessionCredentials(accessKeyId, secretAccessKey, awsSessionToken);
	}

	@Override
	protected Credential getMasterAccountCredential(CloudApiCommandArguments input) {
		return fMasterAccountCredentialsProvider.getMasterAccountCredential(input);
	}
	
	/**
	 * Only the access key and secret key are reported as credential attributes; the session-token
	 * attribute is reported separately by getTokenCredentialAttrName.
	 */
	@Override
	StringList getCredentialAttrNames() {
		return StringList.asList(AWS_ROOT_ACCESS_KEY, AWS_ROOT_SECRET_ACCESS_KEY);
	}

	@Override
	String getTokenCredentialAttrName() {
		return AWS_ROOT_SESSION_TOKEN;
	}

	@Override
	String getLogicalDatacenterClass() {
		return "cmdb_ci_aws_datacenter";
	}
	
	/**
	 * Replaces the provider that getMasterAccountCredential delegates to, including the default
	 * that reads the context's service_account attribute.
	 */
	public void setMasterAccountCredentialsProvider(IMasterAccountCredentialProvider masterAccountCredentialsProvider) {
		fMasterAccountCredentialsProvider = masterAccountCredentialsProvider;
	}
	
	public IMasterAccountCredentialProvider getMasterAccountCredentialsProvider() {
		return fMasterAccountCredentialsProvider;
	}
}
