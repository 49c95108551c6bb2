/*
 * Instruments the constructors of HttpEntity implementations under the configured packages so that
 * the mixin init hook runs for each new entity. classMatches and matches select every <init> of
 * such classes, and getAdapter weaves the advice at method entry. The advice's start then calls
 * $fr$init on the target whenever that target carries the mixin.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.mixins.fusionreactor.api.httpclient.HttpEntity;
import java.util.Set;

/**
 * This PointCut calls the mixin's init hook on entry to the constructors of `HttpEntity` implementations.
 */
public class HttpEntityInitPointCut extends AbstractPointCut {

    /**
     * Reads the same property and default as the client execute pointcut, so one setting scopes
     * both pointcuts.
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.httpclient.packages",
            "org/apache/http/");

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
            ClassLoader loader) {

        // This leverages the class reader, and returns true if the class implements the interface we want
        return className != null
                && PointCutUtil.startsWith(PACKAGES, className)
                && PointCutUtil.implementsInterface(classReader, "org/apache/http/HttpEntity", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
            int access, String name, String desc, String signature, String[] exceptions) {

        // Every constructor matches, so an object built through chained constructors in
        // instrumented classes may have $fr$init called more than once.
        return "<init>".equals(name);
    }

    /**
     * An on-enter adapter is used, which is why start is the only advice method overridden below.
     */
    @Override
    public Object getAdapter(ClassNode classNode, MethodVisitor nextVisitor, String owner,
            int access, String name, String desc) {
        // 589824 is the ASM9 API level
        return new OnMethodEnterAdviceAdapter(classNode, 589824, nextVisitor, owner, access, name, desc, this) {
        };
    }

    @Override
    public IAdvice getAdvice(Object[] mthdIdArgs) {
        return new AbstractAdvice(mthdIdArgs) {
            @Override
            public void start(Object[] args) {
                try {
                    Object mixin = PointCutUtil.getTarget(args);
                    // Targets without the mixin are skipped, and errors are only logged, so object
                    // construction carries on.
                    if (mixin instanceof HttpEntity.IFRHttpEntity) {
                        HttpEntity.IFRHttpEntity entity = (HttpEntity.IFRHttpEntity) mixin;
                        entity.$fr$init();
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }
}
