#!/usr/bin/env bash
# Test host: Debian's MariaDB on 127.0.0.1:3306 with database midtest, user mid / midpw.
set -euo pipefail
if ! command -v mysqld_safe >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
fi
if ! mysqladmin --protocol=socket ping >/dev/null 2>&1; then
  [ -d /var/lib/mysql/mysql ] || mysql_install_db --user=mysql --datadir=/var/lib/mysql >/dev/null
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  nohup mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &
  for i in $(seq 60); do mysqladmin --protocol=socket ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql --protocol=socket -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS midtest;
CREATE USER IF NOT EXISTS 'mid'@'127.0.0.1' IDENTIFIED BY 'midpw';
CREATE USER IF NOT EXISTS 'mid'@'localhost' IDENTIFIED BY 'midpw';
GRANT ALL ON midtest.* TO 'mid'@'127.0.0.1';
GRANT ALL ON midtest.* TO 'mid'@'localhost';
SQL
