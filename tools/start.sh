#!/usr/bin/env bash
# Starts the login server stand-in, then ZPAIPartner under Robolectric pointed at it, and prints
# what the screen shows (src/test/java/com/quaratro/zpaipartner/ExampleStart.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
port="${PORT:-8765}"
java stubs/test/loginserver/LoginServer.java "$port" &
server=$!
trap 'kill "$server"' EXIT
mvn -B -q test -Dtest=ExampleStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dzpaipartner.baseUrl="http://127.0.0.1:$port/"
