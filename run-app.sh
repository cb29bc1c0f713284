#!/usr/bin/env bash
# Start the app in Robolectric (its host) from its launcher, as Android does (PosApplication.onCreate, then the
# manifest's launcher activity), with the backend stand-in (stubs/standin/backend, its shop in shop-data.json)
# and the printer stand-in on 127.0.0.1. Prints the screens the app opens, the texts of the last one and what
# the backend stand-in received, and writes app/target/launch-<mode>.png.
#   ./run-app.sh        a fresh device: the activation screen, not activated (the stand-in refuses the licence call)
#   ./run-app.sh pos    a POS device behind the licence check (the state a real activation leaves, the shop's
#                       master data imported from the stand-in), started with the backend not reachable: staff login
# The first run builds the test classes (mvn test-compile, which also writes app/target/test-classpath.txt);
# REBUILD=1 ./run-app.sh builds again.
set -euo pipefail
cd "$(dirname "$0")"
export MAVEN_OPTS="${MAVEN_OPTS:--Xmx12g -XX:+UseParallelGC}"
if [ "${REBUILD:-0}" = 1 ] || [ ! -f app/target/test-classpath.txt ] || [ ! -d app/target/test-classes ]; then
  mvn -B -q -Dkotlin.compiler.daemon=false test-compile
fi
root="$PWD"
cd app
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Dpos.out=target \
  -Dstandin.backend.data="$root/stubs/standin/backend/shop-data.json" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.selvero.xyxpos.testing.LaunchApp "$@"
