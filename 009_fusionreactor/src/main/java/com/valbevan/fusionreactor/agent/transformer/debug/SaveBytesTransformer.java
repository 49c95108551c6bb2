/*
 * Writes each class's bytes, exactly as received, to a directory named by the fragentdispath
 * system property and returns them unchanged, so classes are never altered.
 */
package com.valbevan.fusionreactor.agent.transformer.debug;

import com.valbevan.fusionreactor.agent.transformer.ITransformer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class SaveBytesTransformer implements ITransformer {

  @Override
  public boolean isActive() {
    // Off by default, so Transformers registers it only when the agent properties enable it by
    // class name.
    return false;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    saveClass(className, classfileBuffer);
    return classfileBuffer;
  }

  private void saveClass(String className, byte[] byteArray) {
    try {
      if (System.getProperty("fragentdispath") != null) {
        // Slashes become dots, so com/foo/Bar is saved as com.foo.Bar.class.
        FileOutputStream fos = new FileOutputStream(System.getProperty("fragentdispath") + "/" + className.replace('/', '.') + ".class");
        fos.write(byteArray);
        fos.close();
      }
    } catch (IOException ie) {
      ie.printStackTrace();
    }
  }
}
