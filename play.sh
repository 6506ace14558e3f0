#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator at 240x320 with the stand-ins from stubs/:
# the server stand-in listens on 127.0.0.1:8642, the port game.jad names.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="target/classes:$(cat target/cp.txt)"
java -cp target/classes RaceServer 8642 &
server=$!
trap 'kill $server' EXIT
java -Dcontacts.file=stubs/contacts.txt -cp "$cp" org.microemu.app.Main \
  --resizableDevice 240 320 --appclassloader system --propertiesjad game.jad Main
