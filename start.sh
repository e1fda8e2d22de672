#!/usr/bin/env bash
# Starts the stand-in game server (stubs/GameServer.java, 127.0.0.1:7070, HTTP 7071) in the background, then the
# MIDlet in MicroEmulator (under Xvfb where no display is set); closing the emulator stops the server.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/shaft.jar ] && [ -f target/test-classes/stubs/GameServer.class ] || mvn -B -q -DskipTests package
for a in microemulator:2.0.4 microemu-jsr-120:2.0.3; do
    [ -f target/${a/:/-}.jar ] || mvn -B -q dependency:copy -Dartifact=org.microemu:$a -DoutputDirectory=target
done
if [ -z "${DISPLAY:-}" ]; then
    command -v Xvfb >/dev/null || { apt-get update && apt-get install -y xvfb; }
    Xvfb :99 -screen 0 800x600x24 & XVFB=$!
    export DISPLAY=:99
fi
java -cp target/classes:target/test-classes:target/microemulator-2.0.4.jar stubs.GameServer 7070 7071 target/content & SERVER=$!
trap 'kill $SERVER ${XVFB:-}' EXIT
java -cp target/microemulator-2.0.4.jar:target/microemu-jsr-120-2.0.3.jar:target/shaft.jar org.microemu.app.Main shaft._MIDlet
