#!/usr/bin/env bash
# Starts the app in its host, Robolectric: builds it, launches the launcher activity (or the
# activity given as the first argument, with key=value extras after it), prints the texts the
# screen shows and saves app/target/screen.png.
# Example: bash start.sh com.PelvoVia.General.Activity.MainActivity
set -e
cd "$(dirname "$0")"
activity="${1:-}"; shift || true
extras=$(IFS=,; echo "$*")
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dactivity="$activity" -Dextras="$extras" -DtrimStackTrace=false \
  -Dsurefire.redirectTestOutputToFile=false
