#!/usr/bin/env bash
# Build step Maven can't do itself: unpacks the AARs that copy-dependencies left in target/aars
# (main ones into target/classes, test-only ones into target/test-classes), then runs Debian's aapt
# to make R (for the app and each AAR with resources) and the resource apk Robolectric loads.
set -e
target=$1; framework=$2
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"
res_args=(); packages=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); out="$target/aar/$name"
  classes="$target/test-classes"
  [ -f "$target/aars/main/$name.aar" ] && classes="$target/classes"
  if [ ! -d "$out" ]; then
    mkdir -p "$out"; unzip -qo "$aar" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
  if [ "$classes" = "$target/classes" ] && [ -d "$out/res/values" ]; then
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  -I "$framework" -S src/main/res "${res_args[@]}" -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.zalmerel.dialer
PROPS
# Key pair for the tests' local HTTPS stand-ins of the hosts the code names, and a trust store with
# its certificate; the test JVM maps those hosts to 127.0.0.1 (src/test/resources/hosts).
if [ ! -f "$target/test-trust.p12" ]; then
  rm -f "$target/test-server.p12"
  keytool -genkeypair -alias local -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:user.service.example,dns:dns.google.com,dns:play.google.com,dns:www.google.com,dns:www.facebook.com,ip:127.0.0.1 \
    -keystore "$target/test-server.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias local -keystore "$target/test-server.p12" -storepass changeit -rfc -file "$target/test-server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias local -file "$target/test-server.crt" -keystore "$target/test-trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
