#!/bin/bash
# Local backend replacement: starts a throwaway PostgreSQL 15 cluster (Debian's) and parse-server
# with the app's cloud code (index.js, cloud/main.js) on http://127.0.0.1:1337/parse.
# Installs what it needs; does nothing when the server already answers. stop.sh stops both.
set -e
cd "$(dirname "$0")"
SERVER_DIR=$(pwd)
BASE=/tmp/airapp-backend
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=5433
HEALTH=http://127.0.0.1:1337/parse/health

if curl -sf "$HEALTH" > /dev/null 2>&1; then
    echo "backend already running"
    exit 0
fi

if [ ! -x "$PGBIN/initdb" ]; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql-15
fi
if ! command -v curl > /dev/null; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y curl
fi
if [ ! -d node_modules ]; then
    npm ci --no-audit --no-fund
fi

mkdir -p "$BASE"
chown postgres "$BASE"
cd "$BASE"
if [ ! -f "$BASE/pgdata/PG_VERSION" ]; then
    runuser -u postgres -- "$PGBIN/initdb" -D "$BASE/pgdata" -U postgres --auth=trust > "$BASE/initdb.log"
fi
if ! runuser -u postgres -- "$PGBIN/pg_ctl" -D "$BASE/pgdata" status > /dev/null 2>&1; then
    runuser -u postgres -- "$PGBIN/pg_ctl" -D "$BASE/pgdata" -l "$BASE/postgres.log" -w \
        -o "-p $PGPORT -c listen_addresses=127.0.0.1 -k $BASE" start
fi
head -1 "$BASE/pgdata/postmaster.pid" > "$BASE/postgres.pid"
if ! "$PGBIN/psql" -h 127.0.0.1 -p $PGPORT -U postgres -tAc "select 1 from pg_database where datname='airapp'" | grep -q 1; then
    "$PGBIN/createdb" -h 127.0.0.1 -p $PGPORT -U postgres airapp
fi

setsid nohup node "$SERVER_DIR/index.js" > "$BASE/server.log" 2>&1 < /dev/null &
echo $! > "$BASE/server.pid"

for i in $(seq 1 120); do
    if curl -sf "$HEALTH" > /dev/null 2>&1; then
        echo "backend running on http://127.0.0.1:1337/parse (logs in $BASE)"
        exit 0
    fi
    if ! kill -0 "$(cat "$BASE/server.pid")" 2> /dev/null; then
        break
    fi
    sleep 1
done
echo "backend did not start; see $BASE/server.log" >&2
tail -20 "$BASE/server.log" >&2
exit 1
