#!/usr/bin/env bash
# Starts the MIDlet in MicroEmulator's window, with the stand-ins from stubs/ it talks to:
# the backend stand-in server, the emulated Bluetooth radio with the stand-in GPS receiver,
# the location (JSR-179) stand-in fed from stubs/data/route.nmea, and the stand-in camera.
# Without a DISPLAY it starts Xvfb on :99. Logs go to target/logs/. JAVA_OPTS are passed to the
# emulator JVM (for example -Duser.home=DIR to keep its record stores elsewhere); BUILD_DIR
# builds elsewhere than target/; STUB_PORT and BT_PORT move the stand-in server and the radio.
set -eu
cd "$(dirname "$0")"
PORT=${STUB_PORT:-8765}
BT_PORT=${BT_PORT:-8090}
OUT=${BUILD_DIR:-target}
mvn -q -B -DskipTests -Dbuild.dir="$OUT" package dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$OUT/classpath.txt"
CP="$OUT/classes:$(cat "$OUT/classpath.txt")"
LOGS="$OUT/logs"
mkdir -p "$LOGS"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT

if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 1024x768x24 >"$LOGS/xvfb.log" 2>&1 & pids+=($!)
  export DISPLAY=:99
  sleep 1
fi

# The backend stand-in; the app reaches it through the emulator JVM's proxy setting.
java -cp "$CP" server.StubServer "$PORT" >"$LOGS/stub-server.log" 2>&1 & pids+=($!)

# The emulated Bluetooth radio, and the stand-in GPS receiver on it.
java -cp "$CP" -Dbluecove.emulator.properties=stubs/data/bluecove.emulator.properties com.intel.bluetooth.rmi.Server --port "$BT_PORT" >"$LOGS/bt-radio.log" 2>&1 & pids+=($!)
sleep 2
java -cp "$CP" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort="$BT_PORT" btgps.BtGpsReceiver stubs/data/route.nmea >"$LOGS/bt-receiver.log" 2>&1 & pids+=($!)
sleep 1

java -cp "$CP" ${JAVA_OPTS:-} \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -Dmicroedition.location.version=1.0 -Dlocation.nmea="$PWD/stubs/data/route.nmea" \
  -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort="$BT_PORT" \
  -Dvideo.snapshot.encodings="encoding=image/jpeg encoding=image/png" \
  org.microemu.app.Main --appclassloader system --propertiesjad MobSE.jad \
  --impl phone.PhoneMemory \
  fi.weldania.mopsi.ui.MobSE "$@" 2>&1 | tee "$LOGS/emulator.log"
