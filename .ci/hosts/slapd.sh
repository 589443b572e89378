#!/usr/bin/env bash
# Test LDAP host: Debian's slapd on ldap://127.0.0.1:3389, its own config and data in
# /var/tmp/slapd-3389, base dc=example,dc=test, admin cn=admin,dc=example,dc=test / admin_pw,
# loaded with src/test/resources/ldap/test-tree.ldif. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/../.."
URL=ldap://127.0.0.1:3389
DIR=/var/tmp/slapd-3389
answers() { ldapsearch -x -H "$URL" -b dc=example,dc=test -s base >/dev/null 2>&1; }
if ! command -v slapd >/dev/null && [ ! -x /usr/sbin/slapd ] || ! command -v ldapsearch >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq slapd ldap-utils
fi
answers && exit 0
mkdir -p "$DIR/data"
cat > "$DIR/slapd.conf" <<CONF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
include /etc/ldap/schema/nis.schema
modulepath /usr/lib/ldap
moduleload back_mdb
pidfile $DIR/slapd.pid
database mdb
maxsize 104857600
suffix "dc=example,dc=test"
rootdn "cn=admin,dc=example,dc=test"
rootpw admin_pw
directory $DIR/data
index objectClass eq
CONF
[ -e "$DIR/data/data.mdb" ] || /usr/sbin/slapadd -f "$DIR/slapd.conf" -l src/test/resources/ldap/test-tree.ldif
/usr/sbin/slapd -h "$URL/" -f "$DIR/slapd.conf"
for i in $(seq 1 30); do answers && exit 0; sleep 1; done
echo "slapd did not answer on $URL" >&2; exit 1
