/*
 * Serves one client connection for a non-root user in two phases. In the first, a line names the
 * user, the user is validated and must already have a marker directory under the data directory, a
 * session lock file is created and its id sent back, and encrypted public-key lines are decrypted
 * into a temporary key file and compared with the stored key. In the second, each line of the form
 * host:command:args is checked and dispatched through one long branch chain in run, which writes
 * reply lines ending in DONE, SUCCESS or FAIL(ED). The reqUser field set in the first phase is
 * reused by later branches for owner checks, per-user paths and argument rewriting. Cluster-wide
 * commands are relayed over SSL sockets by the private helpers, which put the local host name
 * first so that receiving nodes, whose own name differs, answer locally instead of relaying again.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.handlers.OrachkMessageHandler;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.ssh.SRUpload;
import oracle.rat.tfa.ssh.UserAuthPubKey;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.UploadCollection;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;

import org.apache.commons.io.FileUtils;
import javax.net.ssl.SSLSocket;
import oracle.rat.tfa.util.SocketManager;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;

public class NonRootMessageHandler implements Runnable
{
  /**
   * The client connection given to the constructor; early denial paths close it and set it to
   * null, and the finally block in run closes it only if it is still open.
   */
  private Socket  socket    = null;
  /**
   * Regex that splits on a colon not followed by a backslash, so a Windows path keeps its drive
   * colon: "C:\logs:755" splits into "C:\logs" and "755", while "/u01/logs:755" splits into
   * "/u01/logs" and "755".
   */
  private String  TFAARGSEP = ":(?!\\\\)";
  /**
   * The requesting user, set from the first reqUser line and possibly replaced while key lines
   * arrive, by "root" or by the last word of an rsa key line. Command branches use it for owner
   * checks, per-user paths and argument rewriting. It stays "" if the socket yields no first line.
   */
  private String  reqUser   = "";

  public NonRootMessageHandler(Socket socket)
  {
    this.socket = socket;
  }

  /**
   * Runs the whole session in order: identify and validate the user, check the user's marker
   * directory, create and announce a session lock, receive and verify the key, then loop over
   * command lines until the client disconnects or a branch breaks or returns. The finally block
   * closes the streams and socket and deletes the temporary key file on every exit, including
   * returns from inside the loop.
   */
  public void run()
  {
    Thread.currentThread().setName("NonRootMessageHandler");
    PrintWriter writer = null;
    BufferedReader reader = null;
    // Reset to false at the top of each command iteration and set to true by the branches that
    // keep the connection open for another command; it is read only by the final unknown-command
    // branch.
    boolean dispatched = false;
    String tfaRunMode = Properties.getTFARunMode();
    String reqHost = null;
    // This host's trimmed name; a message whose host field equals it marks this node as the
    // originator, and only then do the cluster-wide branches relay the request to other nodes.
    String myHostName = new Host().getHostname().trim();
    // Snapshot of the TFA host list taken once per connection; copytagfile and executecommandprint
    // accept a remote host only if it is in this list.
    List hosts = TFAHost.getHostsInTFA();
    // Stays false through the key exchange and becomes true at the finished_keyfile marker; from
    // then on every line is treated as a command.
    boolean firstMessage = false;
    boolean secondMessage = false;
    String credentials = "";
    long id = Thread.currentThread().getId();
    // Built from the thread id and the current time, e.g. thread 42 at 123456 ms gives
    // "42_123456.pub" under the internal .root directory, so two handler threads running at once
    // write to different key files.
    String userKeyFileName = id + "_" + System.currentTimeMillis() + ".pub";
    String userKeyFile = Properties.internalDir + File.separator + ".root"
        + File.separator + userKeyFileName;
    // Default key path; key lines replace it with "<escaped user>_mykey.rsa", and when the
    // finished marker arrives ".pub" is appended to whatever it holds then, giving the stored
    // public key to compare against.
    String myKeyFile = Properties.internalDir + File.separator + ".root"
        + File.separator + "mykey.rsa";
    File kFile = new File(userKeyFile);
    String msg;
    File file = null;
    BufferedWriter bw = null;
    String tfaCtl = Properties.getTFACtl();
    String TFAHOME = Properties.getTFAHome();

    try
    {
      // The temporary key file is opened before anything is read, so it exists on disk from the
      // start; each denial path deletes it and the finally block removes it again through
      // checkAndRemoveFile.
      bw = new BufferedWriter(new FileWriter(kFile));

      InputStream is = socket.getInputStream();
      writer = new PrintWriter(socket.getOutputStream(), true);
      reader = new BufferedReader(new InputStreamReader(is));
      // Only the first line is checked here; if the client closes before sending anything, reqUser
      // stays "" and the marker-directory check below decides access.
      if ((msg = reader.readLine()) != null)
      {
        // A first line without the reqUser marker is refused with LOGINFAILED and no DONE line,
        // and run returns after closing the key writer, streams and socket.
        if (!msg.contains("~~~~~~reqUser="))
        {

          // Access Denied
          try
          {
            kFile.delete();
          }
          catch (Exception e)
          {
            TFACLogger.logger.error("Could not delete keyFile" + userKeyFile);
          }
          TFACLogger.logger.info("Access Denied. Invalid request.");
          writer.println("LOGINFAILED");
          writer.close();
          reader.close();
          reader = null;
          socket.close();
          socket = null;
          if (null != bw)
          {
            bw.close();
            bw = null;
          }
          return;
        }

        boolean valid = true;
        // The user is the text after the first "=" up to the first "~": "~~~~~~reqUser=alice~x"
        // gives "alice~x" and then "alice". Only split element 1 is taken, so a second "=" would
        // end the value there.
        String name = msg.split("=")[1];

        String[] users = name.split("~");

        try
        {
          // Security.validate returns the value to use; a TFAValidationException leaves reqUser
          // unchanged and marks the request invalid.
          reqUser = Security.validate(users[0].trim(), ValidateType.USER);
        }
        catch (TFAValidationException e)
        {
          TFACLogger.logger.error(
              "TFAValidationException while checking user : " + e.getMessage(),
              e);
          valid = false;
        }

        // An invalid user gets LOGINFAILED followed by DONE, unlike the other denial paths, which
        // send LOGINFAILED alone.
        if (valid == false)
        {
          // Access Denied
          try
          {
            kFile.delete();
          }
          catch (Exception e)
          {
            TFACLogger.logger.error("Could not delete keyFile" + userKeyFile);
          }
          TFACLogger.logger.info(
              "Access Denied. User " + reqUser + " does not have permission to run TFA.");
          writer.println("LOGINFAILED");
          writer.println("DONE");
          writer.close();
          reader.close();
          reader = null;
          socket.close();
          socket = null;
          if (null != bw)
          {
            bw.close();
            bw = null;
          }
          return;
        }
      }

      // Check if the user's directory exists under the data directory
      String myuser = Properties.getEscapedUserName(reqUser);

      boolean tfaAccess = true;
      // Access rule: a hidden directory named "." plus the escaped user must already exist under
      // the data directory, e.g. dataDir/.alice for user alice; nothing in this handler creates
      // it. The same escaped name is reused for the session lock path below.
      File tfadirlk = new File(
          Properties.dataDir + File.separator + "." + myuser);
      if (!tfadirlk.exists())
      {
        tfaAccess = false;
      }
      if (tfaAccess == false)
      {
        // Access Denied
        try
        {
          kFile.delete();
        }
        catch (Exception e)
        {
          TFACLogger.logger.info("Could not delete keyFile" + userKeyFile);
        }
        TFACLogger.logger.info(
            "Access Denied. User " + reqUser + " does not have permission to run TFA.");
        writer.println("LOGINFAILED");
        writer.close();
        reader.close();
        reader = null;
        socket.close();
        socket = null;
        if (null != bw)
        {
          bw.close();
          bw = null;
        }
        return;
      }

      // A random UUID names the session lock file inside the user's marker directory, e.g.
      // dataDir/.alice/<uuid>_session.lk, and the same id is then sent to the client as
      // "sessionid=<uuid>".
      String sessionid = UUID.randomUUID().toString();
      String filename = Properties.dataDir + File.separator + "." + myuser
          + File.separator + sessionid + "_session.lk";
      // Set Session Lock
      file = new File(filename);
      FileUtils.touch(file);

      // On non-Windows systems the lock file is handed to the requesting user; on every system its
      // permission is then set to owner-only rwx.
      if (!Properties.isWindows())
      {
        FileHelper.setOwner(filename, reqUser);
      }
      FileHelper.setPermission(filename, "rwx------");

      // Send Session Id
      writer.println("sessionid=" + sessionid);

      // Main read loop; it ends when the client closes the stream, when a branch breaks, or when a
      // branch returns from run.
      while ((msg = reader.readLine()) != null)
      {
        // The session lock is deleted as soon as the client sends its next line; later calls find
        // no file and do nothing, so the lock only lives between the sessionid reply and the
        // client's first answer.
        checkAndRemoveFile(file);
        if (!firstMessage)
        {

          // End-of-key marker: the key lines collected so far are closed into the temporary file
          // and compared through UserAuthPubKey.sameKeyPairPub with the stored public key.
          if (msg.contains("------finished_keyfile------"))
          {
            // End of key file
            firstMessage = true;
            // Closing flushes the buffered key lines to disk before the comparison reads the file;
            // setting bw to null keeps the finally block from closing it a second time.
            bw.close();
            bw = null;
            String remoteKeyFile = myKeyFile + ".pub";
            boolean keyflag = false;

            // The key is compared only when TFAAccessManager grants the user access; otherwise
            // keyflag stays false and the login is refused.
            if (TFAAccessManager.checkUserAccess(reqUser))
            {
              keyflag = UserAuthPubKey.sameKeyPairPub(remoteKeyFile,
                  userKeyFile);
            }
            // The temporary key file is removed whether or not the key matched.
            try
            {
              (new File(userKeyFile)).delete();
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }

            // On a mismatch the client gets LOGINFAILED and run returns; bw is already null here,
            // so only the streams and socket are closed.
            if (keyflag == false)
            {
              // Access Denied
              TFACLogger.logger.info(
                  "Access Denied. User " + reqUser + " does not have permission to run TFA.");

              writer.println("LOGINFAILED");
              writer.close();
              reader.close();
              reader = null;
              socket.close();
              socket = null;
              return;
            }

          }
          else
          {
            // A repeated reqUser line during the key exchange replaces reqUser; a failed
            // validation only logs and leaves the previous value.
            if (msg.contains("~~~~~~reqUser="))
            {
              String name = msg.split("=")[1];
              String[] users = name.split("~");

              try
              {
                reqUser = Security.validate(users[0].trim(), ValidateType.USER);
              }
              catch (TFAValidationException e)
              {
                TFACLogger.logger.error(
                    "TFAValidationException while checking user : "
                        + e.getMessage(),
                    e);
                boolean valid = false;
              }
            }
            else
            {
              // Any other line is a key line encrypted for the user: it is decrypted with the
              // per-user key file "<escaped user>_mykey.rsa", and if decryption throws, the raw
              // line is kept and written as it came.
              myuser = Properties.getEscapedUserName(reqUser);
              myKeyFile = Properties.internalDir + File.separator + ".root"
                  + File.separator + myuser + "_mykey.rsa";
              String decrypt = null;
              try
              {
                decrypt = EncryptionUtil.decrypt(msg, myKeyFile);
                msg = decrypt;
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }

              // Each key line goes into the temporary key file followed by a newline; on Windows
              // "\n" is written explicitly instead of the platform line separator.
              bw.write(msg);
              if (Properties.isWindows())
              {
                bw.write("\n");
              }
              else
              {
                bw.newLine();
              }

              // A key comment of the form " root@host" switches the request to root: for "ssh-rsa
              // AAAA root@node1" the last "@" token "node1" sets reqHost to "local" when it equals
              // this host and to "node1" otherwise, and the following lines are decrypted with
              // root's key file.
              if (msg.contains(" root@"))
              {
                reqUser = "root";
                String[] tokens = msg.split("@");
                if (tokens[tokens.length - 1].trim().equals(myHostName))
                  reqHost = "local";
                else
                  reqHost = tokens[tokens.length - 1];
                myuser = Properties.getEscapedUserName(reqUser);
                myKeyFile = Properties.internalDir + File.separator + ".root"
                    + File.separator + myuser + "_mykey.rsa";
              }
              else if (msg.contains("rsa"))
              {
                // Other rsa lines take their last space-separated word as the user, e.g. "ssh-rsa
                // AAAA alice" gives "alice", and switch the decryption key to that user's file for
                // the following lines.
                String[] tokens = msg.trim().split(" ");
                try
                {
                  reqUser = Security.validate(
                      tokens[tokens.length - 1].trim(), ValidateType.USER);
                }
                catch (TFAValidationException e)
                {
                  TFACLogger.logger
                      .error("TFAValidationException while checking user : "
                          + e.getMessage(), e);
                  boolean valid = false;
                }

                reqHost = myHostName;
                myuser = Properties.getEscapedUserName(reqUser);
                myKeyFile = Properties.internalDir + File.separator + ".root"
                    + File.separator + myuser + "_mykey.rsa";

              }
            }
          }
        }
        else
        {
          // Command phase: each line is "host:command[:args]", and every branch writes its reply
          // to the same client stream.
          String command = null;
          String hostName = null;
          String args = null;
          String fullMessage = null;
          // Example: "node1:printactions:abc" gives hostName "node1", command "printactions" and
          // fullMessage "abc". A line with no colon leaves command null.
          String[] tokens = msg.split(":");
          dispatched = false;

          if (tokens.length > 0)
          {
            hostName = tokens[0];
            try
            {
              // The host field must pass hostname validation; a failure writes FAIL and ends the
              // session.
              hostName = Security.validate(hostName, ValidateType.HOSTNAME);
            }
            catch (TFAValidationException e)
            {
              TFACLogger.alertlogger
                  .error("Failed to validate actionHost : " + hostName, e);
              writer.println("FAIL");
              break;
            }

          }

          if (tokens.length > 1)
            command = tokens[1].trim();

          if (tokens.length > 2)
            fullMessage = tokens[2];

          // With more than three tokens fullMessage becomes everything after the command and its
          // colon, located through the first occurrence of the command text:
          // "n1:copytagfile:t1:n2" gives "t1:n2". With exactly three tokens it is token 2;
          // String.split drops empty trailing fields.
          if (tokens.length > 3)
            fullMessage = msg.substring(
                msg.indexOf(tokens[1]) + tokens[1].length() + 1);

          // Arguments mentioning "password" in any letter case are masked in the debug log.
          if (fullMessage != null
              && fullMessage.toLowerCase().contains("password"))
            TFACLogger.logger
                .debug("Host: " + hostName + " Name : " + command + " Args : "
                    + "******");
          else
            TFACLogger.logger.debug(
                "Host: " + hostName + " Name : " + command + " Args : "
                    + fullMessage);

          // These checks apply to every command: any "-u " or "-user " text is refused, and the
          // whole argument string must pass Security.validate. Both checks run, so one message can
          // produce two error lines before FAIL, after which reqHost is set to "deny" and the
          // session ends.
          if (fullMessage != null)
          {
            boolean isValid = true;
            if (fullMessage.contains("-u ") || fullMessage.contains("-user "))
            {
              writer.println("Invalid User argument passed");
              TFACLogger.logger.info(
                  "[ERROR] [User flag cannot be passed to TFA CommandLine] "
                      + msg);
              isValid = false;
            }
            try
            {
                args = Security.validate(fullMessage, ValidateType.ARGUMENT);
            }
            catch (TFAValidationException tfaEx)
            {
                writer.println("Invalid characters found in argument passed");
                TFACLogger.logger.error(
                    "TFAValidationException while checking Arguments : "
                        + tfaEx.getMessage(),
                    tfaEx);
                isValid = false;
            }
            if (isValid == false)
            {
                writer.println("FAIL");
                reqHost = "deny";
                break;
            }
          }

          // From here each command has its own branch. Branches that break end the session after
          // one reply; branches that set dispatched keep the loop reading further commands on the
          // same connection.
          if (command.equals("checkTFAMain"))
          {
            writer.println("CheckOK");
            writer.println("DONE");
            reqHost = myHostName;
            break;
          }
          else if (command.equals("getTFARunMode"))
          {
            writer.println("TFA_RUN_MODE:" + tfaRunMode);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("checkTFAStatus"))
          {
            // Reply format is "CheckOK!host!pid!port!version!build", with "!<inventory status>"
            // appended unless the arguments contain "noinv". The port is looked up in the global
            // port mapping under this host's name, and the pid is the last line of the pid file.
            String mainPid = getPidOfTFAMain();
            String reqHost2 = new Host().getHostname().trim();
            String port = Integer
                .toString(Global.getPortMapping().get(reqHost2));
            String tfaVersion = Properties.tfaVersion;
            String buildID = Properties.getTFABuildID();
            if (args != null && args.trim().contains("noinv"))
            {
              writer.println("CheckOK!" + reqHost2 + "!" + mainPid + "!" + port
                  + "!" + tfaVersion + "!" + buildID);
            }
            else
            {
              String invrunstatus = getInventoryRunStatus();
              writer.println(
                  "CheckOK!" + reqHost2 + "!" + mainPid + "!" + port + "!"
                      + tfaVersion + "!" + buildID + "!" + invrunstatus);
            }
            // Only the originator asks the other nodes. They receive "<this
            // host>:checkTFAStatus:", whose host field is not their own name, so they answer
            // without relaying further.
            if (hostName.equals(reqHost2))
            {

              checkTFAMainInAllNodes(writer);
            }
            writer.println("DONE");
            reqHost = myHostName;
            break;
          }
          else if (command.equals("Bye"))
          {
            writer.println("Bye");
            writer.println("DONE");
            reqHost = myHostName;
            break;
          }
          else if (Thread.interrupted())
          {
            // Reached only when none of the commands above matched; Thread.interrupted also clears
            // the thread's interrupt flag, and the session ends with Bye and DONE.
            writer.println("Closing due to Interruption");
            writer.println("Bye");
            writer.println("DONE");
            TFACLogger.logger
                .info("Received Message to shutdown through Interrupt");
            break;
          }
          else if (command.equals("checkversion"))
          {
            writer.println("TFA Version : " + Properties.tfaVersion);
            writer.println("DONE");
            reqHost = myHostName;
            break;
          }
          else if (command.equals("runinventory"))
          {
            // The inventory request is only stored as an Action here; SUCCESS is written once
            // store returns, and the session stays open.
            TFACLogger.logger.debug(
                "Inside runinventory in NonRootMessageHandler : " + args);
            Action a = new Action(command, hostName, "tfactl", args);
            a.store();
            writer.println("SUCCESS");
            dispatched = true;
          }
          else if (command.equals("runodscan"))
          {
            // An on-demand scan is refused when it is disabled or while a real-time scan runs;
            // both refusals end with FAILED but keep the session open.
            if (!Global.isOdScanOn())
            {
              writer.println("On Demand Scan is disabled");
              writer.println("FAILED");
              dispatched = true;
            }
            else if (Global.isRtScanRunning())
            {
              writer.println("Real Time scan is running");
              writer.println("FAILED");
              dispatched = true;
            }
            else
            {
              Action a = new Action(command, hostName, "tfactl", args);
              a.store();
              writer.println("SUCCESS");
              dispatched = true;
            }
          }
          else if (command.equals("orachkmsg"))
          {
            // The user is injected into the orachk arguments: "x_RUN_AS_ROOT_y" becomes
            // "x_USER_alice_RUN_AS_ROOT_y", "a_NODE_b" becomes "a_USER_alice_NODE_b", and anything
            // else gets "_USER_alice" appended.
            TFACLogger.logger
                .info("Received Non Root Orachk Message : " + args);
            String orachkArgs = args;
            if (orachkArgs.indexOf("_RUN_AS_ROOT_") != -1)
            {
              orachkArgs = orachkArgs.replace("_RUN_AS_ROOT_",
                  "_USER_" + reqUser + "_RUN_AS_ROOT_");
            }
            else if (orachkArgs.indexOf("_NODE") != -1)
            {
              orachkArgs = orachkArgs.replace("_NODE_",
                  "_USER_" + reqUser + "_NODE_");
            }
            else
            {
              orachkArgs = orachkArgs + "_USER_" + reqUser;
            }
            TFACLogger.logger.info("Non Root Orachk Args : " + orachkArgs);
            // OrachkMessageHandler writes to the same client stream; this branch then adds DONE
            // and ends the session.
            OrachkMessageHandler handler = new OrachkMessageHandler(hostName,
                orachkArgs, writer);
            handler.setNonRootUser(reqUser);
            handler.process();
            writer.println("DONE");
            break;
          }
          else if (command.equals("getcollectionlogid"))
          {
            String logid = Utilities.getCollectionLogId();
            writer.println("LOG_ID=" + logid);
            writer.println("DONE");
            break;
          }
          else if (command.equals("copytagfile"))
          {
            // Arguments are "tag:remoteHost", split with TFAARGSEP so a colon followed by a
            // backslash stays inside the tag. The remote host must appear in the host list read
            // when the connection opened.
            String tokens1[] = args.split(TFAARGSEP);
            String copytag = tokens1[0].trim();
            String remoteHost = tokens1[1].trim();
            TFACLogger.logger.debug("Action copytagfile tag: " + copytag
                + " remoteHost: " + remoteHost);

            if (!hosts.contains(remoteHost))
            {
              writer.println("Remote Host '" + remoteHost
                  + "' is not part of TFA Node List.");
              writer.println("FAILED");
              break;
            }
            else
            {
              // The tag is resolved here only to reject unknown or refused tags;
              // initiateZipTransferUsingTag resolves it again from the possibly rewritten tag.
              String command1 = getCommandFromTag(copytag);
              TFACLogger.logger.debug(
                  "ActionName copytagfile command after get: " + command1);
              if (command1 != null)
              {
                TFACLogger.logger.debug(
                    "ActionName copytagfile tag is >>" + copytag + "<<");
                // For SRDC tags the user is inserted before the tag marker: "srdcfile-TAG-abc"
                // becomes "srdcfile-USER-alice-TAG-abc". getCommandFromTag splits on "-TAG-", so
                // both forms resolve to the same file under the session user's directory.
                String dummyTag = "-USER-" + reqUser + "-TAG-";
                String newTag = copytag;
                if (copytag.startsWith("srdcfile-"))
                {
                  TFACLogger.logger.debug(
                      "ActionName copytagfile Replacing -TAG- with -USER-"
                          + reqUser + "-TAG-");
                  newTag = copytag.replace("-TAG-", dummyTag);
                  TFACLogger.logger
                      .debug("ActionName copytagfile new tag is >>" + newTag
                          + "<<");
                }
                initiateZipTransferUsingTag(remoteHost, newTag, writer);
              }
              else
              {
                writer.println("ERROR: Invalid Copy Tag : " + copytag);
              }
              writer.println("DONE");
              dispatched = true;
            }
          }
          else if (command.equals("executecommandprint"))
          {
            // Arguments are "remoteHost:tag[:args]"; only the three tfactl tags below are
            // accepted, and any argument text is cut at its first ";".
            String tokens1[] = args.split(":");
            String remoteHost = tokens1[0].trim();
            String command1 = tokens1[1].trim();
            String arguments = "";
            if (!hosts.contains(remoteHost))
            {
              writer.println("Remote Host '" + remoteHost
                  + "' is not part of TFA Node List.");
              writer.println("FAILED");
              break;
            }
            else
            {
              if (command1.equals("tfactloratop")
                  || command1.equals("tfactlruntool")
                  || command1.equals("tfactlips"))
              {
                if (tokens1.length > 2)
                {
                  String tempArg = tokens1[2].trim();
                  arguments = tempArg.split(";")[0];
                }
                // The tag is checked against the remote host's command table, but the request sent
                // carries the tag itself, not the resolved command.
                String command2 = getCommandFromTag(remoteHost, command1);
                if (command2 != null)
                  sendCommandToRemoteHostPrint(remoteHost, command1, writer,
                      arguments, reqUser);
                else
                  writer.println("ERROR: Invalid Tag : " + command1);
                writer.println("DONE");
                dispatched = true;
              }
              else
              {
                TFACLogger.logger
                    .info("Arguments are not valid for executecommandprint : "
                        + args);
                writer.print(
                    "Arguments are not valid for executecommandprint : " + args);
                writer.println("DONE");
                break;
              }
            }
          }
          else if (command.equals("parseevents"))
          {
            // Runs "tfactl parseevents" as a child process and reads its output to the end into
            // the debug log; failures are logged and the reply is still DONE.
            String cmdToExecute = tfaCtl + " parseevents ";
            TFACLogger.logger
                .debug("Trying to execute command : " + cmdToExecute);
            BufferedReader inputStream = null;
            try
            {
              Process parseEventsProcess = Runtime.getRuntime()
                  .exec(cmdToExecute);
              inputStream = new BufferedReader(new InputStreamReader(
                  parseEventsProcess.getInputStream()));
              String outputLine = null;
              while ((outputLine = inputStream.readLine()) != null)
              {
                TFACLogger.logger.debug("Parser Output : " + outputLine);
              }
              TFACLogger.logger
                  .debug("Successfully updated events in TFA ");
            }
            catch (Exception e)
            {
              TFACLogger.logger.error(
                  "NonRootMessageHandler : Exception in parseevents");
            }
            finally
            {
              if (null != inputStream)
              {
                inputStream.close();
              }
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("searchusingtnt"))
          {
            // The local search runs first; other nodes are asked only when it returned true,
            // meaning the first inventory exists, and this host is the originator.
            if (searchUsingTnt(writer, args) && hostName.equals(myHostName))
            {
              doSearchInAllNodes(writer, args);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("startdiagcollection"))
          {
            // Arguments must contain " -logid " and end with ":<collectionId>". Each option is
            // then checked, the user is injected, the repository is checked, and only then is an
            // Action stored. Any failed check writes FAILED; the branch still ends with DONE
            // unless it breaks.
            boolean diagflagdenied = false;
            String repoFullMessage = null;
            List<Map<String, String>> metadata = null;
            boolean isSrdc = false;
            if (args == null)
            {
              TFACLogger.logger
                  .info("No Arguments passed for diagcollection ");
              writer.println("No Arguments passed for diagcollection");
              writer.println("FAILED");
              break;
            }
            else if (!args.contains(" -logid "))
            {
              TFACLogger.logger
                  .info("logid was not passed for diagcollection ");
              writer.println("logid was not passed for diagcollection");
              writer.println("FAILED");
              break;
            }
            else
            {
              // The collection id is the text after the last colon and may hold only letters,
              // digits and hyphens. It cannot be null here, since substring always returns a
              // string.
              String collid = args.substring(args.lastIndexOf(":") + 1)
                  .trim();
              if (collid != null)
              {
                String cid = "^[A-Za-z0-9\\-]+$";
                if (!Pattern.matches(cid, collid))
                {
                  TFACLogger.logger.info(
                      "Attempt to pass invalid CollectionID to diagcollect as : "
                          + collid);
                  writer.println(
                      "Illegal parameter passed to diagcollection : collectionID");
                  writer.println("FAILED");
                  break;
                }
                else
                {
                  // Splitting the part before the last colon on "-" turns each option into a "name
                  // value" chunk: " -tag t1 -logid 123 -z a.zip" gives " ", "tag t1 ", "logid 123
                  // ", "z a.zip". A chunk starting with "user " is refused outright.
                  String cmdArgs[] = args
                      .substring(0, args.lastIndexOf(":")).split("-");
                  for (int m = 0; m < cmdArgs.length; m++)
                  {
                    TFACLogger.logger
                        .debug("Argument_" + m + " " + cmdArgs[m]);
                    if (diagflagdenied == false
                        && cmdArgs[m].startsWith("user "))
                    {
                      String arg = cmdArgs[m].replaceFirst("user ", "").trim();
                      TFACLogger.logger
                          .info("Attempt to pass -user to diagcollect as : "
                              + arg);
                      writer.println(
                          "Illegal parameter passed to diagcollection -user");
                      writer.println("FAILED");
                      diagflagdenied = true;
                    }

                    if (diagflagdenied == false
                        && cmdArgs[m].startsWith("tag "))
                    {
                      String args1 = cmdArgs[m].replaceFirst("tag ", "")
                          .trim();
                      String pattern = "^[A-Za-z0-9_\\-]+$";
                      // Tag values may hold letters, digits, "_" and "-". A tag starting with
                      // "auto_srdc" marks the request as SRDC, so its metadata comes from the
                      // global auto-SRDC list.
                      if (!Pattern.matches(pattern, args1))
                      {
                        TFACLogger.logger.info(
                            "Attempt to pass invalid -tag to diagcollect as : "
                                + args1);
                        writer.println(
                            "Illegal parameter passed to diagcollection -tag");
                        writer.println("FAILED");
                        diagflagdenied = true;
                      }
                      else if (args1.startsWith("auto_srdc"))
                      {
                        isSrdc = true;
                      }
                    }

                    if (diagflagdenied == false
                        && cmdArgs[m].startsWith("logid "))
                    {

                      String logid = cmdArgs[m]
                          .replaceFirst("logid ", "").trim();
                      // The logid must be all digits, and the collection id must equal the logid
                      // followed by this host's name, or by the masked form of the message's host
                      // when masking is on: logid "123" on host "node1" requires collection id
                      // "123node1".
                      String pattern = "^[0-9]+$";
                      if (!Pattern.matches(pattern, logid))
                      {
                        TFACLogger.logger.info(
                            "Attempt to pass invalid -logid to diagcollect as : "
                                + logid);
                        writer.println(
                            "Illegal parameter passed to diagcollection -logid");
                        writer.println("FAILED");
                        diagflagdenied = true;
                      }

                      if (diagflagdenied == false)
                      {
                        String hosttest = myHostName;
                        if (Global.maskingOn)
                        {
                          hosttest = StringUtil.getReplacementFor(hostName);
                        }

                        String testlgid = logid + hosttest;

                        if (!testlgid.equals(collid))
                        {
                          TFACLogger.logger.info(
                              "Attempt to pass invalid CollectionID to diagcollect as : "
                                  + collid);
                          writer.println(
                              "Illegal parameter passed to diagcollection :CollectionID");
                          writer.println("FAILED");
                          diagflagdenied = true;
                        }
                      }

                    }

                    if (diagflagdenied == false
                        && cmdArgs[m].startsWith("z "))
                    {
                      String argv1 = cmdArgs[m].replaceFirst("z ", "")
                          .trim();
                      // The -z value may hold letters, digits, "_", ".", "-" and "+".
                      String pattern = "^[A-Za-z0-9_\\.\\-+]+$";
                      if (!Pattern.matches(pattern, argv1))
                      {
                        TFACLogger.logger
                            .info("Attempt to pass invalid -z to diagcollect as : "
                                + argv1);
                        writer.println(
                            "Illegal parameter passed to diagcollection -z");
                        writer.println("FAILED");
                        diagflagdenied = true;
                      }
                    }
                  }
                }
              }
              else
              {
                TFACLogger.logger.info(
                    "Attempt to pass null CollectionID to diagcollect");
                writer.println(
                    "Illegal parameter passed to diagcollection : collectionID");
                writer.println("FAILED");
                break;
              }

            }
            // The user is placed just before the tag option: " -tag t1" becomes " -user alice -tag
            // t1". Arguments without " -tag " are left as they are.
            if (diagflagdenied == false)
            {

              args = args.replace(" -tag ", " -user " + reqUser + " -tag ");
              TFACLogger.logger.debug(
                  "Adding : -user " + reqUser + " to actionArgs in diagcollect");
              TFACLogger.logger
                  .debug("New actionArgs in diagcollect:" + args);
            }

            // The repository check is skipped when the arguments contain "-uid"; a non-null result
            // names the nodes whose repository is full and blocks the action.
            if (diagflagdenied == false && !args.contains("-uid"))
            {
              repoFullMessage = RepositoryManager
                  .checkRepositoryIsOpenInNodes(args);
              if (repoFullMessage != null)
              {
                TFACLogger.logger.error(
                    "Repository is full and closed. So cannot execute action.");
                writer.println(
                    "Repository is full and closed in node!" + repoFullMessage);
                writer.println("FAILED");
              }
            }

            if (diagflagdenied == false && repoFullMessage == null)
            {
              Action a = new Action(command, hostName, "tfactl", args);

              // SRDC requests copy the global auto-SRDC metadata; any other request, or an empty
              // copy, gets a single map with collectionType "manual".
              if (isSrdc)
              {
                metadata = new ArrayList<Map<String, String>>((List)
                    Global.autoSrdcMetadata);
              }
              if (metadata == null || metadata.size() == 0)
              {
                metadata = new ArrayList<Map<String, String>>();
                Map<String, String> meta = new HashMap<String, String>();
                meta.put("collectionType", "manual");
                metadata.add(meta);
              }
              a.setMetadata(metadata);
              a.store();
              writer.println("SUCCESS");
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("searchInventory"))
          {
            // Arguments are "_TFAARGSEP_"-joined "key=value" pairs: "name=a_TFAARGSEP_type=b"
            // gives {name=a, type=b}. Empty pieces are skipped.
            String tmpArgs[] = args.trim().split("_TFAARGSEP_");
            HashMap argsMap = new HashMap();
            for (int m = 0; m < tmpArgs.length; m++)
            {
              if (!tmpArgs[m].equals(""))
              {
                String key_value[] = tmpArgs[m].split("=");
                argsMap.put(key_value[0], key_value[1]);
              }
            }
            FileEntity.getFilesFromStore(writer, argsMap);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("deregisterNode"))
          {

            // A "-c" piece among the "_TFAARGSEP_" pieces makes the deregistration cluster-wide;
            // this node is deregistered first, and only the originator relays the same arguments
            // to the others.
            boolean clusterDeregister = false;
            String arg = args;
            if (args != null && !args.equals(""))
            {
              arg = args.trim();
              TFACLogger.logger.info("deregisterNode: ARGS - " + arg);
              String tokens1[] = arg.split("_TFAARGSEP_");
              for (int m = 0; m < tokens1.length; m++)
              {
                if (tokens1[m].equals("-c"))
                {
                  clusterDeregister = true;

                }
              }
            }

            Utilities.deregisterNode(writer, arg);

            if (clusterDeregister == true)
            {
              if (hostName.equals(myHostName))
              {
                RemoteUtil.performActionsInRemoteNodes(arg, writer,
                    "deregisterNode", "DONE", "FAIL", true);
              }
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("indexSearch"))
          {
            // The first "_TFAARGSEP_" piece is the node scope and the rest are search arguments:
            // "-all_TFAARGSEP_q" gives {"-tfahome", home, "-indexloc", index dir, "q"}. The array
            // holds four fixed entries plus pieces 1 onward, hence its length of pieces plus
            // three.
            String arg = args.trim();
            String tmpArgs[] = arg.split("_TFAARGSEP_");
            String cmdArgs[] = new String[tmpArgs.length + 3];
            boolean searchLocalOnly = false;
            // Scope "-local", or this host's name compared ignoring case, limits the search to
            // this node.
            if (tmpArgs[0].equals("-local")
                || tmpArgs[0].equalsIgnoreCase(myHostName))
              searchLocalOnly = true;
            cmdArgs[0] = "-tfahome";
            cmdArgs[1] = TFAHOME;
            cmdArgs[2] = "-indexloc";
            cmdArgs[3] = Properties.outputDir + File.separator + "index";
            for (int i = 1; i < tmpArgs.length; i++)
            {
              cmdArgs[3 + i] = tmpArgs[i];
            }
            TFACLogger.logger
                .debug("Inside Non Root MessageHandler : indexSearch : ARGS: "
                    + arg);
            String rslt = TFAIndexSearcher.indexSearch(cmdArgs);
            if (!searchLocalOnly)
            {
              if (hostName.equals(myHostName))
              {
                // A comma-list scope asks each named node except "local" one at a time; "-all", an
                // empty scope or a single piece asks every other TFA host. These are this class's
                // own relay helpers, which do not use their status arguments.
                String[] indices = null;
                if (tmpArgs.length > 1 && tmpArgs[0] != null
                    && !tmpArgs[0].equals("") && !tmpArgs[0].equals("-all"))
                {
                  indices = tmpArgs[0].split(",");
                  for (String index : indices)
                    TFACLogger.logger
                        .debug("indexSearch : " + index);
                }
                if (indices != null)
                {
                  for (String index : indices)
                  {
                    if (!index.equals("local"))
                    {
                      performActionsInNode(arg, writer,
                          "indexSearch", "DONE", "FAIL", true, index);
                    }
                  }
                }
                else
                {
                  performActionsInRemoteNodes(arg, writer,
                      "indexSearch", "DONE", "FAIL", true);
                }
              }
            }
            TFACLogger.logger
                .debug("Inside Non Root MessageHandler : indexSearch : RESULT: "
                    + rslt);
            // The local result goes out last, after any remote output, as
            // "<host>_TFAOPSEP_<result>".
            writer.println(myHostName + "_TFAOPSEP_" + rslt);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("indexElement"))
          {
            // Each "_TFAARGSEP_" piece lands at position 4 plus its index, after the four fixed
            // entries; a "-c" piece is replaced by "-l" and marks the request cluster-wide, and
            // other pieces are unmasked first: "x_TFAARGSEP_-c" gives {..., "x", "-l"}.
            boolean clusterWide = false;
            String arg = args.trim();
            TFACLogger.logger.debug("indexElement: ARGS - " + arg);
            String tmpArgs[] = arg.split("_TFAARGSEP_");
            String cmdArgs[] = new String[tmpArgs.length + 4];
            cmdArgs[0] = "-tfahome";
            cmdArgs[1] = TFAHOME;
            cmdArgs[2] = "-indexloc";
            cmdArgs[3] = Properties.outputDir + File.separator + "index";
            TFACLogger.logger
                .debug("indexElement: TFAHOME - " + cmdArgs[1]);
            TFACLogger.logger
                .debug("indexElement: INDEXLOC - " + cmdArgs[3]);
            for (int i = 0; i < tmpArgs.length; i++)
            {
              if (tmpArgs[i].equals("-c"))
              {
                clusterWide = true;
                cmdArgs[4 + i] = "-l";
                continue;
              }
              cmdArgs[4 + i] = Utilities.unMaskSplChars(tmpArgs[i]);
            }
            TFAIndexer.indexElement(cmdArgs);
            // The original arguments, still holding "-c", are relayed; receiving nodes see a
            // foreign host field and index locally only.
            if (clusterWide == true)
            {
              if (hostName.equals(myHostName))
              {
                performActionsInRemoteNodes(arg, writer,
                    "indexElement", "DONE", "FAIL", true);
              }
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("indexMetadata"))
          {
            String arg = args.trim();
            String tmpArgs[] = arg.split("_TFAARGSEP_");
            // "showdatatypes" lists the data types; "showfields" needs a second piece naming the
            // data type. Any other first piece gets only DONE.
            if (tmpArgs[0].contains("showdatatypes"))
            {
              TFACLogger.logger
                  .debug("Inside Non-Root MessageHandler : indexQuery : ARGS: "
                      + arg);
              String rslt = TFAIndexManager.getDataTypes(TFAHOME);
              TFACLogger.logger
                  .debug("Inside Non-Root MessageHandler : indexQuery : RESULT: "
                      + rslt);
              writer.println(rslt);
            }
            else if (tmpArgs[0].contains("showfields"))
            {
              TFACLogger.logger
                  .debug("Inside Non-Root MessageHandler : indexQuery : ARGS: "
                      + arg);
              String indexloc = Properties.outputDir + File.separator + "index";
              TFAIndexSearcher indexSearcher = new TFAIndexSearcher(TFAHOME,
                  indexloc);
              String rslt = indexSearcher.getFieldsForDatatype(tmpArgs[1]);
              TFACLogger.logger
                  .debug("Inside Non-Root MessageHandler : indexQuery : RESULT: "
                      + rslt);
              writer.println(rslt);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("modifydirectorypermission"))
          {
            // Arguments are "dir:permission[:group[:recursive[:nodes]]]", split with TFAARGSEP: an
            // empty group becomes null and "1" turns on recursion, e.g. "/u01/logs:755::1:all".
            String arg = args.trim();
            String tmpArgs[] = arg.split(TFAARGSEP);
            String dirPath = tmpArgs[0].trim();
            String permission = tmpArgs[1].trim();
            String group = null;
            boolean isRecursive = false;
            String nodelist = "";
            String status = "";
            if (tmpArgs.length > 2)
            {
              group = tmpArgs[2].trim();
              if (group.equals(""))
              {
                group = null;
              }
            }
            if (tmpArgs.length > 3 && tmpArgs[3].trim().equals("1"))
            {
              isRecursive = true;
            }
            if (tmpArgs.length > 4)
            {
              nodelist = tmpArgs[4].trim();
            }
            String modifyUser = reqUser;
            // The path is made canonical before the owner check, so a symbolic link is judged by
            // the owner of its target; a null owner passes the check.
            dirPath = new File(dirPath).getCanonicalPath();
            String dirOwner = FileHelper.getFileOwner(dirPath);
            TFACLogger.logger
                .debug("Modify Directory User : " + modifyUser);
            TFACLogger.logger.debug("Directory Owner : " + dirOwner);
            if (dirOwner != null && !dirOwner.equals(modifyUser))
            {
              writer.print("User " + modifyUser
                  + " does not have permission to modify the directory "
                  + dirPath);
              writer.println("FAILED");
              return;
            }
            else
            {
              TFACLogger.logger.debug("Inside NonRootMessageHandler :"
                  + dirPath + " " + permission + " " + group + " "
                  + isRecursive + "nodelist: " + nodelist);
              // The change is made locally when the node list is empty, "local", "all", or
              // contains this host's name as a substring; the originator also relays the full
              // arguments to the listed nodes.
              if ("".equals(nodelist) || "local".equals(nodelist)
                  || "all".equals(nodelist)
                  || nodelist.contains(myHostName))
              {
                status = TFADirectoryManager.modifyDirectoryPermission(
                    dirPath, permission, group, isRecursive);
              }
              if (hostName.equals(myHostName) && !"".equals(nodelist))
              {
                modifyDirectoryInNodes(arg, writer, nodelist);
              }
              writer.println(status);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("adddirectory"))
          {
            // Arguments are the directory followed by option pieces split with TFAARGSEP. The
            // directory must exist, must be owned by the requester or have no known owner, and
            // must not be one of the system paths tested below.
            String arg = args.trim();
            TFACLogger.logger
                .debug("actionArgs for add directory : " + arg);
            String tmpArgs[] = arg.split(TFAARGSEP);
            String dirPath = tmpArgs[0];
            String givenPath = dirPath;

            File file1 = new File(dirPath);

            if (!file1.exists() || !file1.isDirectory())
            {
              writer.println(
                  "FAILED. Directory " + dirPath + " does not exist.");
              return;
            }
            else
            {
              dirPath = file1.getCanonicalPath();
              String dirOwner = FileHelper.getFileOwner(dirPath);
              TFACLogger.logger.debug("Add Directory User : " + reqUser);
              TFACLogger.logger.debug("Directory Owner : " + dirOwner);
              if (dirOwner != null && !dirOwner.equals(reqUser))
              {
                writer.print("User " + reqUser
                    + " does not have permission to add the directory "
                    + dirPath);
                writer.println("FAILED");
                return;
              }
              else if (dirPath.equals(File.separator)
                  || dirPath.startsWith(File.separator + "usr")
                  || dirPath.startsWith(File.separator + "bin")
                  || dirPath.startsWith(File.separator + "boot")
                  || (dirPath.startsWith(File.separator + "var")
                      && !(dirPath
                          .startsWith(File.separator + "var" + File.separator
                              + "log")
                          || dirPath.startsWith(File.separator + "var"
                              + File.separator + "opt")
                          || dirPath.startsWith(File.separator + "var"
                              + File.separator + "adm")
                          || dirPath.startsWith(new StringBuilder()
                              .append(File.separator).append("var")
                              .append(File.separator).append("opt")
                              .append(File.separator).append("oracle")
                              .toString())))
                  || (dirPath.startsWith(File.separator + "etc")
                      && !dirPath.startsWith(new StringBuilder()
                          .append(File.separator).append("etc")
                          .append(File.separator).append("oracle").toString()))
                  || dirPath.equals(File.separator + "opt")
                  || dirPath.startsWith(File.separator + "dev")
                  || dirPath.startsWith(File.separator + "lib")
                  || dirPath.startsWith(File.separator + "lib64")
                  || dirPath.startsWith(File.separator + "media")
                  || dirPath.startsWith(File.separator + "misc")
                  || dirPath.startsWith(File.separator + "root")
                  || dirPath.startsWith(File.separator + "proc")
                  || dirPath.startsWith(File.separator + "sbin")
                  || dirPath.startsWith(File.separator + "selinux")
                  || dirPath.startsWith(File.separator + "srv")
                  || dirPath.startsWith(File.separator + "tmp"))
              {
                // Refused paths: the root itself, the /usr, /bin, /boot, /dev, /lib, /lib64,
                // /media, /misc, /root, /proc, /sbin, /selinux, /srv and /tmp trees, exactly /opt,
                // /var except under /var/log, /var/opt and /var/adm, and /etc except one listed
                // subtree. The tests use startsWith, so "/usrdata" is refused too.
                writer.println("No directories were added to TFA");
                return;
              }
              else if (Pattern.matches("^[/|\\\\]net[/|\\\\]*$", dirPath)
                  || Pattern.matches("^[/|\\\\]net[/|\\\\]([^//\\\\]+)[/|\\\\]*$",
                      dirPath))
              {
                // The /net patterns match "/net" itself and names one level below it, such as
                // "/net/host1/", with either separator; deeper paths like "/net/host1/logs" pass.
                writer.println("No directories were added to TFA");
                TFACLogger.logger.info("Can not process dir " + givenPath);
                return;
              }
              String compName = givenPath;
              String dbName = "";
              String instName = "";
              String compArg = "";
              String osUser = reqUser;
              boolean isPrivate = true;
              String collectionPolicy = "exclusions";
              boolean collectAllFiles = false;
              String nodes = "";
              String status = "";
              // Options: "-private" (already the default), "-noexclusions", "-collectall", "-node
              // <list>", "-i <instance>", "-d <database>" and "-r <components>". The equality
              // tests come first, so "-noexclusions" is not taken as "-node"; the prefix tests
              // then match in the order shown.
              for (int i = 1; i < tmpArgs.length; i++)
              {
                if (tmpArgs[i].trim().equals("-private"))
                {
                  isPrivate = true;
                }
                else if (tmpArgs[i].trim().equals("-noexclusions"))
                {
                  collectionPolicy = "noexclusions";
                }
                else if (tmpArgs[i].trim().equals("-collectall"))
                {
                  collectAllFiles = true;
                  collectionPolicy = "collectall";
                }
                else if (tmpArgs[i].trim().startsWith("-node"))
                {
                  // "-node n1,n2" gives "n1,n2"; only the second space-separated word is kept.
                  nodes = tmpArgs[i].trim().split(" ")[1];
                  TFACLogger.logger.debug("nodelist: " + nodes);
                }
                else if (tmpArgs[i].trim().startsWith("-i"))
                {
                  instName = tmpArgs[i].trim().replaceFirst("-i ", "")
                      .trim();
                }
                else if (tmpArgs[i].trim().startsWith("-d"))
                {
                  dbName = tmpArgs[i].trim().replaceFirst("-d ", "").trim();
                }
                else if (tmpArgs[i].trim().startsWith("-r"))
                {
                  compArg = tmpArgs[i].trim().replaceFirst("-r ", "")
                      .trim();
                  TFACLogger.logger.debug("component:" + compArg);
                }
              }
              List compList = new ArrayList();
              List subcomplist = new ArrayList();
              // Components are comma separated; a "comp%sub" entry goes whole into subcomplist and
              // its part before "%" into compList: "crs%alert,asm" gives compList [crs, asm] and
              // subcomplist [crs%alert].
              if (!compArg.equals(""))
              {
                String tmpComp[] = compArg.split(",");
                if (tmpComp != null && tmpComp.length > 0)
                {
                  for (String comp : tmpComp)
                  {
                    if (!comp.equals(""))
                    {
                      if (comp.contains("%"))
                      {
                        TFACLogger.logger.info("contains % " + comp);
                        subcomplist.add(comp);
                        String tmpsubComp[] = comp.split("%");
                        if (tmpsubComp != null && tmpsubComp.length > 0)
                          compList.add(tmpsubComp[0]);
                      }
                      else
                      {
                        compList.add(comp.trim());
                      }
                    }
                  }
                }
              }
              // Same local rule as for permissions. Receiving nodes get the full argument string,
              // including the -node option, so each of them repeats this test against its own
              // name.
              if ("".equals(nodes) || "local".equals(nodes)
                  || "all".equals(nodes)
                  || nodes.contains(myHostName))
              {
                TFACLogger.logger.debug(
                    "In NonRootMessageHandler : isPrivate:" + isPrivate
                        + " owner:" + osUser + " collectionPolicy:"
                        + collectionPolicy
                        + " collectAll: " + collectAllFiles);
                TFACLogger.logger.debug(
                    "In NonRootMessageHandler : components:" + compList
                        + " subcomps:" + subcomplist + " database:" + dbName
                        + " instance:" + instName);
                status = TFADirectoryManager.addDirectory(compName, dbName,
                    instName, compList, subcomplist, "", writer,
                    isPrivate, osUser, collectionPolicy, collectAllFiles);
              }
              // Relaying happens only on the originator; the status line is written after any
              // remote output.
              if (hostName.equals(myHostName) && !"".equals(nodes))
              {
                addDirectoryInNodes(arg, writer, nodes);
              }
              writer.println(status);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("checkdbexistence"))
          {
            TFACLogger.logger
                .debug("ActionArgs in checkdbexistence: " + args);
            // Arguments are "database[:node,node]"; checkDbExistence looks locally first and then
            // asks other nodes.
            if (checkDbExistence(args, hostName))
            {
              writer.println("DB EXISTS");
            }
            else
            {
              writer.println("DB DOES NOT EXIST");
            }
            writer.println("DONE");
            dispatched = true;
          }

          else if (command.equals("checkrepositoryisopen"))
          {
            if (RepositoryManager.getInstance().isRepositoryOpen())
            {
              writer.println("Repository is open");
            }
            else
            {
              writer.println("Repository is full and closed");
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("checktagexists"))
          {
            // Arguments are "tag:nodes" with the node list space separated. On the originator only
            // the listed nodes are asked; elsewhere the node reports if a directory with the tag's
            // name exists in its repository.
            String key = args.split(":")[0];
            if (myHostName.equals(hostName))
            {
              String nodeList = args.split(":")[1];
              if (nodeList != null)
              {
                checkTagExistsInNodes(writer, nodeList, key);
              }
            }
            else
            {
              File folder = new File(
                  RepositoryManager.getInstance().getDirectory()
                      + File.separator + key);
              if (folder.exists())
              {
                TFACLogger.logger.debug(
                    "Tag " + key + " already exists in host " + myHostName);
                writer.println("Tag already exists in host " + myHostName);
              }
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("checkdirectory"))
          {
            // Both directory-check notifications are passed on and answered with SUCCESS, and the
            // session stays open.
            TFADirectoryManager.checkDirectory(hostName, args);
            writer.println("SUCCESS");
            dispatched = true;
          }
          else if (command.equals("donecheckingdirectory"))
          {
            TFADirectoryManager.doneChecking(hostName, args);
            writer.println("SUCCESS");
            dispatched = true;
          }
          else if (command.equals("removedirectory"))
          {
            // Arguments are "dir[:nodes]"; the canonical path must be owned by the requester. An
            // empty or "local" node list removes locally; otherwise only the originator acts,
            // through removeDirectoryInNodes, and a non-originator with a node list writes an
            // empty line.
            String arg = args.trim();
            String rmPath = "";
            String nodes = "";
            TFACLogger.logger.debug("In remove directory: " + arg);
            String tmpArgs[] = arg.split(TFAARGSEP);
            String dirPath = tmpArgs[0];
            TFACLogger.logger.debug(
                "In remove directory dirPath: " + dirPath);
            if (tmpArgs.length > 1)
              nodes = tmpArgs[1];
            dirPath = new File(dirPath).getCanonicalPath();
            String dirOwner = FileHelper.getFileOwner(dirPath);
            TFACLogger.logger
                .debug("Remove Directory User : " + reqUser);
            TFACLogger.logger.debug("Directory Owner : " + dirOwner);
            if (dirOwner != null && !dirOwner.equals(reqUser))
            {
              writer.print("User " + reqUser
                  + " does not have permission to remove the directory "
                  + dirPath);
              writer.println("FAILED");
              return;
            }
            else
            {
              TFACLogger.logger
                  .debug("In remove directory nodelist: " + nodes);
              if ("".equals(nodes) || "local".equals(nodes))
              {
                rmPath = TFADirectoryManager.removeDirectory(dirPath,
                    writer, false);
              }
              else if (hostName.equals(myHostName))
              {
                rmPath = removeDirectoryInNodes(writer, dirPath, nodes);
              }
              writer.println(rmPath);
            }

            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("removesubdirectories"))
          {
            // Same ownership test as removedirectory, but the manager receives the path as given
            // rather than the canonical one, and the returned status is only logged.
            String arg = args.trim();
            String rmsubPath = "";
            String nodes = "";
            TFACLogger.logger.debug("In remove subdirectory: " + arg);
            String tmpArgs[] = arg.split(TFAARGSEP);
            String dirPath = tmpArgs[0];
            TFACLogger.logger.debug(
                "In remove subdirectory dirPath: " + dirPath);
            if (tmpArgs.length > 1)
              nodes = tmpArgs[1];
            dirPath = new File(dirPath).getCanonicalPath();
            String dirOwner = FileHelper.getFileOwner(dirPath);
            TFACLogger.logger
                .debug("Remove Directory User : " + reqUser);
            TFACLogger.logger.debug("Directory Owner : " + dirOwner);
            if (dirOwner != null && !dirOwner.equals(reqUser))
            {
              writer.print("User " + reqUser
                  + " does not have permission to remove the directory "
                  + dirPath);
              writer.println("FAILED");
              return;
            }
            else
            {
              TFACLogger.logger
                  .debug("In remove subdirectory nodelist: " + nodes);
              if ("".equals(nodes) || "local".equals(nodes))
              {
                rmsubPath = TFADirectoryManager.removeSubDirectories(tmpArgs[0],
                    writer);
              }
              else if (hostName.equals(myHostName))
              {
                rmsubPath = removeSubDirectoryInNodes(writer, tmpArgs[0], nodes);
              }

            }
            writer.println("DONE");
            TFACLogger.logger
                .debug("In remove subdirectory status: " + rmsubPath);
            dispatched = true;
          }
          else if (command.equals("printbuildversion"))
          {
            writer.println(Properties.getTFABuildID());
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printprotocols"))
          {
            TFACLogger.logger.debug("Print Protocols Requested");
            // Lines look like "Available : <protocols>!<host>", one for the available and one for
            // the restricted protocols.
            writer.println(
                "Available : " + Global.availableProtocols + "!" + myHostName);
            writer.println(
                "Restricted : " + Global.restrictedProtocols + "!"
                    + myHostName);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("manageips"))
          {
            // The first space-separated word is the collection pattern and the rest, with that
            // word and a following space removed, is stored with the current time: "abc -x 1"
            // stores pattern "abc" and arguments "-x 1".
            String pattern = args.split(" ")[0];
            if (TFAIpsManager.addTFAIps(pattern, Calendar.getInstance().getTime(),
                                   args.replace(pattern + " ", "")))
              writer.println("SUCCESS");
            else
              writer.println("FAILED");
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("removeips"))
          {
            String collectionId = args;

            if (TFAIpsManager.removeTFAIps(collectionId))
              writer.println("SUCCESS");
            else
              writer.println("FAILED");
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("resumeips"))
          {
            String collectionId = args;

            String arg = TFAIpsManager.resumeTFAIps(collectionId);

            if(arg != null)
            {
              writer.println(arg);
              writer.println("SUCCESS");
            }
            else
              writer.println("FAILED");
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("getsuspendedips"))
          {
            // One line per suspended collection: "<collectionId> <timestamp> <args>".
            List<TFAIps> allTFAips = TFAIpsManager.getAllTFAIps();
            for(TFAIps tfaIps : allTFAips)
            {
              writer.println(tfaIps.getCollectionId()+" "+tfaIps.getTimestamp()+" "+tfaIps.getCmdArgs());
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("testmail"))
          {
            // The recipient is the text before the first colon; the reply names it once
            // Notification.start has been called.
            Notification notification = new Notification();
            tokens = args.split(":");
            notification.setTo(tokens[0].trim());
            notification.setFrom("tfa");
            notification.setSubject("Test Mail From TFA");
            notification.setMessage("This is test Message from TFA");
            notification.start();
            writer.println("Successfully sent mail to " + tokens[0].trim());
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("checktfaaccess"))
          {
            // checktfaaccess and checkaccessonremote reply with SUCCESS or FAILED and no DONE
            // line, and the session stays open.
            if (TFAAccessManager.checkUserAccess(args.split(":")[0].trim()))
            {
              writer.println("SUCCESS");
            }
            else
            {
              writer.println("FAILED");
            }
            dispatched = true;
          }
          else if (command.equals("checkaccessonremote"))
          {
            String tmpargs[] = args.split(":");
            // Arguments are "user:host"; the client stream is handed to the access check together
            // with them.
            if (TFAAccessManager.checkUserAccessOnRemote(
                tmpargs[0].trim(), tmpargs[1].trim(), writer))
            {
              writer.println("SUCCESS");
            }
            else
            {
              writer.println("FAILED");
            }
            dispatched = true;
          }
          else if (command.equals("checkuseraccess"))
          {
            // Nothing but DONE is written when access is not granted.
            if (TFAAccessManager.checkUserAccess(args.split(":")[0].trim()))
            {
              writer.println("ACCESS GRANTED");
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("listtfausers"))
          {
            TFACLogger.logger
                .debug("ListTFAUsers for User : " + reqUser);
            TFAAccessManager.listTFAUsers(writer, reqUser);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printExaDom0"))
          {
            TFACLogger.logger.debug("Inside printExaDom0 for : " + args);
            // The literal "NULL" is written when no host is registered.
            String hostname = ExaDom0RegistryManager.getRegisteredExaDom0Host();
            if (hostname == null)
            {
              writer.println("NULL");
            }
            else
            {
              writer.println(hostname);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("gethashkey"))
          {
            writer.println(
                GPNPProfileXMLReader.getInstance().getHashKey());
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("showactionmonitor"))
          {
            Action.printAll(writer, null);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("getLogDirectory"))
          {
            writer.println(Properties.logDir.trim() + "!");
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("getInventoryLocation"))
          {
            // For this host's own name the answer comes from local properties with a trailing "!";
            // any other name is asked of that node alone, which sees its own name and answers
            // locally.
            String nd = args.trim();
            if (myHostName.equals(nd))
            {
              writer.println(Properties.inventoryDir.trim() + "!");
            }
            else
            {
              // Go to other hosts
              dumpRemoteInventoryLocation(writer, nd);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printrepository"))
          {
            // With no arguments the local repository is printed; with arguments nothing local is
            // printed. The originator then asks every other node with a request carrying no
            // arguments, so each prints its whole repository.
            String nd = "";
            if (args == null)
            {
              RepositoryManager.getInstance().printRepository(writer);
            }
            else
            {
              nd = args.trim();
            }
            if (hostName.equals(new Host().getHostname().trim()))
            {
              dumpRepositoryInAllNodes(writer, nd);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printlocationofrepository"))
          {
            String location = RepositoryManager.getInstance().getDirectory();
            TFACLogger.logger
                .info("printlocationofrepository" + location);
            writer.println(location);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("getRepositoryLocation"))
          {
            String nd = args.trim();
            if (myHostName.equals(nd))
            {
              writer.println(
                  RepositoryManager.getInstance().getDirectory() + "!");
            }
            else
            {
              // Go to other hosts
              dumpRemoteRepositoryLocation(writer, nd);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("getReplacedHostName"))
          {
            // The argument is a host name; the reply is its masked replacement with a trailing
            // "!".
            String maskedName = StringUtil
                .getReplacementFor(args.trim());
            writer.println(maskedName + "!");
            writer.println("DONE");
            dispatched = true;

          }
          else if (command.equals("printmaxsizeofrepository"))
          {
            writer.println(
                RepositoryManager.getInstance().getMaxSizeMegabytes());
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printactions"))
          {
            // The arguments filter the local listing and are forwarded with the request, so other
            // nodes apply the same filter.
            Action.printAll(writer, args);
            if (hostName.equals(new Host().getHostname().trim()))
            {
              dumpActionsInAllNodes(writer, args);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printOngoingCollections"))
          {
            Action.getOngoingCollections(writer);
            if (hostName.equals(new Host().getHostname().trim()))
            {
              dumpOngoingCollectionsInAllNodes(writer);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printtfahome"))
          {
            String tfahome = TFAHOME;
            TFACLogger.logger.debug(
                "Inside print printtfahome " + tfahome);

            if (tfahome != null)
              writer.println(tfahome);
            else
              writer.println("");

            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("uploadstatus"))
          {
            // The reply is the literal "true" or "false"; without a collection id it is "false".
            TFACLogger.logger.debug("Upload Status Args : " + args);
            String collectionId = null;
            if (args != null && args.length() > 0)
            {
              collectionId = args;
            }
            boolean status = false;
            if (collectionId != null)
            {
              status = UploadCollection.getCollectionUploadStatus(
                  collectionId);
            }
            writer.println(status);

            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printuploads"))
          {
            TFACLogger.logger.debug("Upload Collection Args : " + args);
            String collectionId = null;
            if (args != null && args.length() > 0)
            {
              collectionId = args;
            }
            if (collectionId != null)
            {
              UploadCollection.printCollection(writer, collectionId);
            }
            else
            {
              UploadCollection.printCollections(writer);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printcollectionstatus"))
          {
            TFACLogger.logger
                .debug("Print Collection Status Args : " + args);
            String collectionId = null;
            if (args != null && args.length() > 0)
            {
              collectionId = args;
            }
            if (collectionId != null)
            {
              Action.getCollectionStatus(writer, collectionId);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printcollection"))
          {
            TFACLogger.logger.debug("Print Collection Args : " + args);
            String collectionId = null;
            if (args != null && args.length() > 0)
            {
              collectionId = args;
            }
            if (collectionId != null)
            {
              CollectionManager.printCollection(writer, collectionId);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printcollections"))
          {
            String collectionId = null;
            if (args != null && !args.equals(""))
            {
              TFACLogger.logger.debug(
                  "printcollections args: " + args);
              collectionId = args.trim();
            }
            // printCollections writes to the client itself and its return value is written as one
            // more line.
            writer.println(
                CollectionManager.printCollections(writer, collectionId, reqUser));
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("stopcollection"))
          {
            // local is true only on the originator; the reply is whatever stopCollection returns,
            // with no DONE added here.
            String timestamp = args.trim();
            boolean local = false;
            if (hostName.equals(myHostName))
              local = true;
            writer.println(CollectionManager.stopCollection(timestamp, writer,
                local));
            dispatched = true;
          }
          else if (command.equals("printhosts"))
          {
            TFACLogger.logger.debug("Print Hosts Requested");
            TFAHost.printAll(writer);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("getsubcompvalues"))
          {
            TFACLogger.logger.info("getsubcompvalues: " + args);
            String arg = args.trim();
            writer.print(ComponentEntityManager.getSubCompValues(arg));
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printevents"))
          {
            // The default window is 86400 seconds, one day. "-since 6h" gives 21600 and "-since
            // 2d" gives 172800; other suffixes keep the default. The value is read from the
            // following word, so the flag must not be the last word.
            long timeInSecs = 86400L;
            String arg = args == null ? "" : args.trim();
            String tmp[] = arg.split(" ");
            List cells = new ArrayList();
            for (int m = 0; m < tmp.length; m++)
            {
              String tmp1 = tmp[m].trim();
              if (tmp1.equalsIgnoreCase("-since"))
              {
                String timespec = tmp[m + 1];
                if (timespec.endsWith("h"))
                {
                  String timeStr = timespec.substring(0,
                      timespec.indexOf("h"));
                  if (timeStr != null)
                  {
                    int timeInHours = new Integer(timeStr);
                    timeInSecs = timeInHours * 60 * 60;
                    TFACLogger.logger.debug("timeInHours "
                        + timeInHours + " diffInSecs " + timeInSecs);
                  }
                }
                else if (timespec.endsWith("d"))
                {
                  String timeStr = timespec.substring(0,
                      timespec.indexOf("d"));
                  if (timeStr != null)
                  {
                    int timeInDays = new Integer(timeStr);
                    timeInSecs = timeInDays * 24 * 60 * 60;
                    TFACLogger.logger
                        .debug("timeInDays " + timeInDays
                            + " diffInSecs " + timeInSecs);
                  }
                }
              }
              // "-cell all" reads cell names from cellnames.txt, one per line; otherwise the
              // following word is a comma list. Cell names only add the XML event listings below.
              if (tmp1.equalsIgnoreCase("-cell"))
              {
                if (tmp[m + 1].equalsIgnoreCase("all"))
                {
                  BufferedReader clusterNameReader = null;
                  String cellfileName = Properties.internalDir
                      + File.separator + "cellnames.txt";
                  if (new File(cellfileName).exists())
                  {
                    try
                    {
                      clusterNameReader = new BufferedReader(
                          new FileReader(cellfileName));
                      String cellName = null;
                      while ((cellName = clusterNameReader
                          .readLine()) != null)
                      {
                        cells.add(cellName.trim());
                      }
                    }
                    catch (FileNotFoundException e)
                    {
                      TFACLogger.logger.error(
                          "NonRootMessageHandler : FileNotFoundException encountered in printevents");
                    }
                    catch (IOException e)
                    {
                      TFACLogger.logger.error(
                          "NonRootMessageHandler : IOException encountered in printevents");
                    }
                    finally
                    {
                      if (null != clusterNameReader)
                      {
                        clusterNameReader.close();
                      }
                    }
                  }
                }
                else
                {
                  String cellName = tmp[m + 1];
                  String cellN[] = cellName.split(",");
                  for (int n = 0; n < cellN.length; n++)
                  {
                    cells.add(cellN[n].trim());
                  }
                }
              }
            }
            InstanceStartup.printEvents(writer, timeInSecs);
            InstanceShutdown.printEvents(writer, timeInSecs);
            Generic.printEvents(writer, timeInSecs);
            AdrIncident.printEvents(writer, timeInSecs);

            if (cells.size() > 0)
            {
              InstanceStartup.printXMLEvents(writer, timeInSecs, cells);
              InstanceShutdown.printXMLEvents(writer, timeInSecs, cells);
              Generic.printXMLEvents(writer, timeInSecs, cells);
            }

            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printstartups"))
          {
            TFACLogger.logger.debug("Print Startups Requested");
            InstanceStartup.printAll(writer);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printshutdowns"))
          {
            TFACLogger.logger.debug("Print Shutdowns Requested");
            InstanceShutdown.printAll(writer);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printgenericevent"))
          {
            TFACLogger.logger.debug("Print Generic Events Requested");
            Generic.printAll(writer);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printadrincidents"))
          {
            TFACLogger.logger.debug("Print ADR Incidents Requested");
            AdrIncident.printAll(writer);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printinventory"))
          {
            TFACLogger.logger.debug("Print Inventory Requested " + args);
            // A node list other than "" or "local" goes to dumpInventoryInNodes, which also prints
            // this host when it is listed.
            if(args != null && !args.trim().equals("") && !args.trim().equals("local"))
            {
              dumpInventoryInNodes(writer, args.trim());
            }
            else
            {
              TFAInventoryManager.printInventory(writer);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printinventorymerge"))
          {
            TFACLogger.logger
                .debug("Print Inventory For Merge Requested");
            TFAInventoryManager.printInvFilesForMerge(writer, args);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printdirectories"))
          {
            TFACLogger.logger.debug("Inside printdirectories " + args);
            String nodes=null;
            String component="";
            String policy = "";
            String type = "";
            // Arguments are "component:policy:type:nodes"; missing trailing parts are tolerated
            // because the index error is swallowed after the earlier fields are set:
            // "crs:exclusions" gives component "crs", policy "exclusions", type "" and nodes null.
            if (args != null && !args.trim().equals(""))
            {
              try
              {
                String[] tmpArgs = args.split(":");
                if (tmpArgs != null)
                {
                  component = tmpArgs[0];
                  policy = tmpArgs[1];
                  type = tmpArgs[2];
                  nodes = tmpArgs[3];
                }
              }
              catch (Exception e)
              {
              }
            }
            TFACLogger.logger.debug("Inside printdirectories comp: "+component +" policy: "+policy + " permission: "+ type+ " nodes: "+nodes);
            // dumpDirectoriesInNodes names its parameters scope, dir, type and since, and receives
            // nodes, component, policy and type in that order.
            if(nodes != null && !nodes.equals("") && !nodes.equals("local"))
              dumpDirectoriesInNodes(writer,nodes, component, policy, type);
            else
              TFADirectoryManager.dumpDirectories(writer, component, policy, type);
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printinvrunstat"))
          {
            // Local statistics come first; the originator then adds every other node's.
            InventoryRun.print(writer);
            if (hostName.equals(new Host().getHostname().trim()))
            {
              dumpInventoryRunStatsInAllNodes(writer);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("lastrediscoveryrun"))
          {
            // Nothing but DONE is written when the periodic checker thread or its last run time is
            // missing.
            if (Global.getPeriodicCheckerThread() != null)
            {
              Date lastRDRUN = Global.getPeriodicCheckerThread()
                  .getLastRediscoveryRun();
              if (lastRDRUN != null)
                writer.println(lastRDRUN);
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printconfig"))
          {
            TFACLogger.logger.debug("Print Config Requested " + args);
            // Arguments are "~"-separated "key=value" pairs such as
            // "node=local~name=foo~match=true"; every pair needs a value and "node" must be
            // present. "match=true" sets the redact flag for local printing.
            String tmpArgs[] = args.split("~");
            Map filter= new HashMap();
            for(int m=0; m < tmpArgs.length; m++)
            {
              filter.put(tmpArgs[m].split("=")[0].trim(), tmpArgs[m].split("=")[1].trim());
            }
            Boolean redact=false;
            if(null != filter.get("match") && ((String)filter.get("match")).equals("true"))
              redact = true;
            
            // For other nodes the request is rewritten as "node=local~name=<name>", so each node
            // prints its own value without relaying; the match flag is not forwarded.
            if(((String)filter.get("node")).equalsIgnoreCase("local"))
              ConfigManager.printConfig(writer, (String)filter.get("name"),redact);
            else
            {
              dumpConfigInNodes(writer, (String)filter.get("node"), (String)filter.get("name"));
            }
            
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printinternalconfig"))
          {
            TFACLogger.logger
                .debug("Print Internal Config Requested " + args);
            // Each line carries an extra '\n', so the client sees a blank line after every
            // setting.
            writer.println(
                "Number of Threads to inventory files in parallel : "
                    + Global.getThreadPoolSizeForInventory() + '\n');
            writer.println(
                "File Count to switch inventory to parallel file processing : "
                    + Global.getFileCountInventorySwitch() + '\n');
            if (Global.isInternalSearchString())
            {
              writer.println(
                  "Search String based script execution : ON" + '\n');
            }
            else
            {
              writer.println(
                  "Search String based script execution : OFF" + '\n');
            }
            if (Global.isCollectAllDirsByFile())
            {
              writer.println(
                  "Collect All Directories by XML file : ON" + '\n');
            }
            else
            {
              writer.println(
                  "Collect All Directories by XML file : OFF" + '\n');
            }
            String hostname = ExaDom0RegistryManager.getRegisteredExaDom0Host();
            if(hostname != null)
            {
              writer.println(
                  "Registered ExaDom0 Host: " + hostname + '\n');
            }
            writer.println("DONE");
            dispatched = true;
          }
          else if (command.equals("printlog"))
          {

            String hostname = new Host().getHostname().trim();
            writer.println("Node: " + hostname);
            writer.println("Feature Not Available: ");
            writer.println("DONE");
            dispatched = true;
          }
          else if (msg.contains("actionstore"))
          {
            // This branch is chosen by a substring of the whole line, so any otherwise unmatched
            // command containing "actionstore" lands here. Arguments are
            // "name:query:status:sync:completeTime:actionArgs", and actionArgs is everything after
            // the completeTime field: "inv:q:DONE:true:null:a b" stores args "a b" with no
            // completion time, on this host.
            String actionName = args.split(":")[0];
            String query = args.split(":")[1];
            String storeTo = args.split(":")[2];
            boolean sync = Boolean.parseBoolean(args.split(":")[3]);
            String completeTime = args.split(":")[4];
            String actionArgs = args
                .substring(args.indexOf(args.split(":")[4])
                    + args.split(":")[4].length() + 1);
            Action a = new Action(actionName, myHostName, query, actionArgs);
            a.setActionStatus(storeTo);
            a.setActionComplete(sync);
            if (!completeTime.equals("null"))
              a.setActionCompleteTime(new Date(Date.parse(completeTime)));
            a.store();
            writer.println("SUCCESS");
            dispatched = true;
          }
          else if (command.equals("syncAHFConfig"))
          {
            // Arguments are split with TFAARGSEP: a second field "1" asks for a cluster-wide sync
            // and a third lists keys, e.g. "x:1:k1,k2". Without a key list every key in the user's
            // ahf.properties is synced.
            boolean needToSyncToAllNodes = false;
            String keys = "";
            String[] ahfkeys = null;
            
            if (args != null && !args.equals(""))
            {
              String tokens1[] = args.trim().split(TFAARGSEP);
              if (tokens1.length >= 2 && tokens1[1].equals("1"))
                needToSyncToAllNodes = true;
              if (tokens1.length >= 3)
              {
                keys = tokens1[2];
                ahfkeys = tokens1[2].split(",");
              }
            }

            // Only the originator with the sync flag does any work; it reads the requesting user's
            // ahf.properties under the common data directory. In every case the reply reports
            // success.
            if (needToSyncToAllNodes && hostName.equals(myHostName))
            {
              String val;
              String ahfUserPath="";
              FileInputStream ahfConfiginput = null;
              java.util.Properties ahfProperty = new java.util.Properties();
              boolean removeaction = false;
              String unsetkeys = "";
              
              ahfUserPath = Properties.commonDataDir + File.separator
                  + "config" + File.separator + "user_" + reqUser
                  + File.separator + "ahf.properties";
              ahfConfiginput = new FileInputStream(ahfUserPath);
              ahfProperty.load(ahfConfiginput);
              ahfConfiginput.close();
              
              if(ahfkeys==null)
              {
                ahfkeys = ahfProperty.keySet().toArray(new String[0]);
              }
              for (int m = 0; m < ahfkeys.length; m++)
              {
                TFACLogger.logger.debug("Syncing AHF config - " + 
                    ahfkeys[m]);

                // Keys containing ".password" or "https_token" are read through
                // Utilities.getpropertyValue_secret and their values are not written to the debug
                // log here; other keys come from the properties file.
                if (ahfkeys[m].indexOf(".password") < 0 && ahfkeys[m].indexOf("https_token") < 0)
                  val = ahfProperty.getProperty(ahfkeys[m]);
                else
                  val = Utilities.getpropertyValue_secret(ahfkeys[m],reqUser);
                // A key with no value is collected for removal instead of being set: k1 and k3
                // missing give unsetkeys "k1,k3".
                if (val == null)
                {
                  // Value not set in ahf properties: remove the configuration from the other nodes
                  removeaction = true;
                  unsetkeys = unsetkeys.equals("") ? ahfkeys[m] : unsetkeys + "," + ahfkeys[m];
                  continue;
                }
                // Each key goes out as its own setconfig request "key=value:<user>:0:ahfconfig" to
                // the other nodes through RemoteUtil.
                String tfaconfigvalue = ahfkeys[m] + "=" + val;
                tfaconfigvalue = tfaconfigvalue + ":" + reqUser+":0:ahfconfig";
                if (ahfkeys[m].indexOf(".password") < 0 && ahfkeys[m].indexOf("https_token") < 0)
                  TFACLogger.logger.debug("Remote request - setconfig:" +
                    tfaconfigvalue);
                RemoteUtil.performActionsInRemoteNodes(tfaconfigvalue, writer,
                    "setconfig", "DONE", "FAIL", true);
              }
             if (removeaction && !unsetkeys.equals(""))
              {
                TFACLogger.logger
                    .debug("Removing configuration from ahf properties");
                // All missing keys are removed with one broadcast unsetconfig message carrying
                // this host's name and the requesting user.
                String tfaconfigvalue = hostName + ":unsetconfig:" + unsetkeys + ":" + reqUser+":0:ahfconfig";
                TFACLogger.logger.debug("Remote request - " +
                    tfaconfigvalue);
                BroadcastMessage br = new BroadcastMessage(tfaconfigvalue);
                br.broadcast();
              }
            }
              writer.println("Successfully synced AHF configuration");
              writer.println("DONE");
              dispatched = true;
          }
          
          else if (command.equals("setconfig"))
          {
            // Only the owner named in crsconfig_params may change settings; getGridOwner returns
            // "-1" when it finds none, which no validated user name equals in the shown checks.
            String grid_owner = getGridOwner();   
            TFACLogger.logger.info("GRID OWNER : "+grid_owner);
            
            if (reqUser.equals(grid_owner))
            {
              if (args != null && (args.contains(".password") || args.contains("https_token")))
                TFACLogger.logger.debug("flags for setconfig : ******");
              else
                TFACLogger.logger.debug("flags for setconfig : "+args);
              String argstr = args.trim();
              String argtogit = "0";
              String cacls_info="";
              // Parsing of "setting[:sync]" forms: "redact=full:1" gives setting "redact=full" and
              // sync "1"; with three fields "a:b:1" the first two are rejoined as "a:b" and sync
              // is "1"; with "_TFAARGSEP_" present the text after ":_TFAARGSEP_" is kept in
              // cacls_info.
              if (args.contains(":"))
              {
                if (args.contains("_TFAARGSEP_"))
                {
                  argstr = args.split(TFAARGSEP)[0].trim();
                  argtogit = args.split(TFAARGSEP)[1].trim();
                  cacls_info=args.split(":_TFAARGSEP_")[1].trim();
                }
                else if(args.split(TFAARGSEP).length==3)
                {
                  String tokens1[]=args.split(TFAARGSEP);
                  argstr = tokens1[0].trim() + ":" + tokens1[1].trim();
                  argtogit=tokens1[2].trim();
                }
                else
                {
                  argstr = args.split(TFAARGSEP)[0].trim();
                  argtogit = args.split(TFAARGSEP)[1].trim();
                }
              }
              // Any redact setting is synced to the other nodes even when the sync field was "0".
              if(argstr.contains("redact="))
                  argtogit="1"; // redact is always synced to the other nodes
              // The full original arguments are relayed; receiving nodes see a foreign host field
              // and apply the setting locally only.
              if (hostName.equals(myHostName) && argtogit.equals("1"))
              {
                TFACLogger.logger.debug("Setting flag across cluster...");
                setConfigInAllNodes(writer,args);
              }              
              String comp[] = argstr.trim().split("=");

              // Only "redact" is applied here: the global value is set in lower case and the
              // configuration file gets the value as given. Any other option is refused with FAIL,
              // and an argument without "=" writes nothing before DONE.
              if (comp.length>1)
              {
                String cOption = comp[0].trim();
                String cValue = comp[1].trim();
                if (cOption.equalsIgnoreCase("redact"))
                {
                  Global.redact = cValue.toString().toLowerCase();
                  Utilities.updateConfigPropertiesFile("redact", cValue);
                }                
                else
                {
                  TFACLogger.logger.info("User " +reqUser + " doesn't have access to perform this Config update. Config Option: "+cOption); 
                  writer.println("User " + reqUser + " doesn't have access to perform this Config update. Config Option: "+cOption+"\nPlease contact TFA Administrator.");
                  writer.println("FAIL");
                }           
              }              
            }
            else
            {
              writer.println("User " + reqUser + " doesn't have access to perform this action. Please contact TFA Administrator.");
              writer.println("FAIL");
            }            
            writer.println("DONE");
            dispatched = true;
          }
          else if(command.equals("blackout"))
          {
            // Syntax is "<action> -opt value ...". Runs of whitespace are collapsed, the first
            // word is the action and the rest is split on " -": "add -targettype host -timeout 2h"
            // gives "targettype host" and "timeout 2h", each cut at its first space into name and
            // value.
            TFACLogger.logger.debug("Blackout Arguments : "+args);
            if( args != null && args.length() != 0 )
            {
              try
              {
                String action = args.trim().replaceAll("(\\s+)", " ");
                String opts = "";
                if( action.indexOf(" ") != -1 )
                {
                  opts = action.substring(action.indexOf(" "));
                  action = action.substring(0, action.indexOf(" "));
                }
                
                String events = "ALL";
                String target = "ALL";
                String targettype = null;
                String timeout = "24h";
                String reason = "NA";
                String cdb = null;
                String nd="";
                String info = "";
                boolean docolection = false;
                boolean byagent = false;
                
                String[] optTokens = opts.split(" -");
                List clusterHosts = TFAHost.getHostsInTFA();
                for (int m = 0; m < optTokens.length; m++)
                {
                  String token = optTokens[m];
                  String tk = null;
                  if( token != null && token.length() != 0 )
                  {
                    if( token.indexOf(" ") != -1 )
                    {
                      tk = token.substring(token.indexOf(" ")+1);
                      token = token.substring(0,token.indexOf(" "));
                    }
                    if (token.equals("event"))
                      events = tk;
                    else if (token.equals("target"))
                      target = tk;
                    else if (token.equals("targettype"))
                      targettype = tk;
                    else if (token.equals("container"))
                      cdb = tk;
                    else if (token.equals("timeout"))
                      timeout = tk;
                    else if (token.equals("docollection"))
                      docolection = true;
                    else if (token.equals("container"))
                      cdb = tk;
                    else if (token.equals("reason"))
                      reason = tk;
                    else if (token.equals("c"))
                    {
                      // "-c" expands to every TFA host, comma joined, and removes " -c " from the
                      // stored arguments; "-local" picks this host. Without any node option the
                      // target is this host.
                      nd = "";
                      args = args.replaceAll(" -c ", " ");
                      boolean isFirstPass = true;
                      for (String clusterHost : (List<String>) clusterHosts)
                      {
                        if( isFirstPass == false )
                          nd += ",";
                        nd += clusterHost;
                        isFirstPass = false;
                      }
                    }
                    else if (token.equals("local"))
                    {
                      args = args.replaceAll(" -local ", " ");
                      nd = Global.myhostname;
                    }
                    else if (token.equals("nodes"))
                      nd = tk;
                    else if (token.equals("origin"))
                      byagent = true;
                    else if (token.equals("info"))
                      info = tk;
                  }
                }
                if(nd.isEmpty())
                  nd = Global.myhostname;

                // A container name is appended to the target for PDB and tablespace types: target
                // "pdb1" with container "cdb1" becomes "pdb1_CDBNAME_cdb1".
                if( null != cdb )
                  if (targettype.equalsIgnoreCase("PDB") || targettype.equals("PDB_TABLESPACE") || targettype.equals("DB_TABLESPACE"))
                    target += "_CDBNAME_"+cdb;

                // A timeout of "NONE", in any letter case, is passed on as "1N".
                if(timeout.equalsIgnoreCase("NONE"))
                {
                  timeout = "1N";
                }

                // Accepted actions are print, add, remove, sync, update and clear; add and remove
                // also need a target type found in Blackout.blackoutTypes, compared in upper case.
                if(!action.equals("print") && !action.equals("add") && !action.equals("remove") && !action.equals("sync") && !action.equals("update") && !action.equals("clear"))
                {
                  writer.println("Please Enter valid Blackout Action : print | add | remove | clear");
                  writer.println("DONE");
                  return;
                }
                else if(!action.equals("print") && !action.equals("sync") && !action.equals("update") && !action.equals("clear") && ( targettype == null || !Blackout.blackoutTypes.contains(targettype.toUpperCase()) ) )
                {
                  writer.println("Please Enter valid Blackout Type : "+Blackout.blackoutTypes);
                  writer.println("DONE");
                  return;
                }
                // A target type of "ALL" resets target and events to "ALL".
                if(targettype != null && targettype.equals("ALL"))
                {
                  target = "ALL";
                  events = "ALL";
                }

                boolean status = true;
                // Each node is handled if it is this host or answers pingHost. nd is then narrowed
                // to the nodes that succeeded: "n1,n2" with n2 unreachable leaves "n1"; if none
                // succeed, nd keeps its old value.
                if(action.equals("add"))
                {
                  Date to = Utilities.addToCurrentTime(timeout);
                  List<String> nodes=Arrays.asList(nd.split(","));
                  StringBuilder add_nd = new StringBuilder("");
                  for (String nname : nodes)
                  {
                    if (nname.equals(Global.myhostname) || pingHost(nname))
                    {
                      status = Blackout.add(nname,targettype, target, events, new Date(), to, reason, docolection);
                      if(status)
                      {
                        writer.println("Event \"" + events.toUpperCase() +"\" is blacked out until "+to+" on targettype : "+ targettype+", target : "+target+" for host: "+nname);
                        add_nd.append(nname).append(",");
                      }
                      else
                        writer.println("Failed to add Blackout for host: "+nname+" details in TFA");
                    }
                    else
                      writer.println("Failed to add Blackout, host: "+nname+" is down or is not valid.");
                  }
                  if (add_nd.length() > 0)
                    nd = add_nd.substring(0, add_nd.length() - 1);
                }
                else if(action.equals("remove"))
                {
                  List<String> nodes=Arrays.asList(nd.split(","));
                  StringBuilder add_nd = new StringBuilder("");
                  for (String nname : nodes)
                  {
                    if (nname.equals(Global.myhostname) || pingHost(nname))
                    {
                      status = Blackout.delete(nname,targettype, target, events);
                      if(status)
                      {
                        writer.println("Removed Blackouts for "+events.toUpperCase()+" events for targettype : "+targettype+", target : "+target+" for host: "+nname);
                        add_nd.append(nname).append(",");
                      }
                      else
                        writer.println("Failed to remove Blackout, host: "+nname+" details in TFA");
                    }
                    else
                      writer.println("Failed to remove Blackout, host: "+nname+" is down or is not valid.");
                  }
                  if (add_nd.length() > 0)
                    nd = add_nd.substring(0, add_nd.length() - 1);
                }
                else if(action.equals("print"))
                {
                  Blackout.printBlackouts(writer,Arrays.asList(nd.split(",")));
                }
                else if(action.equals("sync"))
                {
                  Blackout.syncBlackoutInCluster();
                }
                else if(action.equals("update"))
                {
                  Blackout.updateNode(info, nd);
                }
                else if(action.equals("clear"))
                {
                  List<String> nodes=Arrays.asList(nd.split(","));
                  StringBuilder add_nd = new StringBuilder("");
                  // With a target type only that type is cleared on each node; without one every
                  // blackout for the node is cleared.
                  if (targettype!=null && !targettype.equals(""))
                  {
                    for (String nname : nodes)
                    {
                      if (nname.equals(Global.myhostname) || pingHost(nname))
                      {
                        status = Blackout.clearTargetType(targettype,nname);
                        if (status)
                        {
                          writer.println("Clear Blackouts for targettype : "+targettype+" for host: "+nname);
                          add_nd.append(nname).append(",");
                        }
                        else
                          writer.println("Failed to clear Blackouts for targettype : "+targettype+" , host: "+nname+" details in TFA");
                      }
                      else
                        writer.println("Failed to clear Blackouts for targettype : "+targettype+" , host: "+nname+" is down or is not valid.");
                    }
                    if (add_nd.length() > 0)
                      nd = add_nd.substring(0, add_nd.length() - 1);
                  }
                  else
                  {
                    for (String nname : nodes)
                    {
                      if (nname.equals(Global.myhostname) || pingHost(nname))
                      {
                        status = Blackout.clearHost(nname);
                        if (status)
                        {
                          writer.println("Clear all Blackouts Host: "+nname);
                          add_nd.append(nname).append(",");
                        }
                        else
                          writer.println("Failed to clear all Blackouts for host: "+nname+" details in TFA");
                      }
                      else
                        writer.println("Failed to clear all Blackouts for host: "+nname+" is down or is not valid.");
                    }
                    if (add_nd.length() > 0)
                      nd = add_nd.substring(0, add_nd.length() - 1);
                  }
                }

                // With -origin, add, remove and clear are relayed to the other nodes with
                // "-origin" removed and "-nodes" set to the nodes that succeeded: "add -targettype
                // host -origin" becomes "add -targettype host  -nodes n1".
                if( (action.equals("add") || action.equals("remove") || action.equals("clear") ) && byagent )
                {
                  String cmd = args.replaceAll(" -origin", " ");
                  if(!cmd.contains("-nodes"))
                    cmd = cmd+" -nodes "+nd;
                  else
                    cmd = cmd.replaceAll(" -nodes \\S+", " -nodes "+nd);

                  TFACLogger.logger.debug("BlackoutArgs: "+cmd);
                  RemoteUtil.performActionsInRemoteNodes(cmd, writer,
                  "blackout", "DONE", "FAIL", false);
                }
              }
              catch(Exception e)
              {
                // Any exception during parsing or processing, including a missing option value, is
                // reported as one line, and the reply still ends with DONE.
                e.printStackTrace();
                writer.println("Exception while running TFA Blackout : "+e.getMessage());
              }
              writer.println("DONE");
              dispatched = true;    
            }
            else
            {
              writer.println("Please pass arguments for blackout. Refer help for more details.");
              writer.println("DONE");
              return;
            }
          }
          else if(command.equals("uploadtooss"))
          {
            // The upload runs only when the object storage URL is set to something other than ""
            // or the text "null".
            if( Global.ossUrl != null &&
                !Global.ossUrl.isEmpty() &&
                !Global.ossUrl.equals("null") )
              Utilities.upload_to_OSS(args);
            else
              writer.println("FAILED: Object storage properties are not set");
            writer.println("DONE");
            dispatched = true;
          }
          else if(command.equals("uploadtomos"))
          {
             // Arguments are "sr~file1:file2"; the wallet file ewallet.p12 under the TFA home must
             // exist, and each file is uploaded with its own SRUpload, where a return of 0 means
             // success.
             String walletFile = TFAHOME + File.separator + "ewallet.p12";
             String tokens1[] = args.split("~");

             if(tokens1.length >= 2)
             {
               String zipfile = null;

               String sr = tokens1[0];
               String srFiles= tokens1[1]; //colon Separated String with file names
               if (!(new File(walletFile).exists()))
               {
                 TFACLogger.logger.info("MOS Upload: Wallet file does not exists");
                 writer.println("MOS setup needs to be done to use -wallet option");
                 writer.println("Run: tfactl setupmos");
               }
               else
               {
                 String[] tmpfiles=srFiles.split(":");
                  TFACLogger.logger.debug("MOS Upload: Uploading files to sr - "+ sr);
                  for(int i=0; i<tmpfiles.length; i++)
                  {
                    zipfile= tmpfiles[i];

                    TFACLogger.logger.debug("MOS Upload: Uploading file  - "+ zipfile);
                    SRUpload srup = new SRUpload(Properties.getAHFHome());
                    srup.sr = sr;
                    srup.fileToUpload = zipfile;
                    if(srup.upload() == 0)
                      writer.println("Sucessfully uploaded file - "+ zipfile);
                    else
                    {
                      TFACLogger.logger.debug("MOS Upload: Upload failed for the file - "+ zipfile);
                      writer.println("Upload failed for the file - "+ zipfile);
                    }
                  }
                }
                writer.println("DONE");
                dispatched = true;
              }

              else{
                TFACLogger.logger.info("MOS Upload: Missing SR/Files arguments");
                writer.println("Missing SR/Files arguments");
                writer.println("DONE");
                break;
              }
            } 
          
          else if (command.equals("getAPIResult"))
          {
              TFACLogger.logger.debug("Calling getAPIResult with args" + args);
              writer.println(oracle.rat.tfa.TFAAPIManager.getInstance()
                  .dispatchAPI(args));
              writer.println("DONE");
              dispatched = true;
          }
          else
          {
            // dispatched was reset at the top of this iteration and no branch above set it, so
            // this always writes the unknown-action message and FAIL, then reads the next line.
            if (dispatched == false)
            {
              writer.println("Unknown or Invalid Action received for user : "
                  + reqUser);
              writer.println("FAIL");
            }
          }
        }

      }

      // The loop has ended by disconnect or break; the session lock is removed if it still exists.
      checkAndRemoveFile(file);
      TFACLogger.logger.debug("Closing and Exiting");

    }
    catch (SSLHandshakeException e)
    {
      // Each handled exception also removes the session lock; other exception types leave the
      // method, with the finally block still run.
      checkAndRemoveFile(file);
      TFACLogger.logger.error(
          "SSLHandshakeException in running NonRootMessageHandler Thread"
              + e.getMessage());
      e.printStackTrace();
    }
    catch (IOException e)
    {
      checkAndRemoveFile(file);
      TFACLogger.logger
          .error("IOException in running NonRootMessageHandler thread");
      e.printStackTrace();
    }
    finally
    {
      try
      {
        // Cleanup order is writer, reader, key writer, temporary key file, then the socket if it
        // is still open.
        if (null != writer)
          writer.close();
        if (null != reader)
          reader.close();
        if (null != bw)
          bw.close();
        checkAndRemoveFile(kFile);
        if (null != socket && false == socket.isClosed())
          socket.close();
      }
      catch (IOException e)
      {
        TFACLogger.logger.error(
            "Exception while closing resources: " + e.getMessage(), e);
      }
    }

  }

  /**
   * This method is used to process a rat command on all remote nodes 
   * @param out PrintWriter  
   * @param request to be sent to the remote nodes
   */
  private void processRequestOnRemoteNodes(final PrintWriter out, final String request) {
    processRequestOnRemoteNodes(out, request, null, true);
  }
  
  /**
   * This method is used to process a rat command on all remote nodes
   * @param out PrintWriter  
   * @param request to be sent to the remote nodes
   * @param nodeList nodes to send the request to, all TFA hosts when null
   */
  private void processRequestOnRemoteNodes(final PrintWriter out, final String request,  final List<String> nodeList) {
    processRequestOnRemoteNodes(out, request, nodeList, true);
  }
  
  
  /**
   * This method is used to process a rat command on all remote nodes
   * @param out PrintWriter receiving the remote output
   * @param request to be sent to the remote nodes
   * @param nodeList nodes to send the request to, all TFA hosts when null
   * @param echo flag - to print the remote output to out
   */
  private void processRequestOnRemoteNodes(final PrintWriter out, final String request,  final List<String> nodeList, final boolean echo) {

    String hostName = (new Host()).getHostname().trim();

    TFACLogger.logger.debug("Remote Request : " + request);

    List<String> nodes = nodeList;

    if (nodeList == null) {
      // A null list means every TFA host. An empty list sends nothing.
      nodes = TFAHost.getHostsInTFA();
    }

    // The local host is skipped, and the name comparison ignores case.
    for (final String node : nodes) {
      // Send request to all the nodes other than itself
      if (node.equalsIgnoreCase(hostName) == false) {
        // Store the connection
        TFACLogger.logger.debug("Making Socket connection to : " + node);


        // The socket is closed by try-with-resources even when an exception is thrown. A null
        // socket means the connection could not be opened.
        try (final SSLSocket socket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
          // With echo off a refused connection is only logged, and the client sees nothing for
          // that node.
          if (socket == null) {
            TFACLogger.logger.error("Failed to connect to Node : " + node);
            if (echo)
              out.println("Connection refused!" + node);
          } else {
            try (final PrintWriter remoteOut = new PrintWriter(socket.getOutputStream(), true); final BufferedReader remoteReponse = new BufferedReader(new InputStreamReader(socket.getInputStream()));) {
              // Send request to remote node
              remoteOut.println(request);
              String resultLine;
              while ((resultLine = remoteReponse.readLine()) != null) {
                TFACLogger.logger.trace(node + " : " + resultLine);
                // The reply ends at a line equal to "DONE" or starting with "SUCCESS" or "FAIL".
                // The terminator line itself is never echoed.
                if (resultLine.equals("DONE") || resultLine.startsWith("SUCCESS") || resultLine.startsWith("FAIL")) {
                  break;
                }
                // With echo off, the reply is still read up to its terminator, only not printed.
                if (echo)
                  out.println(resultLine);
              }
              remoteReponse.close();
              remoteOut.close();
            } catch (IOException ioe) {
              TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage(), ioe);
            }
            if (!socket.isClosed()) {
              socket.close();
            }
          }
        } catch (final IOException ioe) {
          // A failure on one node is logged and the loop goes on to the next node.
          TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node, ioe);
        }

      }
    }
  }
  
  
  
  /**
   * This method is used to process a rat command on one remote node
   * @param node to send the request to
   * @param out PrintWriter receiving the remote output
   * @param request to be sent to the remote node
   */
  private void processRequestOnRemoteNode(final String node, final PrintWriter out, final String request) {

    String resultLine;
    TFACLogger.logger.debug("Remote Request : " + request);

    // For a null node nothing is sent and nothing is written to out.
    if (node != null) {
      // Store the connection
      TFACLogger.logger.debug("Making Socket connection to : " + node);

      try (final SSLSocket socket = SocketManager.getSecureSocketConnection(node, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
        if (socket == null) {
          TFACLogger.logger.error("Failed to connect to Node : " + node);
          // A refused connection is written to out here whatever the caller, since this overload
          // has no echo flag.
          out.println("Connection refused!" + node);
        } else {
          try (final PrintWriter remoteOut = new PrintWriter(socket.getOutputStream(), true); final BufferedReader remoteReponse = new BufferedReader(new InputStreamReader(socket.getInputStream()));) {
            // Send request to remote node
            remoteOut.println(request);
            while ((resultLine = remoteReponse.readLine()) != null) {
              if (resultLine != null && resultLine.equals("DONE")) {
                break;
              }
              // Unlike the multi-node loop, only a "FAILED" prefix ends the reply here. A line
              // starting with "FAIL" but not "FAILED" is printed.
              if (resultLine.startsWith("SUCCESS") || resultLine.startsWith("FAILED")) {
                break;
              }
              out.println(resultLine);
            }

            remoteReponse.close();
            remoteOut.close();
          } catch (IOException ioe) {
            TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage(), ioe);
          }
          if (!socket.isClosed()) {
            socket.close();
          }
        }
      } catch (final IOException ioe) {
        TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node, ioe);
      }
    }
  }
  
  /**
   * This method is used to process a String rat command on one remote node
   * @param node to send the request to
   * @param request to be sent to the remote node
   * @return the concatenated remote output
   */
  private String processRequestOnRemoteNode(final String node, final String request) {

    String resultLine;
    // Stays "" for a null node or after an I/O error. "CONNECTION REFUSED" is returned only when
    // no socket could be opened.
    String str = "";
    TFACLogger.logger.debug("Remote Request : " + request);

    if (node != null) {
      // Store the connection
      TFACLogger.logger.debug("Making Socket connection to : " + node);

      try (final SSLSocket socket = SocketManager.getSecureSocketConnection(node, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
        if (socket == null) {
          TFACLogger.logger.error("Failed to connect to Node : " + node);
          str = "CONNECTION REFUSED";
          return str;
        } else {
          try (final PrintWriter out = new PrintWriter(socket.getOutputStream(), true); final BufferedReader remoteReponse = new BufferedReader(new InputStreamReader(socket.getInputStream()));) {
            // Send request to remote node
            out.println(request);
            while ((resultLine = remoteReponse.readLine()) != null) {
              if (resultLine != null && resultLine.equals("DONE")) {
                break;
              }
              if (resultLine.startsWith("SUCCESS") || resultLine.startsWith("FAILED")) {
                break;
              }
              // Lines are joined with no separator, so the replies "a" and "b" give "ab".
              str += resultLine;
            }
            remoteReponse.close();
            out.close();
          } catch (IOException ioe) {
            TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage(), ioe);
          }
          if (!socket.isClosed()) {
            socket.close();
          }
        }
      } catch (final IOException ioe) {
        TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node, ioe);
      }
    }
    return str;
  }

  
  /*
   * This method checks whether a secure socket connection to the node can be opened
   * @param node host name
   */
  private boolean pingHost(final String node) {
    boolean remoteNodeReachable = false;
    try (final SSLSocket remoteSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {

      // The socket is opened and closed without writing any request.
      if (remoteSocket != null) {
        remoteNodeReachable = true;
        remoteSocket.close();
      }
    } catch (final IOException ioe) {
      TFACLogger.logger.error("IOException in pingHost : " + ioe.getMessage(), ioe);
    }
    return remoteNodeReachable;
  }
  
  
  /**
   * Check file is exist and then delete
   * @param filename
   */
  private void checkAndRemoveFile(final File filename) {
    // A null or missing file is ignored, and the result of delete is not checked.
    if (filename != null && filename.exists()) {
      try {
        filename.delete();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  
  /**
   * Sends "<localhost>:checkTFAStatus:" to every TFA host except this one and echoes the replies.
   */
  private void checkTFAMainInAllNodes(final PrintWriter out) {

    String hostName = (new Host()).getHostname().trim();

    // The trailing colon adds nothing after split, so receivers get no arguments and include their
    // inventory status; the host field is this host, so they do not relay again.
    String request = hostName + ":checkTFAStatus:";
    processRequestOnRemoteNodes(out, request);
  }

  
  /**
   * Returns the last line of .pidfile. Returns null when the file is empty, missing or unreadable.
   */
  private String getPidOfTFAMain() {
    String pid = null;
    try (final BufferedReader in = new BufferedReader(new FileReader(Properties.internalDir + File.separator + ".pidfile"))) {
      String currentLine;

      while ((currentLine = in.readLine()) != null) {
        TFACLogger.logger.debug("Inside getPidOfTFAMain : " + currentLine);
        pid = currentLine;
      }
    } catch (final IOException ioe) {
      TFACLogger.logger.error("IOException in getPidOfTFAMain : " + ioe.getMessage(), ioe);
    }

    return pid;
  }

  
  /**
   * Scope "" or "local" sends nothing remote. "all" means every TFA host. Any other value is a
   * comma-separated node list. The scope must not be null.
   */
  private void dumpDirectoriesInNodes(final PrintWriter out, final String scope, final String dir, final String type, final String since) {
    String hostName = (new Host()).getHostname().trim();

    // The request is "<host>:printdirectories:<dir>:<type>:<since>", three argument fields, so a
    // receiver finds no fourth field, its nodes stay null and it lists only its own directories.
    String command = hostName + ":printdirectories:" + dir + ":" + type + ":" + since;
    List<String> nodes = new ArrayList<String>();

    if (!scope.equals("") && !scope.equals("local")) {
      if (scope.equals("all")) {
        nodes.addAll(TFAHost.getHostsInTFA());
      } else {
        // Names are trimmed, so "n1, n2" gives [n1, n2].
        for (String node : scope.split(",")) {
          nodes.add(node.trim());
        }
      }
    }
    // The list is never null here, so an empty scope does not fall back to all hosts.
    processRequestOnRemoteNodes(out, command, nodes);
  }

  /**
   * Node name "" or "local", in any letter case, sends nothing; "all" asks every other TFA host;
   * anything else is a comma list. This host's own configuration is not printed here, and the
   * relay skips it when listed.
   */
  private void dumpConfigInNodes(PrintWriter writer, String nodeName, String configName) {
    String localNode = new Host().getHostname().trim();
    // The forwarded request names node=local, so each receiver prints its own setting and does not
    // relay.
    String messageStr = localNode + ":printconfig:node=local~name=" + configName;
    List nodeNames = new ArrayList();
    if (!nodeName.equals("") && !nodeName.equalsIgnoreCase("local")) {
      if (nodeName.equalsIgnoreCase("all")) {
        nodeNames.addAll(TFAHost.getHostsInTFA());
      } else {
        String[] nodes = nodeName.split(",");

        for (String node : nodes) {
          nodeNames.add(node.trim());
        }
      }
    }
    processRequestOnRemoteNodes(writer, messageStr, nodeNames);
  }

  /**
   * Scope "" or "local" asks no node; "all" takes every TFA host; anything else is a comma list.
   * This host's inventory is printed first when it is in the list, then the other nodes answer a
   * plain printinventory request, which they serve locally.
   */
  private void dumpInventoryInNodes(PrintWriter writer, String nodeName) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":printinventory";
    List nodeNames = new ArrayList();
    if (!nodeName.equals("") && !nodeName.equals("local")) {
      if (nodeName.equals("all")) {
        nodeNames.addAll(TFAHost.getHostsInTFA());
      } else {
        String[] nodes = nodeName.split(",");
        for (String node : nodes) {
          nodeNames.add(node.trim());
        }
      }
    }
    if (nodeNames.contains(localNode)) {
      TFAInventoryManager.printInventory(writer);
    }
    processRequestOnRemoteNodes(writer, messageStr, nodeNames);
    // Only for "all": each cell listed in cellnames.txt whose inventory_<cell>.xml exists in the
    // inventory directory has its file entries printed, tagged with the cell name.
    if (nodeName.equals("all")) {
      List cellNames = new ArrayList();
      if (new File(Properties.internalDir + File.separator + "cellnames.txt").exists()) {
        try (BufferedReader br = new BufferedReader(new FileReader(Properties.internalDir + File.separator + "cellnames.txt"))) {
          String cellName;
          while ((cellName = br.readLine()) != null) {
            cellNames.add(cellName.trim());
          }
          br.close();
          if (cellNames.size() > 0) {
            TFACLogger.logger.debug("No of cells : " + cellNames.size());
            Iterator<String> iterator = cellNames.iterator();
            do {
              cellName = iterator.next();
              String cellInventoryXmlPath =
                  Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml";
              if (new File(cellInventoryXmlPath).exists()) {
                TFACLogger.logger.debug("Inventory File exists : " + cellInventoryXmlPath);
                CreateFileEntitiesFromXml entitiesFromXml = new CreateFileEntitiesFromXml(cellInventoryXmlPath);
                Vector fileEntities = entitiesFromXml.getFileEntities();
                FileEntity file;
                // The loop's update clause prints each entity after the body has fetched it, so
                // each entry is printed once.
                for (Iterator fileIterator = fileEntities.iterator(); fileIterator.hasNext();
                    file.printFileDetails(writer, cellName)) {
                  file = (FileEntity) fileIterator.next();
                }
              }
            } while (iterator.hasNext());
          }
        } catch (FileNotFoundException e) {
          TFACLogger.logger.error("MessageHandler : FileNotFoundException encountered in " + "printinventory");
        } catch (IOException e) {
          TFACLogger.logger.error("IOException encountered in printinventory");
        }
      }
    }
  }

  private void dumpOngoingCollectionsInAllNodes(PrintWriter writer) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printOngoingCollections";
    processRequestOnRemoteNodes(writer, messageStr);
  }

  private void dumpActionsInAllNodes(PrintWriter writer, String nodeName) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printactions";
    // A filter argument is appended as a third field so receivers filter their actions the same
    // way.
    if (nodeName != null) {
      messageStr += ":" + nodeName;
    }
    processRequestOnRemoteNodes(writer, messageStr);
  }

  private void dumpRepositoryInAllNodes(PrintWriter writer, String nodeName) {
    String localNode = new Host().getHostname().trim();
    // The request has no argument, so each receiver prints its whole repository; nodeName is not
    // sent.
    String messageStr = localNode + ":" + "printrepository";
    processRequestOnRemoteNodes(writer, messageStr);
  }

  private void dumpRemoteInventoryLocation(PrintWriter writer, String nodeName) {
    String localNode = new Host().getHostname().trim();
    // The request carries the target's own name, so the target answers from its local settings; a
    // target equal to this host sends nothing.
    String messageStr = localNode + ":getInventoryLocation:" + nodeName;
    if (!nodeName.equals(localNode)) {
      List nodeNames = new ArrayList();
      nodeNames.add(nodeName);
      processRequestOnRemoteNodes(writer, messageStr, nodeNames);
    }
  }

  private void dumpRemoteRepositoryLocation(PrintWriter writer, String nodeName) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":getRepositoryLocation:" + nodeName;
    if (!nodeName.equals(localNode)) {
      List nodeNames = new ArrayList();
      nodeNames.add(nodeName);
      processRequestOnRemoteNodes(writer, messageStr, nodeNames);
    }
  }

  private void dumpInventoryRunStatsInAllNodes(PrintWriter writer) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printinvrunstat";
    processRequestOnRemoteNodes(writer, messageStr);
  }

  /**
   * The arguments are sent unchanged to every other TFA host.
   */
  private void setConfigInAllNodes(PrintWriter writer, String configValues) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":setconfig:" + configValues;
    processRequestOnRemoteNodes(writer, messageStr);
  }

  private void printLogInAllNodes(PrintWriter writer) {

    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printlog";
    processRequestOnRemoteNodes(writer, messageStr);
  }

  /**
   * The local half of searchusingtnt: refreshes the tnt properties when the inventory changed, then
   * runs the tnt tool when this host is among the search's hosts. False when the first inventory has
   * not finished.
   */
  static boolean searchUsingTnt(PrintWriter writer, String args) throws IOException
  {
    String tfaCtl = Properties.getTFACtl();
    Boolean runTntConfigCommand = true;

    // The inventory XML must exist before any search; a missing file returns false, so callers
    // skip the cluster step.
    File f = new File(Properties.inventoryXMLFile);
    if (!f.exists())
    {
      writer.println(
          "ERROR: Can not run analyze command now as first inventory is not yet finished.");
      writer.println(
          "Check status of inventory using tfactl print status command.");
      return false;
    }
    else
    {
      Long curr_modtime = new Long(f.lastModified());
      //check if we need to run
      TFACLogger.logger.debug(
          "Checking if we need to create conf file, last mod "
              + curr_modtime);
      // propfilets.bin holds the inventory file's last-modified time from the previous property
      // build; the build runs again only when the current time differs, so a stored 1000 with a
      // current 1000 skips it.
      String prop_file_loc = Properties.extDir + File.separator + "tnt"
          + File.separator + "conf" + File.separator
          + "propfilets.bin";
      if (new File(prop_file_loc).exists())
      {

        FileInputStream fstream = new FileInputStream(prop_file_loc);
        BufferedReader br = new BufferedReader(
            new InputStreamReader(fstream));
        String time = br.readLine();

        fstream.close();
        br.close();

        Long last_run_modtime = new Long(Long.parseLong(time));
        TFACLogger.logger
            .debug("last run time " + last_run_modtime);
        if (curr_modtime.equals(last_run_modtime))
        {
          runTntConfigCommand = false;
        }
      }
      if (runTntConfigCommand)
      {
        // The new time stamp is written before the build command runs.
        BufferedWriter bw1 = new BufferedWriter(
            new FileWriter(prop_file_loc));
        bw1.write(curr_modtime.longValue() + "");
        bw1.close();

        String cmdToExecute = tfaCtl + " createtntprop "
            + Properties.inventoryXMLFile + " \""
            + Properties.timezone + "\"";
        TFACLogger.logger
            .debug("Trying to execute command : " + cmdToExecute);
        BufferedReader inputStream = null;
        try
        {
          // The build runs from an argument array, so the timezone reaches the tool as one
          // argument even if it has spaces; cmdToExecute is only for the log.
          Process tntConfigCommandExecutionProcess = Runtime
              .getRuntime().exec(new String[] { tfaCtl, "createtntprop",
                  Properties.inventoryXMLFile, String.valueOf(Properties.timezone) });
          inputStream = new BufferedReader(
              new InputStreamReader(
                  tntConfigCommandExecutionProcess.getInputStream()));
          String outputLine = null;
          while ((outputLine = inputStream.readLine()) != null)
          {
            TFACLogger.logger.debug(
                "TNT Configuration" + outputLine);
          }
          TFACLogger.logger.debug(
              "Successfully updated TNT Configuration in TFA ");
        }

        catch (Exception e)
        {
          TFACLogger.logger.error(
              "NonRootMessageHandler : Exception in searchusingtnt");
        }
        finally
        {
          if (null != inputStream)
          {
            inputStream.close();
          }
        }
      }

      String tntpatchpath = Properties.extDir + File.separator + "tnt"
          + File.separator + "bin" + File.separator + "tnt";
      // Query fields are "~"-separated, with empty ones kept and at least eight expected: 0
      // pattern (-p), 1 and 2 positional, 3 (-t), 4 with 5 (-s and -l) or 4 alone (-d), 6 equal to
      // "1" adds -e, and 7 is the host list.
      String[] tokens = args.split("~", -1);
      ArrayList<String> cmdArr = new ArrayList<String>();

      cmdArr.add(Properties.getPerlPath());
      cmdArr.add(tntpatchpath);

      String inithosts = tokens[7].trim();

      if (tokens[6].trim().equals("1"))
      {
        cmdArr.add("-e");
      }

      if (!tokens[0].trim().equals(""))
      {
        cmdArr.add("-p");
        cmdArr.add(tokens[0].trim());
      }

      if (!tokens[3].trim().equals(""))
      {
        cmdArr.add("-t");
        cmdArr.add(tokens[3].trim());
      }

      boolean isNoOfLines = false;
      if (!tokens[4].trim().equals(""))
      {
        isNoOfLines = true;

        if (!tokens[5].trim().equals(""))
        {
          cmdArr.add("-s");
          cmdArr.add(tokens[4].trim());
          cmdArr.add("-l");
          cmdArr.add(tokens[5].trim());
        }
        else
        {
          cmdArr.add("-d");
          cmdArr.add(tokens[4].trim());
        }

      }

      // Field 2 is always added and field 1 only when field 4 is empty: "p~a~b~~~~1~" gives perl
      // tnt -e -p p b a.
      cmdArr.add(tokens[2].trim());

      if (isNoOfLines == false)
      {
        cmdArr.add(tokens[1].trim());
      }

      String myhost = new Host().getHostname().trim();
      // An empty host list, or one naming this host among comma or space separated names, runs the
      // tool and streams its output to the client; otherwise nothing is printed but the result is
      // still true.
      if (inithosts.equals("") || Arrays.asList(inithosts.split("[,\\s]+")).contains(myhost))
      {
        String[] cmd = cmdArr
            .toArray(new String[cmdArr.size()]);
        BufferedReader cmdOutput = null;
        try
        {
          Process createNcExtPrc = Runtime.getRuntime().exec(cmd);
          cmdOutput = new BufferedReader(
              new InputStreamReader(createNcExtPrc.getInputStream()));
          String outputLine = null;
          while ((outputLine = cmdOutput.readLine()) != null)
          {
            writer.println(outputLine);
          }
        }
        catch (Exception e)
        {
          TFACLogger.logger.error(
              "NonRootMessageHandler : Exception in searchusingtnt");
        }
        finally
        {
          if (null != cmdOutput)
          {
            cmdOutput.close();
          }
        }
      }
    }
    return true;
  }

  /**
   * The search is relayed with the full query to every TFA host named in field 7, or to all when
   * that field is empty; each receiver reruns searchUsingTnt and sees a foreign host field, so it
   * does not relay again.
   */
  private void doSearchInAllNodes(PrintWriter writer, String query) {

    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "searchusingtnt";
    String node = null;
    if (query != null) {
      messageStr += ":" + query;
      String[] tokens = query.split("~", -1);
      // for nodes
      node = tokens[7].trim();
    }
    List hostsInTFA = TFAHost.getHostsInTFA();
    List nodeNames = new ArrayList();
    for (String host : (List<String>) hostsInTFA) {
      if ((node == null) || (node.equals("")) || Arrays.asList(node.split("[,\\s]+")).contains(host)) {
        nodeNames.add(host);
      }
    }
    processRequestOnRemoteNodes(writer, messageStr, nodeNames);
  }

  /**
   * Returns the remote reply lines joined without separators, "CONNECTION REFUSED" when no socket
   * opens, or "" after an I/O error.
   */
  public String getTFAHome(String remoteHost) {

    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printtfahome";

    String tfaHome = processRequestOnRemoteNode(remoteHost, messageStr);
    TFACLogger.logger.debug("TFA HOME in getTFAHome : " + tfaHome);
    return tfaHome;
  }

  /**
   * Sends a single notice "<host>:zipreadyfortransferusingtag:<tag>:<length>" and reads no reply.
   * The tag is resolved again, and an unresolved tag sends nothing and writes nothing.
   */
  private void initiateZipTransferUsingTag(String remoteHost, String tag, PrintWriter writer) {
    String localNode = new Host().getHostname().trim();
    String fileName = getCommandFromTag(tag);
    if (fileName == null) {
      return;
    }
    File file = new File(fileName);
    // File.length returns 0 when the resolved path does not exist, so such a tag is announced with
    // length 0.
    long length = file.length();
    String messageStr = localNode + ":" + "zipreadyfortransferusingtag:" + tag + ":" + length;

    TFACLogger.logger.debug("Making secure socket connection to " + remoteHost);
    TFACLogger.logger.debug("Sending message that file is ready for transfer " + tag);
    try (SSLSocket remoteServerHandle = SocketManager.getSecureSocketConnection(remoteHost.trim(),
        Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
      if (remoteServerHandle == null) {
        writer.println("Connection refused!" + remoteHost);
      } else {
        try (PrintWriter remoteServerOutputStream = new PrintWriter(
            remoteServerHandle.getOutputStream(), true)) {
          remoteServerOutputStream.println(messageStr);
          remoteServerOutputStream.close();
        } catch (IOException ioe) {
          TFACLogger.logger.error(
              "IOException while sending " + "request : " + ioe.getMessage(), ioe);
        }
      }
    } catch (IOException e) {
      TFACLogger.logger.error("IOException in sending message that file is " + "ready for transfer");
    }
  }

  /**
   * The message is "database[:n1,n2]". The local directory mappings are checked when no nodes are
   * given or the list names "local" or this host; a name matches in its lower or upper case form,
   * so "ORCL" matches a mapping "orcl".
   */
  private boolean checkDbExistence(String message, String clientIpAddressNameAlias) {
    String[] tokens = message.trim().split(":");
    String database = tokens[0];
    String[] nodes = null;
    String hostName = new Host().getHostname().trim();

    if ((tokens.length > 1) && (tokens[1] != null) && (!tokens[1].equals(""))) {
      nodes = tokens[1].split(",");
      for (String node : nodes) {
        TFACLogger.logger.debug("checkDbExistence : " + node);
      }
    }
    TFACLogger.logger.debug("Checking for existence of database : " + database + " in nodes : "
        + nodes);
    boolean dbExists = false;
    List listNodes = null;
    if ((nodes != null) && (nodes.length > 0)) {
      listNodes = Arrays.asList(nodes);
    }
    if ((nodes == null)
        || ((listNodes != null) && ((listNodes.contains("local")) || (listNodes.contains(hostName))))) {
      Vector directoryMappings = DirectoryMappings.getInstance().getDirectories();
      Set databases = new HashSet();
      for (DirectoryMappingType directoryMapping : (Vector<DirectoryMappingType>) directoryMappings) {
        databases.add(directoryMapping.database);
      }
      if ((databases.contains(database.toLowerCase())) || (databases.contains(database.toUpperCase()))) {
        dbExists = true;
      }
      TFACLogger.logger.debug("Database in DirectoryMappings exists : " + dbExists);
    }
    if (dbExists) {
      return dbExists;
    }

    String node = "";

    // Listed nodes other than "local" are asked in order until one replies "DB EXISTS".
    if (nodes != null) {
      for (String remoteNode : nodes) {
        if (!remoteNode.equals("local")) {
          String status =
              RemoteUtil.performActionsInNode(database, null, "checkdbexistence", "DB EXISTS",
                  "DB DOES NOT EXIST", false, remoteNode);
          TFACLogger.logger.debug("Database exists STATUS for " + database + " : " + status);
          if (status.equals("DB EXISTS")) {
            return true;
          }
        }
      }
    } else if (clientIpAddressNameAlias.equalsIgnoreCase(hostName)) {
      // Without a node list, only a request whose host field is this host walks every stored
      // TFAHost with a read-uncommitted cursor and asks each in turn, stopping at the first "DB
      // EXISTS".
      EntityCursor<TFAHost> entities = null;
      try {
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        entities =
            DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class)
                .entities(null, cursorConfig);
        for (TFAHost tfaHost : entities) {
          node = tfaHost.getHostname();
          String status =
              RemoteUtil.performActionsInNode(database, null, "checkdbexistence", "DB EXISTS",
                  "DB DOES NOT EXIST", false, node);
          TFACLogger.logger.debug("Database exists STATUS: " + status);
          if (status.equals("DB EXISTS")) {
            dbExists = true;
            break;
          }
        }

      } catch (Exception e) {
        TFACLogger.logger.info("MessageHandler : Exception in checkDbExistence");
      } finally {
        try {
          entities.close();
        } catch (Exception e) {
          TFACLogger.logger
              .error("MessageHandler : Exception while closing the cursor in checkDbExistence");
        }
      }
    }
    return dbExists;
  }

  /**
   * The remote node receives "<host>:runcommandinhost:su <user> -c <tag>:<args>", e.g.
   * "n1:runcommandinhost:su alice -c tfactlips:-x"; its output is echoed until DONE, SUCCESS or
   * FAILED.
   */
  private void sendCommandToRemoteHostPrint(String remoteHost, String messageStr,
      PrintWriter writer, String dir, String reqUser) {
    TFACLogger.logger.debug("Sending command " + messageStr + " to remote host : " + remoteHost);

    String localNode = new Host().getHostname().trim();
    processRequestOnRemoteNode(remoteHost, writer, localNode + ":runcommandinhost:su " + reqUser
        + " -c " + messageStr + ":" + dir);
  }

  /**
   * The node list here is space separated, unlike the comma lists used elsewhere.
   */
  private void checkTagExistsInNodes(PrintWriter writer, String nodesString, String tag) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "checktagexists:" + tag;
    List nodesList = Arrays.asList(nodesString.split(" "));
    processRequestOnRemoteNodes(writer, messageStr, nodesList);
  }

  private String getInventoryRunStatus() {
    String status = InventoryRun.getInventoryStatus();
    TFACLogger.logger.debug("Status of Inventory Run : " + status);
    return status;
  }

  /**
   * The echo flag is true only for a comma list that does not contain this host's name as a
   * substring: on n1, "n2,n3" shows remote output while "all" or "n1,n2" does not. "all" includes
   * every TFA host, and the relay skips this host.
   */
  private void addDirectoryInNodes(String directoryName, PrintWriter writer, String nodesString) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "adddirectory:" + directoryName;
    boolean local = false;
    List nodesList = new ArrayList();
    if (nodesString.equals("all")) {
      for (String node : TFAHost.getHostsInTFA()) {
        nodesList.add(node);
      }
    } else {
      String[] nodes = nodesString.split(",");
      for (String node : nodes) {
        nodesList.add(node.trim());
      }
      if (!nodesString.contains(localNode)) {
        local = true;
      }
    }
    processRequestOnRemoteNodes(writer, messageStr, nodesList, local);
  }

  /**
   * Same echo rule as addDirectoryInNodes: remote output is shown only when this host is not named
   * in a comma list.
   */
  private void modifyDirectoryInNodes(String directoryName, PrintWriter writer, String nodesString) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "modifydirectorypermission:" + directoryName;
    boolean local = false;
    List nodesList = new ArrayList();
    if (nodesString.equals("all")) {
      for (String node : TFAHost.getHostsInTFA()) {
        nodesList.add(node);
      }
    } else {
      String[] nodes = nodesString.split(",");
      for (String node : nodes) {
        nodesList.add(node.trim());
      }
      if (!nodesString.contains(localNode)) {
        local = true;
      }
    }
    processRequestOnRemoteNodes(writer, messageStr, nodesList, local);
  }

  /**
   * removeDirectoryInNodes() 
   * @param writer : Stream to write to the client
   * @param directory : Directory to remove
   * @param nodes : "all" or a comma separated list of nodes
   */
  private String removeDirectoryInNodes(PrintWriter writer, String directory, String nodes)
  {
    String returnStatus = "DONE"; // Remove directory return status
    TFACLogger.logger.debug("Nodes in removeDirectoryInNodes : " + nodes);
   
    
    Host host = new Host();
    String actualHost = host.getHostname().trim();
    String requestWithCorrectHostname = actualHost+":removedirectory:"+directory;


    List<String> nodesInClusterList = new ArrayList<String>();
    
    if (nodes.equals("all"))
    {
      for( String node : TFAHost.getHostsInTFA()) {
        nodesInClusterList.add(node);
      }
    }
    else
    {
      String[] nodesArray = nodes.split(","); 
      for( String node : nodesArray) {                                     
        nodesInClusterList.add(node.trim());
      }
    }
    
    // This host is handled directly when listed, and its status becomes the return value;
    // otherwise "DONE" is returned. Receivers get only the path, so they see no node list and
    // remove locally.
    if( nodesInClusterList.contains(actualHost))
    {
      returnStatus = TFADirectoryManager.removeDirectory(directory,writer,false);
    }
    
    processRequestOnRemoteNodes(writer,requestWithCorrectHostname,nodesInClusterList);
    
    return returnStatus;
  }
  
  /**
   * getRemoteTFAHome() : Returns the remote TFA_HOME
   * @param remoteTFAHostname : Remote node hostname
   * @return the local TFA_HOME with the local hostname replaced by the remote one
   */
  private String getRemoteTFAHome(String remoteTFAHostname)
  {
    Host thisHost = new Host();
    String thisHostname = thisHost.getHostname().trim();
    String thisHostTFAHomePattern = thisHostname+File.separator+"tfa_home";
    String remoteTFAHomePattern = remoteTFAHostname+File.separator+"tfa_home";
    String thisTFAHome = Properties.getTFAHome().trim();
    // replaceAll treats the host names as a regex: with this host "node1" and remote "node2",
    // "/u01/node1/tfa_home" becomes "/u01/node2/tfa_home"; a home without "<host>/tfa_home" is
    // returned unchanged.
    String remoteTFAHome = thisTFAHome.replaceAll(thisHostTFAHomePattern,remoteTFAHomePattern);
    
    return remoteTFAHome;
  }
  
  /**
   * getCommandFromTag() : Returns command string from the message tag.
   *
   * Tfactl commands start with the tfactl path and are cut at the first ';'.
   * If it doesn't start with tfactl, then one of the hardcoded strings.
   * @param tag : message tag
   * @return the command or file path, or null if the tag is not known or not allowed
   */
  private String getCommandFromTag(String tag)
  {
    
    String command = null;
    String tfactlName = Properties.getTFACtl();

    // A tag starting with the tfactl path is cut at its first ";": "/x/bin/tfactl print status;rm"
    // gives "/x/bin/tfactl print status".
    if (tag.startsWith(tfactlName))
    {
      // Commands starting with tfactl
      command = tag.split(";")[0];
    }
    else if (tag.equals("removewallet"))
    {
      command = "rm -rf " + Properties.internalDir + File.separator + "tfawallet" ;
    }
    else if (tag.equals("removecellnames"))
    {
      command = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt" ;
    }
    else if (tag.equals("removecellips"))
    {
      command = "rm -f " + Properties.internalDir + File.separator + "cellips.txt" ;
    }
    else if (tag.startsWith("cellinv-"))
    {
      // Only the part between the first and second "-" is used and it must be a plain name:
      // "cellinv-cell1" maps to the internal file ".cell1.inv".
      String args[] = tag.split("-");
      if ( args!= null && args.length > 1 && isPlainName(args[1]) ) {
        command = Properties.internalDir + File.separator + "." + args[1] + ".inv" ;
      }
    }
    else if(tag.startsWith("cellinvxml-")) {
      String args[] = tag.split("-");
      if(args != null && args.length > 1 && isPlainName(args[1])) {
        command = Properties.inventoryDir + File.separator + "inventory_" + args[1] + ".xml";
      }
    }
    else if (tag.startsWith("rmcellinv-"))
    {
      String args[] = tag.split("-");
      if ( args!= null && args.length > 1 && isPlainName(args[1]) ) {
        command = "rm -f " + Properties.internalDir + File.separator + "." + args[1] + ".inv" ;
      }
    }
    else if (tag.equals("maketfawallet"))
    {
      command = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
    }
    else if (tag.equals("cellnames"))
    {
      command = Properties.internalDir + File.separator + "cellnames.txt";
    }
    else if (tag.equals("cellips"))
    {
      command = Properties.internalDir + File.separator + "cellips.txt";
    }
    else if (tag.startsWith("walletfile-"))
    {
      // walletfile-<name> maps into tfawallet under the canonical internal directory; the part
      // after the first "-" up to the next is used, a ".." is refused, and a path that differs
      // from its canonical form yields null.
      String args[] = tag.split("-");
      // Reject path traversal
      if (args!= null && !args[1].contains("..") )
      {
        try 
        {
          String firstFilePatternInternal = (new File(Properties.internalDir)).getCanonicalPath() + File.separator + "tfawallet";
          String allFilePathInternal = firstFilePatternInternal + File.separator + args[1];
          command = allFilePathInternal;
          File allFilePath = new File(command);
          	
          if(isSymbolicLink(allFilePath))
          {
            command = null;
          }             	
        } 
        catch (IOException e) 
        {
          command = null;
        }
      }
    }
    else if (tag.startsWith("repofile-"))
    {
      // "repofile-TAG-col1-FILE-a.zip" maps to "<repository>/col1/a.zip": the text after "-TAG-"
      // has each "-FILE-" turned into a path separator.
      String args[] = tag.split("-TAG-");
      String modArg = args[1].replace("-FILE-", File.separator);
      // Reject path traversal
      if (modArg!= null && !modArg.contains("..") )
      {
        try 
        {
          String firstFilePatternInternal = (new File(RepositoryManager.getInstance().getDirectory())).getCanonicalPath();
          String allFilePathInternal = firstFilePatternInternal + File.separator + modArg;
          command = allFilePathInternal;
          File allFilePath = new File(command);
          	
          if(isSymbolicLink(allFilePath))
          {
            command = null;
          }               	
        } 
        catch (IOException e) 
        {
          command = null;
        }
      }
    }
    else if (tag.startsWith("ipsfile-"))
    {
      // "ipsfile-USER-alice-FILE-x.zip" maps to "<repository>/suptools/ips/alice/x.zip".
      String args[] = tag.split("-USER-");
      String modArg = args[1].replace("-FILE-", File.separator);
      // Reject path traversal
      if (modArg!= null && !modArg.contains(".."))
      {
        try
        {
          String firstFilePatternInternal =   (new File(RepositoryManager.getInstance().getDirectory())).getCanonicalPath();
          String allFilePathInternal = firstFilePatternInternal + File.separator + "suptools" + File.separator + "ips" + File.separator + modArg;
          command = allFilePathInternal;
          File allFilePath = new File(command);
          
          if(isSymbolicLink(allFilePath))
          {
            command = null;
          }
        } 
        catch (IOException e) 
        {
          command = null;
        }
      }          
    }
    // SRDC command to get its path
    else if (tag.startsWith("srdcfile-"))
    {
      // The file is "tfa_<id>.xml" in the srdc directory of reqUser, the session's user, not any
      // user named in the tag: "srdcfile-USER-bob-TAG-abc" for session user alice resolves under
      // user_alice.
      String args[] = tag.split("-TAG-");
      String modArg = args[1];
      TFACLogger.logger.info("getCommandFromTag srdc tag: " + modArg);
      // Reject path traversal
      if (modArg!= null && !modArg.contains("..") )
      {
      
        try 
        {
          String fileName = "tfa_"+modArg+".xml";
          
          String firstFilePatternInternal = (new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools"  + File.separator + "srdc" + File.separator + 
          "user_" + reqUser + File.separator);
          String allFilePathInternal = firstFilePatternInternal + fileName;
          command = allFilePathInternal;
          File allFilePath = new File(command);
          TFACLogger.logger.info("getCommandFromTag srdc command: " + command);
          if(isSymbolicLink(allFilePath)) 
          {
            command = null;
          }               	
        } 
        catch (IOException e) 
        {
          command = null;
        }
      }      
    }
    else if (tag.equals("tfactloratop"))
    {
      command = tfactlName + " analyze -comp oratop ";
    }
    else if (tag.equals("tfactlruntool"))
    {
      command = tfactlName + " run ";
    }
    else if (tag.equals("tfactlips"))
    {
      command = tfactlName + " local ips ";
    }
    // Unknown tags and refused paths return null.
    TFACLogger.logger.error("Command in getCommandFromTag :" + command);
    TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
    
    return command;
  }
  
  /**
   * getCommandFromTag() : Returns command string from the message tag.
   * @param remoteTFAHostname : The hostname to run on
   * @param tag : The command to get
   * @return : The command to run
   */
  private String getCommandFromTag(String remoteTFAHostname, String tag)
  { 
    // If tag is null, then return null
    if( tag == null)
    {
      return null;
    }
    
    String command = null;
    // The remote table uses the home derived for the remote host instead of local properties, and
    // has no file-transfer tags.
    String remoteTFAHome = getRemoteTFAHome(remoteTFAHostname);
    String remoteTFAHomePath = remoteTFAHome+File.separator+"bin"+File.separator+"tfactl";
    
    if (tag.startsWith(remoteTFAHomePath))
    {
      // Commands starting with tfactl
      command = tag.split(";")[0];
    }
    else if (tag.equals("removewallet"))
    {
      command = "rm -rf " + remoteTFAHome + File.separator + "internal" + File.separator + "tfawallet" ;
    }
    else if (tag.equals("removecellnames"))
    {
      command = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "cellnames.txt" ;
    }
    else if (tag.equals("removecellips"))
    {
      command = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "cellips.txt" ;
    }
    else if (tag.startsWith("rmcellinv-"))
    {
      String args[] = tag.split("-");
      if ( args!= null && args.length > 1 && isPlainName(args[1]) ) {
        command = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "." + args[1] + ".inv" ;
      }
    }
    else if (tag.equals("maketfawallet"))
    {
      command = "mkdir -p " + remoteTFAHome + File.separator + "internal" + File.separator + "tfawallet";
    }
    else if (tag.equals("tfactloratop"))
    {
      command = remoteTFAHomePath + " analyze -comp oratop ";
    }
    else if (tag.equals("tfactlruntool"))
    {
      command = remoteTFAHomePath + " run ";
    }
    else if (tag.equals("tfactlips"))
    {
      command = remoteTFAHomePath + " local ips ";
    }
    TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
    
    return command;
  }
  
  /**
   * performActionsInRemoteNodes() : Sends the action request to the remote nodes
   */
  private String performActionsInRemoteNodes(String args, PrintWriter writer, String actionName, String nodes, String bridgeIps, boolean overrideCluster)
  {
    // Builds "<host>:<action>[:args]" from args and actionName and sends it to every other TFA
    // host with output echoed; the return value is "SUCCESS" in every case.
    Host host = new Host();
    String actualHost = host.getHostname().trim();
    String returnStatus = "SUCCESS";
    String partner = null;

    String request;
    if (null != args)
      request = actualHost+":"+actionName.trim()+":"+args;
    else
      request = actualHost+":"+actionName.trim();

    processRequestOnRemoteNodes(writer,request);
    
    return returnStatus;
  }

  /**
   * performActionsInNode() : Sends the action request to a single node
   */
  private String performActionsInNode(String args, PrintWriter writer, String actionName, String nodes, String bridgeIps, boolean overrideCluster, String nodeToCommunicate)
  {
    // Same request form, sent to the single given node with output echoed until DONE, SUCCESS or
    // FAILED; the return value is "SUCCESS" in every case.
    Host host = new Host();
    String actualHost = host.getHostname().trim();
    String returnStatus = "SUCCESS";
    String partner = null;

    String request;
    if(null != args)
    {
      request = actualHost+":"+actionName.trim()+":"+args;
    }
    else
    {
      request = actualHost+":"+actionName.trim();
    }
    processRequestOnRemoteNode(nodeToCommunicate,writer,request);

    return returnStatus;
  }
  
  public boolean isNodePartOfTFA(String nodeToCommunicate)
  {
    return TFAHost.getHostsInTFA().contains(nodeToCommunicate);
  }
  
  /**
   * removeSubDirectoryInNodes() 
   * @param writer : Stream to write to the client
   * @param directory : Directory whose subdirectories are removed
   * @param nodes : "all" or a comma separated list of nodes
   */
  private String removeSubDirectoryInNodes(PrintWriter writer, String directory, String nodes)
  {
    String returnStatus = "DONE"; // Remove directory return status
    TFACLogger.logger.debug("Nodes in removeSubDirectoryInNodes : " + nodes);
   
    
    Host host = new Host();
    String actualHost = host.getHostname().trim();
    String request = actualHost+":removesubdirectories:"+directory;


    List<String> nodesInClusterList = new ArrayList<String>();
    
    if (nodes.equals("all"))
    {
      for( String node : TFAHost.getHostsInTFA()) {
        nodesInClusterList.add(node);
      }
    }
    else
    {
      String[] nodesArray = nodes.split(","); 
      for( String node : nodesArray) {                                     
        nodesInClusterList.add(node.trim());
      }
    }
    
    // An IOException from the local removal is logged and leaves the status "DONE"; the remote
    // nodes are asked anyway.
    if( nodesInClusterList.contains(actualHost))
    {
      try 
      {
        returnStatus = TFADirectoryManager.removeSubDirectories(directory, writer);
      } 
      catch (IOException e) {
        TFACLogger.logger.error("IOException in removeSubDirectories() : " + e.getMessage(), e);
      }
    }
    
    processRequestOnRemoteNodes(writer,request,nodesInClusterList);
    
    return returnStatus;
  }

  /**
   * createWrapFile() : Create Wrapper for log files for local node
   * @return status : 0 for success and 1 for failure
   */
  private int createWrapFile(String localWrapDir, String mapFile, String pidXmlDir)
  {
    int returnStatus = 0;
    String line = null;
    String command = "";
    BufferedReader input = null;

    try
    {
      // The command is one string that Runtime.exec splits on whitespace, so each path must be
      // free of spaces.
      command = Properties.getPerlPath() + " " + Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfaosutils.pl export2wrapfile " + localWrapDir + " " + mapFile + " " + pidXmlDir;

      TFACLogger.logger.debug("NonRootMessageHandler : Command : " + command);

      Process process = Runtime.getRuntime().exec(command);
      input = new BufferedReader(new InputStreamReader(process.getInputStream()));

      while( (line = input.readLine()) != null)
      {
        if (returnStatus == 1)
        {
            TFACLogger.logger.info(line);
        }
        else
        {
            TFACLogger.logger.debug("NonRootMessageHandler : LINE : " + line);
        }

        // Any output line containing "ERROR" sets the status to 1; later lines are then logged at
        // info level instead of debug.
        if (line.contains("ERROR"))
        {
          TFACLogger.logger.info("NonRootMessageHandler : " + line);
          returnStatus = 1;
        }
      }
    }
    catch(Exception e)
    {
      TFACLogger.logger.info("NonRootMessageHandler : Exception in createWrapFile " + e.getMessage());
    }
    finally
    {
      try
      {
        if (null != input)
          input.close();
      }
      catch (IOException e)
      {
        TFACLogger.logger.error("NonRootMessageHandler : Exception in createWrapFile while closing resources: " + e.getMessage());
      }
    }

    return returnStatus;
  }


  /**
   * getKey() : Looks for a key in a file and returns its value
   * @param key: key to search for
   * @param fileName: file to look in
   * @return the value of the key
   */
  private String getKey(String key, String fileName)
  {
    String value = null;
    BufferedReader inputFile = null;
    String currentLine = null;

    try
    {
      inputFile = new BufferedReader(new FileReader(fileName));
      while((currentLine = inputFile.readLine()) != null)
      {
        // The first line starting with the key wins and yields the text between the first and
        // second "=": key "port" with line "port=5000" gives "5000", and a line "portx=1" also
        // matches.
        if (currentLine.startsWith(key))
        {
            value = currentLine.split("=")[1];
            break;
        }
      }
      inputFile.close();
      inputFile = null;
    }
    catch (FileNotFoundException fnfe)
    {
      TFACLogger.logger.debug("NonRootMessageHandler : File " + fileName + " not found");
      fnfe.printStackTrace();
    }
    catch (IOException ioe)
    {
      TFACLogger.logger.debug("NonRootMessageHandler : IOException in getKey call");
      ioe.printStackTrace();
    }
    finally
    {
      try
      {
        if (null != inputFile)
          inputFile.close();
      }
      catch (IOException e)
      {
        TFACLogger.logger.error("NonRootMessageHandler : Exception in getKey while closing resources: " + e.getMessage());
      }
    }

    return value;
  }

  /**
   * isPlainName() : Checks that a name is a single path element without whitespace
   * @param name: name to check
   * @return true if the name has no path parts and no whitespace
   */
  private boolean isPlainName(String name)
  {
    // "cell1" passes; "a/b", "..x" and "a b" fail.
    if (name == null || name.isEmpty() || name.contains("..") || name.contains("/") || name.contains(File.separator))
    {
      return false;
    }
    for (char c : name.toCharArray())
    {
      if (Character.isWhitespace(c))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * isSymbolicLink() : Checks whether or not the file is a symbolic link
   * @param file: file to check
   * @return whether or not it is a symbolic link. True if the check fails. 
   */
  private boolean isSymbolicLink(File file)
  {
    int i = 0;
    boolean result = true;
    try
    {
      // Absolute and canonical forms also differ for "." or ".." segments and for links in parent
      // directories, so all of these count as links; callers build on a canonical base, so only
      // the appended part can cause a difference.
      result =
        !file.getAbsoluteFile().equals(
            file.getCanonicalFile());
    }
    catch(Exception e)
    {
      TFACLogger.logger.info("Exception in isSymbolicLink() : " + e.getMessage());
      result = true;
    }
    return result;
  }
  
  /**
   * updateActions() - Gets a list of incomplete actions and sets them to complete
   * @param incompleteActions
   */
  public String updateActions(List<Action> incompleteActions)
  {
    String status = "NONE";
    if (incompleteActions.size() > 0 )
    {
      try
      {
        // Every action is marked complete and stored; the result is the request args of the last
        // action processed, or "NONE" for an empty list, and an exception stops the loop with
        // whatever status was last set.
        for (Action action : incompleteActions)
        {
          TFACLogger.logger.debug("Processing Action : " + action.getActionName() + ":" + action.getActionStatus());
          status = action.getActionRequestArgs();
          action.setActionComplete();  
          action.store();
        }
      }
      catch(Exception e)
      {
      }
    }
    
    TFACLogger.logger.debug("Returning : " + status);
    return status;
  }

  /**
   * getGridOwner() - Gets the ORACLE_OWNER from the crsconfig_params file
   */
  public String getGridOwner()
  {
    // Reads crsconfig_params under the CRS home; the first line of the owner key form gives the
    // text after its first "=" up to any second one. "-1" is returned when the file or line is
    // missing, or when the value is empty, since split then has no element 1 and the exception is
    // caught.
    String file = Properties.getCRSHome()+File.separator+"crs"+File.separator+"install"+File.separator+"crsconfig_params";
    File f = new File(file);
    
    BufferedReader b;
    String username = "-1";
    String readLine = "";
    
    try
    {
      if (f.exists())
      {
        b = new BufferedReader(new FileReader(f));
        while ((readLine = b.readLine()) != null)
        {   
          if(readLine.matches("^ORACLE_OWNER=(.*)$"))
          { 
            username = readLine.split("=")[1];
            break;
          }
        }
        b.close();
      }
      
    } catch (FileNotFoundException e) {
      TFACLogger.logger.info("FileNotFoundException encountered" + e.getMessage());
      e.printStackTrace();
    } catch (IOException e) {
      TFACLogger.logger.info("IOException encountered" + e.getMessage());
      e.printStackTrace();
    } catch (Exception e) {
      TFACLogger.logger.info("Exception encountered" + e.getMessage());
      e.printStackTrace();
    }
    return username;
  }
}
