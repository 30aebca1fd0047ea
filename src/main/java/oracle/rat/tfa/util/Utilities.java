/*
 * Static helpers shared by the TFA daemon and tools, covering several jobs: making timestamps and
 * parsing interval strings, reading and rewriting properties files, and sending keys whose names
 * mark them as secrets to a per-user TFAWallet instead of plain files. Other helpers run external
 * programs through ExecUtil (perl helper scripts, crsctl, tfactl, id, the telemetry adapter) and
 * parse their standard output. The rest upload files to OSS, send line requests to other nodes
 * over SSL sockets until a "DONE" line, and read Oracle homes from inventory.xml. Paths and
 * settings come from the static Properties class, and a few flags come from Global.
 * Global.printfailcurlresp carries state from one upload call to the next, and getDateTime and
 * getCollectionLogId share the Utilities.class monitor.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.exceptions.TFAValidationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every member is static and the class holds no fields, so callers use it without creating an
 * instance.
 */
public class Utilities 
{

	/**
	 * Being static synchronized, this locks Utilities.class, the same monitor getCollectionLogId
	 * holds during its one-second sleep, so a call here can wait up to that second; the zone is
	 * Properties.timezone when set, else the JVM default.
	 */
	public static synchronized String getDateTime() 
	{

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		if (Properties.timezone != null) {
			dateFormat.setTimeZone(TimeZone.getTimeZone(Properties.timezone));
		}
		
		Date date = new Date();
		return dateFormat.format(date);
	}

	public static String getCollectionLogId() {

		// The lock is held across the sleep below, so the next caller cannot take its stamp until
		// at least one second later; because the format only has second resolution, this keeps ids
		// from calls in one process distinct.
		synchronized (Utilities.class) {
			String logId = null;
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date();
			logId = dateFormat.format(date);

			try {
				// An interrupt cuts the sleep short and is ignored, so the one-second spacing is
				// not guaranteed after an interrupt.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Do Nothing
			}

			return logId;
		}
	}

	/**
	 * Returns now plus the interval in a string such as "30m" (30 minutes), "2h" (2 hours) or "5d"
	 * (5 days), or null when no digits-plus-unit suffix ends the string; find() only needs the
	 * match at the end, so "x10h" also yields now plus 10 hours.
	 */
	public static Date addToCurrentTime(String time) {
		Date endDate = null;

		Calendar cal = Calendar.getInstance();

		// Upper-casing lets lower-case units like "15m" match the upper-case pattern.
		time = time.toUpperCase();
		Pattern pattern = Pattern.compile("(\\d+)([M|H|D|N])$");
		Matcher matcher = pattern.matcher(time);

		int check = 0;
		if (matcher.find()) {
			check = 1;
		}
		if (check == 1) {
			cal.setTime(new Date());

			// Digits beyond the int range make parseInt throw NumberFormatException, which is not
			// caught here and reaches the caller.
			int input = Integer.parseInt(matcher.group(1));

			if (matcher.group(2).equals("M"))
				cal.add(Calendar.MINUTE, input);
			else if (matcher.group(2).equals("H"))
				cal.add(Calendar.HOUR, input);
			else if (matcher.group(2).equals("D"))
				cal.add(Calendar.DAY_OF_MONTH, input);
			else if (matcher.group(2).equals("N"))
				cal.add(Calendar.YEAR, 100);

			endDate = cal.getTime();
		}
		return endDate;
	}

	/**
	 * Method to convert the day/hour/minute to corresponding minutes
	 * 
	 * @param interval
	 * @return
	 */
	public static int convertTimeIntervalToMinutes(String interval) {
		// The interval is case-sensitive here, unlike addToCurrentTime, and "m" is tested first,
		// so any string containing "m" counts as minutes; "90m" gives 90, "3h" gives 3*60 = 180,
		// "2d" gives 2*1440 = 2880, and null or a string with none of the three letters gives 0.
		int intervalInMinutes = 0;

		if (interval != null) {
			if (interval.contains("m")) {
				String duration = interval.split("m")[0];

				// A non-numeric prefix such as "xm" throws NumberFormatException out of this
				// method, since nothing here catches it.
				intervalInMinutes = Integer.parseInt(duration);
			} else if (interval.contains("h")) {
				String duration = interval.split("h")[0];

				intervalInMinutes = Integer.parseInt(duration) * 60;
			} else if (interval.contains("d")) {
				String duration = interval.split("d")[0];

				intervalInMinutes = Integer.parseInt(duration) * 1440;
			}
		}
		return intervalInMinutes;
	}

	/**
	 * Method to get Oracle Instance PMONs present on current node.
	 * 
	 * @return
	 */
	public static List<String> getOracleInstanceList(boolean runningAsService) 
	{

		// Names are gathered from the helper script output; CRS-SCAN and DISKMON pseudo-entries
		// are appended after the loop, and on a script failure the names read so far are still
		// returned.
		List<String> pmonList = new ArrayList<String>();
    // Set when any line shows the clusterware stack, so that CRS-SCAN is added once no matter how
    // many such lines appear.
    boolean addCRSSCAN = false;

		String[] command = { Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfaosutils.pl",
				"getOracleInstanceList" };
		try {
			TFACLogger.logger.debug("Utilities : Command : " + Properties.getPerlPath() + " " + String.join(" ", command));
			Process cmd = ExecUtil.execute(Properties.getPerlPath(), command);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(cmd.getInputStream()));) {
				String line = null;
				while ((line = br.readLine()) != null) {
          // Windows service names and Unix process names need different parsing, and the caller
          // picks which through runningAsService.
          if (runningAsService) {
            if (line.contains("OracleService")) {
              // The instance name is the text after the service prefix, lower-cased, so a line
              // ending in "OracleServiceORCL" contributes "orcl".
              pmonList.add(line.substring(line.indexOf("OracleService") + ("OracleService").length()).toLowerCase());
            } else if (line.contains("OracleASMService")) {
              // ASM service names follow the same rule, so a line ending in "OracleASMService+ASM"
              // contributes "+asm".
              pmonList.add(line.substring(line.indexOf("OracleASMService") + ("OracleASMService").length()).toLowerCase());   
            } else if (line.contains("OracleOHService")) {
              addCRSSCAN = true;
            }
					} else {
						if (line.contains("_pmon_")) {
							// For a process line such as "ora_pmon_orcl" the text after "_pmon_"
							// is taken, here "orcl", and its case is kept.
							pmonList.add(line.substring(line.indexOf("_pmon_") + ("_pmon_").length()));
						} else if ((line.contains("ohasd.bin")) || (line.contains("ocssd.bin"))) {
              addCRSSCAN = true;
            }
					}
					TFACLogger.logger.debug("Utilities : LINE : " + line);
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception in getOracleInstanceList " + e.getMessage());
		}

    if (addCRSSCAN) {
      pmonList.add("CRS-SCAN");
    }

    // Global.kvBool decides whether DISKMON is added, independent of what the script printed.
    if (Global.kvBool.get("scandiskmon")) /* check for DISKMON query */ {
      pmonList.add("DISKMON");      
    }
		
		return pmonList;
	}

