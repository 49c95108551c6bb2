package com.valbevan.fusionreactor.plugin.jvmti.groovy;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.transform.ASTTransformation;

/**
 * Applies a transformation to each class of a script right after conversion, before variables are
 * resolved, so that the names it introduces are looked up in the binding.
 */
public class ConditionalBreakpointCompilationCustomizer extends CompilationCustomizer {

    private final ASTTransformation transformation;

    public ConditionalBreakpointCompilationCustomizer(ASTTransformation transformation) {
        super(CompilePhase.CONVERSION);
        this.transformation = transformation;
    }

    @Override
    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
        transformation.visit(new ASTNode[]{classNode}, source);
    }
}
