#!/usr/bin/env bash
# Starts the stand-in chat server (stubs/server) on 127.0.0.1 at the port the JAD names, and MojoWorld in
# MicroEmulator's window; under Xvfb when there is no display. Builds first when the MIDlet is not built.
set -eu
cd "$(dirname "$0")"
[ -f target/MojoWorld.jar ] && [ -f target/classpath.txt ] || mvn -q -B -DskipTests package
port=$(sed -n 's/^MojoWorld-port: *//p' target/MojoWorld.jad)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
java stubs/server/ChatServerStandIn.java "$port" & pids+=($!)
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :55 -screen 0 800x600x24 & pids+=($!)
  export DISPLAY=:55
  sleep 1
fi
# The class name with --propertiesjad starts the MIDlet at once (a JAD URL alone opens the launcher).
java -cp "$(cat target/classpath.txt)" org.microemu.app.Main --appclasspath target/MojoWorld.jar MojoWorld \
  --propertiesjad target/MojoWorld.jad
