/*
 * Resolves a Credential for a cloud service account. If the account has a stored credential
 * sys_id, that stored credential is returned. Otherwise, for an AWS member account whose direct
 * parent is an AWS master account with a stored credential, the master's access and secret keys
 * call STS AssumeRole on the member's organization access role, and a temporary Credential is
 * built from the result. Account facts come from the CloudServiceAccountInfo singleton; each
 * missing fact causes one reloadDataFromInstance and one retry, and a missing stored credential
 * causes one ReloadCredentialsEvent and one retry. Temporary credentials sit in a static cache
 * keyed by member account id, and every hit is checked against the caller's guaranteed remaining
 * TTL before it is returned.
 */
package com.quavonia.mid.util;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.glide.util.StringUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.quavonia.mid.events.ReloadCredentialsEvent;
import com.quavonia.mid.services.CloudServiceAccountInfo;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.serialization.MIDServerSerializer;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.credentials.StandardCredential;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.sw.commands.cloud.AwsClientConfiguration;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members, so the temporary credential cache and the default TTL below are
 * shared by every caller in the process and are set once, when the class is initialized.
 */
public final class CloudServiceAccountCredentialUtil {

    /**
     * Attribute keys are read from the master account credential and written into each generated
     * temporary credential, so both sides must use the same names.
     */
    public static final String AWS_ACCESS_KEY_ID__ATTR_NAME = "access_key";
    public static final String AWS_SECRET_KEY__ATTR_NAME = "secret_key";
    public static final String AWS_SESSION_TOKEN__ATTR_NAME = "aws_session_token";
    /**
     * Holds an ISO-8601 instant string written by generateFreshTemporaryCredentialForAccount and
     * parsed back with Instant.parse when a cached credential is checked.
     */
    public static final String AWS_EXPIRATION__ATTR_NAME = "expiration";

    /**
     * When this property is true, initializeTemporaryCredentialCache returns null and every
     * temporary resolution goes straight to STS.
     */
    public static final String ECC_AGENT_PROPERTY__DISABLE_CREDENTIAL_CACHING = "mid.aws.sts.assume_role.disable_credential_caching";
    /**
     * Read once as whole minutes and clamped to the range 15 to 60; a blank or non-integer value
     * gives 60.
     */
    public static final String ECC_AGENT_PROPERTY__CREDENTIAL_TTL_MINUTES = "mid.aws.sts.assume_role.credential_ttl_minutes";

    /**
     * Both the member account and its parent must have exactly this datacenter type. The
     * comparison uses equals, so case and spelling must match.
     */
    @VisibleForTesting
    static final String AWS_DATACENTER_TYPE = "cmdb_ci_aws_datacenter";

    /**
     * This role is assumed inside the member account, and its name is also stored in each
     * temporary credential under aws_access_role.
     */
    @VisibleForTesting
    static final String AWS_ORGANIZATIONS_ACCESS_ROLE = "OrganizationAccountAccessRole";

    /**
     * Lower bound for both the caller's guaranteed TTL and the TTL property; smaller values are
     * raised to 15.
     */
    @VisibleForTesting
    static final int AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MIN_VALUE = 15;

    /**
     * Upper bound for both TTL inputs, so a duration requested from STS is never more than 60
     * minutes.
     */
    @VisibleForTesting
    static final int AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MAX_VALUE = 60;


    /**
     * Declared before the two static initializers below because static fields are initialized in
     * textual order and initializeDefaultCredentialTtlMinutes logs. If the logger were declared
     * after them, it would still be null when they ran.
     */
    private static final Logger fLogger = LoggerFactory.getLogger(CloudServiceAccountCredentialUtil.class);

    // Cache for STS assume_role temporary credentials
    @VisibleForTesting
    static final Cache<String, Credential> fTemporaryCredentialCache = initializeTemporaryCredentialCache();


    // This constant is used to programmatically determine the desired credential TTL.
    // But this value may be overridden by a non-default caller-supplied value.
    // TTL cannot be less than the AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MIN_VALUE of the type
    // TTL cannot be greater than the AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MAX_VALUE of the type
    @VisibleForTesting
    static final int fDefaultCredentialTtlMinutes = initializeDefaultCredentialTtlMinutes();


