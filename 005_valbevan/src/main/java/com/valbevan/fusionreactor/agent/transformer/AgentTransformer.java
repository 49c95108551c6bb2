/*
 * Rewrites the single class whose internal name matches ClassUtil's agent bean class by feeding
 * its bytes through AgentClassAdapter into a ClassWriter, and can dump the result to disk. Every
 * other class is left alone by returning null, which the instrumentation contract treats as no
 * change.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class AgentTransformer implements ClassFileTransformer {
	
	private final String fusionReactorBeanClass = ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass());
	
	@Override
	public byte[] transform( ClassLoader loader,
			String className,
			Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain,
			byte[] classfileBuffer)
		throws IllegalClassFormatException {
            
            try{
                if (className == null || !className.equals(fusionReactorBeanClass)) return null;
                
                ClassReader cr = new ClassReader(classfileBuffer);
                // When the frcomputeframes property is set, frames are rebuilt from scratch and
                // the reader skips the old ones. Otherwise only max stack and locals are
                // recomputed, and the existing frames are expanded for the adapter.
                ClassWriter cw = new ClassWriter(cr, System.getProperty("frcomputeframes")!=null?ClassWriter.COMPUTE_FRAMES:ClassWriter.COMPUTE_MAXS);
                AgentClassAdapter agentAdapter = new AgentClassAdapter(classBeingRedefined, loader, cr, cw, className);

                cr.accept(agentAdapter, System.getProperty("frcomputeframes")!=null?ClassReader.SKIP_FRAMES:ClassReader.EXPAND_FRAMES);
				
                saveClass(className, cw.toByteArray());
				
                return cw.toByteArray();
            } catch (Throwable t){
                t.printStackTrace();
                return null;
            }
        }
	
	private void saveClass(String className, byte[] byteArray){
		try {
			if (System.getProperty("fragentdispath")!=null){
				// Slashes become dots, so a/b/C is saved as <dir>/a.b.C.class.
				FileOutputStream fos = new FileOutputStream(System.getProperty("fragentdispath")+"/"+className.replace('/', '.')+".class");
				fos.write(byteArray);
				fos.close();
				}
		} catch (IOException ie){
			ie.printStackTrace();
		}
	}
	
}
