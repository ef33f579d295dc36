#!/usr/bin/env python3
"""Usage: python3 build/cycle-check.py <checkout> [-v] [--apply]
AppServices and the files that wait for it form one cycle: none compiles until all do. This copies
the worktree (tracked + untracked files, and target/) to /tmp/cycle-<name>, takes the cycle's files
off build/excluded.txt there, compiles, and lists the errors left per file (Kotlin first; javac
errors show once Kotlin compiles). With --apply and no errors, it writes the shortened excluded.txt
back into the worktree (then run mvn -o -q test there and land)."""
import re,subprocess,sys,os,shutil,collections
src=os.path.abspath(sys.argv[1]); apply='--apply' in sys.argv
CHAIN=re.compile(r'^(app/AppServices\.java|com/braroro/app/|app/home/HomeFragment|app/config/SecureStore|app/tunnel/(TunnelManager|SessionManager|LoadBalancer2|TunnelSharer|LanGateway|LocalAddresses|LanClientDraft)|app/tunnel2/(TunnelController|SshConnector|XrayCore|SlowDnsTransport)|util/ServiceIntents)')
WAIT=re.compile(r'AppServices|TunnelManager|TunnelController|SshConnector|XrayCore|LoadBalancer2|TunnelSharer|SessionManager|MainActivity|TunnelForegroundService|TunnelVpnService|ConfigRepository|HomeFragment|SettingsRepository|DataStores')
dst='/tmp/cycle-'+os.path.basename(src)
shutil.rmtree(dst,ignore_errors=True); os.makedirs(dst)
subprocess.run(f"cd {src} && git ls-files -co --exclude-standard | tar cf - -T - | (cd {dst} && tar xf -)",shell=True,check=True)
if os.path.isdir(src+'/target'): subprocess.run(['cp','-r',src+'/target',dst])
os.chdir(dst)
p=open('pom.xml').read()
p=p.replace("<artifactId>maven-compiler-plugin</artifactId>\n        <version>3.11.0</version>","<artifactId>maven-compiler-plugin</artifactId>\n        <version>3.11.0</version>\n        <configuration><compilerArgs><arg>-Xmaxerrs</arg><arg>100000</arg></compilerArgs></configuration>")
open('pom.xml','w').write(p)
lines=open('build/excluded.txt').read().splitlines()
def key(l): return l.split()[0] if l.strip() and not l.startswith('#') else None
PERM=re.compile(r'leftover|library|privat|internals|non-public|shrinker|no caller')
cycle=[key(l) for l in lines if key(l) and 'leftover' not in l and (CHAIN.match(key(l)) or WAIT.search(l.split('#',1)[-1]) and '#' in l
       or '--all' in sys.argv and not PERM.search(l))]  # --all: every file that is not left out for good
kept=[l for l in lines if not (key(l) in cycle)]
open('build/excluded.txt','w').write('\n'.join(kept)+'\n')
print('cycle files taken off the list:',len(cycle)); print('  '+' '.join(cycle))
names={}
for l in kept:
    k=key(l)
    if k and not PERM.search(l): names.setdefault(os.path.basename(k).rsplit('.',1)[0],[]).append(k)
while True:  # --closure: also take off each listed file whose class the errors name as missing
    out=subprocess.run(['mvn','-q','-o','compile'],capture_output=True,text=True); txt=out.stdout+out.stderr
    if '--closure' not in sys.argv: break
    miss=set(re.findall(r"Unresolved reference '(\w+)'",txt))|set(re.findall(r'symbol:\s+class (\w+)',txt))
    add=[k for n in miss for k in names.pop(n,[])]
    if not add: break
    print('closure adds:',' '.join(add)); cycle+=add
    kept=[l for l in kept if key(l) not in add]
    open('build/excluded.txt','w').write('\n'.join(kept)+'\n')
while '--javac' in sys.argv and 'kotlin-maven-plugin' in txt and out.returncode:  # --javac: put the Kotlin files
    # with errors back on the list (in the copy only) until Kotlin compiles, so javac's errors show
    bad=set(re.findall(r'generated-sources/app/(\S+?\.kt):',txt))
    print('javac mode leaves out:',' '.join(sorted(bad)))
    open('build/excluded.txt','a').write(''.join(b+'\n' for b in bad))
    out=subprocess.run(['mvn','-q','-o','compile'],capture_output=True,text=True); txt=out.stdout+out.stderr
open(dst+'/compile.log','w').write(txt)
errs=sorted(set(re.findall(r'generated-sources/app/([^\s:\[]+\.(?:kt|java))[:\[]+(\d+)[:,](\d+)\]? ?(.*)',txt)))
by=collections.OrderedDict()
for f,l,c,m in errs: by.setdefault(f,[]).append(f'{l}:{c} {m.strip()[:160]}')
if out.returncode==0:
    print('NO ERRORS: the cycle compiles together.')
    if apply:
        shutil.copy('build/excluded.txt',src+'/build/excluded.txt'); print('excluded.txt written to',src)
else:
    print('errors left per file (log:',dst+'/compile.log)')
    for f,v in by.items():
        print(f'{len(v):4d} {f}')
    if '-v' in sys.argv:
        for f,v in by.items():
            print('==',f); print('\n'.join(v[:40]))