    /**
     * The first placeholder gets the trimmed member account id and the second gets the access role
     * name.
     */
    private static final String AWS_ARN_ROLE_FORMAT_STR = "arn:aws:iam::%s:role/%s";


    /*
     * Resolves a credential for the supplied service account. If no credential is stored for it,
     * a temporary credential is acquired through its parent master account.
     */
    public static Optional<Credential> resolveCredentialForAccount(
        String serviceAccountId,
        int guaranteedRemainingTtlMinutes) {

        // Ends resolution before any account lookup or reload is attempted.
        if (StringUtil.nil(serviceAccountId)) {
            fLogger.error("resolveCredentialForAccount(): Supplied serviceAccountId is nil...aborting.");
            return Optional.empty();
        }

        // Obtain the datacenter type associated with the supplied member account id
        Optional<String> datacenterTypeOpt = CloudServiceAccountInfo.get().getDataCenterType(serviceAccountId);
        // Every account fact below follows the same pattern: reload once, retry once, then give
        // up. A single call can therefore trigger several reloadDataFromInstance calls when
        // several facts are missing.
        if (!datacenterTypeOpt.isPresent()) {
            // Attempt to refresh the in-memory model of cloud account information from the instance
            CloudServiceAccountInfo.get().reloadDataFromInstance();
            datacenterTypeOpt = CloudServiceAccountInfo.get().getDataCenterType(serviceAccountId);
            if (!datacenterTypeOpt.isPresent()) {
                fLogger.debug(
                    "resolveCredentialForAccount(); No datacenter information exists for service account with id '%s'",
                    serviceAccountId);
                return Optional.empty();
            }
        }

        // Attempt to obtain a stored Credential for the supplied member account id,
        // reloading credentials from the instance once if it cannot be found
        Optional<String> credentialSysIdOpt = CloudServiceAccountInfo.get().getCredentialSysId(serviceAccountId);
        // A mapped sys_id short-circuits everything after it. The stored credential is returned
        // whatever the datacenter type or master status, and guaranteedRemainingTtlMinutes is not
        // used.
        if (credentialSysIdOpt.isPresent()) {

            Optional<Credential> credentialOpt = lookupCredentialAndRetryIfNecessary(credentialSysIdOpt.get());
            if (credentialOpt.isPresent()) {
                // A usable Credential is available for the supplied service account id
                fLogger.info(
                    "resolveCredentialForAccount(): Found existing credential with credential sys_id of " +
                    "'%s' for service account with id '%s'",
                    credentialSysIdOpt.get(),
                    serviceAccountId);
                return credentialOpt;
            } else {
                // A sys_id that maps to no credential, even after the provider reload, returns
                // empty. It does not fall through to temporary resolution.
                fLogger.warn(
                    "resolveCredentialForAccount(): Inconsistent state: could not locate credential for " +
                    "service account with id '%s' even though credential sys_id of '%s' was found.",
                    serviceAccountId,
                    credentialSysIdOpt.get());
                return Optional.empty();
            }

        }

        // Reached only when the account info maps no credential sys_id to this account.
        fLogger.debug("resolveCredentialForAccount(): Could not locate credential for service account with " +
                      "id '%s'...will begin credential resolution.",
                serviceAccountId);


        // Attempt to resolve a temporary credential for the supplied parameters.
        // Resolution is only supported for AWS member accounts whose parent is a master account
        // with a stored credential.


        fLogger.debug(
            "resolveCredentialForAccount(): Beginning credential resolution for " +
            "service account with id '%s'...",
            serviceAccountId);

        // The member account must belong to an AWS datacenter, and it must have a parent
        // account that is a master account in order to proceed.
        String datacenterType = datacenterTypeOpt.get();
        // Uses the datacenter type looked up at the start, so a non-AWS account with no stored
        // credential stops here.
        if (!AWS_DATACENTER_TYPE.equals(datacenterType)) {
            fLogger.warn(
                "resolveCredentialForAccount(); Datacenter is '%s' for service account with id " +
                "'%s'. Currently only datacenter of type '%s' is supported for credential resolution.",
                datacenterType,
                serviceAccountId,
                AWS_DATACENTER_TYPE);
            return Optional.empty();
        }

        // Ensure that the supplied member account id is not itself a master account
        Optional<Boolean> isMasterAccountOpt = CloudServiceAccountInfo.get().isMasterAccount(serviceAccountId);
        // An absent value means the status is unknown and causes a reload. A present false means
        // the account is a member and resolution continues.
        if (!isMasterAccountOpt.isPresent()) {
            // Attempt to refresh the in-memory model of cloud account information from the instance
            CloudServiceAccountInfo.get().reloadDataFromInstance();
            isMasterAccountOpt = CloudServiceAccountInfo.get().isMasterAccount(serviceAccountId);
            if (!isMasterAccountOpt.isPresent()) {
                fLogger.error(
                    "resolveCredentialForAccount(): It is unknown whether service account with id '%s' " +
                    "is a master account...aborting credential resolution.",
                    serviceAccountId);
                return Optional.empty();
            }
        }

        boolean isMasterAccount = isMasterAccountOpt.get();
        // Only member accounts can assume a role, so a master account without a stored credential
        // cannot be resolved.
        if (isMasterAccount) {
            fLogger.warn(
                "resolveCredentialForAccount(): Service account with id '%s' " +
                "is a master account...aborting credential resolution.",
                serviceAccountId);
            return Optional.empty();
        }

        // Obtain the parent account id directly associated with this member account
        Optional<String> parentAccountIdOpt = CloudServiceAccountInfo.get().getParentAccountId(serviceAccountId);
        if (!parentAccountIdOpt.isPresent()) {
            // Attempt to refresh the in-memory model of cloud account information from the instance
            CloudServiceAccountInfo.get().reloadDataFromInstance();
            parentAccountIdOpt = CloudServiceAccountInfo.get().getParentAccountId(serviceAccountId);
            if (!parentAccountIdOpt.isPresent()) {
                fLogger.warn(
                    "resolveCredentialForAccount(): Service account with id '%s' has no associated " +
                    "parent account id...aborting credential resolution.",
                    serviceAccountId);
                return Optional.empty();
            }
        }

        // Only the direct parent is used. The code never walks further up a chain of accounts.
        String parentAccountId = parentAccountIdOpt.get();

        // Obtain the datacenter type associated with the service account parent of the member account
        Optional<String> parentDatacenterTypeOpt = CloudServiceAccountInfo.get().getDataCenterType(parentAccountId);
        if (!parentDatacenterTypeOpt.isPresent()) {
            // Attempt to refresh the in-memory model of cloud account information from the instance
            CloudServiceAccountInfo.get().reloadDataFromInstance();
            parentDatacenterTypeOpt = CloudServiceAccountInfo.get().getDataCenterType(parentAccountId);
            if (!parentDatacenterTypeOpt.isPresent()) {
                fLogger.debug(
                    "resolveCredentialForAccount(); No datacenter information exists for parent account " +
                    "with id '%s' that is associated with service account id '%s'",
                    parentAccountId,
                    serviceAccountId);
                return Optional.empty();
            }
        }

        String parentDatacenterType = parentDatacenterTypeOpt.get();
        // The parent must also be an AWS datacenter, because its keys are used to call STS.
        if (!AWS_DATACENTER_TYPE.equals(parentDatacenterType)) {
            fLogger.warn(
                "resolveCredentialForAccount(); Datacenter is '%s' for parent account with id " +
                "'%s'. Currently only datacenter of type '%s' is supported for credential resolution.",
                parentDatacenterType,
                parentAccountId,
                AWS_DATACENTER_TYPE);
            return Optional.empty();
        }

        Optional<Boolean> isParentMasterAccountOpt = CloudServiceAccountInfo.get().isMasterAccount(parentAccountId);
        if (!isParentMasterAccountOpt.isPresent()) {
            // Attempt to refresh the in-memory model of cloud account information from the instance
            CloudServiceAccountInfo.get().reloadDataFromInstance();
            isParentMasterAccountOpt = CloudServiceAccountInfo.get().isMasterAccount(parentAccountId);
            if (!isParentMasterAccountOpt.isPresent()) {
                fLogger.error(
                    "resolveCredentialForAccount(): It is unknown whether parent account with id '%s' " +
                    "is a master account...aborting credential resolution.",
                    parentAccountId);
                return Optional.empty();
            }
        }

        boolean isParentMasterAccount = isParentMasterAccountOpt.get();
        // A parent that is itself a member account cannot supply the master credential needed for
        // AssumeRole.
        if (!isParentMasterAccount) {
            fLogger.warn(
                "resolveCredentialForAccount(): Service account with id '%s' " +
                "has a parent account with id '%s' that is NOT a master account...aborting credential resolution.",
                serviceAccountId,
                parentAccountId);
            return Optional.empty();
        }


        // If we are still standing at this point then the member account has acquired a legitimate master account
        // To proceed with credential acquisition, we must now have access to a credential for the master account

        // Attempt to obtain a Credential for the master service account id,
        // reloading credentials from the instance once if it cannot be found
        Optional<String> parentCredentialSysIdOpt = CloudServiceAccountInfo.get().getCredentialSysId(parentAccountId);
        // The parent needs its own stored credential sys_id; it is not resolved recursively.
        if (!parentCredentialSysIdOpt.isPresent()) {
            // Attempt to refresh the in-memory model of cloud account information from the instance
            CloudServiceAccountInfo.get().reloadDataFromInstance();
            parentCredentialSysIdOpt = CloudServiceAccountInfo.get().getCredentialSysId(parentAccountId);
            if (!parentCredentialSysIdOpt.isPresent()) {
                fLogger.warn(
                    "resolveCredentialForAccount(): Service account with id '%s' has a parent " +
                    "account with id '%s' for which a credential sys_id could not be found...aborting credential " +
                    "resolution.",
                    serviceAccountId,
                    parentAccountId);
                return Optional.empty();
            }
        }

        // May fire a ReloadCredentialsEvent and retry once before giving up.
        Optional<Credential> parentCredentialOpt = lookupCredentialAndRetryIfNecessary(parentCredentialSysIdOpt.get());
        if (!parentCredentialOpt.isPresent()) {
            fLogger.warn(
                "resolveCredentialForAccount(): Service account with id '%s' has a parent " +
                "account with id '%s' for which a credential with sys_id '%s' could not be " +
                "found...aborting credential resolution.",
                serviceAccountId,
                parentAccountId,
                parentCredentialSysIdOpt.get());
            return Optional.empty();
        }


        // Warn the end-user if the desired guaranteedRemainingTtlMinutes equals or exceeds the default ttl
        if (guaranteedRemainingTtlMinutes >= fDefaultCredentialTtlMinutes) {
            // This only logs; the value is still used. For example, with a default of 60 and a
            // guarantee of 60, a credential issued for 60 minutes expires at issue time plus 60,
            // which is never after now plus 60 once it has been issued. The expiration check
            // therefore fails on later calls and the credential keeps being regenerated.
            fLogger.warn(
                "resolveCredentialForAccount():  Warning!  Parameter value for guaranteedRemainingTttlMinutes " +
                "of '%d' equals or exceeds MID Server Property '%s' value of '%d'....this will diminish the " +
                "usefulness of caching the temporary credentials!",
                guaranteedRemainingTtlMinutes,
                ECC_AGENT_PROPERTY__CREDENTIAL_TTL_MINUTES,
                fDefaultCredentialTtlMinutes);
        }

        // Acquire a temporary credential for the member account
        Optional<Credential> temporaryCredentialOpt = acquireTemporaryCredentialForAccount(
            serviceAccountId,
            parentAccountId,
            parentCredentialOpt.get(),
            constrainToRange(
                guaranteedRemainingTtlMinutes,
                AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MIN_VALUE,
                AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MAX_VALUE));

        // The TTL passed to acquireTemporaryCredentialForAccount is the caller's value clamped to
        // 15..60, so 5 becomes 15 and 90 becomes 60. The warning above compares the unclamped
        // value.
        if (temporaryCredentialOpt.isPresent()) {
            fLogger.info(
                "resolveCredentialForAccount(): Was able to resolve a temporary credential for " +
                "service account with id '%s' ",
                serviceAccountId);

        } else {
            fLogger.warn(
                "resolveCredentialForAccount(): Was NOT able to resolve a temporary credential for " +
                "service account with id '%s' ",
                serviceAccountId);

        }

        return temporaryCredentialOpt;
    }

