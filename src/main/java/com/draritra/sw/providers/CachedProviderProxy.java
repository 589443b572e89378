/*
 * Wraps a discovery provider in a JDK dynamic proxy that serves selected method results from a
 * cache and stores fresh results in it. Every call goes through invoke, which checks the work's
 * command type, the method's cacheable or forced status and the work's cache flag, then builds a
 * key from the execution context and call details. On a hit the deserialized cached value is
 * returned. On a miss, or when no key can be built, the real provider is called and any result
 * obtained on a miss is serialized into the cache. DiscoveryProviderFactory creates the proxy only
 * when caching or the test framework property is enabled.
 */
package com.draritra.sw.providers;

import com.glide.util.StringUtil;
import com.quavonia.mid.probe.util.CacheUtils;
import com.quavonia.mid.services.Config;
import com.draritra.sw.cache.CacheProvider;
import com.draritra.sw.cache.ProviderResultCacheEntry;
import com.draritra.sw.cache.ProviderResultCacheProviderFactory;
import com.draritra.sw.cache.ProviderResultCacheValue;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.log.DiscoLog;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * CachedProviderProxy is a dynamic proxy for MIDServerDiscoveryProvider
 * and all of its descendants. The interfaces currently
 * supported by this class are:
 *
 * <ul>
 *     <li>SNMPProvider</li>
 *     <li>SSHProvider</li>
 *     <li>WMIProvider</li>
 *     <li>IPortScannerProvider</li>
 *     <li>MIDServerDiscoveryProvider</li>
 * </ul>
 *
 * For method invocations that are configured as cacheable, the proxy
 * uses the cache implementation [1] to:
 * - check if results are in cache (and return those cached results),
 * - store the result in cache
 *
 * Caching is done when the work's cache flag is set, or always when
 * the "mid.sa.provider.use_test_framework" property is on.
 * Forced cached method types are cached regardless of the cache flag.
 * Command types listed in {@code nonCachedCommandTypes} are never cached.
 *
 *  [1] - see {@link ProviderResultCacheProviderFactory}
 */

public class CachedProviderProxy implements InvocationHandler {

    /**
     * The real provider that every call is forwarded to, whether or not caching applies.
     */
    private MIDServerDiscoveryProvider provider;

    /**
     * Supplies the work attributes, management IP, pattern and step used to decide on caching and
     * to build cache keys; when null, isCachedCommandType returns false and no caching happens.
     */
    private ExecutionContext context;

    /**
     * The proxy implements all of these interfaces whatever the wrapped provider's type, so
     * callers can cast it to any of them.
     */
    private static Class<?>[] providerInterfaces = {
            SNMPProvider.class,
            SSHProvider.class,
            WMIProvider.class,
            IPortScannerProvider.class,
            MIDServerDiscoveryProvider.class};

    /**
     * Compared with the "commandType" temp attribute of the current work; a match bypasses the
     * cache even for forced cached methods.
     */
    private static List<String> nonCachedCommandTypes = Arrays.asList(
            "SCAN_PORTS",
            "OPEN_PORTS",
            "GET_FILE_LAST_MODIF_TIME",
            "GET_FILE_CHECKSUM",
            "PUT_FILE",
            "DNS_LOOKUP",
            "WMI_INVOKE_METHOD",
            "PING",
            "REVERSE_DNS",
            "IS_PORT_OPEN",
            "ESTABLISHED_CONNECTION_TO_PORT"
    );

    private static final DiscoLog logger = DiscoLog.getLogger(CachedProviderProxy.class);

    /**
     * A separate cache handle is obtained from the factory for each proxy instance.
     */
    private CacheProvider<ProviderResultCacheEntry, ProviderResultCacheValue> cacheImpl;

    private CachedProviderProxy(ExecutionContext context,
                                MIDServerDiscoveryProvider provider) {
        this.context = context;
        this.provider = provider;
        this.cacheImpl = ProviderResultCacheProviderFactory.
                get().create();
    }

    /**
     * The provider's own class loader is passed so that the proxy class can resolve the provider
     * interfaces it implements.
     */
    public static Object newInstance(
            ExecutionContext context,
            MIDServerDiscoveryProvider provider) {
        return Proxy.newProxyInstance(
                provider.getClass().getClassLoader(),
                providerInterfaces,
                new CachedProviderProxy(
                        context, provider));
    }

