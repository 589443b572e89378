/*
 * Runs the extension sections registered for a pattern in the knowledge base, skipping disabled
 * libraries, and collects each section's status into one MIXED aggregate. Each extension gets its
 * own discovery log node and runs its steps through the shared AbstractPatternExecutor. Names of
 * successful sections are recorded in the context's discovery result. A timeout aborts the whole
 * loop, and a CategorizedException becomes a FAILURE entry in the aggregate. Any other exception
 * only updates log statuses and adds no entry for that extension.
 */
package com.draritra.sw.pattern;

import com.glide.util.CollectionUtil;
import com.google.common.collect.Lists;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.DiscoveryLogNodeStatus;
import com.draritra.sw.dto.DiscoveryLogNodeType;
import com.draritra.sw.dto.DiscoveryResultDTO;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.KnowledgebaseException;
import com.draritra.sw.exception.TaskTimeoutException;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.lang.closure.OperationStatusType;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.ReferenceElement;
import com.draritra.sw.kb.pattern.ReferenceLibraryFactory;
import com.draritra.sw.log.DiscoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PatternExtensionsExecutor {

    private static DiscoLog log = DiscoLog.getLogger(PatternExtensionsExecutor.class);
    private AbstractPatternExecutor patternExecutor;

    public PatternExtensionsExecutor(AbstractPatternExecutor patternExecutor) {
        this.patternExecutor = patternExecutor;
    }

    /**
     * Executes extension reference patterns related to specified pattern.
     *
     * @param context an execution context
     * @param pattern the pattern whose extensions are executed
     * @return overall aggregated operation status
     */
    public OperationStatus executeExtensions(ExecutionContext context, LanguagePattern pattern) {
        List<ReferenceElement> referenceElements = prepareExtensions(pattern, context);

        // The aggregate starts as MIXED and is returned with no entries when there are no
        // extensions to run.
        OperationStatus aggr = new OperationStatus(OperationStatusType.MIXED);
        DiscoveryResultDTO result = context.getDiscoveryResult();
        for (ReferenceElement referenceElement : referenceElements) {
            try {
                executeExtension(context, aggr, result, referenceElement);
            } catch (TaskTimeoutException e) {
                // Timeouts are rethrown, so the remaining extensions are not run and no aggregate
                // is returned.
                throw e;
            } catch (CategorizedException e) {
                handleCategorizedException(pattern, aggr, referenceElement, e);
            } catch (Exception e) {
                // Generic failures are logged and marked in the discovery log but leave no status
                // in the aggregate.
                handleGenericException(pattern, referenceElement, e);
            }
        }

        return aggr;
    }

    private void handleGenericException(LanguagePattern pattern, ReferenceElement referenceElement, Exception e) {
        log.debug("Extension failed. Pattern=" + pattern.getName() + ", ext=" + referenceElement.getName(), e);
        DiscoLog.setStatus(DiscoveryLogNodeStatus.FAILURE, 2);
        DiscoLog.setStatus(DiscoveryLogNodeStatus.FAILURE, 3);

    }

    private void executeExtension(ExecutionContext context, OperationStatus aggr, DiscoveryResultDTO result, ReferenceElement referenceElement) {
        // A log node named after the extension is opened before its steps run.
        log.newLogNode(null, 2, referenceElement.getName(), DiscoveryLogNodeType.EXTENSION_SECTION_TYPE, "");
        log.debug("Executing extension section : " + referenceElement);

        OperationStatus status = patternExecutor.executeSteps(context, referenceElement.getSteps());
        if (status.isSuccessful()) {
            result.getSucceededExtensionSections().add(referenceElement.getName());
            // Success is recorded twice: the name goes into the shared result's succeeded list and
            // onto the status as its extension section id.
            status.setExtensionSectionId(referenceElement.getName());
            DiscoLog.setStatus(DiscoveryLogNodeStatus.SUCCESS, 2);
        } else {
            // The status type's name is mapped to the log status of the same name through valueOf,
            // so every non-successful OperationStatusType reaching here needs a
            // DiscoveryLogNodeStatus with that name.
            DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(status.getType().toString()), 2);
        }


        aggr.addStatus(referenceElement.getName(), status);
    }

    private void handleCategorizedException(LanguagePattern pattern, OperationStatus aggr, ReferenceElement referenceElement, CategorizedException e) {
        log.debugex("Executing extension failed. Pattern=" + pattern.getName() + ", ext=" + referenceElement.getName() + ". "
            + e.getMessage());

        OperationStatus stat = new OperationStatus(OperationStatusType.FAILURE, e);
        // The failure entry carries the pattern id, linking the extension's failure to the pattern
        // that owns it.
        stat.setPatternId(pattern.getId());
        aggr.addStatus(referenceElement.getName(), stat);
        DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(stat.getType().toString()), 2);
        DiscoLog.setStatus(DiscoveryLogNodeStatus.valueOf(stat.getType().toString()), 3);
    }

    private List<ReferenceElement> prepareExtensions(LanguagePattern pattern, ExecutionContext context) {
        List<ReferenceElement> referenceElements = null;

        Set<String> disabledLibs = patternExecutor.getDisabledLibs(context);
        Map<String, List<String>> allExtensions = context.getKnowledgeBase().getExtensions();
        // A missing or empty extension map, or no entry for this pattern id, yields an empty list.
        if (CollectionUtil.isEmpty(allExtensions)) {
            return new ArrayList<>();
        }
        List<String> patternExtensions = allExtensions.get(pattern.getId());
        if (CollectionUtil.isEmpty(patternExtensions)) {
            return new ArrayList<>();
        }
        // Disabled library names are removed before the names are resolved into reference
        // elements.
        patternExtensions.removeAll(disabledLibs);
        try {
            // A KnowledgebaseException during resolution drops every extension of this pattern,
            // not only the one that failed, and is logged as a warning.
            referenceElements = ReferenceLibraryFactory.getLibraries(context, patternExtensions);
        } catch (KnowledgebaseException e) {
            log.warn("Failed to prepare extensions list due to: " + e.getMessage());
            referenceElements = Lists.newArrayList();
        }
        return referenceElements;
    }
}
