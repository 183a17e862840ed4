#!/usr/bin/env bash
# Android resources and AAR classes for a Maven build, without Gradle or the Android SDK.
# Run by the pom (exec-maven-plugin, phase generate-sources) from the module folder.
# Needs Debian's aapt package (its aapt2), android-framework-res (Android 10) and unzip.
#
# In:  target/aars.txt          the AARs Maven resolved (maven-dependency-plugin list), in declaration order
#      src/main/AndroidManifest.xml, src/main/res, src/main/assets (if present)
# Out: target/classes            classes.jar (+ libs/*.jar) of every compile/runtime AAR
#      target/test-classes       the same for test-scope AARs (androidx.test:monitor from Robolectric, ...)
#      target/generated-sources/r/**/R.java   R of the app, and of every library package with resources
#      target/resources.ap_      the linked resource apk that Robolectric loads (test_config.properties)
set -euo pipefail

MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
APP_ASSETS=src/main/assets
LIST=target/aars.txt
X=target/aar                  # one folder per extracted AAR
FLAT=target/aapt2             # aapt2 compile output and the framework extras
GEN=target/generated-sources/r
APK=target/resources.ap_
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

for tool in aapt2 unzip; do
  command -v "$tool" >/dev/null ||
    { echo "aapt.sh: $tool not found; install: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] ||
  { echo "aapt.sh: $FRAMEWORK not found; install: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$FLAT"

# 1. Extract each AAR (again only when its file changed) and unzip its classes onto the class path.
#    META-INF stays: kotlinc needs the *.kotlin_module files to see top-level functions (lifecycleScope, ...).
#    When the set of AARs changed (a version bump), start over, so no class of an old version stays behind.
mapfile -t aars < <(sed -n 's/^ *\([^ ]*:aar:[^ ]*\).*/\1/p' "$LIST")
names=()
for line in "${aars[@]}"; do IFS=: read -r group artifact _ version _ <<<"$line"; names+=("$group.$artifact-$version"); done
printf '%s\n' "${names[@]}" > "$FLAT/inputs.new"
if [ -f "$FLAT/inputs.txt" ] && ! cmp -s "$FLAT/inputs.new" "$FLAT/inputs.txt"; then
  rm -rf "$X" target/classes target/test-classes "$FLAT/inputs.txt"
fi
mkdir -p "$X" target/classes target/test-classes
for line in "${aars[@]}"; do
  IFS=: read -r group artifact _ version scope path <<<"$line"
  d="$X/$group.$artifact-$version"
  if [ ! -f "$d/.stamp" ] || [ "$path" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qq -o "$path" -d "$d"
    case "$scope" in test) out=target/test-classes ;; *) out=target/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$out"; fi
    done
    touch "$d/.stamp"
  fi
done

# 2. aapt2: only when the manifest, the app's resources or assets, this script or the set of AARs changed.
assets=(); if [ -d "$APP_ASSETS" ]; then assets=(-A "$APP_ASSETS"); fi
if [ -f "$APK" ] && [ -d "$GEN" ] && cmp -s "$FLAT/inputs.new" "$FLAT/inputs.txt" &&
   [ -z "$(find "$MANIFEST" "$APP_RES" "${assets[@]:1}" "$0" -newer "$APK" -print -quit)" ]; then
  exit 0
fi

# Android 10's framework-res lacks attributes that newer libraries use (androidx.core >= 1.7 declares
# android:lStar, API 31). This tiny extra include package "android" gives them their real framework
# ids (android.R.attr in android-all), so the app's styleables match the API 35 runtime.
# If aapt2 says "resource android:attr/NAME not found", add NAME here with its id
# (javap -constants -cp <android-all jar> 'android.R$attr' | grep ' NAME ').
mkdir -p "$FLAT/fw-extra/res/values"
cat > "$FLAT/fw-extra/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/> <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
echo '<manifest package="android"/>' > "$FLAT/fw-extra/AndroidManifest.xml"
aapt2 compile --dir "$FLAT/fw-extra/res" -o "$FLAT/fw-extra.zip"
aapt2 link -x -o "$FLAT/fw-extra.apk" --manifest "$FLAT/fw-extra/AndroidManifest.xml" "$FLAT/fw-extra.zip"

# Overlays (-R): the last one wins, so libraries in reverse declaration order, then the app.
overlays=(); libs=()
for ((i = ${#names[@]} - 1; i >= 0; i--)); do
  d="$X/${names[i]}"
  if [ -d "$d/res" ]; then
    if [ ! -f "$FLAT/${names[i]}.zip" ] || [ "$d/.stamp" -nt "$FLAT/${names[i]}.zip" ]; then
      aapt2 compile --dir "$d/res" -o "$FLAT/${names[i]}.zip"
    fi
    overlays+=(-R "$FLAT/${names[i]}.zip")
  fi
  if [ -s "$d/R.txt" ]; then libs+=("$d"); fi   # it has resources, so its code reads its own R class
done
rm -f "$FLAT/app.zip"
aapt2 compile --dir "$APP_RES" -o "$FLAT/app.zip"
overlays+=(-R "$FLAT/app.zip")

# Android 10's aapt2 knows no foregroundServiceType "systemExempted" (API 34): it links a copy without
# it. Robolectric reads the manifest itself, with the value.
sed 's/ android:foregroundServiceType="systemExempted"//' "$MANIFEST" > "$FLAT/AndroidManifest.xml"
rm -rf "$GEN" "$APK"; mkdir -p "$GEN"
aapt2 link -o "$APK" --manifest "$FLAT/AndroidManifest.xml" \
  -I "$FRAMEWORK" -I "$FLAT/fw-extra.apk" "${assets[@]}" \
  --auto-add-overlay "${overlays[@]}" \
  --java "$GEN" --output-text-symbols target/R.txt

# 3. R.java of each library package: the names in the libraries' own R.txt, with the app's final ids and
#    styleable indices (as the Android Gradle plugin does), so far smaller than aapt2 --extra-packages.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
declare -A rtxt=()            # package -> R.txt of the AARs with that package
for d in "${libs[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then rtxt[$pkg]+=" $d/R.txt"; fi
done
for pkg in "${!rtxt[@]}"; do
  mkdir -p "$GEN/${pkg//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    { k = $2 " " $3
      if (!(k in val) || seen[k]++) next
      if (!($2 in body)) order[n++] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 0; i < n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' target/R.txt ${rtxt[$pkg]} > "$GEN/${pkg//.//}/R.java"
done
# Names a library's R.txt has but the merged table lacks (it was built against other versions of its
# dependencies); using one of them at run time would throw NoSuchFieldError.
if [ ${#libs[@]} -gt 0 ]; then
  awk 'FNR == NR { v[$2 " " $3]; next } !(($2 " " $3) in v) { print FILENAME ": " $0 }' \
    target/R.txt "${libs[@]/%//R.txt}" > target/R-missing.txt
fi
mv "$FLAT/inputs.new" "$FLAT/inputs.txt"
