#!/usr/bin/env bash
# Starts every server the app talks to, from nothing, and waits until each answers:
#   PostgreSQL 15 + PostGIS  127.0.0.1:55432            (data in data/pg)
#   parse-server + LiveQuery https://localhost:28443/parse, wss on the same port (backend/server.js)
#   stand-ins (stubs/stubs.js) on :443 of 127.0.0.2 app.example, 127.0.0.3 bucket.spaces.example,
#                              127.0.0.4 fcm.googleapis.com
# Idempotent: installs only what is missing (Debian packages, node modules), makes the CA,
# certificate, truststore and JVM hosts file once, reuses servers that already run.
# Root is needed (apt, port 443, PostgreSQL as the postgres user). Stop with backend/stop-all.sh.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/.." && pwd)"
DATA="$ROOT/data"
TLS="$DATA/tls"
PG_BIN=/usr/lib/postgresql/15/bin
PG_PORT=55432
PARSE_PORT=28443
export STATE_DIR="$DATA" DEBIAN_FRONTEND=noninteractive
mkdir -p "$DATA"
say() { echo "start-all: $*"; }

# 1. Debian packages (the servers' and the Android build's); apt-get update once, only if needed.
need=()
for p in postgresql-15 postgresql-15-postgis-3 aapt android-framework-res unzip openssl curl; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "ok installed" || need+=("$p")
done
command -v keytool >/dev/null || need+=(openjdk-17-jre-headless)
if [ ${#need[@]} -gt 0 ]; then
  say "installing ${need[*]}"
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends "${need[@]}" >/dev/null
fi
command -v node >/dev/null || { echo "start-all: node (>= 20.19) is needed" >&2; exit 1; }

# 2. node modules, pinned by package-lock.json
for d in backend stubs; do  # stubs/ needs none today (no package-lock.json there)
  if [ -f "$ROOT/$d/package-lock.json" ] && [ ! -f "$ROOT/$d/node_modules/.package-lock.json" ]; then
    say "npm ci in $d"
    (cd "$ROOT/$d" && npm ci --no-audit --no-fund --loglevel=error </dev/null)
  fi
done

# 3. one CA, one server certificate for every name, a PKCS12 truststore of the CA, the JVM hosts file
if [ ! -s "$TLS/truststore.p12" ]; then
  say "making the local CA and certificate in $TLS"
  rm -rf "$TLS"; mkdir -p "$TLS"
  openssl req -x509 -newkey rsa:2048 -sha256 -nodes -days 3650 -keyout "$TLS/ca.key" -out "$TLS/ca.crt" \
    -subj "/CN=CostSplit local CA" -addext "basicConstraints=critical,CA:TRUE" \
    -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
  openssl req -newkey rsa:2048 -sha256 -nodes -keyout "$TLS/server.key" -out "$TLS/server.csr" \
    -subj "/CN=localhost" 2>/dev/null
  printf '%s\n' "basicConstraints=critical,CA:FALSE" "keyUsage=critical,digitalSignature,keyEncipherment" \
    "extendedKeyUsage=serverAuth" \
    "subjectAltName=DNS:localhost,DNS:app.example,DNS:bucket.spaces.example,DNS:fcm.googleapis.com,IP:127.0.0.1,IP:127.0.0.2,IP:127.0.0.3,IP:127.0.0.4" \
    >"$TLS/server.ext"
  openssl x509 -req -sha256 -days 825 -in "$TLS/server.csr" -CA "$TLS/ca.crt" -CAkey "$TLS/ca.key" \
    -CAcreateserial -extfile "$TLS/server.ext" -out "$TLS/server.crt" 2>/dev/null
  cat "$TLS/server.crt" "$TLS/ca.crt" >"$TLS/server-chain.crt"
  keytool -importcert -noprompt -alias costsplit-local-ca -file "$TLS/ca.crt" \
    -keystore "$TLS/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '%s\n' "127.0.0.1 localhost" "127.0.0.2 app.example" "127.0.0.3 bucket.spaces.example" \
  "127.0.0.4 fcm.googleapis.com" >"$DATA/hosts"

# 4. PostgreSQL as the postgres user, in data/pg (or, where postgres can't reach the clone,
#    under /var/lib/postgresql; data/pg.path says where).
as_pg() { (cd / && runuser -u postgres -- "$@"); }
PG="$DATA/pg"
[ -f "$DATA/pg.path" ] && PG="$(cat "$DATA/pg.path")"
mkdir -p "$PG" && chown postgres:postgres "$PG"
if ! as_pg test -w "$PG"; then
  PG="/var/lib/postgresql/costsplit-$(echo "$DATA" | cksum | cut -d' ' -f1)"
  mkdir -p "$PG" && chown postgres:postgres "$PG"
fi
echo "$PG" >"$DATA/pg.path"
PSQL=("$PG_BIN/psql" -h "$PG/run" -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -qtA)
if [ ! -f "$PG/data/PG_VERSION" ]; then
  say "initdb in $PG/data"
  as_pg mkdir -p "$PG/data" "$PG/run"
  as_pg chmod 700 "$PG/data"
  as_pg "$PG_BIN/initdb" -D "$PG/data" -U postgres --auth-local=trust --auth-host=scram-sha-256 \
    -E UTF8 --locale=C.UTF-8 >"$PG/initdb.log"
  # a throw-away test database: no fsync
  printf '%s\n' "listen_addresses = '127.0.0.1'" "port = $PG_PORT" "unix_socket_directories = '$PG/run'" \
    "fsync = off" "synchronous_commit = off" "full_page_writes = off" | as_pg tee -a "$PG/data/postgresql.conf" >/dev/null
fi
if ! as_pg "$PG_BIN/pg_ctl" -D "$PG/data" status >/dev/null 2>&1; then
  as_pg "$PG_BIN/pg_ctl" -D "$PG/data" -l "$PG/postgres.log" -w -t 60 start >/dev/null
fi
if ! as_pg "${PSQL[@]}" -d postgres -c "select 1 from pg_database where datname='parse'" | grep -q 1; then
  as_pg "${PSQL[@]}" -d postgres -c "CREATE ROLE parse LOGIN PASSWORD 'parsepw'" 2>/dev/null || true
  as_pg "${PSQL[@]}" -d postgres -c "CREATE DATABASE parse OWNER parse"
  as_pg "${PSQL[@]}" -d parse -c "CREATE EXTENSION IF NOT EXISTS postgis"  # only a superuser may
fi
export DATABASE_URI="postgres://parse:parsepw@127.0.0.1:$PG_PORT/parse"

# 5. parse-server and the stand-ins, each in its own session, with a pid file and a log in data/
start() { # name script
  local pidf="$DATA/$1.pid"
  if [ -f "$pidf" ] && kill -0 "$(cat "$pidf")" 2>/dev/null; then say "$1 already running (pid $(cat "$pidf"))"; return; fi
  NODE_EXTRA_CA_CERTS="$TLS/ca.crt" setsid node "$2" </dev/null >>"$DATA/$1.log" 2>&1 &
  echo $! >"$pidf"
}
start parse-server "$HERE/server.js"
start stubs "$ROOT/stubs/stubs.js"

# 6. wait until each answers, through the same names and CA as the app
code() {
  curl -s -o /dev/null -w '%{http_code}' --max-time 5 --cacert "$TLS/ca.crt" \
    --resolve app.example:443:127.0.0.2 --resolve bucket.spaces.example:443:127.0.0.3 \
    --resolve fcm.googleapis.com:443:127.0.0.4 "$@" || true
}
ready() {
  [ "$(code "https://localhost:$PARSE_PORT/parse/health")" = 200 ] &&
    [ "$(code https://app.example/api.json)" = 200 ] &&
    [ "$(code https://bucket.spaces.example/)" = 200 ] &&
    [ "$(code -X POST -d '{}' https://fcm.googleapis.com/fcm/send)" = 401 ]
}
for i in $(seq 1 240); do
  ready && break
  for n in parse-server stubs; do
    if ! kill -0 "$(cat "$DATA/$n.pid")" 2>/dev/null; then echo "start-all: $n died:" >&2; tail -30 "$DATA/$n.log" >&2; exit 1; fi
  done
  [ "$i" = 240 ] && { echo "start-all: servers did not answer in 120 s (see data/*.log)" >&2; exit 1; }
  sleep 0.5
done

cat <<EOF
start-all: ready
  Parse       https://localhost:$PARSE_PORT/parse/  (LiveQuery wss on the same port)
              app id costsplit-app, client key costsplit-client-key, master key costsplit-master-key
  PostgreSQL  $DATABASE_URI
  stand-ins   https://app.example/api.json, /apiv1/api/payment; https://fcm.googleapis.com/fcm/send;
              https://bucket.spaces.example/ (S3)
  records     mails $DATA/mail, push $DATA/fcm, S3 objects $DATA/s3, logs $DATA/*.log
  JVM         -Djdk.net.hosts.file=$DATA/hosts -Djavax.net.ssl.trustStore=$TLS/truststore.p12
              -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
EOF
