#!/usr/bin/env bash
# Builds the game, starts the billing server's stand-in on loopback, then runs the game's jar in
# MicroEmulator (a 240x320 device). Closing the emulator stops the stand-in.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.outputFile=target/host.classpath
java -cp target/classes stubs/billing/BillingServer.java &
trap 'kill $!' EXIT
java -cp "$(cat target/host.classpath)" org.microemu.app.Main --resizableDevice 240 320 target/yinyue-1.0.0.jar
