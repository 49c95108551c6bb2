/*
 * Records a CFFTP transaction each time the Lucee Ftp tag runs doStartTag. Tag attributes are read
 * through the Lucee FTP mixin. They decide the data source (connection name, else server with
 * port, else "CFFTP"), the sub flavour and the properties. A pivot string built from connection,
 * server, port, directory and file names becomes, with the action in front, the transaction
 * description. Any failure blanks the description and stores the stack trace on the transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.mixins.fusionreactor.api.lucee.LuceeFTPMixin;
import java.util.TreeMap;

public class LuceeFTPStartTagPointCut extends TransactionPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    return "lucee/runtime/tag/Ftp".equals(className);
  }

  @Override
  public boolean matches(ClassLoader classLoader,
                         ClassReader classReader,
                         Class<?> clazz,
                         String className,
                         int access,
                         String name,
                         String desc,
                         String signature,
                         String[] exceptions) {
    // Only doStartTag is matched.
    return "doStartTag".equals(name);
  }

  @Override
  public TransactionAdvice getAdvice(Object[] args) {
    return new TransactionAdvice(args) {

      @Override
      public void start(Object[] args) {
        try {
          super.start(args);

          BaseTransaction transaction = getTransaction();
          if (transaction == null) {
            return;
          }
          Object target = PointCutUtil.getTarget(args);
          // If the target lacks the mixin, this cast throws, and the catch block below records the
          // error.
          LuceeFTPMixin.$fr$ILuceeFTPMixin cast = (LuceeFTPMixin.$fr$ILuceeFTPMixin) target;

          //Setup attributes
          int port = cast.$fr$getPort();
          String connection = cast.$fr$getConnectionName();
          String server = cast.$fr$getServer();
          String action = cast.$fr$getAction();
          String directory = cast.$fr$getDirectory();
          String remoteFile = cast.$fr$getRemoteFile();
          String localFile = cast.$fr$getLocalFile();

          // A TreeMap keeps the extra properties sorted by key.
          TreeMap<String, Object> props = new TreeMap<String, Object>();
          PropertyUtil.addPropIfNotNull(props, "Item", cast.$fr$getItem());
          PropertyUtil.addPropIfNotNull(props, "Key", cast.$fr$getKey());
          PropertyUtil.addPropIfNotNull(props, "Name", cast.$fr$getName());
          PropertyUtil.addPropIfNotNull(props, "New", cast.$fr$getNew());
          PropertyUtil.addPropIfNotNull(props, "Passive", cast.$fr$getPassive());
          PropertyUtil.addPropIfNotNull(props, "Timeout", cast.$fr$getTimeout());
          PropertyUtil.addPropIfNotNull(props, "Username", cast.$fr$getUsername());
          PropertyUtil.addPropIfNotNull(props, "FailIfExists", cast.$fr$getFailIfExists());
          PropertyUtil.addPropIfNotNull(props, "TransferMode", getTransferMode(cast.$fr$getTransferMode()));

          // setup data source and data source type
          String datasource = "CFFTP";
          // A connection name wins over the server; example: no connection, server "srv" and port
          // 21 give "srv:21", while port -1 gives just "srv".
          if (connection != null) {
            datasource = connection;
          } else if (server != null) {
            datasource = server;
            if (port != -1) {
              datasource = datasource + ":" + port;
            }
          }
          transaction.setInternalProperty("__txn_data_source", datasource);
          transaction.setInternalProperty("__txn_ds_type", "external");
          // A null action throws here and is handled by the catch block.
          transaction.setSubFlavour(action.toLowerCase());

          PropertyUtil.addTransactionPropIfNotNull(transaction, "action", action.toUpperCase());

          StringBuilder str = new StringBuilder();
          // The leading space separates the action, which is inserted at index 0 later, from the
          // rest.
          str.append(" ");
          if (connection != null) {
            PropertyUtil.addTransactionPropIfNotNull(transaction, "connection", connection);
            str.append(connection);
          }
          if (server != null) {
            // The "@" is only written when both connection and server are present, as in "
            // c@srv:21".
            if (connection != null) {
              str.append("@");
            }
            PropertyUtil.addTransactionPropIfNotNull(transaction, "server", server);
            str.append(server);
            if (port != -1) {
              str.append(":").append(port);
              PropertyUtil.addTransactionPropIfNotNull(transaction, "port", port);
            }
          }
          // Empty paths and file names are skipped as well as null ones.
          if (directory != null && !directory.isEmpty()) {
            PropertyUtil.addTransactionPropIfNotNull(transaction, "directory", directory);
            str.append(" dir:").append(directory);
          }
          if (remoteFile != null && !remoteFile.isEmpty()) {
            PropertyUtil.addTransactionPropIfNotNull(transaction, "remotefile", remoteFile);
            str.append(" remote:").append(remoteFile);
          }
          if (localFile != null && !localFile.isEmpty()) {
            PropertyUtil.addTransactionPropIfNotNull(transaction, "localfile", localFile);
            str.append(" local:").append(localFile);
          }

          // Example: connection "c", server "srv", port 21 and directory "/in" give the pivot "
          // c@srv:21 dir:/in".
          transaction.setInternalProperty("__txn_pivot", str.toString());

          // Put the action and remote server (if we have it) as the transaction description
          str.insert(0, action.toLowerCase());
          // For action "open" that pivot becomes the description "open c@srv:21 dir:/in".
          transaction.setDescription(str.toString());

          PropertyUtil.addTxnExtras(transaction, props);
        } catch (Throwable t) {
          // Stack trace and message go to the debug log first; the transaction is then marked as
          // failed.
          PointCutUtil.debugLogException(t.getMessage(), t);
          try {
            BaseTransaction transaction = getTransaction();
            if (transaction != null) {
              transaction.setDescription("");
              // Failures while recording the error are ignored so they cannot escape to the tag.
              transaction.setProperty("__txn_fr_error", StringUtils.printStackTraceToString(t));
            }
          } catch (Throwable ignored) {
          }
        }
      }

      // Codes 0, 1 and 2 map to fixed labels; any other value returns null.
      private String getTransferMode(short transferMode) {
        String mode = null;
        switch (transferMode) {
          case 0:
            mode = "auto ftp";
            break;
          case 1:
            mode = "binary ftp";
            break;
          case 2:
            mode = "ascci ftp";
            break;
          default:
            break;
        }
        return mode;
      }

      @Override
      public String getFlavor(Object[] args) {
        return "CFFTP";
      }

      @Override
      public boolean canBeARecursiveSubTransaction() {
        // This advice always reports that it cannot be a recursive sub-transaction.
        return false;
      }
    };
  }

}
