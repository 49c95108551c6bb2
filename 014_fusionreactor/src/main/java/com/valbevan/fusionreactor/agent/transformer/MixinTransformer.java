/*
 * Patches a fixed list of classes as they load by merging a chosen mixin class into their
 * bytecode. transform asks classMatches for a mixin, using only the internal class name. On a
 * match it parses the bytes into a ClassNode and replays that tree through a MixinVisitor, which
 * writes into a ClassWriter. The rewritten bytes may also be written to disk by saveClass before
 * being returned. Any failure during this path falls back to the unchanged input bytes.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.ClassWriter;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.mixins.fusionreactor.api.play.FusionReactorDefaultHttpRequestMixin;
import java.mixins.fusionreactor.api.play.FusionReactorHashMapMixin;
import java.mixins.fusionreactor.api.play.FusionReactorHttp$ContextMixin;
import java.mixins.fusionreactor.api.play.FusionReactorPlayDefaultUpstreamHandler$$anon$1;
import java.mixins.fusionreactor.api.play.FusionReactorRequestHeader$$anon$4Mixin;
import java.mixins.fusionreactor.api.play.FusionReactorRightMixin;
import java.mixins.fusionreactor.api.play.FusionReactorSomeMixin;
import java.mixins.fusionreactor.api.play.FusionReactorTuple2Mixin;
import java.mixins.fusionreactor.api.play.FusionReactorUpstreamMessageEventMixin;
import java.mixins.fusionreactor.api.vertx.FusionReactorVertxBaseMessageMixin;
import java.mixins.fusionreactor.api.vertx.FusionReactorVertxHttpRequestMixin;
import java.mixins.fusionreactor.api.vertx.FusionReactorVertxHttpResponseMixin;
import java.security.ProtectionDomain;

/**
 * Rewrites a fixed set of Vert.x, Netty, Play and Scala classes by merging a mixin class into them.
 * isActive always returns false, so this transformer reports itself inactive.
 */
public class MixinTransformer implements ITransformer {

    @Override
    public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain, final byte[] classfileBuffer)
            throws IllegalClassFormatException {

        try {
            // Returning null from a class file transformer tells the instrumentation framework the
            // class is left as it was.
            if (className == null) {
                return null;
            }

            // A redefinition is only logged to stderr and is then transformed like a first load.
            if (classBeingRedefined != null) {
                System.err.println(classBeingRedefined);
            }

            final ClassReader cr = new ClassReader(classfileBuffer);
            final Class mixin = classMatches(className, cr, classBeingRedefined, loader);
            // Classes without a mixin go back with their original bytes, so they are not
            // rewritten.
            if (mixin == null) {
                return classfileBuffer;
            }

            final ClassNode cn = new ClassNode(Opcodes.ASM9);
            // EXPAND_FRAMES gives the tree uncompressed stack map frames, which the mixin visitor
            // then sees in full form.
            cr.accept(cn, ClassReader.EXPAND_FRAMES);

            // Giving the writer the reader lets it reuse the original constant pool. COMPUTE_MAXS
            // recomputes max stack and locals but not frames.
            final ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
            final MixinVisitor mv = new MixinVisitor(cw, mixin, className);
            cn.accept(mv);

            saveClass(className, cw.toByteArray());
            return cw.toByteArray();
        } catch (final Throwable t) {
            t.printStackTrace();
            return classfileBuffer;
        }
    }

    /**
     * Dumps bytes only when the fragentdispath system property is set, naming the file with dots
     * for slashes. For example, scala/Some becomes <dir>/scala.Some.class. An IOException here is
     * dropped, so the dump cannot affect the returned bytes.
     */
    private void saveClass(final String className, final byte[] byteArray) {
        try {
            if (System.getProperty("fragentdispath") != null) {
                final FileOutputStream fos = new FileOutputStream(System.getProperty("fragentdispath") + "/" + className.replace('/', '.') + ".class");
                fos.write(byteArray);
                fos.close();
            }
        } catch (final IOException e) {
        }
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Matches by exact string equality on the slash-separated internal name and returns the first
     * hit, or null when nothing matches. For example, "play/mvc/Http$Context" yields the
     * Http$ContextMixin class, while "play/mvc/Http" yields null because there is no prefix
     * matching.
     */
    public Class classMatches(final String className, final ClassReader classReader, final Class<?> classToBeRedefined, final ClassLoader loader) {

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

}
