#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml), after maven-dependency-plugin has
# copied every AAR dependency into target/aar/ (compile+runtime scope) and target/aar-test/
# (test scope).  It:
#   1. unzips each AAR into target/<aar|aar-test>/<name>/;
#   2. jetifies the AARs listed in JETIFY (old android.support libraries) with jarjar and
#      jetify-rules.txt;
#   3. merges each AAR's classes.jar (+ libs/*.jar) into target/aar-classes/ resp.
#      target/aar-test-classes/ (these dirs are put on javac's and surefire's classpath);
#   4. runs Debian's aapt over the app's res/ plus every library's res/, producing R.java for
#      the app package and for every library package that uses resources, and the compiled
#      resource package target/resources.ap_ that Robolectric loads (test_config.properties).
set -euo pipefail
BASEDIR=$1
OUT=$2
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JETIFY="com.sothree.slidinguppanel.library"   # AAR file-name prefixes (groupId.artifactId)

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

for kind in aar aar-test; do
  dest="$OUT/$kind-classes"
  rm -rf "$dest"; mkdir -p "$dest"
  [ -d "$OUT/$kind" ] || continue
  for aar in "$OUT/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    name=$(basename "$dir")
    for j in $JETIFY; do
      if [[ "$name" == "$j"-* ]] && [ -f "$dir/classes.jar" ]; then
        mv "$dir/classes.jar" "$dir/classes-support.jar"
        java -cp "$JARJAR_CLASSPATH" org.pantsbuild.jarjar.Main process \
          "$BASEDIR/jetify-rules.txt" "$dir/classes-support.jar" "$dir/classes.jar"
      fi
    done
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
  done
done

# aapt 1 compatibility fixes for resources written by newer Android Gradle Plugins:
#  - <id name="x"/>                        -> <item type="id" name="x"/>
#  - <attr format="..." name="android:y"/> -> <attr name="android:y"/> (framework attrs can't be redefined)
find "$OUT"/aar/*/res -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'

resargs=()
packages=()
for dir in "$OUT"/aar/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
  fi
  # only libraries that use resources (non-empty R.txt) need their own R class
  [ -n "$pkg" ] && [ -s "$dir/R.txt" ] && packages+=("$pkg")
done
#  - layouts that reference an @id before its @+id (aapt 2 allows it, aapt 1 doesn't): declare
#    every id listed in the libraries' R.txt files in an extra values file.
mkdir -p "$OUT/aar-ids/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  cat "$OUT"/aar/*/R.txt 2>/dev/null | awk '$2 == "id" { print "  <item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
  echo '</resources>'; } > "$OUT/aar-ids/values/ids.xml"
resargs+=(-S "$OUT/aar-ids")
# com.dallavan.core: the project's own library, whose classes use R without an import
extra=$(printf '%s\n' com.dallavan.core "${packages[@]}" | sort -u | paste -sd: -)

rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" "${resargs[@]}" \
  -J "$OUT/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
