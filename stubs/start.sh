#!/usr/bin/env bash
# The start command: starts the stand-in server of stubs/server on 127.0.0.1:8765, runs the app
# under Robolectric (stubs/start/StartApp.java), then stops the server.
# Usage: bash stubs/start.sh [deeplink] [install referrer]   (after the README's build command)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
java -cp "target/test-classes:$(cat target/classpath.txt)" server.StubServer 8765 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B surefire:test -Dtest=StartApp -Drobolectric.logging=stdout \
    -Dstart.deeplink="${1:-}" -Dstart.referrer="${2:-}"
