/*
 * Resolves global names in a Rhino scope lazily. A lookup that misses first tries to create a
 * fixed helper object and store it under that name, then calls MIDScriptIncludes.include with the
 * name, and reads the scope again after either succeeds. Names recorded through markIncluded are
 * kept in a set.
 */
package com.quavonia.mid.script;

import com.glide.script.ARhinoScope;
import com.glide.script.IScriptConstants;
import com.glide.util.FileUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Scriptable;

public class MIDRhinoScope extends ARhinoScope implements IScriptConstants {

    private static final long serialVersionUID = 1L;

    private static final String OBJECT = "Object"; //$NON-NLS-1$
    private static final String MID_RHINO_SCOPE = "MIDRhinoScope"; //$NON-NLS-1$
    /**
     * Filled only by markIncluded; get never reads it.
     */
    private Set fIncluded = new HashSet();

    public MIDRhinoScope() {
        this("rhino.mid", MID_RHINO_SCOPE); //$NON-NLS-1$
    }

    public MIDRhinoScope(String name, String displayName) {
        super(name, displayName);
    }

    public Object get(String name, Scriptable scope) {
        // "Object" skips both fallbacks, so a miss returns the parent's result as is.
        if (OBJECT.equals(name))
            return super.get(name, scope);
        Object o = super.get(name, scope);
        if (o != Scriptable.NOT_FOUND)
            return o;
        // For example, the first "ms" lookup stores a new MIDSystem, and later lookups return it
        // from the check above.
        if (handleStandardClass(name))
            return super.get(name, scope);
        if (handleScriptInclude(name))
            return super.get(name, scope);
        return Scriptable.NOT_FOUND;
    }

    protected ArrayList getScopeHandlers() {
        return new ArrayList();
    }

    public void markIncluded(String name) {
        fIncluded.add(name);
    }

    public boolean isIncluded(String name) {
        return fIncluded.contains(name);
    }

    private boolean handleStandardClass(String name) {
        Object obj = null;
        if ("fileUtil".equals(name)) { //$NON-NLS-1$
            obj = new FileUtil();
        } else if ("ms".equals(name)) { //$NON-NLS-1$
            obj = new MIDSystem();
        }
        // Only "fileUtil" and "ms" produce an object; any other name returns false, so the include
        // path is tried next.
        if (obj != null) {
            put(name, this, obj);
            return true;
        }
        return false;
    }

    private boolean handleScriptInclude(String name) {
        // A new instance is created on each missed lookup.
        MIDScriptIncludes msi = new MIDScriptIncludes();
        return msi.include(name);
    }
}
