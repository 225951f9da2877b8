#!/bin/sh
# Starts the stand-ins on 127.0.0.1 at the port given (8321 if none): builds the game stand-in into
# the file host's clients/ folder for the versions that the host has, then serves both hosts.
set -e
cd "$(dirname "$0")"
mkdir -p build files/clients
javac -d build Game.java
for version in 0.30 26w50a; do
	jar cfe files/clients/$version.jar Game -C build Game.class
done
exec java HostStub.java "${1:-8321}"
