#!/bin/bash
# Stages src/main/java and stubs/ into target/src, less the files named in build/excluded.txt
# (a folder there ends in /), then links the resources (build/aapt.sh).
set -e
rm -rf target/src; mkdir -p target/src
cp -r src/main/java/. stubs/. target/src/
grep -v '^#' build/excluded.txt | while read -r p; do [ -n "$p" ] && rm -rf "target/src/$p"; done
bash build/aapt.sh
