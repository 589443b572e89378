#!/bin/sh
# Starts the agent in the background from this folder (its home) under the Java service wrapper
# (Debian's service-wrapper) with conf/wrapper.conf, which takes the agent's class path from the
# installer's conf/wrapper-override.conf (wrapper.java.classpath.1).
# The wrapper and the agent log to logs/wrapper.log, the wrapper's process id goes to agent.pid.
cd "$(dirname "$0")" || exit 1
mkdir -p logs
nohup /usr/sbin/wrapper "$PWD/conf/wrapper.conf" >logs/agent.out 2>&1 &
echo $! >agent.pid