    // Resolves a credential using the minimum guaranteed remaining TTL
    public static Optional<Credential> resolveCredentialForAccount(String serviceAccountId) {
        // Asks for at least 15 minutes of remaining lifetime, the smallest value the clamp allows.
        return resolveCredentialForAccount(serviceAccountId, AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MIN_VALUE);
    }

    /**
     * Returns a temporary credential for the member account, served from the cache when possible.
     * A cached credential is returned only if its expiration is later than now plus
     * guaranteedRemainingTtlMinutes. If it is not, or its expiration cannot be parsed, the entry
     * is invalidated and loaded once more, and that reloaded credential is returned without being
     * checked again. With caching disabled, every call goes to STS.
     */
    @VisibleForTesting
    static Optional<Credential> acquireTemporaryCredentialForAccount(
        String memberAccountId,
        String masterAccountId,
        Credential masterAccountCredential,
        int guaranteedRemainingTtlMinutes) {

        // A null cache means the disable-caching property was true when the class was initialized.
        if (fTemporaryCredentialCache == null) {
            // Credential caching has not been enabled
            // Use the supplied overridden TTL value in the call to generate a credential
            return generateFreshTemporaryCredentialForAccount(
                memberAccountId,
                masterAccountId,
                masterAccountCredential,
                guaranteedRemainingTtlMinutes);
        }

        // Obtain cached (and potentially newly-loaded) credential
        Optional<Credential> firstAttemptCredentialOpt = fetchCredentialFromCacheAndLoadIfNecessary(
            memberAccountId,
            masterAccountId,
            masterAccountCredential,
            guaranteedRemainingTtlMinutes);

        // Bail if no credential was returned
        if (!firstAttemptCredentialOpt.isPresent()) {
            // Either the loader could not generate a credential or the cache get failed; nothing
            // is cached for the key in that case.
            fLogger.error(
                "acquireTemporaryCredentialForAccount(): Unable to generate temporary credential" +
                "for service account with id '%s'",
                memberAccountId);
            return Optional.empty();
        }

        // Determine if the credential acquired from the cache/loader meets the ttl requirement
        // If not then invalidate the cache and attempt to load another credential into the cache
        Credential firstAttemptCredential = firstAttemptCredentialOpt.get();

        // Read from the cached credential's attributes, where
        // generateFreshTemporaryCredentialForAccount stored the STS expiration as an Instant
        // string.
        String expirationInstantString = firstAttemptCredential.getAttribute(AWS_EXPIRATION__ATTR_NAME);

        Instant expirationInstant = null;
        try {
            // A value written by Instant.toString parses back to the same instant.
            expirationInstant = Instant.parse(expirationInstantString);

        } catch (DateTimeParseException dtpe) {
            // The string representation of the expiration Instant appears to be invalid
            fLogger.warn(
                "acquireTemporaryCredentialForAccount(): expiration string '%s' from temporary credential" +
                "for service account with id '%s' appears malformed...invalidating cache entry and refreshing credential",
                expirationInstantString,
                memberAccountId);

            // Invalidate the existing cache entry
            fTemporaryCredentialCache.invalidate(memberAccountId);
            // The reload runs with this caller's arguments, because the key was just invalidated.
            Optional<Credential> refreshedCredentialOpt = fetchCredentialFromCacheAndLoadIfNecessary(
                memberAccountId,
                masterAccountId,
                masterAccountCredential,
                guaranteedRemainingTtlMinutes);
            return refreshedCredentialOpt;
        }

        // Example: the expiration is 40 minutes away and the guarantee is 15. It is after now plus
        // 15, so the cached credential is returned. With a guarantee of 45 it is not, so the else
        // branch regenerates.
        if (expirationInstant.isAfter(Instant.now().plus(guaranteedRemainingTtlMinutes, ChronoUnit.MINUTES))) {
            // The cache currently contains a credential that meets the minimum TTL requirements
            fLogger.debug(
                "acquireTemporaryCredentialForAccount(): cache hit for temporary credential" +
                "for service account with id '%s' with sufficient remaining TTL ",
                memberAccountId);
            return firstAttemptCredentialOpt;
        } else {
            // The cache currently contains a credential, but this credential will potentially
            // expire before the minimum TTL threshold is reached
            // So invalidate the cache entry and attempt to load the cache with another credential
            fTemporaryCredentialCache.invalidate(memberAccountId);
            // The cache key is the member account id alone. An entry loaded earlier with another
            // master credential or a smaller TTL is replaced here by one loaded with this caller's
            // values.
            Optional<Credential> refreshedCredentialOpt = fetchCredentialFromCacheAndLoadIfNecessary(
                memberAccountId,
                masterAccountId,
                masterAccountCredential,
                guaranteedRemainingTtlMinutes);
            return refreshedCredentialOpt;
        }


    }

