#!/bin/bash
# Local backend replacement: stops the parse-server and PostgreSQL started by start.sh, by their PIDs.
BASE=/tmp/airapp-backend
for name in server postgres; do
    if [ -f "$BASE/$name.pid" ]; then
        pid=$(cat "$BASE/$name.pid")
        # SIGINT is PostgreSQL's fast shutdown; node exits on it too.
        kill -INT "$pid" 2> /dev/null
        for i in $(seq 1 30); do
            kill -0 "$pid" 2> /dev/null || break
            sleep 1
        done
        rm -f "$BASE/$name.pid"
    fi
done
