# Process sample: pid, parent pid, user and full command line of every process.
ps -eo pid,ppid,user,args
