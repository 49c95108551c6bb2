/*
 * Runs an external process through Runtime.exec from a command, arguments, environment and working
 * folder set beforehand. Each output stream is drained on its own thread, into a file when a
 * destination is set or to standard output otherwise. When waiting, execute returns the exit code;
 * when not, it starts run on a new thread and polls the shared ProcessStatus until the process has
 * started or failed, then returns -1. Failures are logged and reported as -1.
 */
package com.valbevan.fusionreactor.install;

import com.valbevan.fusionreactor.imi.ILogger;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ExecuteBean implements Runnable {
   /**
    * Stream kinds that tell a ProcessOutputThread which destination to use.
    */
   private static final int CAPTURE_OUTPUT = 0;
   private static final int CAPTURE_ERROR = 1;
   public final int FINISHED = 2;
   public final int NOT_STARTED = 0;
   public final int STARTED = 1;
   /**
    * Empty defaults let executeProcess size its arrays without null checks.
    */
   private String[] arguments = new String[0];
   private String command = "";
   private String currentDirectory = "";
   private String[] environment = new String[0];
   /**
    * Shared between the caller in execute and the run thread; its methods are synchronized so the
    * flag set on one thread is seen on the other.
    */
   private ProcessStatus processStatus = new ProcessStatus();
   private transient int returnValue;
   private transient int status = NOT_STARTED;
   private String stderrDestination = "";
   private String stdoutDestination = "";
   /**
    * True by default, so execute blocks until the process exits.
    */
   private boolean waitForCompletion = true;
   private ILogger logger;

   public ExecuteBean(ILogger logger) {
      this.logger = logger;
   }

   public int execute() {
      this.status = NOT_STARTED;
      // Non-waiting mode gives up the exit code: run discards it and execute returns -1 once the
      // process is started.
      if (!this.waitForCompletion) {
         Thread executeThread = new Thread(this);
         executeThread.setPriority(Thread.NORM_PRIORITY);
         executeThread.start();

         // Polls every 300 ms; an interrupt is swallowed and polling goes on.
         while(true) {
            if (this.processStatus.getProcessStarted()) {
               return -1;
            }

            try {
               Thread.sleep(300L);
            } catch (InterruptedException ex) {
            }
         }
      } else {
         return this.executeProcess();
      }
   }

   public String[] getArguments() {
      return this.arguments;
   }

   public String getCommand() {
      return this.command;
   }

   public String getCurrentDirectory() {
      return this.currentDirectory;
   }

   public String[] getEnvironment() {
      return this.environment;
   }

   public int getReturnValue() {
      return this.returnValue;
   }

   public int getStatus() {
      return this.status;
   }

   public String getStderrDestination() {
      return this.stderrDestination;
   }

   public String getStdoutDestination() {
      return this.stdoutDestination;
   }

   public boolean isWaitForCompletion() {
      return this.waitForCompletion;
   }

   /**
    * Thread body for a non-waiting execute; the exit code is dropped.
    */
   public void run() {
      this.executeProcess();
      // release a waiting execute() even if the process could not be started
      this.processStatus.setProcessStarted();
   }

   public void setArguments(String[] args) {
      this.arguments = args;
   }

   public void setCommand(String command) {
      this.command = command;
   }

   public void setCurrentDirectory(String value) {
      this.currentDirectory = value;
   }

   public void setEnvironment(String[] value) {
      this.environment = value;
   }

   public void setStderrDestination(String stderr) {
      this.stderrDestination = stderr;
   }

   public void setStdoutDestination(String stdout) {
      this.stdoutDestination = stdout;
   }

   public void setWaitForCompletion(boolean flag) {
      this.waitForCompletion = flag;
   }

   /**
    * Protected hooks, so a subclass can consume the streams another way.
    */
   protected void processErrorData(InputStream ipStream) {
      this.writeData(ipStream, this.stderrDestination);
   }

   protected void processOutputData(InputStream ipStream) {
      this.writeData(ipStream, this.stdoutDestination);
   }

   /**
    * Returns null, so output is echoed instead, when destination is empty, has no slash or cannot
    * be opened. Only the last folder level is created: for "logs/run/out.log" with no logs folder,
    * mkdir fails, the open throws and null comes back; "out.log" alone also yields null.
    */
   private OutputStreamWriter createOutputStreamWriter(String destination) {
      OutputStreamWriter osWriter = null;
      if (destination != null && destination.length() > 0) {
         destination = destination.replace('\\', '/');
         int index = destination.lastIndexOf("/");
         if (index != -1) {
            File file = new File(destination.substring(0, index + 1));
            if (!file.isDirectory()) {
               file.mkdir();
            }

            try {
               osWriter = new OutputStreamWriter(new FileOutputStream(new File(destination)));
            } catch (Exception ex) {
               osWriter = null;
            }
         }
      }

      return osWriter;
   }

   private int executeIt(String[] cmdarray, String[] envp, File dir) {
      try {
         Runtime rt = Runtime.getRuntime();
         Process proc = rt.exec(cmdarray, envp, dir);
         // Set as soon as exec succeeds, which releases a polling execute before the process ends.
         this.processStatus.setProcessStarted();
         // Both streams are drained on their own threads so a full pipe cannot stall the child
         // before waitFor returns.
         // Output goes to its destination file when one is set, else it is echoed line by line.
         Thread errStream = this.stderrDestination != null && this.stderrDestination.length() > 0
               ? new ProcessOutputThread(proc.getErrorStream(), CAPTURE_ERROR) : new StreamHandler(proc.getErrorStream(), "ERR");
         Thread outStream = this.stdoutDestination != null && this.stdoutDestination.length() > 0
               ? new ProcessOutputThread(proc.getInputStream(), CAPTURE_OUTPUT) : new StreamHandler(proc.getInputStream(), "OUT");
         errStream.start();
         outStream.start();
         // The reader threads are not joined, so output may still be written after the exit code
         // is returned.
         return proc.waitFor();
      } catch (Throwable t) {
         this.logger.logSevere(t);
         return -1;
      }
   }

   /**
    * Builds the exec array with the command first, its slashes normalized, and every entry
    * trimmed.
    */
   private int executeProcess() {
      try {
         String[] cmdarray = new String[this.arguments.length + 1];
         String[] envp = new String[this.environment.length];
         File dir = null;
         cmdarray[0] = this.command.replace('\\', '/');
         cmdarray[0] = cmdarray[0].trim();

         int i;
         for(i = 1; i < cmdarray.length; ++i) {
            cmdarray[i] = this.arguments[i - 1];
            cmdarray[i] = cmdarray[i].trim();
         }

         // A null envp makes the child inherit this process's environment.
         if (envp.length == 0) {
            envp = null;
         } else {
            for(i = 0; i < this.environment.length; ++i) {
               envp[i] = this.environment[i];
               envp[i] = envp[i].trim();
            }
         }

         // A null dir makes the child start in this process's working directory.
         if (this.currentDirectory.length() > 0) {
            dir = new File(this.currentDirectory);
         }

         return this.executeIt(cmdarray, envp, dir);
      } catch (Exception e) {
         this.logger.logSevere(e);
         return -1;
      }
   }

   /**
    * Reads the whole stream into memory before writing, so the destination file gets nothing until
    * the process closes that stream, and all output is held in memory.
    */
   private void writeData(InputStream ipStream, String destination) {
      try {
         OutputStreamWriter osWriter = this.createOutputStreamWriter(destination);
         InputStreamReader reader = new InputStreamReader(ipStream);
         char[] data = new char[1024];
         int count = 0;
         CharArrayWriter cWriter = new CharArrayWriter();

         while((count = reader.read(data, 0, data.length)) != -1) {
            cWriter.write(data, 0, count);
         }

         if (osWriter != null) {
            cWriter.writeTo(osWriter);
            osWriter.close();
         } else {
            // No file: the captured text goes to standard output in one piece.
            System.out.print(cWriter.toCharArray());
         }

         cWriter.close();
         reader.close();
         ipStream.close();
      } catch (Exception e) {
         this.logger.logSevere(e);
      }

   }

   class ProcessOutputThread extends Thread {
      private InputStream stream = null;
      private int type = -1;

      public ProcessOutputThread(InputStream stream, int type) {
         this.stream = stream;
         this.type = type;
      }

      /**
       * A null stream or unknown type does nothing, leaving the stream unread.
       */
      public void run() {
         if (this.stream != null && this.type == CAPTURE_OUTPUT) {
            ExecuteBean.this.processOutputData(this.stream);
         } else if (this.stream != null && this.type == CAPTURE_ERROR) {
            ExecuteBean.this.processErrorData(this.stream);
         }

      }
   }

   class ProcessStatus {
      boolean processStarted = false;

      public synchronized boolean getProcessStarted() {
         return this.processStarted;
      }

      public synchronized void setProcessStarted() {
         this.processStarted = true;
      }
   }

   /**
    * Echoes each line to standard output as it arrives; used when no destination file is set.
    */
   class StreamHandler extends Thread {
      InputStream is;
      String type;

      public StreamHandler(InputStream is, String type) {
         this.is = is;
         this.type = type;
      }

      public void run() {
         try {
            InputStreamReader isr = new InputStreamReader(this.is);
            BufferedReader br = new BufferedReader(isr);

            String line = null;
            // Ends when the child closes the stream.
            while((line = br.readLine()) != null) {
               System.out.println(line);
            }
         } catch (IOException ioEx) {
            ExecuteBean.this.logger.logSevere(ioEx);
         }

      }
   }
}
