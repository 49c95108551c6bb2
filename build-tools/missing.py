#!/usr/bin/env python3
# usage: missing.py LOG [file-regex]  -> per-file list of errors (compact)
import re,sys
log=open(sys.argv[1]).read().split('\n')
pat=re.compile(sys.argv[2]) if len(sys.argv)>2 else None
i=0; cur=None; out={}
while i<len(log):
    m=re.match(r'^(\S+\.java):(\d+): error: (.*)$',log[i])
    if m:
        f,ln,msg=m.groups()
        sym=''; j=i+1
        while j<len(log) and not re.match(r'^\S+\.java:\d+: (error|warning)',log[j]) and j<i+8:
            s=log[j].strip()
            if s.startswith('symbol:') or s.startswith('location:'): sym+=' '+s
            j+=1
        if not pat or pat.search(f):
            out.setdefault(f,[]).append(f'{ln}: {msg}{sym}')
    i+=1
for f,v in out.items():
    print('==',f,len(v))
    seen=set()
    for x in v:
        k=x.split(': ',1)[1]
        if k in seen: continue
        seen.add(k); print('  ',x[:300])
