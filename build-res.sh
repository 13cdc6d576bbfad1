#!/usr/bin/env bash
# build-res.sh ANDROID_ALL_JAR: Android resource step of the Maven build (Debian aapt v1, no SDK), run by
# exec-maven-plugin in generate-sources after maven-dependency-plugin copied the libraries (.aar and .jar) to
# target/aar-files and the test-only .aar files to target/aar-test-files. Writes their classes to target/classes,
# target/aapt/resources.ap_, R classes to target/generated-sources/aapt and test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
BASE=$PWD T=$PWD/target W=$PWD/target/aapt
ANDROID_ALL=${1:?usage: build-res.sh path/to/android-all.jar}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
R_PACKAGE=apps.speedometer            # Java package of R; the manifest package is apps.r.speedometer
MANIFEST=$BASE/src/main/AndroidManifest.xml GEN=$T/generated-sources/aapt TEST_RES=$T/generated-test-resources/aapt
NOISE='beyond type entryCount|is larger than entry count|Package not found for resource #01|entry count inconsistent'
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || { echo "apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$GEN" "$TEST_RES" "$W"; mkdir -p "$GEN" "$TEST_RES/com/android/tools" "$T/classes" "$T/test-classes" "$W"

# 1. unzip the libraries and consume the copies (a copy never deletes stale files); Maven puts no jar
#    inside an .aar on a classpath, so classes.jar + libs/*.jar and the plain jars go to target/classes
#    (the test-only aars that Robolectric brings: target/test-classes)
classes_into() { local to=$1; shift; for j in "$@"; do [ -f "$j" ] && unzip -qo "$j" -d "$to"; done; true; }
for set in aar aar-test; do
  rm -rf "${T:?}/$set"; mkdir -p "$T/$set"
  for f in "$T/$set-files"/*.aar; do [ -f "$f" ] && unzip -qo "$f" -d "$T/$set/$(basename "$f" .aar)"; done
done
classes_into "$T/classes" "$T"/aar-files/*.jar
for d in "$T"/aar-test/*/; do classes_into "$T/test-classes" "$d/classes.jar"; done
rm -rf "${T:?}/aar-files" "${T:?}/aar-test-files"

# 2. copy each library's res/ and rewrite what aapt2 (which built them) accepts and aapt v1 rejects
patch_res() {
  find "$1" -name '*.xml' -print0 | xargs -0 -r perl -0777 -pi -e '
    s/<!--.*?-->//gs;                                                  # comments: keeps the scan in 3 honest
    s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;         # <id name=".."/>
    s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;   # format on a framework attr
    s/<dimen name="([^"]*)">([-0-9.]+%p?)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    s/="\@id\//="\@+id\//g unless $ARGV =~ m{/values[^/]*/};           # "@id/x" before its "@+id/x"
  '
  if grep -rqs '<macro name=' "$1"; then                                # <macro> + "@macro/x": inline them
    grep -rhoE '<macro name="[^"]+">[^<|&]*</macro>' "$1" \
      | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$W/macros.sed"
    echo 's#<macro name="[^"]*">[^<]*</macro>##g' >> "$W/macros.sed"
    grep -rlZ '<macro name=\|@macro/' "$1" | xargs -0 -r sed -i -E -f "$W/macros.sed"
  fi
}
res_dirs=(); : > "$W/libs.txt"
for d in "$T"/aar/*/; do
  d=${d%/}; name=$(basename "$d"); classes_into "$T/classes" "$d/classes.jar" "$d"/libs/*.jar
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$W/res-$name"; patch_res "$W/res-$name"; res_dirs+=(-S "$W/res-$name")
  fi
  [ -s "$d/R.txt" ] && echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) $d/R.txt" >> "$W/libs.txt"
done

# 3. framework-ext.apk: the framework resources newer than API 29 that libraries use (android:lStar,
#    @android:color/system_*) at their real ids (javap android-all's android.R), as a second "android"
#    package for aapt -I; at run time the API 35 framework supplies the real values
aapt dump resources "$FRAMEWORK_RES" | sed -n 's/.*spec resource 0x01[0-9a-f]* android:\([a-z]*\/[^:]*\):.*/\1/p' | sort -u > "$W/fw29.txt"
{ grep -rhoE '@android:[a-z]+/[A-Za-z0-9_.]+' "$W"/res-* | sed 's/@android://'
  grep -rhoE '\?android:(attr/)?[A-Za-z0-9_]+' "$W"/res-* | sed -E 's#\?android:(attr/)?#attr/#'
  grep -rhoE '(<attr name="android:|<item name="android:|\sandroid:)[A-Za-z0-9_]+' "$W"/res-* | sed 's#.*android:#attr/#'
} | sort -u | comm -23 - "$W/fw29.txt" > "$W/fw-newer.txt"
include=(-I "$FRAMEWORK_RES")
if [ -s "$W/fw-newer.txt" ]; then
  mkdir -p "$W/fw-ext/res/values"; echo '<manifest package="android"/>' > "$W/fw-ext/AndroidManifest.xml"
  { echo '<resources>'
    while IFS=/ read -r type name; do
      [ -f "$W/android.R.$type" ] || javap -constants -cp "$ANDROID_ALL" "android.R\$$type" 2>/dev/null \
        | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' > "$W/android.R.$type"
      id=$(awk -v n="${name//./_}" '$1 == n {printf "0x%08x", $2}' "$W/android.R.$type")
      [ -n "$id" ] || { echo "build-res.sh: android:$type/$name is not in android-all's android.R" >&2; continue; }
      case $type in
        attr) f='reference|color|dimension|float|integer|boolean|string|fraction'; [ "$name" = lStar ] && f=float
              echo "<attr name=\"$name\" format=\"$f\"/>" ;;
        color|drawable) echo "<$type name=\"$name\">#00000000</$type>" ;;
        dimen) echo "<dimen name=\"$name\">0dp</dimen>" ;;
        style) echo "<style name=\"$name\" parent=\"\"/>" ;;
        *) echo "<item type=\"$type\" name=\"$name\">0</item>" ;;
      esac
      echo "<public type=\"$type\" name=\"$name\" id=\"$id\"/>"
    done < "$W/fw-newer.txt"
    echo '</resources>'; } > "$W/fw-ext/res/values/values.xml"
  aapt package -f -x -M "$W/fw-ext/AndroidManifest.xml" -S "$W/fw-ext/res" -F "$W/framework-ext.apk"
  include+=(-I "$W/framework-ext.apk")
  echo "build-res.sh: framework-ext.apk: $(grep -c '<public' "$W/fw-ext/res/values/values.xml") resources newer than API 29" >&2
