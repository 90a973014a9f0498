#!/bin/bash
# Prepara la maquina: PostgreSQL en localhost:5432 (confianza por TCP en
# loopback para postgres sin password), la base dbeyum con su esquema y el
# sustituto de syscalgt en /usr/fms/bin. Se puede correr mas de una vez.
set -e
cd "$(dirname "$0")"
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
lsVer=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$lsVer main" || pg_createcluster "$lsVer" main
sed -i -E 's/^(host\s.*\s)(scram-sha-256|md5|peer|ident)\s*$/\1trust/' "/etc/postgresql/$lsVer/main/pg_hba.conf"
pg_ctlcluster "$lsVer" main status >/dev/null || pg_ctlcluster "$lsVer" main start
pg_ctlcluster "$lsVer" main reload
psql -h localhost -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='dbeyum'" | grep -q 1 \
    || psql -h localhost -U postgres -c "CREATE DATABASE dbeyum"
psql -h localhost -U postgres -d dbeyum -q -f src/main/resources/schema.sql
install -D -m 755 stubs/syscalgt /usr/fms/bin/syscalgt
