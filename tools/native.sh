#!/usr/bin/env bash
# Builds the native libraries into TARGET/native with this machine's own compilers (x86 or Arm):
#   libopencv_jni_shared.so  the app's own native code (src/main/cpp), against Debian's OpenCV
#   libnative-image.so       YuvPlayer's renderer, a stand-in (stubs/native/native-image)
#   libSmartPlayer.so        the daniulive SDK's library that UcamPresenter loads, a stand-in
# and links Debian's OpenCV Java library (libopencv_java4xx.so) beside them, so that
# TARGET/native alone is the tests' java.library.path.
# Usage: native.sh BASEDIR TARGET JAVA_HOME
set -euo pipefail
base=$1 target=$2 jdk=$3
out=$target/native
mkdir -p "$out"
if [ ! -f "$jdk/include/jni.h" ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
jni=(-I"$jdk/include" -I"$jdk/include/linux")

# build LIB COMPILER FLAGS... -- SOURCES... -- LIBS...: rebuilt when a source is newer
build() {
  local lib=$out/$1 cc=$2; shift 2
  local flags=() sources=() libs=()
  while [ "$1" != -- ]; do flags+=("$1"); shift; done; shift
  while [ $# -gt 0 ] && [ "$1" != -- ]; do sources+=("$1"); shift; done
  [ $# -gt 0 ] && shift && libs=("$@")
  if [ -f "$lib" ] && [ -z "$(find "${sources[@]}" "$0" -newer "$lib")" ]; then return; fi
  echo "native: $cc -> $lib"
  "$cc" -shared -fPIC -O2 -Wall "${jni[@]}" "${flags[@]}" "${sources[@]}" -o "$lib" "${libs[@]}"
}

build libopencv_jni_shared.so g++ -std=c++17 -I/usr/include/opencv4 -- \
  "$base/src/main/cpp/opencv_jni_shared.cpp" -- -lopencv_imgcodecs -lopencv_imgproc -lopencv_core
build libnative-image.so gcc -std=c11 -- "$base/stubs/native/native-image/native_image.c" -- -lpthread
build libSmartPlayer.so gcc -std=c11 -- "$base/stubs/native/smartplayer/smartplayer.c"

java_lib=$(ls /usr/lib/jni/libopencv_java4*.so /usr/lib/*/jni/libopencv_java4*.so 2>/dev/null | head -1 || true)
if [ -z "$java_lib" ]; then
  echo "native: Debian's libopencv_java4xx.so is missing (apt-get install libopencv-java)" >&2
  exit 1
fi
ln -sf "$java_lib" "$out/$(basename "$java_lib")"
