#!/bin/bash
# Starts the local replacements of the app's servers (see README.md) in the background, on 127.0.0.1.
# Makes the log server's TLS certificate and the truststore the test JVM reads, once.
set -e
cd "$(dirname "$0")"
mkdir -p tls logs
if [ ! -f tls/truststore.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout tls/key.pem -out tls/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias stubs -file tls/cert.pem -keystore tls/truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
[ -d node_modules ] || npm ci --no-audit --no-fund >/dev/null
for server in *-server.js; do
  pgrep -f "node .*$server" >/dev/null || nohup node "$server" >"logs/${server%.js}.log" 2>&1 &
done
for port in 8480 8481 8482; do
  for _ in $(seq 50); do (echo >/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
