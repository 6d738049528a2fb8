#!/usr/bin/env bash
# Starts the app for a person: launches MainActivity under Robolectric (native graphics) and writes a PNG
# of its window.  Usage: tools/start.sh [out.png] [view-id-to-click]
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(realpath -m "${1:-target/start.png}")
args=(-B -q test -Dtest=StartLauncher -Dsurefire.failIfNoSpecifiedTests=false "-Dstart=$out")
[ -n "${2:-}" ] && args+=("-Dstart.click=$2")
mvn "${args[@]}"
echo "wrote $out"
