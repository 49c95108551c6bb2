/*
 * Links async Apache HttpClient requests to their futures by advising the constructors of exchange
 * handler classes. Each constructor's arguments are searched for a request producer that already
 * carries a transaction, and for the future that will finish the exchange. That transaction is set
 * as the future's parent, which HttpAsyncClientBasicFuturePointcut later needs before it records
 * the response. Any failure is logged and the constructor runs as usual.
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

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.httpclient.BasicFuture;
import java.mixins.fusionreactor.api.httpclient.FutureWrapper;
import java.mixins.fusionreactor.api.httpclient.async.HttpAsyncRequestProducer;
import java.util.List;
import java.util.Set;

public class HttpAsyncClientExchangeHandlerPointcut extends AbstractPointCut {

    /**
     * Package prefixes in slash form, taken from the "fr.pointcut.httpclientasync.packages"
     * property or "org/apache/http/" by default.
     */
    private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.httpclientasync.packages",
            "org/apache/http/"
    );

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // A class must be under one of these prefixes and implement
        // HttpAsyncClientExchangeHandler.
        return className != null && PointCutUtil.startsWith(PACKAGES, className) && PointCutUtil.implementsInterface(classReader, "org/apache/http/nio/protocol/HttpAsyncClientExchangeHandler", loader);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        // Only constructors are advised.
        return "<init>".equals(name);
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        return new OnMethodEnterAdviceAdapter(cn, 589824, methodVisitor, className, access, name, desc, this) {
        };
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void start(Object[] args) {
                try {
                    // Fewer than five arguments fits neither constructor shape, so nothing is
                    // linked.
                    Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
                    // either a request producer at index 1 with the future at index 4,
                    // or a list of request producers at index 2 with the future at index 5
                    if (methodArguments.length < 5) {
                        return;
                    }
                    // The single-producer shape is tried first; if index 1 is not a producer, the
                    // list shape at indexes 2 and 5 is tried.
                    Object requestProducer = methodArguments[1];
                    Object future = methodArguments[4];
                    if (!(requestProducer instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer)) {
                        if (methodArguments.length < 6) {
                            return;
                        }
                        Object producerList = methodArguments[2];
                        future = methodArguments[5];
                        if (producerList instanceof List) {
                            // Only the first producer in the list is used; an empty list throws,
                            // and the catch below logs it.
                            requestProducer = ((List) producerList).get(0);
                        }
                    }

                    if (!(requestProducer instanceof HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer)) {
                        return;
                    }

                    ITransaction transaction = ((HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer) requestProducer).$fr$getTransaction();
                    if (transaction == null) {
                        return;
                    }

                    // A wrapped future is unwrapped so that the parent is set on the underlying
                    // BasicFuture.
                    if(future instanceof FutureWrapper.IFRFutureWrapper) {
                        future = ((FutureWrapper.IFRFutureWrapper) future).$fr$getFuture();
                    }

                    if (!(future instanceof BasicFuture.IFRBasicFuture)) {
                        return;
                    }

                    BasicFuture.IFRBasicFuture futureMixin = (BasicFuture.IFRBasicFuture) future;

                    // This parent is what the BasicFuture pointcut checks before it fills in the
                    // callback transaction.
                    futureMixin.$fr$setParent(transaction);
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }
}