	/**
	 * Method to update user's properties files
	 * 
	 * @param key
	 * @param value
	 * @param filePath
	 * @return
	 */
	public static boolean updatePropertyFile(String key, String value, String filePath)
	{

		// The result stays false unless every step below completes; any exception turns it back to
		// false.
		boolean retVal = false;
		File file = new File(filePath.trim());
		// The ".lck" sibling file serves as a cross-process lock on Windows only, but the finally
		// block deletes it on every platform.
		File file_lock = new File(filePath.trim()+".lck");
		TFACLogger.logger.debug("Updating " + key + "=" + value + " in "+ file.getName());

		// The null check comes after filePath.trim(), so a null filePath throws before reaching
		// it, while a null key or value only returns false.
		if (null == key || null == value) {
			TFACLogger.logger.error("Failed to set property for " + key + "=" + value);
			return retVal;
		}

		try {
			int retry = 0;
			if(Properties.isWindows()) { //Code to handle multiple access on ahf.properties file 
				// Each pass sleeps one second; once retry passes 10, the lock is deleted as stale
				// and the loop ends unless another process has made a new one.
				while(file_lock.exists() && file_lock.isFile()) {
					Thread.sleep(1000);
					if(++retry > 10) {
						TFACLogger.logger.info("Lock Wait Count > 10 for key : " + key + ", value : " + value);
						file_lock.delete();
					}
				}
				// createNewFile returns false if another process made the lock in between, and the
				// update then goes ahead anyway.
				if(file_lock.createNewFile()) {
					TFACLogger.logger.info("Created Lock : " + file_lock.getName());
				}
			}
			// On Windows, tfa_setup.txt is rewritten line by line so that its order and any non
			// key=value lines stay as they were, which java.util.Properties would not keep.
			if(Properties.isWindows() && filePath.contains("tfa_setup.txt")) {
				List<String> updatedProperties = new ArrayList<String>();
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String line;
				while((line = br.readLine())!= null) {
					// Only the text before the first "=" is compared, so "key=a=b" still matches
					// key; every matching line is replaced, and a key not in the file is not
					// added.
					if(key.equals(line.split("=",2)[0])) {
						updatedProperties.add(key+"="+value);
					}
					else {
						updatedProperties.add(line);
					}
				}
				br.close();
				fr.close();
				// The file is overwritten with "\n" after each line, including the last.
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				for(int i=0;i<updatedProperties.size();i++) {
					bw.write(updatedProperties.get(i)+"\n");
				}
				bw.close();
			}
			else {
				// A load and store round trip drops comments, does not keep key order, escapes
				// special characters and writes a date comment line at the top; a missing file
				// makes the load throw, so the method returns false.
				java.util.Properties properties = new java.util.Properties();
				try (FileInputStream fis = new FileInputStream(file)) {
					properties.load(fis);
				}

				properties.setProperty(key, value);

				try (FileOutputStream fos = new FileOutputStream(file)) {
					properties.store(fos, null);
				}
			}
			retVal = true;
		} catch (Exception e) {
			retVal = false;
			TFACLogger.logger.error("Exception in updatePropertyFile for key " + key + " : " + e.getMessage());
			e.printStackTrace();
		} finally {
			// The lock is removed even when the update failed, so a waiting process does not stall
			// on it.
			if(file_lock.exists() && file_lock.isFile()) {
				file_lock.delete();
			}
		}

		return retVal;
	}

	/**
	 * Method to update config.properties file.
	 * 
	 * @param key
	 * @param value
	 */
	public static void updateConfigPropertiesFile(String key, String value) 
	{
		// Any key containing ".password" goes only to the current user's wallet and is never
		// written to config.properties.
		if (key.indexOf(".password") >= 0) {
			updateConfigPropertiesFile_secret(key, value);
			TFACLogger.logger.debug("Added password to wallet");
			return;
		}

		try {
			// updatePropertyFile handles its own exceptions and reports them through its boolean,
			// which this caller ignores.
			boolean retVal = Utilities.updatePropertyFile(key, value, Properties.configPropertiesFile);
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in updateConfigPropertiesFile for key " + key + " : " + e.getMessage());
			e.printStackTrace();
		}

		return;
	}

	/**
	 * Update the user specific ahf config file
	 * 
	 * @param key
	 * @param value
	 */
	public static void updateUserAHFConfigPropFile(String key, String value) 
	{
		// The current user from Properties.getUserName() picks which per-user ahf.properties file
		// is written.
		Utilities.updateUserAHFConfigPropFile(key, value, Properties.getUserName());
	}

