#!/usr/bin/env bash
# Stops what start.sh started: the gateway (by its pid file) and the PostgreSQL cluster.
set -uo pipefail

dir="${TMM_GATEWAY_DIR:-/tmp/tmm-gateway}"
pg_bin="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)"

if [ -f "$dir/gateway.pid" ]; then
  pid="$(cat "$dir/gateway.pid")"
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 20); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.25
    done
  fi
  rm -f "$dir/gateway.pid"
fi

if [ -f "$dir/pgdata/postmaster.pid" ] && [ -n "$pg_bin" ]; then
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- "$pg_bin/pg_ctl" -D "$dir/pgdata" -m fast -w stop >/dev/null
  else
    "$pg_bin/pg_ctl" -D "$dir/pgdata" -m fast -w stop >/dev/null
  fi
fi
rm -f "$dir/postgres.pid"
echo "server stand-in stopped"
