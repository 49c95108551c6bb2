#!/usr/bin/env python3
# writes the exclude list (file arg) into agent/pom.xml between the markers
import os
T=os.path.dirname(os.path.abspath(__file__)); ROOT=os.environ.get('ROOT',os.path.dirname(T)); W=os.environ.get('W','/tmp/fr')
import sys,re
ex=sorted(set(l.strip() for l in open(sys.argv[1]) if l.strip()))
import os; p=ROOT+'/parts/pom.xml'
s=open(p).read()
a=s.index('<!-- EXCLUDES-BEGIN -->'); b=s.index('<!-- EXCLUDES-END -->')
body='<!-- EXCLUDES-BEGIN -->\n'+''.join(f'            <exclude>{e}</exclude>\n' for e in ex)+'            '
s=s[:a]+body+s[b:]
open(p,'w').write(s)
print(len(ex),'excludes')

# the parts' resource folders
import glob
# (049's series.txt is read from its own bundle's root only; it would overwrite 026's file of the same name here)
dirs=sorted(d for d in glob.glob(ROOT+'/0*/src/main/resources') if '049_internal' not in d)
a=s.index('<!-- RESOURCES-BEGIN -->'); b=s.index('<!-- RESOURCES-END -->')
body='<!-- RESOURCES-BEGIN -->\n'+''.join('      <resource><directory>${project.basedir}/../%s</directory></resource>\n'%os.path.relpath(d,ROOT) for d in dirs)+'      '
s=s[:a]+body+s[b:]
open(p,'w').write(s)
