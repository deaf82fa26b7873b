#!/usr/bin/env bash
# Brings up a throwaway PostgreSQL cluster on 127.0.0.1 (run as the postgres user, since the
# server refuses root), creates a fresh role and database for the module, exports the settings
# that stubs/example-app/settings.conf reads, and runs the given command.
# Usage: scripts/with-db.sh <command> [args...]
set -euo pipefail
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
PGDATA_DIR=${DCM_PGDATA:-/tmp/dcm-postgres}
PGPORT=${DCM_DB_PORT:-54329}
as_postgres() { if [ "$(id -un)" = postgres ]; then "$@"; else su postgres -s /bin/bash -c "$(printf '%q ' "$@")"; fi; }

if [ ! -f "$PGDATA_DIR/PG_VERSION" ]; then
  mkdir -p "$PGDATA_DIR" && chown postgres "$PGDATA_DIR"
  as_postgres "$PGBIN/initdb" -D "$PGDATA_DIR" -A trust -U postgres >/dev/null
fi
if ! "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT"; then
  # A server killed without a shutdown leaves its lock files, whose process id a later boot may reuse.
  rm -f "$PGDATA_DIR/postmaster.pid" "/tmp/.s.PGSQL.$PGPORT.lock"
  as_postgres "$PGBIN/pg_ctl" -D "$PGDATA_DIR" -l "$PGDATA_DIR/server.log" -w \
    -o "-p $PGPORT -c listen_addresses=127.0.0.1 -k /tmp" start >/dev/null
fi
psql_admin() { PGOPTIONS="-c client_min_messages=warning" psql -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -q "$@"; }
psql_admin -c "DROP DATABASE IF EXISTS dcm WITH (FORCE)" -c "DROP ROLE IF EXISTS dcm" \
  -c "CREATE ROLE dcm LOGIN PASSWORD 'dcm'" -c "CREATE DATABASE dcm OWNER dcm"

export DCM_DB_HOST="127.0.0.1:$PGPORT" DCM_DB_NAME=dcm DCM_DB_USER=dcm DCM_DB_PASSWORD=dcm
exec "$@"
