#!/usr/bin/env bash
# Builds the library and runs the example tool in its own JVM with the given arguments.
set -euo pipefail
cd "$(dirname "$0")"
# Maven's log shows only when the build fails.
if ! log=$(mvn -B -DskipTests -Dmdep.outputFile=target/classpath.txt \
    -Dmdep.includeScope=runtime package dependency:build-classpath </dev/null 2>&1); then
  echo "$log" >&2
  exit 1
fi
# No SLF4J provider is on the classpath: its notice about that is not shown.
exec java -Dslf4j.internal.verbosity=ERROR -cp "target/classes:$(cat target/classpath.txt)" \
  com.valvarel.cli.example.Example "$@"
