/*
 * A discovery command: implements one command type for the targets its metadata names.
 */
package com.draritra.sw.commands;

public interface DiscoveryCommand<R, A> {
    R execute(A input);

    CommandType<R, A> getCommandType();
}
