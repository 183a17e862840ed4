#!/usr/bin/env bash
# Builds the native stand-ins (stubs/native/*.c) into target/native/lib<name>.so with the machine's gcc.
# libcore.so and libthrone.so are the same shim: each native forwards to a Java class in stubs/java.
set -euo pipefail
OUT=target/native
mkdir -p "$OUT"
shopt -s nullglob
srcs=(stubs/native/*.c)
[ ${#srcs[@]} -gt 0 ] || exit 0
command -v gcc >/dev/null || { echo "native.sh: gcc not found; install: apt-get install -y gcc" >&2; exit 1; }
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for lib in core throne; do
  if [ ! -f "$OUT/lib$lib.so" ] || [ -n "$(find stubs/native "$0" -newer "$OUT/lib$lib.so" -print -quit)" ]; then
    gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$OUT/lib$lib.so" "${srcs[@]}"
  fi
done