    // Obtain cached (and potentially newly-loaded) credential
    @VisibleForTesting
    static Optional<Credential> fetchCredentialFromCacheAndLoadIfNecessary(
        String memberAccountId,
        String masterAccountId,
        Credential masterAccountCredential,
        int guaranteedRemainingTtlMinutes) {

        // Stays null only when cache get throws, and that case returns before the null could be
        // wrapped.
        Credential credential = null;
        try {
            // Guava runs the loader only when the key is absent; concurrent callers for the same
            // key wait for a single load. The loaded value is stored under the member account id.
            credential = fTemporaryCredentialCache.get(memberAccountId, new Callable<Credential>() {
                @Override
                public Credential call() throws Exception {
                    Optional<Credential> freshCredentialOpt = generateFreshTemporaryCredentialForAccount(
                        memberAccountId,
                        masterAccountId,
                        masterAccountCredential,
                        guaranteedRemainingTtlMinutes);
                    // A Guava cache cannot store null, so an empty result is turned into an
                    // exception. Cache get wraps it, the catch below turns it into an empty
                    // Optional, and no entry is stored for the key.
                    if (freshCredentialOpt.isPresent()) {
                        return freshCredentialOpt.get();
                    }

                    // The loader must throw to signal that no credential could be generated
                    throw new Exception("Dummy Exception...this will be caught by the try block just below us!");
                }

            });

        } catch (Throwable t) {
            // Covers loader failures as well as any other error thrown by cache get; the cause is
            // not logged.
            fLogger.warn(
                "fetchCredentialFromCacheAndLoadIfNecessary(): cache.get() resulted in a Throwable for " +
                "service account with id '%s' ",
                memberAccountId);
            return Optional.empty();
        }
        // Reached only when the cache returned or loaded a non-null credential.
        return Optional.of(credential);
    }

