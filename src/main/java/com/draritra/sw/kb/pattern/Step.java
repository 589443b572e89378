/*
 * One step of a pattern section: its id, name and the operation (closure) it runs.
 */
package com.draritra.sw.kb.pattern;

import com.draritra.sw.kb.lang.closure.OperationClosure;

import java.io.Serializable;

public class Step implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private OperationClosure functor;

    public Step() {
    }

    public Step(String id, String name, OperationClosure functor) {
        this.id = id;
        this.name = name;
        this.functor = functor;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public OperationClosure getFunctor() { return functor; }

    @Override
    public String toString() {
        return name;
    }
}
