#!/bin/sh
# Builds the SimConnect stand-in (simconnect.c) into an ELF shared object named SimConnect.dll,
# the name SimConnectLib.load() looks for in the working folder (user.dir).
#   stubs/simconnect/build.sh [OUTDIR]     (default OUTDIR: the current folder)
# Plain C: the same command works on x86-64 and arm64 Linux with the machine's gcc.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-.}
mkdir -p "$out"
${CC:-gcc} -shared -fPIC -O2 -Wall -Wextra -fvisibility=hidden -pthread \
    -o "$out/SimConnect.dll" "$here/simconnect.c" -ldl
echo "$out/SimConnect.dll"
