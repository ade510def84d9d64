#!/usr/bin/env bash
# Developer check: compiles every source (src/main/java, stubs, generated R) with javac into a temporary folder and prints
# javac's errors (for the files named as arguments, when any are given).
# Needs one `mvn -o generate-sources` first (AAR classes and R in target/).
set -u
base=$(cd "$(dirname "$0")/.." && pwd); cd "$base"
[ -s target/cp.txt ] || mvn -B -q -o dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >/dev/null
out=$(mktemp -d)
find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null > "$out/files"
javac -nowarn -proc:none -Xmaxerrs 100000 -encoding UTF-8 -d "$out/classes" -cp "target/classes:$(cat target/cp.txt)" @"$out/files" > "$out/log" 2>&1
if [ $# -gt 0 ]; then
  pattern=$(printf '%s\n' "$@" | sed 's#.*/##; s#\.java$##' | paste -sd'|')
  grep -E -A3 "/($pattern)\.java:[0-9]+: error" "$out/log"
else
  cat "$out/log"
fi
echo "errors in all: $(grep -c ': error' "$out/log")"
rm -rf "$out"
