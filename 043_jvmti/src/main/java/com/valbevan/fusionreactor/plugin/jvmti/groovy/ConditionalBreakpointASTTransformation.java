package com.valbevan.fusionreactor.plugin.jvmti.groovy;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.transform.ASTTransformation;

/**
 * Rewrites every "this" in a breakpoint condition or watch script into the variable that the
 * binding resolves to the breakpoint frame's own "this", see {@link ThisVariableTransformer}.
 */
public class ConditionalBreakpointASTTransformation implements ASTTransformation {

    @Override
    public void visit(ASTNode[] nodes, SourceUnit source) {
        if (nodes == null) {
            return;
        }
        ThisVariableTransformer transformer = new ThisVariableTransformer(source);
        for (ASTNode node : nodes) {
            if (node instanceof ClassNode) {
                transformer.visitClass((ClassNode) node);
            }
        }
    }
}
