#!/bin/bash
# Usage: android.sh <module basedir> <framework-res.apk>
# 1) explodes target/aar-files/{main,test}/*.aar into target/aar/<name>/ and unzips their
#    classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes)
# 2) for a module with src/main/AndroidManifest.xml (the app): compiles its and the AARs'
#    resources with aapt v1 into R.java and target/app.ap_, and writes Robolectric's
#    com/android/tools/test_config.properties
set -euo pipefail
base="$1"; fw="$2"
t="$base/target"
mkdir -p "$t/classes" "$t/test-classes"
explode() { # $1 = dir with .aar files, $2 = classes output dir, $3 = dir whose AARs to skip
  [ -d "$1" ] || return 0
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    [ -n "${3:-}" ] && [ -e "$3/$(basename "$a")" ] && continue
    d="$t/aar/$(basename "$a" .aar)"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
      # aapt v1 does not know the AAPT2 shorthand <id name="x"/>
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec \
          sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || unzip -q -o "$j" -d "$2"; fi
    done
  done
}
explode "$t/aar-files/main" "$t/classes"
explode "$t/aar-files/test" "$t/test-classes" "$t/aar-files/main"

manifest="$base/src/main/AndroidManifest.xml"
[ -f "$manifest" ] || exit 0
package=$(tr '\n' ' ' < "$manifest" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
gen="$t/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
S=(-S "$base/src/main/res")
pkgs=()
for a in "$t"/aar-files/main/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
     -M "$manifest" "${S[@]}" -A "$base/src/main/assets" \
     -I "$fw" -J "$gen" --extra-packages "$extra" -F "$t/app.ap_"

cfg="$t/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOP
android_resource_apk=$t/app.ap_
android_merged_manifest=$manifest
android_merged_assets=$base/src/main/assets
android_custom_package=$package
EOP
