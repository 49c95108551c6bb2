#!/bin/bash
# usage: mktree.sh [DIR]  (default $W/src): symlink tree of the chosen copy of every part source
T=$(cd "$(dirname "$0")" && pwd); ROOT=${ROOT:-$(cd "$T/.." && pwd)}; W=${W:-/tmp/fr}; mkdir -p $W
D=${1:-$W/src}
python3 $T/mkdup.py
cd $ROOT; rm -rf $D; mkdir -p $D
comm -23 <(find 0*/src/main/java -name '*.java'|sort) <(sort -u $W/dupex.txt) | while read f; do rel=${f#*/src/main/java/}; mkdir -p $D/$(dirname $rel); ln -sf $ROOT/$f $D/$rel; done
