/*
 * Passes a method's instructions through ASM type remapping while rewriting its line numbers and
 * checking field accesses. Line numbers are shifted by a fixed offset or dropped entirely. Each
 * field instruction is checked for owners or types in the mixin namespace and for writes to fields
 * without the $fr$ prefix; these are logged as warnings but still emitted.
 */
package com.valbevan.fusionreactor.agent.transformer.mixin;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.Label;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.commons.Remapper;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.lang.reflect.Method;
import java.util.logging.Level;

class MethodRemapper extends com.valbevan.fusionreactor.ext.asm.commons.MethodRemapper {

  private final String classBeingModified;
  private final ClassNode classNode;
  private final Method declaredMethod;

  MethodRemapper(MethodVisitor mv, Remapper remapper, String classBeingModified, ClassNode classNode, Method declaredMethod) {
    super(Opcodes.ASM5, mv, remapper);
    this.classBeingModified = classBeingModified;
    this.classNode = classNode;
    this.declaredMethod = declaredMethod;
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    // When line numbers are disabled the entry is dropped, so this visitor passes no line entries
    // on.
    if (MixinUtils.ALLOW_LINE_NUMBERS) {
      final int newLineNumber = line + MixinUtils.LINE_OFFSET;
      if (MixinUtils.DISPLAY_LINE_NUMBERS) {
        System.out.printf("%s:%d maps to %s:%d\n", classBeingModified, newLineNumber, classNode.name, line);
      }
      super.visitLineNumber(newLineNumber, start);
    }
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // The mapped owner and descriptor only feed these warnings; the superclass call below still
    // receives the original values and does its own remapping.
    String newOwner = remapper.mapType(owner);
    if (newOwner.startsWith("java.mixin.fusionreactor")) {
      FusionLoggerServiceHook.getLogger().log("pointcuts", Level.WARNING, String.format("Owner for field is mixin type. Class: %s, Method: %s, Field: %s, Owner: %s", classNode.name, declaredMethod.toString(), name, owner));
    }
    String newFieldType = remapper.mapDesc(desc);
    if (newFieldType.startsWith("java.mixin.fusionreactor")) {
      FusionLoggerServiceHook.getLogger().log("pointcuts", Level.WARNING, String.format("Type for field is mixin type. Class: %s, Method: %s, Field: %s, Owner: %s", classNode.name, declaredMethod.toString(), name, owner));
    }
    // lets see if we are setting on our class....
    if (opcode == Opcodes.PUTFIELD) {
      // Writes to $fr$-prefixed fields are expected; any other PUTFIELD is logged but still
      // emitted.
      if (!(name.startsWith("$fr$"))) {
        FusionLoggerServiceHook.getLogger().log("pointcuts", Level.WARNING, String.format("Attempting to set field value in synthetic method! Class: %s, Method: %s, Field: %s", classNode.name, declaredMethod.toString(), name));
      }
    }
    super.visitFieldInsn(opcode, owner, name, desc);
  }
}
