package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.service.ServiceRegistry;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Reports the application name when a Railo or Lucee ClassicApplicationContext is constructed with
 * one of the listed signatures.
 */
public class RailoLuceeClassicApplicationContextPointCut  extends AbstractPointCut {
	
	@Override
	public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
		return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access, name, desc, this) {
		};
	}
	
	@Override
	public AbstractAdvice getAdvice(Object[] arguments) {
		return new AbstractAdvice(arguments) {
			@Override
			public void start(Object[] arguments) {
				try {
					Object[] argsArray = (Object[]) arguments[4];
					// Element 1 of the constructor arguments is the String name in every matched
					// descriptor.
					String name = (String) argsArray[1];
					if (name != null && name.length() > 0) {
						ServiceRegistry.getApplicationNamingService().updateApplicationName(name, ApplicationName.Source.APPLICATION);
					}
				} catch (Throwable t) {
				}
			}
		};
	}
	
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		if (className != null &&
			(className.equals("lucee/runtime/listener/ClassicApplicationContext") ||
				className.equals("railo/runtime/listener/ClassicApplicationContext"))) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature,
						   String[] exceptions) {
		// Only these three constructor descriptors match; others, such as ones without the
		// Resource parameter, get no advice.
		return "<init>".equals(name) &&
			("(Llucee/runtime/config/ConfigWeb;Ljava/lang/String;ZLlucee/commons/io/res/Resource;)V".equals(desc) ||
				"(Lrailo/runtime/config/Config;Ljava/lang/String;ZLrailo/commons/io/res/Resource;)V".equals(desc)  ||
				"(Lrailo/runtime/config/ConfigWeb;Ljava/lang/String;ZLrailo/commons/io/res/Resource;)V".equals(desc));
	}
	
	@Override
	public boolean isActive() {
		return true;
	}
	
}
