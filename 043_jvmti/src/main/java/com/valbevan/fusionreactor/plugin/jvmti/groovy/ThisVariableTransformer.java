/*
 * Rewrites Groovy AST expressions so that `this` means the binding variable __fr_this instead of
 * the script object. GroovyRealThisBinding answers that name with the captured frame's this.
 */
package com.valbevan.fusionreactor.plugin.jvmti.groovy;

import org.codehaus.groovy.ast.ClassCodeExpressionTransformer;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.control.SourceUnit;

public class ThisVariableTransformer extends ClassCodeExpressionTransformer {
  /**
   * The token that will be used when {@code this} is replaced by Groovy script
   */
  public static final String FR_THIS = "__fr_this";
  private final SourceUnit sourceUnit;

  public ThisVariableTransformer(SourceUnit sourceUnit) {
    this.sourceUnit = sourceUnit;
  }

  protected SourceUnit getSourceUnit() {
    return sourceUnit;
  }

  @Override
  public Expression transform(final Expression exp) {
    // For a call such as this.foo(), the receiver is swapped in place and the call still goes
    // through super.transform, so its arguments are transformed too. A bare `this` is replaced by
    // a new variable expression and returned directly.
    if (exp instanceof MethodCallExpression) {
      final MethodCallExpression mce = (MethodCallExpression) exp;
      final Expression oe = mce.getObjectExpression();
      if (oe instanceof VariableExpression) {
        VariableExpression ove = (VariableExpression) oe;
        if (ove.getName().equals("this")) {
          mce.setObjectExpression(new VariableExpression(FR_THIS));
        }
      }
    } else if (exp instanceof VariableExpression) {
      final VariableExpression ve = (VariableExpression) exp;
      if (ve.getName().equals("this")) {
        return new VariableExpression(FR_THIS);
      }
    }

    return super.transform(exp);
  }
}
