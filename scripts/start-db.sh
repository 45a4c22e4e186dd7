#!/usr/bin/env bash
# Brings up a local MariaDB server for the tests and for main: 127.0.0.1:3306, with the database,
# user and password that src/main/resources/DBConfig.txt names. The server is left running.
set -euo pipefail
DB=backend DB_USER=backend DB_PASSWORD=backend PORT=3306

if mariadb -h 127.0.0.1 -P "$PORT" -u "$DB_USER" -p"$DB_PASSWORD" -e 'SELECT 1' "$DB" >/dev/null 2>&1; then
	echo "MariaDB already answers on 127.0.0.1:$PORT"
	exit 0
fi
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
	apt-get -qq update
	DEBIAN_FRONTEND=noninteractive apt-get -qq install -y mariadb-server >/dev/null
fi
PATH="$PATH:/usr/sbin"

DATA=$(mktemp -d /tmp/backend-mariadb.XXXXXX)
mariadb-install-db --no-defaults --user=root --datadir="$DATA/data" >"$DATA/install.log"
setsid mariadbd --no-defaults --user=root --datadir="$DATA/data" --socket="$DATA/mysqld.sock" \
	--pid-file="$DATA/mysqld.pid" --bind-address=127.0.0.1 --port="$PORT" \
	--log-error="$DATA/error.log" </dev/null >/dev/null 2>&1 &

for i in $(seq 60); do
	mariadb-admin --no-defaults --socket="$DATA/mysqld.sock" -u root ping >/dev/null 2>&1 && break
	[ "$i" = 60 ] && { cat "$DATA/error.log"; exit 1; }
	sleep 1
done

mariadb --no-defaults --socket="$DATA/mysqld.sock" -u root <<SQL
CREATE DATABASE IF NOT EXISTS $DB;
CREATE USER '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL ON $DB.* TO '$DB_USER'@'localhost';
GRANT ALL ON $DB.* TO '$DB_USER'@'127.0.0.1';
SQL
echo "MariaDB is up on 127.0.0.1:$PORT (data in $DATA)"
