/*
 * Grafts a mixin interface onto a fixed set of twelve framework classes as they load. classMatches
 * maps a class's slash-separated name to its mixin interface. transform parses the class and hands
 * the tree to MixinVisitor, which adds the interface and generates the methods the interface's
 * annotations describe; the result is dumped when a dump directory is set, then returned.
 * Unmatched classes and any failure return the bytes exactly as received. isActive reports false.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.mixins.fusionreactor.play.FusionReactorDefaultHttpRequestMixin;
import java.mixins.fusionreactor.play.FusionReactorHashMapMixin;
import java.mixins.fusionreactor.play.FusionReactorHttp$ContextMixin;
import java.mixins.fusionreactor.play.FusionReactorPlayDefaultUpstreamHandler$$anon$1;
import java.mixins.fusionreactor.play.FusionReactorRequestHeader$$anon$4Mixin;
import java.mixins.fusionreactor.play.FusionReactorRightMixin;
import java.mixins.fusionreactor.play.FusionReactorSomeMixin;
import java.mixins.fusionreactor.play.FusionReactorTuple2Mixin;
import java.mixins.fusionreactor.play.FusionReactorUpstreamMessageEventMixin;
import java.mixins.fusionreactor.vertx.FusionReactorVertxBaseMessageMixin;
import java.mixins.fusionreactor.vertx.FusionReactorVertxHttpRequestMixin;
import java.mixins.fusionreactor.vertx.FusionReactorVertxHttpResponseMixin;
import java.security.ProtectionDomain;

public class MixinTransformer implements ITransformer {

    /**
     * Decides on className alone by exact string match; each of the twelve names maps to one mixin
     * class, and anything else, a null name included, yields null.
     */
    public Class classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        if ("org/vertx/java/core/http/HttpServerRequest".equals(className)) {
            return FusionReactorVertxHttpRequestMixin.class;
        }
        if ("org/vertx/java/core/http/HttpServerResponse".equals(className)) {
            return FusionReactorVertxHttpResponseMixin.class;
        }
        if ("org/vertx/java/core/eventbus/impl/BaseMessage".equals(className)) {
            return FusionReactorVertxBaseMessageMixin.class;
        }
        if ("org/jboss/netty/channel/UpstreamMessageEvent".equals(className)) {
            return FusionReactorUpstreamMessageEventMixin.class;
        }
        if ("org/jboss/netty/handler/codec/http/DefaultHttpRequest".equals(className)) {
            return FusionReactorDefaultHttpRequestMixin.class;
        }
        if ("play/api/mvc/RequestHeader$$anon$4".equals(className)) {
            return FusionReactorRequestHeader$$anon$4Mixin.class;
        }
        if ("play/mvc/Http$Context".equals(className)) {
            return FusionReactorHttp$ContextMixin.class;
        }
        if ("play/core/server/netty/PlayDefaultUpstreamHandler$$anon$1".equals(className)) {
            return FusionReactorPlayDefaultUpstreamHandler$$anon$1.class;
        }
        if ("scala/util/Right".equals(className)) {
            return FusionReactorRightMixin.class;
        }
        if ("scala/Some".equals(className)) {
            return FusionReactorSomeMixin.class;
        }
        if ("scala/Tuple2".equals(className)) {
            return FusionReactorTuple2Mixin.class;
        }
        if ("scala/collection/immutable/HashMap".equals(className)) {
            return FusionReactorHashMapMixin.class;
        }
        return null;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        try {
            // A null name cannot be matched, so the class is left unchanged.
            if (className == null) {
                return null;
            }
            // Redefinitions are only reported here and then go through the same rewrite.
            if (classBeingRedefined != null) {
                System.err.println(classBeingRedefined);
            }
            ClassReader classReader = new ClassReader(classfileBuffer);
            Class mixin = classMatches(className, classReader, classBeingRedefined, loader);
            if (mixin == null) {
                // Returning the input buffer keeps the class as loaded.
                return classfileBuffer;
            }
            ClassNode classNode = new ClassNode(Opcodes.ASM5);
            // EXPAND_FRAMES hands existing stack map frames to the writer in expanded form.
            classReader.accept(classNode, ClassReader.EXPAND_FRAMES);
            // Seeding the writer with the reader copies the original constant pool. Only maxima
            // are computed because the methods MixinVisitor adds contain no branches and so need
            // no new frames.
            ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);
            MixinVisitor mixinVisitor = new MixinVisitor(classWriter, mixin, className);
            classNode.accept(mixinVisitor);

            saveClass(className, classWriter.toByteArray());


            return classWriter.toByteArray();
        } catch (Throwable t) {
            // Failures are printed and the original bytes returned so the class still loads.
            t.printStackTrace();
            return classfileBuffer;
        }

    }

    /**
     * Dumps only when the fragentdispath property is set, with the dotted class name as file name;
     * write errors are dropped.
     */
    private void saveClass(String className, byte[] byteArray) {
        /** Save actual byte code **/
        try {
            if (System.getProperty("fragentdispath") != null) {
                FileOutputStream fos = new FileOutputStream(System.getProperty("fragentdispath") + "/" + className.replace('/', '.') + ".class");
                fos.write(byteArray);
                fos.close();
            }
        } catch (IOException ie) {
            //ignore
        }
    }

    @Override
    public boolean isActive() {
        // Reports this transformer as inactive, unlike LogTransformer.
        return false;
    }

}
