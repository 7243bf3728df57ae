#!/usr/bin/env bash
# Called by the pom (process-classes): builds the native engine stand-in from stubs/native/*.c
# against the JNI headers that javac wrote to target/native/include.
set -e
java_home=$1
ls stubs/native/*.c >/dev/null 2>&1 || exit 0
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -Itarget/native/include \
  -o target/native/libJavaNativeClient.so stubs/native/*.c
