#!/usr/bin/env bash
# Stops what start-all.sh started: the stand-ins and parse-server (by their pid files in data/),
# then PostgreSQL. WIPE=1 also deletes data/ (database, mails, push records, S3 files, certificates).
set -uo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA="$(cd "$HERE/.." && pwd)/data"

for n in stubs parse-server; do
  pidf="$DATA/$n.pid"
  [ -f "$pidf" ] || continue
  pid="$(cat "$pidf")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for i in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  rm -f "$pidf"
  echo "stop-all: $n stopped"
done

PG="$DATA/pg"
[ -f "$DATA/pg.path" ] && PG="$(cat "$DATA/pg.path")"
if [ -f "$PG/data/PG_VERSION" ]; then
  (cd / && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$PG/data" -m fast -w stop >/dev/null 2>&1) &&
    echo "stop-all: postgresql stopped"
fi

if [ "${WIPE:-0}" = 1 ]; then
  rm -rf "$PG" "$DATA"
  echo "stop-all: data wiped"
fi
exit 0
