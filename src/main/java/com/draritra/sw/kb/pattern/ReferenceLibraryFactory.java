/*
 * Resolves pattern extension names to the library patterns of the knowledge base.
 */
package com.draritra.sw.kb.pattern;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.exception.KnowledgebaseException;

import java.util.ArrayList;
import java.util.List;

public class ReferenceLibraryFactory {

    public static List<ReferenceElement> getLibraries(ExecutionContext ctx, List<String> names) {
        List<ReferenceElement> result = new ArrayList<ReferenceElement>();
        for (String name : names) {
            LanguagePattern library = ctx.getKnowledgeBase().findPattern(name);
            if (library == null)
                throw new KnowledgebaseException("Extension " + name + " not found in the pattern library");
            result.add(new ReferenceElement(library.getName(), library.getSteps()));
        }
        return result;
    }
}
