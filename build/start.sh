#!/bin/bash
# The start: builds the app and its stand-ins, then runs the phone stand-in (PhoneStart), which
# starts the server stand-in, boots the app and reads commands from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test -DexcludeTypes=aar
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/test-aar-classes:$(cat target/test.classpath)" \
    org.junit.runner.JUnitCore com.garmeria.stubs.device.PhoneStart
