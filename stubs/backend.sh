#!/bin/bash
# Starts and stops the stand-in back end: a MariaDB of its own on 127.0.0.1:3306 (data under
# /tmp/pos-mariadb, no grant tables) holding the database `pos` (src/main/sql/schema.sql + data.sql,
# made anew on every start) and `stub` (stub_log), and BackEnd.java on 127.0.0.1:80 and :443.
# Usage, from the repo root: bash stubs/backend.sh start|stop
set -e
cd "$(dirname "$0")/.."

DB_DIR=/tmp/pos-mariadb
SOCK=$DB_DIR/mariadbd.sock
DB_PID=$DB_DIR/mariadbd.pid
KEYSTORE=/tmp/pos-backend.p12
STOREPASS=posstub
BE_LOG=/tmp/pos-backend.log
BE_PID=/tmp/pos-backend.pid
export PATH="$PATH:/usr/sbin:/sbin"

alive() {
	[ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null
}

client() {
	mariadb --no-defaults --socket="$SOCK" -u root --default-character-set=utf8mb4 "$@"
}

start_db() {
	if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
		apt-get update
		# keep the package's own service from starting on port 3306
		local policy=0
		if [ ! -e /usr/sbin/policy-rc.d ]; then
			printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
			chmod +x /usr/sbin/policy-rc.d
			policy=1
		fi
		DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
		[ $policy = 1 ] && rm -f /usr/sbin/policy-rc.d
	fi
	local server
	server=$(command -v mariadbd || command -v mysqld)

	if alive "$DB_PID"; then
		echo "MariaDB already running (pid $(cat "$DB_PID"))"
	else
		mkdir -p "$DB_DIR"
		if [ ! -d "$DB_DIR/data/mysql" ]; then
			rm -rf "$DB_DIR/data"
			mariadb-install-db --no-defaults --user=root --datadir="$DB_DIR/data" \
				--auth-root-authentication-method=normal --skip-test-db > "$DB_DIR/install.log" 2>&1
		fi
		nohup "$server" --no-defaults --user=root --datadir="$DB_DIR/data" --socket="$SOCK" \
			--pid-file="$DB_PID" --port=3306 --bind-address=127.0.0.1 --skip-grant-tables --skip-name-resolve \
			--character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
			--sql-mode=NO_ENGINE_SUBSTITUTION --log-error="$DB_DIR/error.log" > /dev/null 2>&1 &
		echo $! > "$DB_PID"
	fi
	for i in $(seq 60); do
		mariadb-admin --no-defaults --socket="$SOCK" -u root ping > /dev/null 2>&1 && break
		if [ "$i" = 60 ] || ! alive "$DB_PID"; then
			echo "MariaDB did not start; see $DB_DIR/error.log"
			tail -5 "$DB_DIR/error.log"
			exit 1
		fi
		sleep 1
	done

	client -e "DROP DATABASE IF EXISTS pos; CREATE DATABASE pos CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
		DROP DATABASE IF EXISTS stub; CREATE DATABASE stub CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
		CREATE TABLE stub.stub_log (code INT NOT NULL AUTO_INCREMENT PRIMARY KEY, path VARCHAR(200) NOT NULL,
			body TEXT NOT NULL, at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);"
	client pos < src/main/sql/schema.sql
	client pos < src/main/sql/data.sql
	echo "MariaDB on 127.0.0.1:3306: databases pos and stub made anew"
}

start_backend() {
	stop_backend
	if [ ! -f stubs/target/lib/json-20240303.jar ] || [ ! -f stubs/target/lib/mariadb-java-client-3.3.3.jar ]; then
		mvn -q -B -f stubs/pom.xml dependency:copy-dependencies
	fi
	if [ ! -f "$KEYSTORE" ]; then
		keytool -genkeypair -alias pos -keyalg RSA -keysize 2048 -validity 3650 -dname CN=login.example \
			-ext SAN=dns:login.example,dns:posvendor.example,dns:was.posvendor.example,dns:pos-server.example,dns:pos.example,dns:app-server.example,dns:pos-service.example,dns:api.example,dns:localhost,ip:127.0.0.1 \
			-storetype PKCS12 -keystore "$KEYSTORE" -storepass "$STOREPASS" -keypass "$STOREPASS" > /dev/null 2>&1
	fi
	nohup java -cp "stubs/target/lib/*" stubs/server/BackEnd.java "$KEYSTORE" "$STOREPASS" \
		stubs/server/accounts.properties > "$BE_LOG" 2>&1 &
	echo $! > "$BE_PID"
	for i in $(seq 60); do
		curl -s -o /dev/null http://127.0.0.1/ && break
		if [ "$i" = 60 ] || ! alive "$BE_PID"; then
			echo "BackEnd did not start; see $BE_LOG"
			tail -20 "$BE_LOG"
			exit 1
		fi
		sleep 1
	done
	echo "BackEnd on 127.0.0.1:80 and :443 (pid $(cat "$BE_PID"), log $BE_LOG)"
}

stop_backend() {
	if alive "$BE_PID"; then
		kill "$(cat "$BE_PID")"
		for i in $(seq 20); do alive "$BE_PID" || break; sleep 0.5; done
	fi
	rm -f "$BE_PID"
}

stop_db() {
	if alive "$DB_PID"; then
		local pid
		pid=$(cat "$DB_PID")
		kill "$pid"
		for i in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
	fi
}

case "$1" in
	start)
		start_db
		start_backend
		;;
	stop)
		stop_backend
		stop_db
		echo "stand-in back end stopped"
		;;
	*)
		echo "usage: bash stubs/backend.sh start|stop"
		exit 2
		;;
esac
