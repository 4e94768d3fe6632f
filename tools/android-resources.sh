#!/usr/bin/env bash
# Android resources and AARs for a plain Maven build; run by exec-maven-plugin at generate-sources.
#   android-resources.sh BASEDIR BUILD_DIR FRAMEWORK_APK
# Before it, maven-dependency-plugin has copied every AAR of scope compile/runtime to BUILD_DIR/aar,
# test-only AARs to BUILD_DIR/aar-test, and unpacked AndroidManifest.xml + resources.arsc of
# android-all 14 next to FRAMEWORK_APK.
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes, so javac, kotlinc,
#     surefire and the packaged jar see them; test-only AARs' classes go into target/test-classes
#  2. rewrites aapt2-only syntax in AAR resources for Debian's aapt v1 (aar-res-fixup.pl)
#  3. links the sources under src/main/java, less those that tools/not-in-build.txt names, into
#     target/generated-sources/app, the source root that kotlinc and javac read
#  4. one aapt run over src/main/res + every AAR's res/: R.java for the app package and, with
#     --extra-packages, for each AAR package; and target/resources.ap_, the binary resources that
#     Robolectric loads (named in test_config.properties)
set -euo pipefail
base=$1; build=$2; fw=$3
tools=$(cd "$(dirname "$0")" && pwd)
aars=$build/aar; rdir=$build/generated-sources/r
mkdir -p "$rdir" "$build/classes" "$build/test-classes"

unz() { # unz ZIP DESTDIR (unzip if installed, else the JDK's jar); drops META-INF/MANIFEST.MF
  if command -v unzip >/dev/null 2>&1; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
  rm -f "$2/META-INF/MANIFEST.MF"
}
# unpack AAR $1 into $2 (once) and its jars into class dir $3 (once per clean)
take() {
  local aar=$1 dir=$2 out=$3 stamp=$3/META-INF/aar-stamps/$(basename "$1" .aar)
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unz "$aar" "$dir"; touch "$dir/.unpacked"
  fi
  if [ ! -f "$stamp" ] || [ "$dir/.unpacked" -nt "$stamp" ]; then
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$out"; done
    mkdir -p "$(dirname "$stamp")"; touch "$stamp"
  fi
}

app=$build/generated-sources/app
rm -rf "$app"; mkdir -p "$app"
(cd "$base/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') |
  grep -vxF -f <(sed 's/#.*//;/^[[:space:]]*$/d' "$base/tools/not-in-build.txt") |
  while read -r f; do mkdir -p "$app/$(dirname "$f")"; ln -s "$base/src/main/java/$f" "$app/$f"; done

if [ ! -f "$fw" ]; then (cd "$(dirname "$fw")" && jar cfM0 "$(basename "$fw")" AndroidManifest.xml resources.arsc); fi

resargs=(-S "$base/src/main/res"); extra=(com.hezb.hplayer); fixdirs=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir=$aars/$(basename "$aar" .aar)
  take "$aar" "$dir" "$build/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res"); fixdirs+=("$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra+=("$pkg")
  fi
done
for aar in "$build"/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  take "$aar" "$build/aar-test/$(basename "$aar" .aar)" "$build/test-classes"
done

# skip aapt (about 5 s with material) when nothing it reads changed since the last run
apk=$build/resources.ap_
if [ -f "$apk" ] && [ -f "$rdir/.stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$aars" "$fw" -newer "$rdir/.stamp" -print -quit)" ]; then
  exit 0
fi
if [ ${#fixdirs[@]} -gt 0 ]; then perl "$tools/aar-res-fixup.pl" "${fixdirs[@]}"; fi
extraargs=()
if [ ${#extra[@]} -gt 0 ]; then extraargs=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${resargs[@]}" -I "$fw" \
  -J "$rdir" -F "$apk" "${extraargs[@]}"
touch "$rdir/.stamp"
