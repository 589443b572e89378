/*
 * Lets a command script hand its result back as a Java object of the expected type.
 */
package com.draritra.sw.commands;

public class CommandScriptConnector<T> {

    private final Class<T> resultClass;
    private T result;

    public CommandScriptConnector(Class<T> resultClass) {
        this.resultClass = resultClass;
    }

    public void setResult(Object value) {
        this.result = value == null ? null : resultClass.cast(value);
    }

    public T getResult() {
        return result;
    }
}
