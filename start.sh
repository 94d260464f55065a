#!/usr/bin/env bash
# Starts the app on this machine: the stand-in service from stubs/ on 127.0.0.1:$PORT, then the
# manifest's launcher activity opened under Robolectric through MyApplication (LaunchTest), which
# prints what its screen shows.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8090}
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" standin.StandInService "$PORT" "${PASSWORD:-123456}" \
    YOUR_APP_KEY YOUR_APP_SECRET stubs/standin/devices.csv &
trap 'kill $!' EXIT
mvn -q surefire:test -Dtest=LaunchTest -Dcore.http.base="http://127.0.0.1:$PORT" \
    -Dezviz.ap.url="http://127.0.0.1:$PORT/ap/config"
