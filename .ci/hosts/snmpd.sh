#!/usr/bin/env bash
# Test host: Debian's snmpd on udp 127.0.0.1:1161 with the v2c read community mid_ro_community
# and the v3 authPriv user mid_v3user (SHA mid_v3_authpass, AES mid_v3_privpass), data in /tmp/mid-snmpd.
set -euo pipefail
if ! command -v snmpd >/dev/null || ! command -v snmpget >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq snmpd snmp
fi
data=/tmp/mid-snmpd
up() { snmpget -v2c -c mid_ro_community -t 1 -r 0 127.0.0.1:1161 1.3.6.1.2.1.1.5.0 >/dev/null 2>&1; }
if ! up; then
  mkdir -p "$data"
  cat > "$data/snmpd-main.conf" <<'CONF'
agentaddress udp:127.0.0.1:1161
rocommunity mid_ro_community 127.0.0.1
rouser mid_v3user priv
sysName mid-test-snmpd
sysLocation mid-test-lab
CONF
  # createUser goes into the persistent conf; snmpd turns it into a usmUser line when it starts.
  grep -q usmUser "$data/snmpd.conf" 2>/dev/null ||
    echo 'createUser mid_v3user SHA mid_v3_authpass AES mid_v3_privpass' > "$data/snmpd.conf"
  SNMP_PERSISTENT_DIR="$data" snmpd -C -c "$data/snmpd-main.conf,$data/snmpd.conf" -Lf "$data/snmpd.log" -p "$data/snmpd.pid"
  for i in $(seq 1 30); do up && exit 0; sleep 1; done
  echo "snmpd did not answer on 1161" >&2; exit 1
fi
