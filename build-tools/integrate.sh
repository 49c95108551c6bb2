#!/bin/bash
# fixed point: chosen copies, exclude files that fail until the rest compiles; writes the pom excludes
T=$(cd "$(dirname "$0")" && pwd); ROOT=${ROOT:-$(cd "$T/.." && pwd)}; W=${W:-/tmp/fr}; mkdir -p $W
(cd $ROOT && mvn -B -q install -N && mvn -B -q install -pl ext-asm503,ext,stubs && mvn -B -q dependency:build-classpath -pl parts -Dmdep.outputFile=$W/cp.txt)
python3 $T/mkdup.py
cp $W/dupex.txt $W/ex_iter.txt
cd $ROOT
find 0*/src/main/java -name '*.[0-9]*.java' >> $W/ex_iter.txt   # pieces X.N.java are moved into X
for i in $(seq 1 40); do
  r=$($T/compile.sh $W/it $W/ex_iter.txt); echo "$i $r"
  n=$(grep ': error:' $W/it.log | cut -d: -f1 | sort -u | wc -l); [ "$n" = 0 ] && break
  grep ': error:' $W/it.log | cut -d: -f1 | sort -u >> $W/ex_iter.txt
done
python3 $T/setex.py $W/ex_iter.txt
comm -23 <(find 0*/src/main/java -name '*.java'|sort) <(sort -u $W/ex_iter.txt) > $W/in-build.txt
echo "in build: $(wc -l < $W/in-build.txt)"
