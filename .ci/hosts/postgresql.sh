#!/usr/bin/env bash
# Test host: Debian's PostgreSQL on 127.0.0.1:5432 with database midtest, user mid / midpw.
set -euo pipefail
if [ ! -x /usr/bin/pg_ctlcluster ] || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
[ -d "/etc/postgresql/$ver/main" ] || pg_createcluster -p 5432 "$ver" main >/dev/null
if ! pg_ctlcluster "$ver" main status >/dev/null 2>&1; then
  pg_ctlcluster --skip-systemctl-redirect "$ver" main start -- -o "-c listen_addresses=127.0.0.1 -c port=5432"
fi
for i in $(seq 60); do /usr/lib/postgresql/$ver/bin/pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
psql_() { su postgres -c "psql -p 5432 -qtA $*"; }
[ "$(psql_ "-c \"SELECT 1 FROM pg_roles WHERE rolname='mid'\"")" = 1 ] || psql_ "-c \"CREATE ROLE mid LOGIN PASSWORD 'midpw'\""
[ "$(psql_ "-c \"SELECT 1 FROM pg_database WHERE datname='midtest'\"")" = 1 ] || psql_ "-c \"CREATE DATABASE midtest OWNER mid\""
