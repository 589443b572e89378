#!/usr/bin/env bash
# Test HTTP proxy for the installer's "Use proxy" test: Debian's tinyproxy on 127.0.0.1:8899,
# no proxy credentials, its config and request log (LogLevel Connect) in /tmp/mid-tinyproxy.
set -euo pipefail
if ! command -v tinyproxy >/dev/null && [ ! -x /usr/bin/tinyproxy ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq tinyproxy
fi
dir=/tmp/mid-tinyproxy
up() { (exec 3<>/dev/tcp/127.0.0.1/8899) 2>/dev/null; }
up && exit 0
mkdir -p "$dir" && chown nobody:nogroup "$dir"
cat > "$dir/tinyproxy.conf" <<CONF
User nobody
Group nogroup
Port 8899
Listen 127.0.0.1
Timeout 600
Allow 127.0.0.1
LogFile "$dir/tinyproxy.log"
LogLevel Connect
PidFile "$dir/tinyproxy.pid"
CONF
/usr/bin/tinyproxy -c "$dir/tinyproxy.conf"
for i in $(seq 1 30); do up && exit 0; sleep 1; done
echo "tinyproxy did not answer on 8899" >&2; exit 1
