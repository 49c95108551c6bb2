#!/usr/bin/env python3
# writes: bundles/core properties, one module per plugin group that has classes, bundles/pom.xml modules,
# the agent pom's plugin artifact items, fr-osgi.conf system packages. ROOT env = repo.
import os
T=os.path.dirname(os.path.abspath(__file__)); ROOT=os.environ.get('ROOT',os.path.dirname(T)); W=os.environ.get('W','/tmp/fr')
import os,re,json,subprocess
root=ROOT
d=json.loads(subprocess.check_output(['python3',os.path.join(T,'pkgs.py')]))
own=d['owners']; groups=d['groups']
def paths(pk): return ','.join(x.replace('.','/')+'/*' for x in pk)
def setprops(p,pk,parts=()):
    s=open(p).read()
    res=''.join(',${project.basedir}/../../%s/src/main/resources'%x for x in parts if os.path.isdir(root+'/%s/src/main/resources'%x))
    if '<bundle.resources>' in s:
        s=re.sub(r'<bundle.resources>.*?</bundle.resources>','<bundle.resources>'+res+'</bundle.resources>',s,flags=re.S)
    elif res:
        s=s.replace('</bundle.packages>','</bundle.packages>\n    <bundle.resources>'+res+'</bundle.resources>',1)
    s=re.sub(r'<bundle.packages>.*?</bundle.packages>','<bundle.packages>'+','.join(pk)+'</bundle.packages>',s,flags=re.S)
    s=re.sub(r'<bundle.paths>.*?</bundle.paths>','<bundle.paths>'+paths(pk)+'</bundle.paths>',s,flags=re.S)
    open(p,'w').write(s)
setprops(root+'/bundles/core/pom.xml',own['core'],['013_valbevan','016_fusionreactor','017_fusionreactor','018_fusionreactor','019_fusionreactor','008_util'])
mods=['core']; items=[]
for m,sn,parts in groups:
    pk=own.get(m,[])
    if not pk: continue
    mods.append(m)
    p=root+'/bundles/%s/pom.xml'%m
    if not os.path.exists(p):
        os.makedirs(os.path.dirname(p),exist_ok=True)
        open(p,'w').write('''<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
         xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd">
  <modelVersion>4.0.0</modelVersion>
  <parent>
    <groupId>com.valbevan.fusionreactor</groupId>
    <artifactId>fusionreactor-bundles</artifactId>
    <version>1.0.0-SNAPSHOT</version>
  </parent>
  <artifactId>%s</artifactId>
  <packaging>bundle</packaging>
  <name>Plugin bundle %s (%s)</name>

  <properties>
    <bundle.symbolicName>%s</bundle.symbolicName>
    <bundle.paths></bundle.paths>
    <bundle.packages></bundle.packages>
  </properties>
</project>
''' % (sn, sn, ', '.join(parts), sn))
    setprops(p,pk,parts)
    items.append(sn)
b=root+'/bundles/pom.xml'
s=open(b).read()
s=re.sub(r'<modules>.*?</modules>','<modules>\n'+''.join('    <module>%s</module>\n'%x for x in mods)+'  </modules>',s,flags=re.S)
open(b,'w').write(s)
a=root+'/agent/pom.xml'
s=open(a).read()
body=''.join('                <artifactItem><groupId>com.valbevan.fusionreactor</groupId><artifactId>%s</artifactId><version>${project.version}</version></artifactItem>\n'%x for x in items)
s=re.sub(r'(<!-- PLUGINS-BEGIN -->\n).*?(\s*<!-- PLUGINS-END -->)',lambda m:m.group(1)+body.rstrip('\n')+m.group(2),s,flags=re.S)
open(a,'w').write(s)
# the service APIs the framework host itself calls (its tree holds them): shared so that it and the bundles see one copy
OSGI_SERVICES=['org.osgi.service.cm;version=1.6.0','org.osgi.service.event;version=1.4.0','org.osgi.service.log;version=1.5.0']
c=root+'/agent/src/main/resources/com.valbevan.fusionreactor.resources/osgi/fr-osgi.conf'
t=open(c).read()
t=re.sub(r'org.osgi.framework.system.packages.extra=.*','org.osgi.framework.system.packages.extra='+','.join(own['shared']+OSGI_SERVICES),t)
open(c,'w').write(t)
print('core',len(own['core']),'shared',len(own['shared']),'plugins',len(items))
