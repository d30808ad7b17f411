#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project base dir, after
# maven-dependency-plugin copied every AAR into target/aar-files/.
#  0. unzips each AAR into target/aars/<artifact>-<version>/
#  1. puts every AAR's classes.jar (+ libs/*.jar) into target/classes
#  2. runs Debian's aapt (v1) over app res + all library res -> one R.java per package + resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
PKG="$1"
BASE="$(pwd)"
T="$BASE/target"
AARS="$T/aars"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$T/generated-sources/r"
OUT="$T/android"
mkdir -p "$T/classes" "$GEN" "$OUT" "$T/generated-test-resources/com/android/tools"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# 0+1. unzip AARs; AAR classes -> target/classes (once per clean build)
STAMP="$T/classes/.aar-classes.stamp"
if [ ! -f "$STAMP" ]; then
  rm -rf "$AARS"; mkdir -p "$AARS"
  for f in "$T"/aar-files/*.aar; do
    unzip -qo "$f" -d "$AARS/$(basename "$f" .aar)"
  done
  for d in "$AARS"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then
        # exit 11 = nothing matched an -x pattern: fine
        unzip -qqo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
      fi
    done
  done
  touch "$STAMP"
fi

# 2. resources
S_ARGS=(); PKGS=()
for d in "$AARS"/*/; do
  if [ -f "${d}AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "${d}AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
  fi
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    # aapt2 shorthand <id name="x"/> is unknown to aapt v1: rewrite as <item type="id" name="x"/>
    { grep -rl '<id ' "${d}res" || true; } | xargs -r sed -i -E 's#<id (name="[^"]*")\s*/>#<item type="id" \1/>#g'
    S_ARGS+=(-S "${d}res")
  fi
done
# Debian's framework-res.apk is API 29; androidx.core (>= 1.7) uses android:lStar (API 31, 0x0101063b).
# A stub "android" package pins that one attr at its real id; aapt takes it as a second -I.
STUB="$OUT/framework-stub"
mkdir -p "$STUB/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
cat > "$STUB/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x0101063b"/>
</resources>
XML
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$OUT/framework-stub.apk"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${S_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -I "$OUT/framework-stub.apk" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1 || { cat "$OUT/aapt.log" >&2; exit 1; }
# the stub makes aapt warn "ResourceType W ... entry index(1595) is beyond type entryCount": harmless
grep -v 'ResourceType W' "$OUT/aapt.log" >&2 || true
# the app's own R (fixed ids, pinned by res/values/public.xml) is src/main/java/com/torrino/live/R.java
rm -f "$GEN/${PKG//.//}/R.java"

# 3. Robolectric "build system API" config (read by DefaultManifestFactory)
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
