#!/bin/bash
# Starts the server on the demo base directory at http://localhost:8080/run?_Instance=demo.
# The demo database (PALIO_DB, palio_demo by default) is created and filled first when it is missing.
set -e
cd "$(dirname "$0")/.."
DB=${PALIO_DB:-palio_demo}
PG="-h ${PGHOST:-127.0.0.1} -U postgres"
if ! psql $PG -d postgres -tAc "select 1 from pg_database where datname = '$DB'" | grep -q 1; then
  createdb $PG "$DB"
  psql -q -v ON_ERROR_STOP=1 $PG -d "$DB" -f src/main/resources/palio/schema.sql -f demo/data.sql
fi
exec mvn -B jetty:run "$@"
