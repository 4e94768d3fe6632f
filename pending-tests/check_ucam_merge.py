"""Checks the merged UcamActivity.java against the first commit's nine pieces: every trimmed line
of every piece stands in the merged file, except the class headers and the bare field re-declarations,
whose type and name the merged file declares. Run from the checkout: python3 pending-tests/check_ucam_merge.py src/main/java/com/talranex/control/UcamActivity.java"""
import sys,re
import subprocess
ROOT=subprocess.run(['git','rev-list','--max-parents=0','HEAD'],capture_output=True,text=True).stdout.split()[-1]
def piece(k):
    return subprocess.run(['git','show',ROOT+':src/main/java/com/talranex/control/UcamActivity%s.java'%k],capture_output=True,text=True).stdout
merged=open(sys.argv[1]).read()
ml=set(l.strip().replace('/**','/*') for l in merged.splitlines())
from collections import Counter
missing=0
for k in ['']+['.%d'%i for i in range(2,10)]:
    src=piece(k)
    lines=src.splitlines()
    for no,l in enumerate(lines,1):
        t=l.strip().replace('/**','/*')
        if not t or t in ml: continue
        print('MISSING %s:%d: %s'%(k or '1',no,t)); missing+=1
print('missing',missing)
# each missing line must be a class-header line or a dropped field whose type+name the merged declares
import re
decls=set()
for l in merged.splitlines():
    t=re.sub(r'\s+',' ',l.strip().split('//')[0]).rstrip(';').split(' =')[0]
    m=re.match(r'^((?:(?:public|private|protected|static|final) )*)([\w.<>\[\], ]+?) (\w+(?:, \w+)*)$',t)
    if m:
        for n in m.group(3).split(', '): decls.add((m.group(1)+m.group(2)+' '+n))
bad=0
for k in ['']+['.%d'%i for i in range(2,10)]:
    src=piece(k)
    for no,l in enumerate(src.splitlines(),1):
        t=l.strip().replace('/**','/*')
        if not t or t in ml: continue
        if re.match(r'^(public class UcamActivity|implements |ModelWorker\.|PathView\.|BoardViewTouchEvent|UcamContract\.View)',t): continue
        d=re.sub(r'\s+',' ',t).rstrip(';').split(' =')[0]
        if d in decls: continue
        print('UNACCOUNTED',k,no,t); bad+=1
print('unaccounted',bad)
