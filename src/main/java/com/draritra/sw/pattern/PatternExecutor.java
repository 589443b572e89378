package com.draritra.sw.pattern;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.CIType;
import com.draritra.sw.kb.lang.closure.OperationStatus;
import com.draritra.sw.kb.pattern.ConnectionSection;
import com.draritra.sw.kb.pattern.Identification;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.Step;

import java.util.List;

/**
 * Pattern executor interface
 */
public interface PatternExecutor {

    /**
     * Executes a pattern.
     *
     * @param context an execution context
     */
    void execute(ExecutionContext context);

    /**
     * Executes single pattern. Executes reference patterns in case of reference element.
     *
     * @param pattern a pattern, reference element or identification
     * @param context execution context
     * @return an operation status
     */
    OperationStatus executePattern(LanguagePattern pattern, ExecutionContext context);

    /**
     * Executes single pattern. Executes reference patterns in case of reference element.
     *
     * @param pattern        a pattern, reference element or identification
     * @param referenceCiSys a pattern rule subject
     * @param referenceCits  a list of reference CI types
     * @param context        an execution context
     * @return an operation status
     */
    OperationStatus executePattern(LanguagePattern pattern, String referenceCiSys, List<String> referenceCits, ExecutionContext context);

    /**
     * Builds a sequence of groups identification, connection sections and executes them.
     *
     * @param identifications   a list of identifications
     * @param connectionSection a list of connection sections
     * @param context           an execution context
     * @param pattern           a language pattern
     * @return an operation status
     */
    OperationStatus execute(List<Identification> identifications, List<ConnectionSection> connectionSection, ExecutionContext context,
                            LanguagePattern pattern);

    /**
     * Executes steps.
     *
     * @param context a context to execute in.
     * @param steps   sequence steps
     * @return an operation status
     */
    OperationStatus executeSteps(ExecutionContext context, List<Step> steps);

    /**
     * Executes identifications that belong to CI type.
     *
     * @param context                    an execution context
     * @param identifications            a list of identifications
     * @param type                       a CI type
     * @param isReference                a sign of reference CI
     * @param referenceIdentificationSys a pattern rule subject
     * @return an operation status
     */
    OperationStatus executeIdentifications(ExecutionContext context,
                                           List<Identification> identifications, CIType type, boolean isReference, String referenceIdentificationSys);


    /**
     * Awaits for preceding steps to be completed.
     *
     * @param context               an execution context
     */
    void waitForFileSync(ExecutionContext context);

    /**
     * Excludes SSH non-interactive patterns from the discovery pattern list.
     *
     * @param discoveryPatternList the discovery pattern list
     * @param context              the execution context
     */
    void exculdeSSHNoneInteractivePatterns(String discoveryPatternList, ExecutionContext context);

}
