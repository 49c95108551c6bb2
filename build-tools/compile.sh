#!/bin/bash
# usage: compile.sh OUTDIR [EXCLUDES_FILE] ; compiles all part sources except excluded; errors -> OUTDIR.log
T=$(cd "$(dirname "$0")" && pwd); ROOT=${ROOT:-$(cd "$T/.." && pwd)}; W=${W:-/tmp/fr}; mkdir -p $W
OUT=$1; EXC=${2:-$W/excludes.txt}
cd $ROOT
rm -rf $OUT; mkdir -p $OUT
find 0*/src/main/java -name '*.java' | sort > $OUT.all
if [ -s "$EXC" ]; then grep -vxFf "$EXC" $OUT.all > $OUT.files; else cp $OUT.all $OUT.files; fi
CP=$ROOT/stubs/target/classes:$(cat $W/cp.txt):$ROOT/ext/target/fusionreactor-ext-1.0.0-SNAPSHOT.jar
javac -J-Xmx6g --release 8 -proc:none -nowarn -Xmaxerrs 100000 -encoding UTF-8 -cp "$CP" -d $OUT @$OUT.files > $OUT.log 2>&1
echo "rc=$? files=$(wc -l < $OUT.files) errors=$(grep -c ': error:' $OUT.log) errfiles=$(grep ': error:' $OUT.log | cut -d: -f1 | sort -u | wc -l)"
