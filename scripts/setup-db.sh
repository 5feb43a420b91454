#!/usr/bin/env bash
# Makes the local PostgreSQL ready for this project: installs Debian's postgresql where it is
# missing, starts its cluster, creates the role and database that database.properties names and
# loads the schema. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
props=src/main/resources/database.properties
prop() { sed -n "s/^$1=//p" "$props"; }
url=$(prop Url)
user=$(prop UserName)
password=$(prop Password)
db=${url##*/}
port=$(echo "$url" | sed -n 's#.*:\([0-9]\+\)/.*#\1#p')

if ! command -v pg_ctlcluster >/dev/null || [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
read -r version cluster _ < <(pg_lsclusters -h | head -n 1)
pg_ctlcluster "$version" "$cluster" start >/dev/null 2>&1 || true
until pg_isready -q -h localhost -p "$port"; do sleep 1; done

as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -p $port -qtA $*"; }
if [ -z "$(as_postgres "-c \"select 1 from pg_roles where rolname = '$user'\"")" ]; then
    as_postgres "-c \"create role $user login password '$password'\""
fi
if [ -z "$(as_postgres "-c \"select 1 from pg_database where datname = '$db'\"")" ]; then
    as_postgres "-c \"create database $db owner $user\""
fi
PGPASSWORD=$password PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h localhost -p "$port" -U "$user" -d "$db" \
    -f src/main/resources/schema.sql
