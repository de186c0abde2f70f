#!/bin/bash
# TLS material for the stand-ins of the servers (backend, image hosts, MQTT brokers): one self-signed server key
# (SAN = every hostname the app uses) and a truststore holding its cert, plus a hosts file (-Djdk.net.hosts.file)
# that maps those names to 127.0.0.1 (or $SERVERS_IP, another loopback address). Regenerated when missing or when
# the names change.
set -euo pipefail
OUT=$1; KEYTOOL=${2:-keytool}; PASS=changeit
NAMES="backend.example api.example api.rides.example broker.example pickup.broker.example pickup.broker.rideco.example onboard.broker.example"
mkdir -p "$OUT"
# jdk.net.hosts.file replaces DNS completely: every name the test JVM resolves (localhost too) must be listed
printf '127.0.0.1 localhost\n%s %s\n' "${SERVERS_IP:-127.0.0.1}" "$NAMES" > "$OUT/hosts"
[ -f "$OUT/server.p12" ] && [ -f "$OUT/truststore.p12" ] && [ "$(cat "$OUT/names" 2>/dev/null)" = "$NAMES" ] && exit 0
rm -f "$OUT/server.p12" "$OUT/truststore.p12" "$OUT/server.crt"
SAN=$(for n in $NAMES localhost; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
"$KEYTOOL" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend.example" \
  -ext "SAN=$SAN" -keystore "$OUT/server.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS
"$KEYTOOL" -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass $PASS -file "$OUT/server.crt"
"$KEYTOOL" -importcert -noprompt -alias server -file "$OUT/server.crt" -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass $PASS
echo "$NAMES" > "$OUT/names"
echo "make-test-tls: $OUT/server.p12 (SAN $SAN), $OUT/truststore.p12, $OUT/hosts"
