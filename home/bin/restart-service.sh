#!/bin/sh
# Restarts the agent's service (SystemCommand restartService runs it from the agent's home): the
# service wrapper that start.sh started (agent.pid) restarts the JVM on HUP (conf/wrapper.conf).
kill -HUP "$(cat agent.pid)"
