package com.valbevan.fusionreactor.plugin.decompiler.fernflower;

import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

import org.jetbrains.java.decompiler.main.extern.IResultSaver;

/**
 * Receives the output of one decompilation in memory: the source text of the class and, from the
 * decompiler's bytecode source mapping, the line of the decompiled text that each line of the
 * original source ended up on. Folders, archives and copied files are ignored; nothing is written
 * to disk.
 */
public class FernFlowerResultSaver implements IResultSaver {

  private String result;

  /**
   * Original source line to decompiled line, both counted from 1.
   */
  private final Map<Integer, Integer> sourceToDecompileLineNumbers = new HashMap<Integer, Integer>();

  private boolean successful = false;

  /**
   * @return true once a class's text has been received
   */
  public boolean isSuccessful() {
    return successful;
  }

  /**
   * @return the decompiled text, or null when none was received
   */
  public String getResult() {
    return result;
  }

  /**
   * @return original source line to decompiled line
   */
  public Map<Integer, Integer> getSourceToDecompileLineNumbers() {
    return sourceToDecompileLineNumbers;
  }

  @Override
  public void saveClassFile(String path, String qualifiedName, String entryName, String content, int[] mapping) {
    accept(content, mapping);
  }

  @Override
  public void saveClassEntry(String path, String archiveName, String qualifiedName, String entryName, String content) {
    accept(content, null);
  }

  @Override
  public void saveClassEntry(String path, String archiveName, String qualifiedName, String entryName, String content, int[] mapping) {
    accept(content, mapping);
  }

  /**
   * The mapping holds pairs (original line, decompiled line); where one original line gave
   * several decompiled lines, the first is kept.
   */
  private void accept(String content, int[] mapping) {
    if (content == null) {
      return;
    }
    result = content;
    successful = true;
    if (mapping != null) {
      for (int i = 0; i + 1 < mapping.length; i += 2) {
        Integer source = Integer.valueOf(mapping[i]);
        if (!sourceToDecompileLineNumbers.containsKey(source)) {
          sourceToDecompileLineNumbers.put(source, Integer.valueOf(mapping[i + 1]));
        }
      }
    }
  }

  @Override
  public void saveFolder(String path) {
  }

  @Override
  public void copyFile(String source, String path, String entryName) {
  }

  @Override
  public void createArchive(String path, String archiveName, Manifest manifest) {
  }

  @Override
  public void saveDirEntry(String path, String archiveName, String entryName) {
  }

  @Override
  public void copyEntry(String source, String path, String archiveName, String entry) {
  }

  @Override
  public void closeArchive(String path, String archiveName) {
  }
}
