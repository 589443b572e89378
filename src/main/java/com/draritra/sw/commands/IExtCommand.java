/*
 * A discovery command implemented by a script configured on the instance.
 */
package com.draritra.sw.commands;

public interface IExtCommand<R, A> extends DiscoveryCommand<R, A> {
    void setScript(String script);
}
