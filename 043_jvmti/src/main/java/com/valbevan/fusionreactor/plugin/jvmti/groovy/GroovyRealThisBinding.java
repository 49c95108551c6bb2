/*
 * A Groovy Binding that stores a frame's "this" apart from its variables and answers __fr_this
 * with it. Names the binding lacks are looked up as fields of that object.
 */
package com.valbevan.fusionreactor.plugin.jvmti.groovy;

import groovy.lang.Binding;
import groovy.lang.GString;
import groovy.lang.MissingPropertyException;

import java.lang.reflect.Field;

public class GroovyRealThisBinding extends Binding {

  private Object realThis;

  public void setRealThis(Object object) {
    realThis = object;
  }

  @Override
  public void setVariable(java.lang.String name,
                          java.lang.Object value) {
    if (value instanceof GString) {
      super.setVariable(name, String.valueOf(value));
    } else
      super.setVariable(name, value);
  }

  @Override
  public Object getVariable(String name) {
    if (name.equals("__fr_this")) return realThis;
    try {
      return super.getVariable(name);
    } catch (MissingPropertyException e) {
      // fall back to a field of the real "this" object
      try {
        // Only fields declared by realThis's own class are found, not inherited ones. Any
        // reflection failure ends in the same MissingPropertyException as an unknown name.
        if (realThis != null) {
          Field f = realThis.getClass().getDeclaredField(name);
          f.setAccessible(true);
          return f.get(realThis);
        }
      } catch (Exception e1) { }
      throw new MissingPropertyException(name);
    }
  }
}
