/*
 * A step that stands for the steps of a shared library pattern; the executor replaces it with
 * those steps unless the library is disabled.
 */
package com.draritra.sw.kb.lang.closure;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.exception.KnowledgebaseException;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.Step;

import java.util.List;

public class LibraryReferenceClosure extends OperationClosure {

    private static final long serialVersionUID = 1L;

    private String refid;

    public LibraryReferenceClosure() {
    }

    public LibraryReferenceClosure(String refid) {
        this.refid = refid;
    }

    public String getRefid() {
        return refid;
    }

    public List<Step> getSteps(ExecutionContext ctx) {
        LanguagePattern library = ctx.getKnowledgeBase().findPattern(refid);
        if (library == null)
            throw new KnowledgebaseException("Library " + refid + " not found in the pattern library");
        return library.getSteps();
    }

    @Override
    public Object function(ExecutionContext ctx) {
        return new OperationStatus(OperationStatusType.NOP);
    }
}
