#!/usr/bin/env python3
# dup excludes: the largest copy of each duplicated class unless choose.txt names another copy
import os
T=os.path.dirname(os.path.abspath(__file__)); ROOT=os.environ.get('ROOT',os.path.dirname(T)); W=os.environ.get('W','/tmp/fr')
import os
choose=set(l.strip() for l in open(os.path.join(T,'choose.txt')) if l.strip()) if os.path.exists(os.path.join(T,'choose.txt')) else set()
ex=[]
for line in open(os.path.join(ROOT,'..','shared','gaps','duplicates.tsv')):
    if line.startswith('#'): continue
    cls, copies = line.rstrip('\n').split('\t')
    cs=[(c[:c.rindex('(')], int(c[c.rindex('(')+1:-1])) for c in copies.split()]
    picked=[c for c,n in cs if c in choose]
    best=picked[0] if picked else max(cs,key=lambda x:x[1])[0]
    ex+= [c for c,n in cs if c!=best]
open(os.path.join(W,'dupex.txt'),'w').write('\n'.join(ex)+'\n')
# symlink tree of chosen copies
import subprocess
os.chdir(ROOT)

exs=set(ex)
for root,ds,fs in os.walk('.'):
    pass
