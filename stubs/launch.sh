#!/usr/bin/env bash
# Host launcher stand-in: builds the project, then calls one service method through standin.Launcher.
# Usage: stubs/launch.sh <data.json> <ServiceName> <method> [json-arg ...]   (settings via JAVA_OPTS="-D...")
set -e
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mvn -B -q -f "$ROOT/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$ROOT/target/classpath.txt" >&2
exec java $JAVA_OPTS -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" standin.Launcher "$@"
