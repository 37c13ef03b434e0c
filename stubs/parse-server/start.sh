#!/bin/bash
# Starts the local Parse backend: a throw-away PostgreSQL 15 cluster on 127.0.0.1:5433, then parse-server on
# 127.0.0.1:1337/parse (LiveQuery on the same port) on an empty database. Does nothing when the server already answers.
set -e
cd "$(dirname "$0")"
HEALTH=http://127.0.0.1:1337/parse/health
curl -sf $HEALTH >/dev/null && exit 0

PG=/usr/lib/postgresql/15/bin
PGDATA=/tmp/urbanhello-pg
as_pg() { runuser -u postgres -- "$@"; }
[ -f $PGDATA/PG_VERSION ] || { install -d -o postgres $PGDATA; as_pg $PG/initdb -D $PGDATA -U postgres --auth=trust >/dev/null; }
as_pg $PG/pg_ctl status -D $PGDATA >/dev/null ||
  as_pg $PG/pg_ctl start -w -D $PGDATA -l $PGDATA/log -o "-p 5433 -c listen_addresses=127.0.0.1 -k $PGDATA"
# Each start of the server begins on an empty database.
$PG/dropdb -h 127.0.0.1 -p 5433 -U postgres --if-exists parse
$PG/createdb -h 127.0.0.1 -p 5433 -U postgres parse

[ -d node_modules ] || npm ci --no-audit --no-fund
mkdir -p .data
(cd .data && nohup node ../index.js </dev/null >server.log 2>&1 &)
for i in $(seq 90); do
  curl -sf $HEALTH >/dev/null && echo "parse-server up at http://127.0.0.1:1337/parse" && exit 0
  sleep 1
done
echo "parse-server did not answer in 90 s; log: $PWD/.data/server.log" >&2
tail -20 .data/server.log >&2
exit 1