	/**
	 * Update the user specific ahf config file
	 * 
	 * @param key
	 * @param value
	 * @param userName
	 */
	public static void updateUserAHFConfigPropFile(String key, String value, String userName)
	{
		
		File file = null;
		String filePath = null;

		// The per-user file is commonDataDir/config/user_<userName>/ahf.properties, the same path
		// removeConfiguration uses.
		filePath = Properties.commonDataDir + File.separator + "config" + File.separator + "user_" + userName + File.separator + "ahf.properties";
		file = new File(filePath);

		// A missing file (and its user directory) is created owner-only and handed to the user
		// before the first write.
		if (!file.exists()) {
			try {
				file.getParentFile().mkdirs();
				file.createNewFile();
				FileHelper.setPermission(filePath, "rw-------");
				FileHelper.setOwner(filePath, userName);
			} catch (Exception e) {
				TFACLogger.logger.error("Failed to create or set permissions to " + filePath);
				e.printStackTrace();
			}
		}

		// Besides ".password" keys, keys containing "https_token" are also kept in the wallet for
		// this per-user path.
		if (key.indexOf(".password") >= 0 || key.indexOf("https_token") >= 0) {
			updateConfigPropertiesFile_secret(key, value, userName);
			TFACLogger.logger.debug("Added password to wallet");
			// The secret itself lives in the wallet; the properties file only keeps a placeholder
			Utilities.updatePropertyFile(key, "null", filePath);
		} else {
			try {
				boolean retVal = Utilities.updatePropertyFile(key, value, filePath);
			} catch (Exception e) {
				TFACLogger.logger.error("Exception in updateUserAHFConfigPropFile for key " + key + " : " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Remove configuration from Properties
	 * 
	 * @param key
	 * @param userName
	 * @return
	 */
	public static boolean removeConfiguration(String key, String userName)
	{
		// Returns false when the per-user file is missing, the key is null or any step throws; it
		// is true only after the file is stored again.
		boolean retVal = false;
		FileOutputStream fos = null;
		String filePath = Properties.commonDataDir + File.separator + "config" + File.separator + "user_" + userName + File.separator + "ahf.properties";
		File file = new File(filePath);

		if (!file.exists()) {
			TFACLogger.logger.debug("Properties file does not exist " + filePath);
			return retVal;
		}
		File file_lock = new File(filePath+".lck");

		if (null == key) {
			return retVal;
		}

		TFACLogger.logger.debug("Removing " + key + " from " + file.getName());

		try {
			// Several keys can be removed at once as a comma list, so "a.password,b" removes both
			// keys from the file; no trimming is done, so spaces after the commas become part of
			// the key.
			String[] keyList = key.split(",");
			int retry = 0;
			// Uses the same Windows lock wait as updatePropertyFile: about one-second polls, a
			// forced delete of the lock after more than 10, then creation of its own lock.
			if(Properties.isWindows()) { //Code to handle multiple access on ahf.properties file 
				while(file_lock.exists() && file_lock.isFile()) {
					Thread.sleep(1000);
					if(++retry > 10) {
						TFACLogger.logger.info("Lock Wait Count > 10 for remvoing keys : " + key);
						file_lock.delete();
					}
				}
				if(file_lock.createNewFile()) {
					TFACLogger.logger.info("Created Lock : " + file_lock.getName());
				}
			}
			FileInputStream fis = new FileInputStream(file);
			java.util.Properties properties = new java.util.Properties();
			properties.load(fis);
			fis.close();

			for (int i = 0; i < keyList.length; i++) {
				properties.remove(keyList[i]);
				// Only keys containing ".password" are also removed from the wallet; a key
				// containing just "https_token" stays in the wallet.
				if (keyList[i].indexOf(".password") >= 0) {
					removeConfiguration_secret(keyList[i], userName);
				}
			}

			// Storing through java.util.Properties rewrites the whole file, dropping comments and
			// writing a date comment line.
			fos = new FileOutputStream(file);
			properties.store(fos, null);
			fos.close();

			retVal = true;
		} catch (Exception e) {
			retVal = false;
			TFACLogger.logger.error("Exception while removing " + key + " from " + filePath);
			e.printStackTrace();
		} finally {
			if(file_lock.exists() && file_lock.isFile()) {
				file_lock.delete();
			}
		}

		return retVal;
	}

	/**
	 * Removes password from the wallet
	 * 
	 * @param key
	 * @param userName
	 */
	public static void removeConfiguration_secret(String key, String userName)
	{
		try {
			// Wallet entries are removed from the per-user wallet directory
			// commonDataDir/wallet/user_<userName>; nothing happens besides an error log when that
			// wallet does not exist.
			String walletPath = Properties.commonDataDir + File.separator + "wallet" + File.separator + "user_" + userName;
			TFAWallet wallet = new TFAWallet(walletPath);
			if (wallet.isWalletExists()) {
				TFACLogger.logger.debug("Utilities : remove property " + key);
				wallet.removeProperty(key);
			} else {
				TFACLogger.logger.error("Wallet does not exist");
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception while removing key from wallet " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Uploads a deregister XML file to OSS and reports the upload status
	 * 
	 * @param out
	 * @param nodeList
	 */
	public static void deregisterNode(PrintWriter out, String nodeList)
	{
		// Stays -1 when building or uploading the file throws, and otherwise holds upload_to_OSS's
		// result.
		int retVal = -1;
		FileWriter fw = null;
		String deregisterXMLPath = Properties.tmpDir + File.separator + "deregister.xml";
		File deregisterXMLFile = new File(deregisterXMLPath);

		try {
			// The file is only created and filled with the XML header when it is absent; a file
			// that is already there is uploaded unchanged.
			if (deregisterXMLFile.createNewFile()) {
				TFACLogger.logger.info("Created deregister XML file - " + deregisterXMLPath);
				fw = new FileWriter(deregisterXMLFile);
				String xmlString = "<?xml version=1.0 ?>";
				fw.write(xmlString);
				fw.close();
			} else {
				TFACLogger.logger.info("Deregister XML file is already present - " + deregisterXMLPath);
			}

			// The one-argument upload passes a null date, which is fine here because the name
			// "deregister.xml" does not match the telemetry zip pattern that reads the date.
			retVal = Utilities.upload_to_OSS(deregisterXMLPath);
			// The temporary file is deleted after the upload returns, whatever the result, but it
			// stays if the upload throws.
			deregisterXMLFile.delete();
		} catch (Exception e) {
			TFACLogger.logger.error("Failed to upload the deregister XML file: " + deregisterXMLPath);
			e.printStackTrace();
		}

		out.println("Upload Status - " + retVal);
	}

	/**
	 * Method to store a password in the current user's wallet.
	 * 
	 * @param key
	 * @param value
	 */
	private static void updateConfigPropertiesFile_secret(String key, String value)
	{
		// Stores into the current user's wallet, the same user updateUserAHFConfigPropFile uses by
		// default.
		Utilities.updateConfigPropertiesFile_secret(key, value, Properties.getUserName());
	}

	/**
	 * Method to store a password in the given user's wallet.
	 * 
	 * @param key
	 * @param value
	 * @param userName
	 */
	private static void updateConfigPropertiesFile_secret(String key, String value, String userName)
	{
		try {
			boolean addFilePermission = false;
			String walletPath = Properties.commonDataDir + File.separator + "wallet" + File.separator + "user_" + userName;
			// Whether .walletpass exists is recorded before TFAWallet is built, so the check
			// reflects the directory as it was before this call.
			String filePath = walletPath + File.separator + ".walletpass";
			File walletpassFile = new File(filePath);
			if (!walletpassFile.exists()) {
				addFilePermission = true;
			}

			TFAWallet wallet = new TFAWallet(walletPath);
			if (wallet.isWalletExists()) {

				// Only when .walletpass was absent beforehand are .walletpass, ewallet.p12 and its
				// .lck file set to owner read-write and given to the user; a failure is logged
				// with the path that failed, and the property is still added.
				if (addFilePermission) {

					try {
						FileHelper.setPermission(filePath, "rw-------");
						FileHelper.setOwner(filePath, userName);

						filePath = walletPath + File.separator + "ewallet.p12";
						FileHelper.setPermission(filePath, "rw-------");
						FileHelper.setOwner(filePath, userName);

						filePath = walletPath + File.separator + "ewallet.p12.lck";
						FileHelper.setPermission(filePath, "rw-------");
						FileHelper.setOwner(filePath, userName);
					} catch (Exception e) {
						TFACLogger.logger.error("Failed to create or set permissions to " + filePath);
					}
				}

				TFACLogger.logger.debug("Utilities : add/update property: " + key);

				wallet.addProperty(key, value);
			} else {
				// When the wallet directory has no wallet, the secret is dropped with only an
				// error log.
				TFACLogger.logger.error("FAIL - WALLET - Wallet does not exist");
			}

		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception while updating secret in config file: " + e.getMessage());
			e.printStackTrace();
		}

		return;
	}

	/**
	 * Moves the OSS password from the .oss.env file into the OSS wallet.
	 * 
	 * @return
	 */
	public static boolean setADWProperties()
	{

		// True only when the wallet's addProperty reports success; each early return leaves it
		// false.
		boolean retVal = false;
		try {
			String filePath = Properties.internalDir + File.separator + ".oss.env";
			File envFile = new File(filePath);
			if (!envFile.exists()) {
				TFACLogger.logger.error("File " + envFile.getName() + " is not exists");
				return retVal;
			}

			// Both values come from the same .oss.env file, and either may be null if the key is
			// absent or the read fails.
			String ossPassword = getpropertyValue("oss.password", filePath);
			String walletPassword = getpropertyValue("wallet.password", filePath);

			// The env file is deleted straight after reading, before any check, so it is used up
			// even when a later step returns false.
			envFile.delete();

			if (null == ossPassword) {
				TFACLogger.logger.error("Environment Variable TFA_OSS_PASSWORD not set");
				return retVal;
			}

			// Get Wallet Location
			String walletLocation = getpropertyValue("wallet.location", Properties.configPropertiesFile);
			// The literal text "null" counts as unset, matching the placeholder value written into
			// properties files.
			if (null == walletLocation || walletLocation.equals("null")) {
				TFACLogger.logger.error("OSS Wallet Location not set");
				return retVal;
			}

			// A null wallet password is only accepted when a .walletpass file already exists in
			// the wallet location.
			if (null == walletPassword && !(new File(walletLocation + File.separator + ".walletpass").exists())) {
				TFACLogger.logger.error("Environment Variables TFA_WALLET_PASSWORD not set");
				return retVal;
			}

			try {
				TFAWallet wallet = new TFAWallet(walletLocation, walletPassword);
				if (wallet != null) {
					retVal = wallet.addProperty("oss.password", ossPassword);
				}
			} catch (Exception e) {
				TFACLogger.logger.error("Exception while creating wallet : " + e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in setADWProperties : " + e.getMessage());
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Method to get value for specific key from the given setup file.
	 * 
	 * @param key
	 * @param filePath
	 */
	public static String getSetupValue(String key, String filePath)
	{
		// Returns "" when the file is missing, the key is not found, or reading fails.
		String value = "";

		if (!(new File(filePath)).exists()) {
			return value;
		}

		try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
			String line = "";
			while ((line = br.readLine()) != null) {
				// Matching uses the prefix key + "=", so looking up "a" does not match a line
				// "ab=1".
				if (line.startsWith(key + "=")) {
					// Only the text between the first and second "=" is returned, so "k=a=b" gives
					// "a"; a line "k=" has no second element, throws inside the try and leaves "".
					value = line.split("=")[1];
					break;
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while parsing file : " + filePath + " for key : " + key + " : " + e.getMessage());
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Method to get value for specific key from properties file.
	 * 
	 * @param key
	 * @param filePath
	 * @return
	 */
	public static String getpropertyValue(String key, String filePath)
	{

		// Returns null when the file cannot be read; the exception is printed, not logged.
		String value = null;
		try {

			java.util.Properties properties = new java.util.Properties();
			FileInputStream fis = new FileInputStream(filePath);
			properties.load(fis);
			fis.close();

			value = Properties.getTFAProperty(properties, key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Method to get value for specific key for password in wallet.
	 * 
	 * @param key
	 * @return
	 */
	public static String getpropertyValue_secret(String key)
	{
		return getpropertyValue_secret(key, Properties.getUserName());
	}

	/**
	 * Method to get value for specific key for password in wallet.
	 * 
	 * @param key
	 * @param userName
	 * @return
	 */
	public static String getpropertyValue_secret(String key, String userName)
	{
		// Returns null when the wallet lookup throws, after logging the key that failed.
		String retVal = null;

		try {

			// A wallet.location set in config.properties overrides the per-user wallet for every
			// user name; the literal "null" counts as unset.
			String walletLocation = Utilities.getpropertyValue("wallet.location", Properties.configPropertiesFile);
			if (null == walletLocation || walletLocation.equals("null")) {
				walletLocation = Properties.commonDataDir + File.separator + "wallet" + File.separator + "user_" + userName;
			}

			TFACLogger.logger.debug("Wallet Location : " + walletLocation);

			TFAWallet wallet = new TFAWallet(walletLocation);
			retVal = wallet.getProperty(key);

		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Failed to get the value for key " + key);
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Method to update config.properties file.
	 * 
	 * @param key
	 * @param value
	 */
	public static void writeToConfigPropertiesFile(String key, String value)
	{
		try {
			// A new Properties object holding only this key is written, so the file is not read
			// first.
			java.util.Properties properties = new java.util.Properties();
			properties.setProperty(key, value);
			// The file is opened in append mode, so each call adds a date comment line and one
			// key; an older line for the same key stays in the file, and when the file is loaded
			// back with Properties.load the later line wins.
			try (FileOutputStream fos = new FileOutputStream(Properties.configPropertiesFile, true)) {
				properties.store(fos, null);
			}
		} catch (IOException e) {
			TFACLogger.logger.error("Utilities : IOException while updating config file: " + e.getMessage());
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception while updating config file " + e.getMessage());
		}

		return;
	}

	/**
	 * Return boolean whether CRS is running "online" status
	 * @return
	 */
	public static boolean isCRSRunning() 
	{
		
		// False when CRS home is unset or empty, when crsctl cannot be run, or when fewer or more
		// than four lines contain "online".
		boolean retVal = false;

		if (Properties.getCRSHome() == null || Properties.getCRSHome().isEmpty()) {
			TFACLogger.logger.debug("CRS_HOME is not set in isCRSRunning()");
			return retVal;
		}

		String crsctl = Properties.getCRSHome() + File.separator + "bin" + File.separator + "crsctl";

		if (Properties.isWindows()) {
			// On Windows the crsctl executable needs the ".exe" suffix.
			crsctl += ".exe";
		}

		int count = 0;

		try {
			String args[] = { "check", "crs" };
			TFACLogger.logger.debug("isCRSRunning Command : " + crsctl + " "+ String.join(" ",args));
			Process cmd = ExecUtil.execute(crsctl, args);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(cmd.getInputStream()));) {
				String line;
				while ((line = reader.readLine()) != null) {
					TFACLogger.logger.debug("Output Line : " + line);
					// A match is a plain substring search, so any output line with "online" in it
					// adds to the count.
					if (line.contains("online")) {
						count++;
					}
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in isCRSRunning : " + e.getMessage(), e);
		}

		// "crsctl check crs" is expected to report four online components, so only exactly four
		// lines count as running.
		if (count == 4) {
			retVal = true;
		}

		TFACLogger.logger.debug("isCRSRunning Count : " + count + ", Status : " + retVal);
		return retVal;
	}

	/**
	 * Trigger Disk Space Snapshot Log Collection
	 * 
	 */
	public static void triggerDiskSnapshot()
	{

		try {
			/*
			* If Disk Usage monitoring interval is 15min it will wait for 5 min to collect TFA log for disksnapshot
			*/
			int waitPeriod = Global.getDiskUsageMonInterval()/3;
			String[] args = { "managelogs", "-show", "usage", "-saveusage", "-node", "local", "-timeout", String.valueOf(waitPeriod) };
			TFACLogger.logger.debug("Utilities : Command : " + Properties.getTFACtl() + " "  + String.join(" ", args));
			Process cmd = ExecUtil.execute(Properties.getTFACtl(), args);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(cmd.getInputStream()));) {
				String line = null;
				// Only the first output line is read and logged; the reader is then closed, and
				// the method does not wait for tfactl to finish.
				if ((line = reader.readLine()) != null) {
					TFACLogger.logger.debug("Utilities : LINE : " + line);
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception in triggerDiskSnapshot " + e.getMessage());
		}
	}

	/**
	 * Checks, if Linux user exists on system
	 * 
	 * @param userName
	 * @return
	 */
	public static boolean isUserExists(String userName) 
	{
		boolean exists = false;

		try {

			// On Windows "root" is checked as "Administrator", since that is the account taken as
			// its equivalent.
			if (Properties.isWindows() && userName.equalsIgnoreCase("root")) {
				userName = "Administrator";
			}
			// The platform lookup service throws UserPrincipalNotFoundException for unknown names,
			// which the catch below turns into false.
			if (FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(userName) != null) {
				exists = true;
			}
		} catch (UserPrincipalNotFoundException e) {
			TFACLogger.logger.error(userName + " : Not Found in system");
			exists = false;
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in isUserExists for user " + userName + " : " + e.getMessage(), e);
			exists = false;
		}

		return exists;
	}

	/**
	 * Checks, if Linux user exists on system
	 * 
	 * @param userName
	 * @return
	 */
	public static boolean isUserExistsNative(String userName)
	{
		String line = "";
		String retVal = "";
		boolean exists = false;

		// Names that Security.hasInValidChars rejects return false before any command is run with
		// them.
		if (Security.hasInValidChars(userName)) {
			return exists;
		}

		if (Properties.isWindows()) {
			if (userName.equalsIgnoreCase("root"))
				userName = "Administrator";
			String tfactlPath = Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl";
			String args[] = { tfactlPath, "listusers", Properties.getTFAHome() };
			TFACLogger.logger.debug("Command : " + Properties.getPerlPath() + " " + String.join(" ",args));
			try {
				Process cmd = ExecUtil.execute(Properties.getPerlPath(), args);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(cmd.getInputStream()));) {
					// Only the first line of listusers output is read, and it is stored with a
					// leading ":".
					if ((line = reader.readLine()) != null) {
						TFACLogger.logger.debug("Utilities : LINE : " + line);
						retVal += ":" + line;
					}
				}
			} catch (Exception e) {
				TFACLogger.logger.error("Exception in isUserExists : " + e.getMessage(), e);
			}
			String[] listOfUsers = null;
			// The added ":" makes this branch run whenever a line was read; the names are then the
			// whitespace-separated words after that ":" and before any ":" inside the line, so a
			// line "oracle grid" gives [oracle, grid].
			if (retVal.contains(":")) {
				String[] listUsers = retVal.split(":");
				if (listUsers.length > 1) {
					listOfUsers = listUsers[1].split("\\s");
				}				
				TFACLogger.logger.debug("MESSAGE : LISTOFUSERS : " + listOfUsers);
			} else {
				// With no output, retVal is "" and splitting gives one empty entry, which matches
				// no user name.
				listOfUsers = retVal.split("\\s");
				TFACLogger.logger.debug("MESSAGE : LISTOFUSERS : " + listOfUsers);
			}
			// Names are compared without regard to case, so "Oracle" matches "oracle".
			for (int i = 0; i < listOfUsers.length; i++) {
				if (listOfUsers[i].compareToIgnoreCase(userName) == 0) {
					exists = true;
				}
			}
		} else {
			// On other platforms, the exit status of "id <userName>" decides whether the user
			// exists.
			String command = HandlersUtil.getCommandLocation("id");

			TFACLogger.logger.debug("Utilities : Command : " + command + " " + userName);
			try {
				Process cmd = ExecUtil.execute(command, userName);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(cmd.getInputStream()));) {
					// The output is read to the end before waitFor, so the child cannot block on a
					// full pipe.
					while ((line = reader.readLine()) != null) {
						TFACLogger.logger.debug("Utilities : LINE : " + line);
					}
				}

				if (cmd.waitFor() == 0) {
					exists = true;
				}
			} catch (Exception e) {
				TFACLogger.logger.error("Exception in isUserExistsNative : " + e.getMessage(), e);
			}
		}
		return exists;
	}

	/**
	 * Trigger log purge
	 */
	public static void triggerAutoPurge(String purgeInterval) 
	{

		try {
			// purgeInterval is passed as given to "managelogs -purge -older"; its format is
			// checked only by tfactl.
			String args[] = { "managelogs", "-purge", "-older", purgeInterval, "-node", "local" };
			TFACLogger.logger.debug("Command : "+ Properties.tfactl + " " + String.join(" ",args));
			Process cmd = ExecUtil.execute(Properties.getTFACtl(), args);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(cmd.getInputStream()));) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					TFACLogger.logger.debug("Utilities : LINE : " + line);
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception in triggerAutoPurge " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the uncompressed size of the file
	 * @param filePath
	 * @return
	 */
	public static long getUnCompressedSize(String filePath)
	{
		long uncompressedSize = 0;
		try {
			// An unreadable or missing file counts as size 0, as does a file that is not a valid
			// zip.
			if(new File(filePath).canRead()) {
				try (ZipFile zipFile = new ZipFile(filePath)) {
					// The sizes of all entries are added up; ZipEntry.getSize returns -1 for an
					// unknown size, which lowers the total.
					uncompressedSize = zipFile.stream().mapToLong(ZipEntry::getSize).sum();
				}
				// A negative total, which unknown sizes can cause, is clamped to 0.
				if (uncompressedSize < 0) {
					uncompressedSize = 0;
				}
			} else {
				uncompressedSize = 0;
			}
		} catch (Exception e) {
			uncompressedSize = 0;
		}
		return uncompressedSize;
	}

	/**
	 * Masks the special characters in the passed String
	 * @param str
	 * @return
	 */
	public static String maskSplChars(String str) 
	{
		if (null == str) {
			return str;
		}
		
		// Strings that Security.hasInValidChars accepts are returned unchanged; only flagged
		// strings are masked.
		if (!Security.hasInValidChars(str)) {
			return str;
		}

		// Each special character becomes a dotted word, so "a;b|c" becomes "a.SEMICOLON.b.PIPE.c",
		// and unMaskSplChars reverses it.
		return str.replace("$", ".DOLLAR.").replace("`", ".BACKQUOTE.").replace(";", ".SEMICOLON.").replace("<", ".LESSTHAN.").replace(">", ".GREATERTHAN.").replace("&", ".AND.").replace("|", ".PIPE.");
	}

	/**
	 * UnMask the special characters in the passed String
	 * @param str
	 * @return
	 */
	public static String unMaskSplChars(String str) 
	{
		if (null == str) {
			return str;
		}

		// Replacement happens whether or not the text was masked, so input that already contains
		// ".AND." also gets "&".
		return str.replace(".DOLLAR.", "$").replace(".BACKQUOTE.", "`").replace(".SEMICOLON.", ";").replace(".LESSTHAN.", "<").replace(".GREATERTHAN.", ">").replace(".AND.", "&").replace(".PIPE.", "|");
	}

	/**
	 * Upload telemetry to OSS
	 * 
	 * @return
	 */
	public static int upload_to_OSS(String ERROR_XML_FILE)
	{
		// Passes a null date, which suits file names that do not match the telemetry zip pattern.
		return upload_to_OSS(ERROR_XML_FILE, null);
	}
	
	/**
	 * Upload telemetry to OSS
	 * 
	 * @return
	 */
	public static int upload_to_OSS(String ERROR_XML_FILE, Date deregisterDate)
	{
		// Holds the upload script's exit code, with 201 treated as success below, or -1 when no
		// upload ran or something threw.
		int retVal = -1;
		try {
			String filePath = "";

			// The wallet entry "oss.https.password" comes first; only when it is null or empty are
			// oss.url and "oss.password" looked up.
			String ossPasswd = Utilities.getpropertyValue_secret("oss.https.password");
			if (null == ossPasswd || ossPasswd.equals("")) {

				filePath = Utilities.getpropertyValue("oss.url", Properties.configPropertiesFile);
				ossPasswd = Utilities.getpropertyValue_secret("oss.password");
			}

			// The upload goes ahead when either a password or an OSS URL was found; with only a
			// URL, an empty password is written.
			if ((null != ossPasswd && !ossPasswd.equals("")) || (null != filePath && !filePath.equals(""))) {

				if (null == ossPasswd) {
					ossPasswd = "";
				}

				FileWriter wfr = null;
				BufferedWriter wbr = null;
				// filePath is reused here: it held the OSS URL only for the check above and now
				// names the temporary password file.
				filePath = Properties.internalDir + File.separator + ".osspassword";

				try {
					wfr = new FileWriter(filePath);
					wbr = new BufferedWriter(wfr);
					wbr.write(ossPasswd);
					wbr.close();
					wfr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The password file is limited to the owner before the script that reads it is
				// started.
				FileHelper.setPermission(filePath, "rwx------");

				String command = Properties.getTFAHome() + File.separator + "bin" + File.separator + "scripts" + File.separator + "tfa_upload_2_oss.pl";
				List<String> argList = new ArrayList<String>();
				argList.add(command);
				argList.add(ERROR_XML_FILE);
				argList.add(filePath);
				
				// Telemetry zips such as "telemetry_x.zip" also get the date twice, once in a long
				// readable form and once in a compact form, both in Properties.timezone when set.
				if(ERROR_XML_FILE.matches(".*telemetry_.*\\.zip")) {
					
					String timezone = Properties.timezone;
					DateFormat outputDateFormat = new SimpleDateFormat("EEE_MMM_dd_HH_mm_ss_z_yyyy");
					DateFormat inputDateFormat = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");
					
					if (timezone != null) {
						outputDateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
						inputDateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
					}
					
					argList.add(outputDateFormat.format(deregisterDate));
					argList.add(inputDateFormat.format(deregisterDate));
				}

				String args[] = argList.toArray(new String[argList.size()]);

				try {
					String line = null;

					TFACLogger.logger.info("Started : Upload to OSS " + Properties.perlexe + " " + String.join(" ", args));
					Process cmd = ExecUtil.execute(Properties.perlexe, args);

					try {
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(cmd.getInputStream()));) {
							List<String> outputLines = new ArrayList<String>();
							while ((line = reader.readLine()) != null) {
								outputLines.add(line);
							}
							// All output is collected first and the process is waited on after, so
							// the exit code is known before deciding how to log each line.
							retVal = cmd.waitFor();
							for (int i = 0; i < outputLines.size(); i++) {
								line = outputLines.get(i);
								// Output goes to the info level only when this upload failed and
								// the one before it returned 201; repeated failures after the
								// first are logged at debug.
								if (retVal != 201 && Global.printfailcurlresp && !line.trim().isEmpty()) {
									TFACLogger.isalogger.info("upload_to_oss.pl: " + line);
								} else if (!line.trim().isEmpty()) {
									TFACLogger.isalogger.debug("upload_to_oss.pl: " + line);
								}
							}

							// The flag is shared through Global, so it carries the last result
							// into the next upload call.
							if (retVal == 201)
								Global.printfailcurlresp = true;
							else
								Global.printfailcurlresp = false;
						}
					} catch (Exception e) {
						TFACLogger.isalogger.error("Exception while printing output from upload_to_oss.pl");
						e.printStackTrace();
					}

					TFACLogger.logger.info("DONE Upload to OSS : " + retVal);
				} catch (Exception e) {
					TFACLogger.logger.error("FAILED to Upload to OSS", e);
				} finally {
					// The password file is deleted once the script has run or failed to start.
					new File(filePath).delete();
				}
			} else {
				TFACLogger.logger.info("Not Uploading to OSS as config not found");
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in upload_to_OSS : " + e.getMessage(), e);
		}
		return retVal;
	}
	
	/**
	 * Send telemetry data to adapter
	 * 
	 * @param messageFile
	 * @return
	 */
	public static int send_to_telemetry_adapter(String messageFile) 
	{
		int retVal = -1;
		// The adapter script sits under AHF home at
		// common/telemetry_adapter/oracle/send_dynamic_event.sh.
		String command = Properties.getAHFHome() + File.separator + "common" + File.separator + "telemetry_adapter" + File.separator + "oracle" + File.separator + "send_dynamic_event.sh";
		try {
			String[] args = {"-project_name=tfa", "-message_type=default", "-message_file", messageFile};
			
			TFACLogger.logger.debug("Send file to telemetry adapter");
			TFACLogger.logger.info("OTTO Command : " + command + " " + String.join(" ", args));
			
			Process cmd = ExecUtil.execute(command, args);
			
			try (BufferedReader br = new BufferedReader(new InputStreamReader(cmd.getInputStream()));) {

				String line = null;
				while ((line = br.readLine()) != null) {
					TFACLogger.logger.debug("Telemetry adapter call output - " + line);
				}
			}

			// Returns the script's exit code after its output is read to the end; -1 stays when it
			// cannot be started, is interrupted, or validation fails.
			retVal = cmd.waitFor();
			TFACLogger.logger.info("DONE send file to telemetry adapter - " + retVal);
		} catch (TFAValidationException | IOException | InterruptedException e) {
			TFACLogger.logger.error("FAILED to send file to telemetry adapter");
		}
		
		return retVal;
	}
	
	/**
	 * Read the property file and return value as a HashMap.
	 * 
	 * @param filePath
	 * @return
	 */
	public static HashMap<String, String> readPropertyFile(String filePath) 
	{
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		// The reader is opened before the exists check, so a missing file throws
		// FileNotFoundException here and is reported through Output.print, leaving an empty map.
		try (BufferedReader br = new BufferedReader(new FileReader(filePath));) {

			String nextline;
			if (new File(filePath).exists()) {

				while ((nextline = br.readLine()) != null) {
					// Splitting at the first "=" keeps later ones in the value, so "url=a=b" maps
					// "url" to "a=b"; both sides are trimmed.
					String[] keyValue = nextline.split("=",2);
					// Lines without "=" are skipped, and a later line with the same key overwrites
					// an earlier one.
					if (keyValue.length >= 2) {
						propertyMap.put(keyValue[0].trim(), keyValue[1].trim());
					} else {
						TFACLogger.logger.debug("value not found for line: " + nextline);
					}
				}
			} else {
				TFACLogger.logger.error("Propery File not found ");
			}
		} catch (Exception e) {
			Output.print("Exception while reading property File : " + e.getMessage());
			e.printStackTrace();
		}

		return propertyMap;
	}
	
	/**
	 * Convert String array to HashMap
	 * 
	 * @param kvPairs
	 * @return
	 */
	public static HashMap<String, String> toMap(String[][] kvPairs) 
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// Each row gives its first two elements as key and value; a repeated key keeps the last
		// row's value, and a row with fewer than two elements throws.
		for (int i = 0; i < kvPairs.length; i++) {
			map.put(kvPairs[i][0], kvPairs[i][1]);
		}

		return map;
	}

	/**
	 * Process the request on remote node
	 * 
	 * @param remoteNode
	 * @param request
	 * @return
	 */
	public static String processRequestOnRemoteNode(String remoteNode, String request)
	{
		// Stays "NULL" when no socket is made or the node sends nothing before DONE or end of
		// stream.
		String output = "NULL";

		TFACLogger.logger.debug("Making Socket connection to :" + remoteNode);
		// The remote port is the shared TFA socket port from Global, and the trust store settings
		// come from Properties.
		try (SSLSocket remoteSocket = SocketManager.getSecureSocketConnection(remoteNode.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);) {
			if (null != remoteSocket) {
				try (PrintWriter outWritertoClient = new PrintWriter(remoteSocket.getOutputStream(), true);) {
					try (BufferedReader bufferMessagefromClient = new BufferedReader(new InputStreamReader(remoteSocket.getInputStream()))) {
						String fromClient;
						outWritertoClient.println(request);
						// Reading stops at a line equal to "DONE" or at end of stream, and only
						// the last line before it is kept.
						while ((fromClient = bufferMessagefromClient.readLine()) != null) {

							if (fromClient.equals("DONE")) {
								break;
							}
							output = fromClient;
						}

						bufferMessagefromClient.close();
						outWritertoClient.close();
					}
				} catch (IOException e) {
					TFACLogger.logger.error("IOException while writing to Socket Stream : " + e.getMessage(), e);
				}
			}
		} catch (IOException e) {
			TFACLogger.logger.error("IOException while closing Socket on Node : " + remoteNode, e);
		}

		return output;
	}

	/**
	 * Check TFA running status in all TFA hosts
	 * 
	 * @param out
	 */
	public static void checkTFAMainInAllNodes(PrintWriter out) 
	{
		String localhost = (new Host()).getHostname().trim();

		// The request is "<localhost>:checkTFAStatus:", giving the remote side this node's name.
		String request = localhost + ":checkTFAStatus:";
		
		for(String remoteNode : TFAHost.getHostsInTFA()) {
			// The local host is skipped, compared without regard to case after trimming.
			if (remoteNode.equalsIgnoreCase(localhost)) {
				continue;
			}
			// Try making connection to each host to know which are running TFA
			// hosts.
			TFACLogger.logger.debug("Making Socket connection to :" + remoteNode);
			try (SSLSocket remoteSocket = SocketManager.getSecureSocketConnection(remoteNode.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);) {
				
				if (null == remoteSocket) {
					// A node that gives no socket is reported to out as "CheckFAIL!<node>!-" and
					// the loop moves on.
					out.println("CheckFAIL!" + remoteNode + "!-");
					continue;
				}

				try (PrintWriter outWritertoClient = new PrintWriter(remoteSocket.getOutputStream(), true);) {
					try (BufferedReader bufferMessagefromClient = new BufferedReader(new InputStreamReader(remoteSocket.getInputStream()))) {
						String fromClient;
						outWritertoClient.println(request);
						while ((fromClient = bufferMessagefromClient.readLine()) != null) {

							if (fromClient.equals("DONE")) {
								break;
							}
							// Every reply line before "DONE" is passed on to out unchanged.
							out.println(fromClient);
						}

						bufferMessagefromClient.close();
						outWritertoClient.close();
					}
				} catch (IOException e) {
					TFACLogger.logger.error("IOException while writing to Socket Stream : " + e.getMessage(), e);
				}

				if (!remoteSocket.isClosed()) {
					remoteSocket.close();
				}
			} catch (IOException e) {
				TFACLogger.logger.error("IOException while closing Socket on Node : " + remoteNode, e);
			}
		}

	}

	/**
	 * Get PID of TFAMain
	 * @return
	 */
	public static String getPidOfTFAMain()
	{
		BufferedReader reader = null;
		String line = null;
		String pid = null;
		
		try {
			reader = new BufferedReader(new FileReader(Properties.internalDir + File.separator + ".pidfile"));
			// The whole .pidfile is read and the last line wins, so a file holding "123" yields
			// "123"; a missing or empty file yields null.
			while( (line = reader.readLine()) != null ) {
				TFACLogger.logger.debug("Inside getPidOfTFAMain: " + line);
				pid = line;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(null != reader)
					reader.close();
			} catch (IOException e) {
					TFACLogger.logger.error("MessageHandler : Exception in getPidOfTFAMain while closing resources: " + e.getMessage());
			}
		}
		
		return pid;
	}
	
	/**
	 * Method used to Delete a sub-directory under a directory
	 * @param subDirPath
	 * @return
	 */
	public static boolean deleteDirectory(String subDirPath) {
		
		// False only when the path is missing or the walk throws IOException; the result of each
		// File.delete is not checked.
		boolean deleteStatus = true;
		try {
			Path pathOfDir = Paths.get(subDirPath);
			if (Files.notExists(pathOfDir))
				return false;
			// Reverse order visits deeper paths first, so files and subdirectories are removed
			// before the directories that hold them.
			Files.walk(pathOfDir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			deleteStatus = false;
		}
		return deleteStatus;
	}

	/**
	 * Returns the delta time in seconds
	 * 
	 * @param startTime:
	 *            start time in milliseconds that lies in the past.
	 * @return returns delta time in seconds.
	 */
	public static double elapsedTime(long startTime) {
		long etime = System.currentTimeMillis();
		// A start time 1500 ms ago gives 1.5.
		return ((double) (etime - startTime)) / 1000.0;
	}

	/**
	 * Returns the delta time in milliseconds
	 * 
	 * @param startTime:
	 *            start time in milliseconds that lies in the past.
	 * @return returns delta time in milliseconds.
	 */
	public static long elapsedTimeMs(long startTime) {
		long etime = System.currentTimeMillis();
		return etime - startTime;
	}
	
	/**
	 * Gets all Oracle Homes from oraInventory
	 * @return
	 */
	public static List<String> getOracleHomesFromOraInventory()
	{
		// The inventory location is the inventory_loc value in /etc/oraInst.loc.
		String invLoc = Properties.getPropertyValue("inventory_loc", File.separator + "etc" + File.separator + "oraInst.loc");
		TFACLogger.logger.debug("value of inventory_loc: " + invLoc + " from file: /etc/oraInst.loc");
		return getOracleHomesFromOraInventory(invLoc);
	}
	
	/**
	 * Gets all Oracle Homes from given orainventory
	 * @param inventoryLocation
	 * @return
	 */
	public static List<String> getOracleHomesFromOraInventory(String inventoryLocation)
	{
		List<String> homes = new ArrayList<>();
		// The homes are read from <inventory>/ContentsXML/inventory.xml; a missing file gives an
		// empty list.
		String inventoryFilePath = inventoryLocation + File.separator + "ContentsXML" + File.separator + "inventory.xml";
		File orainventoryFile = new File(inventoryFilePath);
		
		if(orainventoryFile.exists()) {
			try {
				TFACLogger.logger.debug("Reading oraInventory : " + inventoryFilePath);
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// With this feature set, a document that contains a DOCTYPE fails to parse with a
				// SAXException, which is logged and leaves the list empty.
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document document = documentBuilder.parse(orainventoryFile);
				Node node;
				document.getDocumentElement().normalize();
				// Every HOME element in the document is visited in document order, however deeply
				// it is nested.
				NodeList nodelist = document.getElementsByTagName("HOME");
				for(int i=0;i<nodelist.getLength();i++) {
					node = nodelist.item(i);
					if(node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node;
						// DOM getAttribute returns "" when LOC is absent, so such a home adds an
						// empty string to the list.
						homes.add(element.getAttribute("LOC"));
					}
				}
			}
			catch(SAXException e) {
				TFACLogger.logger.error("TFAC couldn't parse the orainventory: "+inventoryFilePath+". Please check file due to: " + e.getMessage());
			}
			catch(IOException e) {
				TFACLogger.logger.error("IOException while reading orainventory: "+inventoryFilePath+" due to: " + e.getMessage());
			}
			catch(Exception e) {
				TFACLogger.logger.error("Exception while reading orainventory: "+inventoryFilePath+" due to: " + e.getMessage());
			}
		}
		else {
			TFACLogger.logger.error("OraInventory: "+inventoryFilePath+" doesn't exist");
		}
		
		return homes;		
	}
}