    /**
     * Builds the shared temporary credential cache, or returns null to disable caching when the
     * property is true. Entries are evicted 60 minutes after they are written, which matches the
     * longest duration ever requested from STS. At most 1000 entries are held, and older ones are
     * evicted beyond that. Concurrency level 8 lets more threads update the cache without
     * contending.
     */
    @VisibleForTesting
    static Cache<String, Credential> initializeTemporaryCredentialCache() {

        boolean disableCaching = Config.get().getBooleanProperty(ECC_AGENT_PROPERTY__DISABLE_CREDENTIAL_CACHING, false);
        if (disableCaching) {

            // Returning null tells callers not to use the cache at all
            return null;
        }

        return CacheBuilder.newBuilder()
            .concurrencyLevel(8) // The default is 4
            .maximumSize(1000L) // Upper bound on the number of cached credentials
            .expireAfterWrite(60L, TimeUnit.MINUTES)
            .build();
    }

    /**
     * Computes the default STS duration once, at class initialization, so later changes to the
     * property are not seen. Examples: "30" gives 30, "5" gives 15, "120" gives 60, and "abc" or a
     * blank value gives 60. Only NumberFormatException is caught, which covers any text
     * Integer.parseInt rejects.
     */
    @VisibleForTesting
    static int initializeDefaultCredentialTtlMinutes() {

        String propValue = Config.get().getProperty(ECC_AGENT_PROPERTY__CREDENTIAL_TTL_MINUTES);
        if (StringUtil.nil(propValue)) {
            fLogger.debug(
                "initializeDefaultCredentialTtlMinutes(): Supplied MID Property value is nil or blank " +
                "for MID Property named '%s' ...defaulting to '%d'",
                ECC_AGENT_PROPERTY__CREDENTIAL_TTL_MINUTES,
                AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MAX_VALUE);
            return AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MAX_VALUE;
        }

        try {
            int requested_minutes = Integer.parseInt(propValue);
            int range_constrained_minutes = constrainToRange(
                requested_minutes,
                AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MIN_VALUE,
                AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MAX_VALUE);
            return range_constrained_minutes;

        } catch (NumberFormatException nfe) {
            fLogger.warn(
                "initializeDefaultCredentialTtlMinutes(): Supplied MID Property value '%s' " +
                "for MID Property named '%s' is not a valid integer...defaulting to '%d'",
                propValue,
                ECC_AGENT_PROPERTY__CREDENTIAL_TTL_MINUTES,
                AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MAX_VALUE);
            return AWS_STS_ASSUME_ROLE_CREDENTIAL_TTL_MINUTES_MAX_VALUE;
        }

    }

