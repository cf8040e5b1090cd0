#!/usr/bin/env bash
# Starts the backend stand-in on 127.0.0.1:8089 (the settings' API URL), runs the app under
# Robolectric through the start example, and stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/server/BackendStandIn.java 8089 stubs/config.json &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/8089) 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false "$@"
