/*
 * Splits a command line into the command's folder, the command name and its arguments, and returns
 * them as a program plus argument list: on Windows cmd with /C and the bare command, elsewhere the
 * full path.
 */
package com.valbevan.fusionreactor.install;

import java.io.File;
import java.util.Arrays;

public class ExecArgs {
   private String[] arguments;
   private String command;
   private String directory;
   private static boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("win");

   public ExecArgs(String arg) {
      // A null or empty arg leaves all fields null.
      if (arg != null && arg.length() != 0) {
         // Backslashes become slashes so one separator marks folders.
         arg = arg.replace('\\', '/');
         // the command path ends at the first space where the text before it names an existing file
         int end = arg.length();
         for (int p = arg.indexOf(' '); p != -1; p = arg.indexOf(' ', p + 1)) {
            if (new File(arg.substring(0, p)).isFile()) {
               end = p;
               break;
            }
         }
         // 47 is '/'. Example: for "/opt/my app/run.sh -x" where run.sh exists, end is 18 and the
         // slash is at 11, so the folder is "/opt/my app", the command "run.sh" and the arguments
         // ["-x"].
         int i = arg.lastIndexOf(47, end - 1);
         if (i != -1) {
            this.directory = arg.substring(0, i);
         } else {
            // No slash at all: the folder is the current one.
            this.directory = ".";
         }

         // first token after the directory is the command, the rest are its arguments
         String[] s = arg.substring(i + 1).split("\\s");
         this.command = s[0];
         this.arguments = new String[s.length - 1];

         for(int n = 1; n < s.length; ++n) {
            this.arguments[n - 1] = s[n];
         }

      }
   }

   public String[] getArguments() {
      String[] args;
      int n;
      // The command goes without its folder, so cmd resolves it against the working directory.
      if (isWindows) {
         args = new String[this.arguments.length + 2];
         args[0] = "/C";
         args[1] = this.command;

         for(n = 0; n < this.arguments.length; ++n) {
            args[n + 2] = this.arguments[n];
         }

         return args;
      } else {
         return this.arguments;
      }
   }

   public String getCommand() {
      return isWindows ? "cmd" : this.directory + "/" + this.command;
   }

   public String getDirectory() {
      return this.directory;
   }

   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("command=");
      buf.append(this.getCommand());
      buf.append(", arguments=");
      buf.append(Arrays.asList(this.getArguments()));
      buf.append(", directory=");
      buf.append(this.getDirectory());
      return buf.toString();
   }
}