    /**
     * Calls STS AssumeRole with the master account's keys for the member account's organization
     * access role. It builds a StandardCredential of type AWS holding the temporary keys, session
     * token, ISO expiration, both account ids and the role name. The requested duration is the
     * larger of the caller's minimum and the default TTL; for example, a minimum of 15 with a
     * default of 60 requests 3600 seconds, and a minimum of 45 with a default of 30 requests 2700.
     * A missing key or any exception from AssumeRole returns empty. A new STS client is created on
     * every call.
     */
    @VisibleForTesting
    static Optional<Credential> generateFreshTemporaryCredentialForAccount(
        String memberAccountId,
        String masterAccountId,
        Credential masterAccountCredential,
        int minimumCredentialTtlMinutes) {
        // Both keys are checked before any network call, so a master credential without them fails
        // fast with an error naming the missing attribute.
        String masterAccountAccessKeyId = masterAccountCredential.getAttribute(AWS_ACCESS_KEY_ID__ATTR_NAME);
        String masterAccountSecretKey = masterAccountCredential.getAttribute(AWS_SECRET_KEY__ATTR_NAME);
        if (StringUtil.nil(masterAccountAccessKeyId)) {
            fLogger.error(
                "Malformed or empty '%s' credential component for cloud service account with id '%s'",
                AWS_ACCESS_KEY_ID__ATTR_NAME,
                masterAccountId);
            return Optional.empty();
        }

        if (StringUtil.nil(masterAccountSecretKey)) {
            fLogger.error(
                "Malformed or empty '%s' credential component for cloud service account with id '%s'",
                AWS_SECRET_KEY__ATTR_NAME,
                masterAccountId);
            return Optional.empty();
        }

        // We have a valid and resolved credential for the master account
        // We can now make a call to the STS service to acquire strictly TEMPORARY credentials
        // for the member account using the AWS ARN role
        // "arn:aws:iam::[member account ID]:role/[AWS access role]"
        // Note: "OrganizationAccountAccessRole" is the name of the access role
        //        when accounts are created from an AWS Organization

        AWSCredentialsProvider credentialsProvider = createAWSCredentialsProvider(
            masterAccountAccessKeyId,
            masterAccountSecretKey);

        AWSSecurityTokenServiceClient stsClient =
            new AWSSecurityTokenServiceClient(credentialsProvider, new AwsClientConfiguration());

        AssumeRoleRequest assumeRoleRequest = new AssumeRoleRequest();

        // The member account id is trimmed because it is embedded directly in the ARN string.
        assumeRoleRequest.setRoleArn(
            String.format(AWS_ARN_ROLE_FORMAT_STR, memberAccountId.trim(), AWS_ORGANIZATIONS_ACCESS_ROLE));

        // The session name records which master account made the call.
        assumeRoleRequest.setRoleSessionName("master_account_id__" + masterAccountId.trim());
        assumeRoleRequest.setExternalId("ServiceNow_MID_Server");


        // Request the longer of the caller's minimum TTL and the default TTL
        int desiredDurationMinutes = Math.max(minimumCredentialTtlMinutes, fDefaultCredentialTtlMinutes);
        // The duration is at most 60 minutes, or 3600 seconds, so narrowing to int cannot
        // overflow.
        assumeRoleRequest.setDurationSeconds(
            Long.valueOf(Duration.ofMinutes(desiredDurationMinutes).getSeconds()).intValue());

        AssumeRoleResult assumeRoleResult = null;
        try {
            // Any exception from AssumeRole, whether a network, permission or service error, ends
            // generation with an empty result instead of propagating.
            assumeRoleResult = stsClient.assumeRole(assumeRoleRequest);
        } catch (Exception e) {
            // Any failure to assume the role aborts credential acquisition
            fLogger.error("Exception caught while trying to acquireTemporaryCredentialFromAWS()", e);
            return Optional.empty();
        } finally {
            // Release the client's connection pool; the client is not reused after this call
            stsClient.shutdown();
        }

        Credentials temporaryCredentials = assumeRoleResult.getCredentials();

        // Build the Credential's key-value data from the temporary credentials
        Map<String, String> credDataMap = new Credential.CredentialDataMapBuilder().withType(CredentialType.AWS).build();
        credDataMap.put(AWS_ACCESS_KEY_ID__ATTR_NAME, temporaryCredentials.getAccessKeyId());
        credDataMap.put(AWS_SECRET_KEY__ATTR_NAME, temporaryCredentials.getSecretAccessKey());
        credDataMap.put(AWS_SESSION_TOKEN__ATTR_NAME, temporaryCredentials.getSessionToken());

        // Set the expiration in ISO-8601 format so it can be parsed back into an Instant
        credDataMap.put(AWS_EXPIRATION__ATTR_NAME, temporaryCredentials.getExpiration().toInstant().toString());

        credDataMap.put("member_account_id", memberAccountId);
        credDataMap.put("master_account_id", masterAccountId);
        credDataMap.put("aws_access_role", AWS_ORGANIZATIONS_ACCESS_ROLE);

        MIDServerSerializer serializer = new MIDServerSerializer();
        // The serializer's format and unformat methods are handed to the credential as functions;
        // this code does not call them itself.
        Credential credential = new StandardCredential(credDataMap, serializer::format, serializer::unformat);

        return Optional.of(credential);
    }

