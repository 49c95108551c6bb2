/*
 * Checked exception the file editors throw, wrapping the underlying failure as its cause; the
 * other constructors allow a message or no detail.
 */
package com.valbevan.fusionreactor.install;

public class FileEditorException extends Exception {
   private static final long serialVersionUID = -763558635365964100L;

   public FileEditorException() {
   }

   public FileEditorException(String message) {
      super(message);
   }

   public FileEditorException(String message, Throwable cause) {
      super(message, cause);
   }

   public FileEditorException(Throwable cause) {
      super(cause);
   }
}
