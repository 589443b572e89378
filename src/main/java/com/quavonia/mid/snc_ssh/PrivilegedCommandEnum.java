/*
 * Lists the supported privilege tools with the executable name each one uses, whether it needs a
 * terminal and whether it can run inside a shell function.
 */
package com.quavonia.mid.snc_ssh;

import com.glide.util.StringUtil;

public enum PrivilegedCommandEnum {
    PBRUN("pbrun",false,false),
    PFEXEC("pfexec",false,false),
    SESU("sesu",false,false),
    SUDO("sudo",true,true),
    NONE("",false,false)
    ;

    /* The actual command */
    private final String fCommand;
    /* If the privileged command needs a TTY to work */
    private final boolean fNeedTerminal;
    /**
     * Reported by runInFunctionSupported; only SUDO sets it.
     */
    private final boolean fRunInFunction;

    PrivilegedCommandEnum(final String command, final boolean needTerminal, final boolean runInFunction){
        this.fCommand = command;
        this.fNeedTerminal = needTerminal;
        this.fRunInFunction = runInFunction;
    }
    public String getCommand(){
        return fCommand;
    }
    public boolean needTerminal() { return fNeedTerminal; }
    public boolean runInFunctionSupported() { return fRunInFunction; }

    public static PrivilegedCommandEnum fromValueOf(final String command) {
        // A nil name falls back to SUDO; otherwise the match is exact and case-sensitive, so
        // "pbrun" gives PBRUN while "PBRUN" or an unknown name returns null.
        if(StringUtil.nil(command)) return SUDO; // fall back to "sudo" behaviour
        for(PrivilegedCommandEnum type : PrivilegedCommandEnum.values()){
            if(type.fCommand.equals(command))
                return type;
        }
        return null;
    }

}
