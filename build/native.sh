#!/usr/bin/env bash
# Builds the app's native effect library (src/main/c) into target/native/librealtime_effect_mixing.so.
set -e
if [ -z "$JAVA_HOME" ]; then JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")"); fi
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o target/native/librealtime_effect_mixing.so src/main/c/realtime_effect_mixing.c -lm
