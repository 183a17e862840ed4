#!/usr/bin/env bash
# Copies src/main/java to target/src-in, the build's source folder, leaving out the first-commit files
# named in build-excludes.txt (one path under src/main/java a line; '#' starts a comment): those do not
# compile yet and come into the build as their gaps are filled.
set -euo pipefail
OUT=target/src-in
rm -rf "$OUT"; mkdir -p "$OUT"
cd src/main/java
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' ../../../build-excludes.txt > ../../../target/excludes.txt
find . -type f | sed 's|^\./||' | { grep -vxF -f ../../../target/excludes.txt || true; } | while IFS= read -r f; do
  mkdir -p "../../../$OUT/$(dirname "$f")"; cp "$f" "../../../$OUT/$f"
done
