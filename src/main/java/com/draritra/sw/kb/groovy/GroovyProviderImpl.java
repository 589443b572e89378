/*
 * Runs Groovy snippets of pattern steps with the execution context bound as "ctx".
 */
package com.draritra.sw.kb.groovy;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.exception.GroovyPatternException;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;

public class GroovyProviderImpl {

    public Object evaluate(String script, ExecutionContext ctx) {
        Binding binding = new Binding();
        binding.setVariable("ctx", ctx);
        try {
            return new GroovyShell(binding).evaluate(script);
        } catch (RuntimeException e) {
            throw new GroovyPatternException("Groovy step failed: " + e.getMessage());
        }
    }
}
