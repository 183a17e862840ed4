#!/usr/bin/env bash
# Starts the program under Robolectric with the Flutter UI's calls read from standard input
# (stubs/start/io/alrinix/start/Start.kt). Its JSON lines go to standard output; the build's and
# JUnit's own lines ("JUnit version", "Time:", "OK (1 test)", the "." before the first line) to stderr.
# Maven's exec never passes on the end of standard input, so Start reads this script's own (start.input).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -o test-compile </dev/null >&2
# The app's log goes to LOGCAT_FILE, which the device's logcat stand-in (stubs/bin/logcat) serves.
export PATH="$PWD/stubs/bin:$PATH" LOGCAT_FILE="$PWD/target/logcat.txt"
mvn -q exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
  "-Dexec.args=-cp %classpath -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native -Drobolectric.logging=$LOGCAT_FILE -Dstart.input=/proc/$$/fd/0 org.junit.runner.JUnitCore io.alrinix.start.Start" </dev/null |
  while IFS= read -r line; do
    rest="${line#"${line%%[!.]*}"}"
    case "$rest" in
      '{'*) printf '%s\n' "$rest" ;;
      *) printf '%s\n' "$line" >&2 ;;
    esac
  done
