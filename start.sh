#!/usr/bin/env bash
# Starts Anon2 Desktop on this machine: the vendor server stand-in (stubs/vendor_server.py) in
# the background if nothing answers on its port yet, then the program from the built jar, from the
# repository root so that config/anon2-desktop-manual.properties is read.
set -euo pipefail
cd "$(dirname "$0")"

[ -f target/anon2-desktop.jar ] || mvn -B -q package -DskipTests
PORT=18080
if ! (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    nohup /usr/bin/python3 stubs/vendor_server.py "$PORT" v1.0.7 >target/vendor-server.log 2>&1 &
    for _ in $(seq 50); do
        (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
        sleep 0.2
    done
fi
exec java -jar target/anon2-desktop.jar "$@"