    /**
     * Invokes the given method with the given parameters on the
     * proxied provider, serving the result from cache when possible.
     *
     * @param proxy The actual proxy object whose method is being called.
     * @param methodToBeInvoked The method which is being invoked on the proxy
     * @param methodArguments The array of arguments that is being passed to the <code>method</code>.
     * @return Object that the invoked method returned.
     * @throws Throwable The exception (if it is) that the invoked method threw
     */
    @Override
    public Object invoke(Object proxy, Method methodToBeInvoked, Object[] methodArguments)
            throws Throwable  {
        Object result = null;

        try {

            // By Java precedence this reads as commandTypeOk && ((cacheable &&
            // cacheFlagOrTestFramework) || forced), so forced methods skip the cache-flag check
            // but still need a cacheable command type.
            if (isCachedCommandType() &&
                    (includedMethodInvocation(proxy, methodToBeInvoked, methodArguments) &&
                            isCachedResultNeeded(proxy, methodToBeInvoked, methodArguments) ||
                    includedForcedMethodInvocation(methodToBeInvoked))) {
                logger.debug("before invocation of method {0} with parameters {1} and with context {2} " +
                             "on provider {3}",
                        methodToBeInvoked.getName(), Arrays.toString(methodArguments), context, provider);


                // A null key means some context value was blank; the call then goes straight to
                // the provider without touching the cache.
                ProviderResultCacheEntry cacheKey = getCacheKey(proxy, methodToBeInvoked, methodArguments);

                if (cacheKey != null) {
                    result = getResultFromCache(cacheKey);

                    // A null from the cache counts as a miss, whether nothing was stored, the
                    // value was not a String or deserialization failed, so the provider is called
                    // and its result is stored again.
                    if (result == null) {
                        result = methodToBeInvoked.invoke(provider, methodArguments);

                        // Effectively cache it.
                        putResultInCache(cacheKey, result);
                    } else {
                        logger.debug("cache key <<<{}>>> returned the following from cache: <<<{}>>>", cacheKey, result);
                        logger.debugex("result for " +
                                methodToBeInvoked.getName() + " " + Arrays.toString(methodArguments) + " " +
                                "returned from cache");

                    }
                } else {
                    result = methodToBeInvoked.invoke(provider, methodArguments);
                }

            } else {
                result = methodToBeInvoked.invoke(provider, methodArguments);
            }

        } catch (InvocationTargetException e) {
            // Method.invoke wraps the provider's own exception; rethrowing the cause lets callers
            // of the proxy see the provider's exception rather than the reflection wrapper.
            logger.error("invocation of method {0} with parameters {1} on provider {2} " +
                         "failed due to provider exception {3}",
                    methodToBeInvoked.getName(), Arrays.toString(methodArguments), provider, e.getTargetException());
            throw e.getCause();
        } catch (Exception e) {
            // Other exceptions, including ones raised by key building or the cache lookup, are
            // logged and rethrown unchanged.
            logger.error("invocation of method {0} with parameters {1} on provider {2} " +
                         "failed due to unexpected exception {3}",
                    methodToBeInvoked.getName(), Arrays.toString(methodArguments), provider, e);
            throw e;
        } finally {
            logger.debug("after invocation of method {0} with parameters {1} on provider {2}",
                    methodToBeInvoked.getName(), Arrays.toString(methodArguments), provider);
        }

        return result;
    }

    /**
     * Returns true only when the work carries a String "commandType" that is not in
     * nonCachedCommandTypes; a missing or non-String attribute disables caching for the call.
     */
    private boolean isCachedCommandType() {
        if (this.context == null) {
            return false;
        }
        Object attribute = this.context.getWork().getTempAttributes().
                get("commandType");
        if (attribute != null && attribute instanceof String) {
            String commandType = (String) attribute;
            if (StringUtil.notNil(commandType) &&
                    nonCachedCommandTypes.contains(commandType)) {
               return false;
            }
            else {
                return true;
            }
        }
        return false;
    }

    /**
     * Caching eligibility is decided per provider class and method name by CacheUtils, not per
     * interface.
     */
    private boolean includedMethodInvocation(Object proxy, Method
            methodToBeInvoked, Object[] methodArguments) {
        String cachedMethodType = getCachedMethodType(methodToBeInvoked);
        boolean result = CacheUtils.
                isCachedMethodType(cachedMethodType);
        return result;
    }

    /**
     * Builds the lookup name from the concrete class's simple name and the method name, so for
     * SSHProviderTerminal and a method foo it gives "SSHProviderTerminal.foo".
     */
    private String getCachedMethodType(Method methodToBeInvoked) {
        String providerName = this.provider.getClass().getSimpleName();
        String cachedMethodType =
                providerName + "." +
                methodToBeInvoked.getName();
        return cachedMethodType;
    }

    private boolean includedForcedMethodInvocation(Method methodToBeInvoked) {
        String cachedMethodType = getCachedMethodType(methodToBeInvoked);
        boolean result = CacheUtils.
                isForcedCachedMethodType(cachedMethodType);
        return result;
    }

