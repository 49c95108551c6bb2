package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.ext.asm.ClassVisitor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Weaves a single {@link Mixin} into the class that flows through it. The transformer has checked
 * beforehand that every field and method the mixin refers to is present in the target, so nothing of
 * the mixin is left out; see {@link MultiMixinAdaptor} for what is woven.
 */
class MixinAdaptor extends MultiMixinAdaptor {

    /**
     * @param skipFrames true if the frames of the mixin code need not be kept
     * @param cv         the visitor receiving the woven class
     * @param mixin      the mixin to apply
     * @param className  the internal name of the target class
     * @throws IOException if the mixin class file cannot be read
     */
    MixinAdaptor(boolean skipFrames, ClassVisitor cv, Mixin mixin, String className) throws IOException {
        super(skipFrames, cv, className, Collections.singletonList(mixin), Collections.<Method>emptySet(), Collections.<Field>emptySet());
    }
}
