/*
 * An execution environment of a process plan: its kind and, for MID, the names of the MID servers
 * it may run on ("*" for any).
 */
package com.draritra.process_flow.engine.environment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.draritra.process_flow.model.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PAEnvironment {
    private static final Random RANDOM = new Random();

    @JsonProperty("env")
    private final Environment fEnv;
    @JsonProperty("mids")
    private final List<String> fMidNames;

    @JsonCreator
    public PAEnvironment(@JsonProperty("env") Environment env, @JsonProperty("mids") List<String> midNames) {
        fEnv = env == null ? Environment.ANY : env;
        fMidNames = midNames == null ? new ArrayList<String>() : new ArrayList<String>(midNames);
    }

    public PAEnvironment(Environment env, String midName) {
        this(env, midName == null ? null : Collections.singletonList(midName));
    }

    @JsonIgnore
    public Environment getEnv() {
        return fEnv;
    }

    @JsonIgnore
    public List<String> getMidNameList() {
        return fMidNames;
    }

    /** One of the MID names, picked at random; null when there is none. */
    public String selectRandomMid() {
        return fMidNames.isEmpty() ? null : fMidNames.get(RANDOM.nextInt(fMidNames.size()));
    }

    @Override
    public String toString() {
        return fEnv + fMidNames.toString();
    }
}
