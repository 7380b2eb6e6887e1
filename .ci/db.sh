#!/usr/bin/env bash
# Starts MariaDB on a data directory and socket of its own (installing it when missing),
# then (re)creates the database named by $1 (default ipn) and loads the host's and the module's schema.
# Tests and programs reach it as jdbc:mariadb://localhost:3306/<db>, user ipn, password ipn.
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
db=${1:-ipn}
base=${IPN_MARIADB_DIR:-/tmp/ipn-mariadb}
sock=$base/mysqld.sock
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if mariadb --socket="$sock" -uroot -e 'select 1' >/dev/null 2>&1; then
  :
elif mariadb -uroot -e 'select 1' >/dev/null 2>&1; then
  # a MariaDB the system already runs (e.g. started by the package's install) serves instead
  sock=$(mariadb -uroot -N -e 'select @@socket')
  mariadb --socket="$sock" -uroot -e "SET GLOBAL sql_mode=''"
else
  mkdir -p "$base"
  if [ ! -d "$base/data/mysql" ]; then
    mariadb-install-db --user=root --datadir="$base/data" --auth-root-authentication-method=normal >/dev/null
  fi
  (mariadbd --user=root --datadir="$base/data" --socket="$sock" --port=3306 --bind-address=127.0.0.1 \
    --pid-file="$base/mysqld.pid" --log-error="$base/error.log" --character-set-server=utf8mb4 \
    --collation-server=utf8mb4_general_ci --sql-mode='' >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mariadb --socket="$sock" -uroot -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb --socket="$sock" -uroot -e "CREATE USER IF NOT EXISTS 'ipn'@'localhost' IDENTIFIED BY 'ipn'; CREATE USER IF NOT EXISTS 'ipn'@'127.0.0.1' IDENTIFIED BY 'ipn'; GRANT ALL ON *.* TO 'ipn'@'localhost'; GRANT ALL ON *.* TO 'ipn'@'127.0.0.1';"
mariadb --socket="$sock" -uroot -e "DROP DATABASE IF EXISTS \`$db\`; CREATE DATABASE \`$db\` CHARACTER SET utf8mb4;"
for f in "$top"/stubs/src/main/resources/*.sql "$top"/src/main/resources/*.sql; do
  [ -f "$f" ] && mariadb --socket="$sock" -uroot "$db" < "$f"
done
echo "MariaDB ready: database $db on localhost:3306 (socket $sock)"
