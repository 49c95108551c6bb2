#!/bin/bash
# usage: closure.sh NAME ROOTFILE... : rebuilds tree $W/src-NAME, compiles the closure of the root
# files (paths relative to the tree, e.g. com/valbevan/fusionreactor/agent/Agent.java) into $W/out-NAME;
# log in $W/out-NAME.log; per-file summary with $T/missing.py $W/out-NAME.log [regex]
T=$(cd "$(dirname "$0")" && pwd); ROOT=${ROOT:-$(cd "$T/.." && pwd)}; W=${W:-/tmp/fr}; mkdir -p $W
N=$1; shift
$T/mktree.sh $W/src-$N
CP=$ROOT/stubs/target/classes:$(cat $W/cp.txt):$ROOT/ext/target/fusionreactor-ext-1.0.0-SNAPSHOT.jar
rm -rf $W/out-$N; mkdir -p $W/out-$N
cd $W/src-$N
javac -J-Xmx4g --release 8 -proc:none -nowarn -Xmaxerrs 100000 -encoding UTF-8 -cp "$CP" -sourcepath $W/src-$N -d $W/out-$N "$@" > $W/out-$N.log 2>&1
echo "rc=$? errors=$(grep -c ': error:' $W/out-$N.log) files-with-errors=$(grep ': error:' $W/out-$N.log | cut -d: -f1 | sort -u | wc -l)"