    /**
     * The cache stores the serialized form of the result; if serialization fails, the error is
     * logged and the caller still receives the uncached result.
     */
    private void putResultInCache(ProviderResultCacheEntry cacheKey, Object result) {
        try {
            Object afterSerialization = CacheUtils.serializeValueToCache(result);
            this.cacheImpl.put(cacheKey, new ProviderResultCacheValue<>(afterSerialization));
        } catch (IOException e) {
            logger.error("Problem while trying to put value in cache. " +
                    "Provider " + provider + " will keep working without cache for entry: " +
                    cacheKey + " with result: " + result, e);
        }
    }

    /**
     * Expects the stored payload to be the String produced by putResultInCache; any other type, or
     * a deserialization error, is treated as a miss and returns null.
     */
    private Object getResultFromCache(ProviderResultCacheEntry cacheKey) {
        if (cacheKey == null) {
            return null;
        }

        ProviderResultCacheValue resultFromCache =
                this.cacheImpl.get(cacheKey);

        if (resultFromCache == null) {
            return null;
        }

        Object result = resultFromCache.getResult();
        if (!(result instanceof String)) {
            return null;
        }

        try {
            Object afterDeserialization = CacheUtils.
                    deserializeValueFromCache((String) (result));
            return afterDeserialization;
        } catch (ClassNotFoundException| IOException e) {
            logger.error("Problem while trying to get value from cache. " +
                    "Provider " + provider + " will keep working without cache for entry: " +
                    cacheKey, e);
        }
        return null;
    }

    /**
     * The key combines provider class, privilege level, management IP, pattern, step, method name
     * and an arguments key, so the same command with different arguments or on a different host is
     * cached separately.
     */
    private ProviderResultCacheEntry getCacheKey(Object proxy, Method methodToBeInvoked, Object[]
            methodArguments) {
        String managementIP = context.getManagementIP();
        // The pattern comes from the work's "patternName" and falls back to the context's
        // "pattern_cit_id" attribute when that is blank.
        String patternName = (String) context.getWork().getTempAttributes().get("patternName");
        if (StringUtil.nil(patternName)){
            patternName = (String) context.getAttribute("pattern_cit_id");
        }
        // The current step falls back to the result step id when blank.
        String currentStep = context.getCurrentStep();
        if (StringUtil.nil(currentStep)){
            currentStep = context.getResultStepId();
        }
        String providerName= this.provider.getClass().getSimpleName();
        String command = methodToBeInvoked.getName();
        String args = cacheImpl.buildArgsKey(methodArguments);
        String user = fetchUserCredentials(methodToBeInvoked);

        // The user and arguments key are not checked here; any blank value among the other five
        // parts disables caching for this call.
        if (StringUtil.nil(managementIP) || StringUtil.nil(patternName) || StringUtil.nil(currentStep) || StringUtil.nil(providerName) || StringUtil.nil(command)){
            logger.warn("not enough inforamtion to generate cache key: managementIP: {0}, "+
                            "patternName: {1}, currentStep: {2}, providerName: {3}, command: {4}",
                    managementIP, patternName, currentStep, providerName, command);

            return  null;
        }


        ProviderResultCacheEntry commandResultCacheEntry = new ProviderResultCacheEntry(
                providerName, user,
		        managementIP,
		        patternName,
		        currentStep,
		        command,
		        args
        );

        return  commandResultCacheEntry;
    }

    /**
     * Separates cached results by privilege: for an SSHProvider, methods whose name starts with
     * "execSuper" are keyed as "root" and all others as "regular", so elevated and plain runs of
     * the same command never share an entry.
     */
    private String fetchUserCredentials(Method methodToBeInvoked) {
        String username = "regular";
        String methodName = methodToBeInvoked.getName();
        if(provider instanceof SSHProvider) {
            if (methodName.startsWith("execSuper")) {
                username = "root";
            }
        }
        return username;
    }

    /**
     * The work's cache flag decides, but when "mid.sa.provider.use_test_framework" is on, the
     * result is always true.
     */
    private boolean isCachedResultNeeded(Object proxy, Method methodToBeInvoked, Object[]
            methodArguments) {
        boolean result = false;
        /*
         * If we need to cache the result when talking with
         * providers. We cache the result here:
         */
        result = context.getWork().getCacheFlag();

        /*
         * If set to use test framework - make this result
         * true regardless of user's desire.
         */
        boolean useTestFramework = Config.
                get().getBooleanProperty("mid.sa.provider.use_test_framework");
        result = useTestFramework ? true : result;
        return result;
    }


}
