/*
 * A pattern of the library, identified by its id.
 */
package com.draritra.sw.kb.pattern;

public interface Pattern {
    String getId();
}
