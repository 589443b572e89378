#!/bin/sh
# Traffic-based data collector: adme_collector.sh WORKSPACE INTERVAL COUNT. Records its process id
# in WORKSPACE/adme_collector.pid, then COUNT times, INTERVAL seconds apart, appends a process
# sample to WORKSPACE/result/processes.log and a connection sample to
# WORKSPACE/result/connections.log, using the scripts for this system in WORKSPACE/scripts.
WS=$1
INTERVAL=${2:-60}
COUNT=${3:-100}
exec </dev/null >/dev/null 2>>"$WS/logs/stderr.log"
echo $$ > "$WS/adme_collector.pid"
case `uname -s` in
  AIX) OS=aix ;; SunOS) OS=solaris ;; HP-UX) OS=hpux ;; *) OS=linux ;;
esac
i=0
while [ $i -lt "$COUNT" ]; do
  sh "$WS/scripts/${OS}_ps_command.sh" >> "$WS/result/processes.log"
  sh "$WS/scripts/${OS}_lsof_command.sh" >> "$WS/result/connections.log" ||
    { [ -f "$WS/scripts/${OS}_netstat_command.sh" ] && sh "$WS/scripts/${OS}_netstat_command.sh" >> "$WS/result/connections.log"; }
  i=`expr $i + 1`
  [ $i -lt "$COUNT" ] && sleep "$INTERVAL"
done
