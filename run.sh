#!/usr/bin/env bash
# The start command: builds if needed, then runs the app under Robolectric from its launcher activity,
# with the stand-in data server (stubs/dataserver.py) started on loopback. Each step stands for a touch
# or a system event; after the start and after each step the foreground activity, its visible texts and
# a PNG in target/screens/ are shown. See README.md for the steps.
#   ./run.sh [--tablet] [step ...]
set -euo pipefail
cd "$(dirname "$0")"
mode=Phone
if [ "${1:-}" = "--tablet" ]; then mode=Tablet; shift; fi
mkdir -p target
: > target/start-steps.txt
for s in "$@"; do printf '%s\n' "$s" >> target/start-steps.txt; done
mvn -q -B test -Dtest="AppStart#start$mode" -Dsurefire.failIfNoSpecifiedTests=false
