#!/bin/bash
# Builds the native stand-ins of stubs/native into shared libraries in the folder given (the Maven
# build passes target/native): the SketchUp libraries Display3 loads at start-up and the pressure
# libraries PressureCalculator loads through JNA.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="$1"
mkdir -p "$out"
for name in SketchUpCommonPreferences SketchUpAPI jnisketchup; do
  gcc -shared -fPIC -O2 -DSTUB_LIBRARY="\"$name\"" -o "$out/lib$name.so" "$here/sketchup_stub.c"
done
gcc -shared -fPIC -O2 -o "$out/libd3-system-processor.so" "$here/d3_system_processor.c" -lm -lpthread
gcc -shared -fPIC -O2 -o "$out/libwgpu_native.so" "$here/wgpu_native.c"
gcc -shared -fPIC -O2 -o "$out/libPressureAPI.so" "$here/pressure_api.c" -lm -lpthread
