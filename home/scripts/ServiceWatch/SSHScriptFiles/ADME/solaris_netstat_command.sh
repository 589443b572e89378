# Connection sample: every socket, numeric, with its process where the system shows it.
netstat -anp 2>/dev/null || netstat -an