    /**
     * Returns a provider that builds new BasicAWSCredentials from the two captured keys on every
     * getCredentials call. Its refresh does nothing, because the keys it holds never change.
     */
    private static AWSCredentialsProvider createAWSCredentialsProvider(
        final String accessKeyId,
        final String secretKey) {
        return new AWSCredentialsProvider() {

            @Override
            public AWSCredentials getCredentials() {
                return new BasicAWSCredentials(accessKeyId, secretKey);
            }

            @Override
            public void refresh() {
                // Not implemented
            }
        };
    }

    /*
     * Provides a consistent way to get a credential: look it up, reload credentials
     * from the instance if needed, and retry one more time before informing the caller
     * it cannot find a credential by the provided ID
     */
    private static Optional<Credential> lookupCredentialAndRetryIfNecessary(String credentialSysId) {
        // The first lookup uses the provider's current contents.
        Credential askedForCred = CredentialsProviderFactory.getCredentialsProvider().getCredentialByID(credentialSysId);
        if (askedForCred == null) {
            // The second lookup can only find a new credential if the ReloadCredentialsEvent has
            // refreshed the provider before it runs. Only one retry is made.
            refreshCredentialsFromInstance();
            askedForCred = CredentialsProviderFactory.getCredentialsProvider().getCredentialByID(credentialSysId);
        }
        if (askedForCred == null) {
            return Optional.empty();
        }
        return Optional.of(askedForCred);
    }

