#!/usr/bin/env bash
# Starts the server stand-in on this machine: a fresh PostgreSQL cluster with schema.sql loaded,
# and the gateway (gateway.GatewayServer) in the background. Installs nothing; needs Debian's
# postgresql package and the classes built by Maven (target/classes: gateway.*, net.casper.*).
# Stop it with stop.sh.
#
# Settings (environment):
#   TMM_GATEWAY_DIR   state directory: cluster, logs, pid files   (/tmp/tmm-gateway)
#   TMM_PG_PORT       PostgreSQL port on 127.0.0.1                (55432)
#   TMM_GATEWAY_PORT  gateway port on 127.0.0.1                   (55433)
#   GATEWAY_CLASSPATH class path of the gateway (default: target/classes + Maven's class path)
set -euo pipefail

here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
dir="${TMM_GATEWAY_DIR:-/tmp/tmm-gateway}"
pg_port="${TMM_PG_PORT:-55432}"
gw_port="${TMM_GATEWAY_PORT:-55433}"

pg_bin="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)"
if [ -z "$pg_bin" ] || [ ! -x "$pg_bin/initdb" ]; then
  echo "start.sh: PostgreSQL not found (apt-get install -y postgresql)" >&2
  exit 1
fi

# PostgreSQL will not run as root: run its tools as the postgres user then.
as_pg() {
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- "$@"
  else
    "$@"
  fi
}

"$here/stop.sh" >/dev/null 2>&1 || true
rm -rf "$dir"
mkdir -p "$dir"
if [ "$(id -u)" = 0 ]; then
  chown postgres "$dir"
fi

# the cluster, reachable on 127.0.0.1 only
as_pg "$pg_bin/initdb" -D "$dir/pgdata" -U postgres -A trust -E UTF8 --no-locale >"$dir/initdb.log"
as_pg "$pg_bin/pg_ctl" -D "$dir/pgdata" -l "$dir/postgres.log" -w \
  -o "-p $pg_port -c listen_addresses=127.0.0.1 -k $dir" start >/dev/null
head -n 1 "$dir/pgdata/postmaster.pid" >"$dir/postgres.pid"

psql_pg() {
  psql -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$pg_port" -U postgres "$@"
}
psql_pg -d postgres -c "CREATE ROLE tmm LOGIN" -c "CREATE DATABASE tmm OWNER tmm"
# as a superuser: schema.sql defines a type with internal functions
psql_pg -d tmm -f "$here/schema.sql" >"$dir/schema.log"
psql_pg -d tmm -c "GRANT ALL ON ALL TABLES IN SCHEMA public TO tmm" \
  -c "GRANT ALL ON ALL SEQUENCES IN SCHEMA public TO tmm"

# the gateway
if [ -z "${GATEWAY_CLASSPATH:-}" ]; then
  if [ ! -f "$root/target/classes/gateway/GatewayServer.class" ]; then
    echo "start.sh: $root/target/classes has no gateway classes; build first (mvn compile)" >&2
    exit 1
  fi
  (cd "$root" && mvn -q dependency:build-classpath -Dmdep.outputFile="$dir/classpath.txt" >/dev/null)
  GATEWAY_CLASSPATH="$root/target/classes:$(cat "$dir/classpath.txt")"
fi
nohup java -cp "$GATEWAY_CLASSPATH" gateway.GatewayServer \
  gateway.host=127.0.0.1 gateway.port="$gw_port" \
  gateway.jdbcUrl="jdbc:postgresql://127.0.0.1:$pg_port/tmm" gateway.dbUser=tmm \
  >"$dir/gateway.log" 2>&1 &
echo $! >"$dir/gateway.pid"

for _ in $(seq 1 60); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$gw_port") 2>/dev/null; then
    echo "server stand-in: gateway 127.0.0.1:$gw_port (pid $(cat "$dir/gateway.pid")), PostgreSQL 127.0.0.1:$pg_port (pid $(cat "$dir/postgres.pid")), logs in $dir"
    exit 0
  fi
  if ! kill -0 "$(cat "$dir/gateway.pid")" 2>/dev/null; then
    break
  fi
  sleep 0.5
done
echo "start.sh: the gateway did not start, see $dir/gateway.log" >&2
cat "$dir/gateway.log" >&2
exit 1
