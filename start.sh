#!/usr/bin/env bash
# Starts the stand-in server (stubs/server), then opens the launcher under Robolectric against it:
# prints what the screen shows and saves target/launcher.png.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res unzip
fi
port=${PORT:-8787}
mvn -B -q test-compile
java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" gg.torvidor.stub.StubServerKt "$port" &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B test -Dtest=LauncherStart -Ddebug.seer.http="http://127.0.0.1:$port" | grep -E "The launcher shows|Screenshot|Tests run:|ERROR"