    /**
     * Used only by lookupCredentialAndRetryIfNecessary. It publishes the event through Events and
     * does not check what was reloaded.
     */
    private static void refreshCredentialsFromInstance() {
        Events.fire(new ReloadCredentialsEvent());
    }

    /**
     * Returns the value nearest to <tt>value</tt> which is within the closed range <tt>[min..max]</tt>.
     *
     * <p>If <tt>value</tt> is within the range <tt>[min..max]</tt>, <tt>value</tt> is returned
     * unchanged.  If <tt>value</tt> is less than <tt>min</tt>, <tt>min</tt> is returned, and if
     * <tt>value</tt> is greater than <tt>max</tt>, <tt>max</tt> is returned.
     *
     * @param value the <tt>int</tt> value to constrain to the range <tt>[min..max]</tt>
     * @param min the lower bound (inclusive) of the range to constrain <tt>value</tt> to
     * @param max the upper bound (inclusive) of the range to constrain <tt>value</tt> to
     * @throws IllegalArgumentException if <tt>min > max</tt>
     */
    private static int constrainToRange(int value, int min, int max) {
        // Every caller here passes 15 and 60, so this check always passes; it guards the
        // min-to-max order for other uses.
        Preconditions.checkArgument(min <= max, "min (%s) must be less than or equal to max (%s)", min, max);
        // Example: a value of 5 gives max(5, 15) = 15, then min(15, 60) = 15. A value of 90 gives
        // 90, then 60.
        return Math.min(Math.max(value, min), max);
    }

}
