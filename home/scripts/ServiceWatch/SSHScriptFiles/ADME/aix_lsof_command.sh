# Connection sample: the open network connections with their process (fails where lsof is missing).
command -v lsof >/dev/null && lsof -i -n -P