fi

# 4. if public.xml pins ids, pin every other type too: aapt v1 aborts "First type is not attr!" unless
#    type 0x01 is attr or empty. A pass without public.xml lists the types.
cp -r "$BASE/src/main/res" "$W/res-app"
if [ -f "$W/res-app/values/public.xml" ]; then
  mkdir -p "$W/pass1/gen"; cp -r "$W/res-app" "$W/pass1/res"; rm "$W/pass1/res/values/public.xml"
  aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S "$W/pass1/res" "${res_dirs[@]}" "${include[@]}" \
    -J "$W/pass1/gen" --output-text-symbols "$W/pass1" 2> >(grep -vE "$NOISE" >&2)
  used=" $(sed -n 's/.*id="0x7f\([0-9a-fA-F][0-9a-fA-F]\).*/\1/p' "$W/res-app/values/public.xml" | tr A-F a-f | sort -u | tr '\n' ' ')"
  { echo '<resources>'
    for ty in $(awk '$2 != "styleable" {print $2}' "$W/pass1/R.txt" | sort -u); do
      grep -q "type=\"$ty\"" "$W/res-app/values/public.xml" && continue
      id=$([ "$ty" = attr ] && echo 1 || echo 2)
      while [[ "$used" == *" $(printf %02x $id) "* ]]; do id=$((id + 1)); done
      used="$used $(printf %02x $id) "
      printf '<public type="%s" name="%s" id="0x7f%02x0000"/>\n' "$ty" "$(awk -v t="$ty" '$2 == t {print $3; exit}' "$W/pass1/R.txt")" $id
    done
    echo '</resources>'; } > "$W/res-app/values/public-types.xml"
fi

# 5. aapt (first -S wins: app, then libraries by name) -> resources.ap_ + app R; then an R per library
#    package: its R.txt symbols with the app's ids (--extra-packages: all symbols in every package, 20x
#    the Java). $NOISE: warnings caused by framework-ext.apk, harmless.
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S "$W/res-app" "${res_dirs[@]}" "${include[@]}" \
  -J "$GEN" --custom-package "$R_PACKAGE" --output-text-symbols "$W" -F "$W/resources.ap_" 2> >(grep -vE "$NOISE" >&2)
for pkg in $(cut -d' ' -f1 "$W/libs.txt" | sort -u | grep -vx "$R_PACKAGE"); do
  mkdir -p "$GEN/${pkg//.//}"
  awk -v p="$pkg" '$1 == p {print $2}' "$W/libs.txt" | xargs cat | sort -u | awk -v pkg="$pkg" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    !(($2 " " $3) in val) { stale++; next }    # stale: an older dependency had it
    { body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[$2 " " $3] ";\n" }
    END { if (stale) print "build-res.sh: " pkg ": " stale " R.txt symbols not in the merged resources, left out" > "/dev/stderr"
          print "package " pkg ";\npublic final class R {"
          for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
          print "}" }' "$W/R.txt" - > "$GEN/${pkg//.//}/R.java"
done

# 6. what Robolectric 4.18.1 reads (org.robolectric.internal.DefaultManifestFactory)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$MANIFEST" "$W/resources.ap_" "$R_PACKAGE" > "$TEST_RES/com/android/tools/test_config.properties"
echo "build-res.sh: resources.ap_ + R for $R_PACKAGE and $(cut -d' ' -f1 "$W/libs.txt" | sort -u | wc -l) library packages"
