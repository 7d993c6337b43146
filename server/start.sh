#!/bin/sh
# Installs and starts PostgreSQL with PostGIS and the Parse Server (package-lock.json) on localhost:1337.
set -e
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive
[ -f /usr/share/postgresql/15/extension/postgis.control ] ||
	{ apt-get update -q && apt-get install -y -q postgresql postgresql-15-postgis-3; }
pg_ctlcluster 15 main start || true
su postgres -c "psql -qc \"CREATE ROLE parse LOGIN PASSWORD 'parse'\"" || true
su postgres -c "createdb -O parse parse" || true
su postgres -c "psql -d parse -qc 'CREATE EXTENSION IF NOT EXISTS postgis'"
[ -d node_modules ] || npm ci --no-audit --no-fund
KEY=${PARSE_MASTER_KEY:-rubailer-master}
nohup node_modules/.bin/parse-server --appId rubailer --clientKey rubailer-client --masterKey "$KEY" \
	--databaseURI postgres://parse:parse@localhost/parse --port 1337 --mountPath /parse >parse-server.log 2>&1 &
for i in $(seq 30); do curl -sf localhost:1337/parse/health >/dev/null && break; sleep 1; done
# Clients may not create classes: make the app's class with the master key (it fails when it stands).
curl -s -X POST -H "X-Parse-Application-Id: rubailer" -H "X-Parse-Master-Key: $KEY" -H "Content-Type: application/json" \
	-d '{"fields":{"user":{"type":"Pointer","targetClass":"_User"},"currentPage":{"type":"Number"},
	"scroll":{"type":"Number"},"runCount":{"type":"Number"}}}' localhost:1337/parse/schemas/Rubailer
echo
