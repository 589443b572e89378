#!/bin/sh
# Starts the agent in the background from this folder (its home), as the service wrapper would:
# on the class path that the wrapper configuration names (wrapper.java.classpath.1).
# Output goes to logs/agent.out, the process id to agent.pid.
cd "$(dirname "$0")" || exit 1
CP=$(sed -n 's/^wrapper\.java\.classpath\.1=//p' conf/wrapper-override.conf)
mkdir -p logs
nohup java -DMID_RUN_DIR="$PWD" -cp "$CP" com.quavonia.mid.Main >logs/agent.out 2>&1 &
echo $! >agent.pid
