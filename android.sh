#!/bin/bash
# Run by mvn (generate-sources) after maven-dependency-plugin copied every .aar to target/aar/{main,test}/.
# 1. each AAR's classes.jar (+ libs/*.jar) -> target/classes or target/test-classes: on every classpath.
# 2. Debian's aapt over the app's and every AAR's res/, linked against Debian's framework-res.apk: R.java
#    for the app and for each AAR package (AAR code reads androidx.*.R fields), compiled into target/classes,
#    and a binary resources apk that Robolectric loads via com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD T=$PWD/target FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] ||
  { echo "android.sh needs: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"

# 0. target/src: a link tree of src/main/java and stubs/ less what out-of-build.txt names (a file or a folder/ on
#    each line, then its reason); kotlinc and javac compile from it
rm -rf "$T/src"; mkdir -p "$T/src"
for root in src/main/java stubs; do [ -d "$root" ] && cp -rs "$B/$root/." "$T/src/"; done
sed -e 's/#.*//' -e 's/[[:space:]].*//' out-of-build.txt | grep -v '^$' | while read -r p; do
  rel=${p#src/main/java/}; rel=${rel#stubs/}; rm -rf "$T/src/$rel"
done

for aar in "$T"/aar/*/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  out=$T/classes; [[ $aar == "$T/aar/test/"* ]] && out=$T/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# aapt (v1) predates the <id name=".."/> shorthand of aapt2 that newer AARs use
find "$T"/aar/*/*/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"( */>|></id>)#<item name="\1" type="id"/>#g' {} +
# aapt (v1) also rejects a format on a framework attr inside a styleable (<attr format="dimension" name="android:translationX"/>)
find "$T"/aar/*/*/res -path '*/values*/*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
# resource dirs qualified for API 30+ (values-v31 of core-splashscreen: android:windowSplashScreen*) can't link against
# the API-29 framework-res.apk: drop them (lower-API variants remain)
find "$T"/aar/*/*/res -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
# ...and framework-res.apk is API 29: drop styleable entries naming younger framework attrs (android:lStar, 31)
aapt dump resources "$FW" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$T/framework-attrs"
for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"/>' "$T"/aar/*/*/res | sed 's/.*android:\([^"]*\)".*/\1/' | sort -u | comm -23 - "$T/framework-attrs"); do
  grep -rl "<attr name=\"android:$a\"/>" "$T"/aar/*/*/res | xargs sed -i "s#<attr name=\"android:$a\"/>##g"
done

res=() pkgs=()
for d in "$T"/aar/*/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
pkgs+=(ru.jalnezo.simedpatientcommon)  # the app's code also reads ru.jalnezo.simedpatientcommon.R
rm -rf "$T/r"; mkdir -p "$T/r"
# PORT (as with-server.sh takes it): the app's server settings point at the stub server on that port, from an
# overlay that aapt reads before src/main/res
rm -rf "$T/port-res"; ov=()
if [ -n "${PORT:-}" ]; then
  mkdir -p "$T/port-res/values"
  printf '<resources>\n<string name="server_url">http://localhost:%s/</string>\n<string name="server_url_for_test">http://localhost:%s/</string>\n</resources>\n' \
    "$PORT" "$PORT" > "$T/port-res/values/strings.xml"
  ov=(-S "$T/port-res")
fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${ov[@]}" -S src/main/res "${res[@]}" \
  -I "$FW" -J "$T/r" -F "$T/resources.ap_" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | grep -vx -e "$PKG" -e '' | sort -u | paste -sd: -)"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
