#!/usr/bin/env python3
# owner of each compiled package: shared (agent side, system bundle), core, or a plugin group. prints JSON
import os
T=os.path.dirname(os.path.abspath(__file__)); ROOT=os.environ.get('ROOT',os.path.dirname(T)); W=os.environ.get('W','/tmp/fr')
import collections,json,sys
files=[l.strip() for l in open(os.path.join(W,'in-build.txt'))]
pk=collections.defaultdict(collections.Counter)
for f in files:
    part=f.split('/')[0]; rel=f.split('/src/main/java/')[1]
    if '/' not in rel: continue
    pkg='.'.join(rel.split('/')[:-1])
    if pkg.startswith('java.'): continue
    pk[pkg][part]+=1
AGENT={'003_valbevan','004_valbevan','005_valbevan','006_valbevan','007_valbevan','009_fusionreactor','010_fusionreactor','011_fusionreactor','012_fusionreactor','014_fusionreactor','015_fusionreactor','020_pointcuts','061_java','062_java','063_java'}
CORE={'013_valbevan','016_fusionreactor','017_fusionreactor','018_fusionreactor','019_fusionreactor','008_util'}
FORCE_SHARED={'com.valbevan.fusionreactor.plugin.api'}
groups=[]; g_of={}
for l in open(os.path.join(T,'groups.txt')):
    if l.startswith('#') or not l.strip(): continue
    m,sn,*parts=l.split(); groups.append((m,sn,parts))
    for p in parts: g_of[p]=m
own=collections.defaultdict(list)
for p,c in sorted(pk.items()):
    parts=set(c)
    if p in FORCE_SHARED or parts&AGENT: own['shared'].append(p)
    elif parts&CORE: own['core'].append(p)
    else:
        gs=collections.Counter()
        for part,n in c.items():
            if part in g_of: gs[g_of[part]]+=n
        if gs: own[gs.most_common(1)[0][0]].append(p)
        else: own['none'].append(p)
json.dump({'owners':own,'groups':groups},sys.stdout)
