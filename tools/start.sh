#!/usr/bin/env bash
# Starts the app on this machine: the stand-in camera on loopback, then the app under Robolectric
# (src/start/java/com/talranex/start/AppStart.java). Extra arguments go to Maven, e.g.
#   bash tools/start.sh -Dstart.pick=KoPa5_STANDIN -Dstart.http=true -Dstart.seconds=20
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@" |
  sed -n '/^=== /,/^\[INFO\] Tests run\|^\[ERROR\]/p' | grep -v '^\[INFO\] Tests run'
