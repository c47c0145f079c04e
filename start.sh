#!/usr/bin/env bash
# Starts the program: Robolectric builds MainActivity and the console plays the Dart side (stdin).
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/aar/monitor-classes.jar" standin.Console
