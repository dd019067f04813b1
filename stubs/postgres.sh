#!/usr/bin/env bash
# Stand-in source database: installs PostgreSQL from Debian's packages if it is missing, starts it
# and loads stubs/postgres.sql as the postgres user.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster >/dev/null; then
	apt-get update && apt-get install -y postgresql
fi
service postgresql start
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 < postgres.sql
