/*
 * Starts and tracks orachk or exachk health-check runs that arrive as request messages. A lazily
 * created singleton holds the executable path and data directory, chosen once by whether the host
 * is Exadata, plus a map from PID string to OrachkProcess records. complianceRun parses
 * marker-delimited arguments, validates them, starts an OrachkThread, waits up to about ten
 * seconds for its PID and registers it; the stop, print and stats methods then find runs in that
 * map. Status-file writers, checks on root-owned input files and fixed path builders support these
 * runs.
 */
package oracle.rat.tfa.managers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.handlers.OrachkMessageHandler;
import oracle.rat.tfa.model.OrachkProcess;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

// Orachk Manager Class
public class OrachkManager {

	// Singleton instance
	private static OrachkManager instance = null;

	// map of spawned Orachk Process
	private Map<String, OrachkProcess> processMap;

	// Fully Qualified Orachk File Path
	private String orachkExe = null;

	// Orachk Data Directory
	private String orachkDataDir = null;

	/**
	 * Private Constructor
	 */
	private OrachkManager() {
		
		// No entry is ever removed from this map in this class, so it grows with every registered
		// run and its size counts them all.
		processMap = new HashMap<>(100);

		// Build Orachk Paths
		if (Properties.isExadata()) {
			// On Exadata the binary is <AHFHome>/exachk/exachk and the data directory comes from
			// EXACHK_DATA_DIR; otherwise the orachk equivalents are used.
			orachkExe = Properties.getAHFHome() + File.separator + "exachk" + File.separator + "exachk";
			orachkDataDir = Properties.getAHFProperty(Properties.getAHFHome(), "EXACHK_DATA_DIR");
		} else {
			orachkExe = Properties.getAHFHome() + File.separator + "orachk" + File.separator + "orachk";
			orachkDataDir = Properties.getAHFProperty(Properties.getAHFHome(), "ORACHK_DATA_DIR");
		}

		TFACLogger.logger.debug("Orachk Executable : " + orachkExe);
		TFACLogger.logger.debug("Orachk Data Dir : " + orachkDataDir);
	}

	/**
	 * Get singleton instance
	 */
	public static synchronized OrachkManager getInstance() {
		// The method is synchronized so two threads calling it first at the same time cannot build
		// two instances with separate process maps.
		if (instance == null) {
			instance = new OrachkManager();
		}
		return instance;
	}

	/**
	 * Get Orachk Executable
	 */
	public String getOrachkExe() {
		return orachkExe;
	}
		
	/**
	 * Get Orachk Data Directory
	 */
	public String getOrachkDataDir() {
		return orachkDataDir;
	}
	
	/**
	 * Get Orachk Data Directory for User
	 */
	public String getOrachkDataDir(String nonRootUser) {
		return getOrachkDataDir(nonRootUser, false);
	}
	
	/**
	 * Get Orachk Data Directory for User
	 */
	public String getOrachkDataDir(String nonRootUser, boolean runAsRoot) {
		
		// Adjust Orachk Data Directory for non-root user
		String orachkDataDir = this.orachkDataDir;
		// Only a non-empty user name without runAsRoot gets a per-user subdirectory, e.g. base /d
		// and user "oracle" give /d/user_oracle; null, empty or runAsRoot keep the base directory.
		if ((nonRootUser != null && nonRootUser.length() > 0) && (!runAsRoot)) {
			orachkDataDir = orachkDataDir + File.separator + "user_" + nonRootUser; 
		}

		return orachkDataDir;
	}
	
	/**
	 * Add Orachk Process
	 */
	public static boolean addOrachkProcess(int pid, Process p, String args) {
		// The PID becomes the string map key, so a repeated PID replaces the earlier record; false
		// is returned only if building or storing the record throws.
		boolean status = true;

		try {
		
			// Create Orachk Process Object
			String strPid = String.valueOf(pid);
			OrachkProcess proc = new OrachkProcess(strPid, p);
			proc.setArgs(args);
			
			// Add to Map
			getInstance().processMap.put(strPid, proc);
			
		} catch (Exception e) {
			status = false;
			e.printStackTrace();
		}
		
		return status;
	}
	
	/**
	 * Stop all Orachk Processes
	 */
	public static void stopOrachkProcesses() {
		
		// Stop Running Orachk Processes
		getInstance().processMap.forEach((pid, proc) -> {
			
			// Each entry is handled in its own try block, so a failure on one process does not
			// stop the others; only live processes are destroyed.
			try {
				
				// Stop Process
				Process p = proc.getProcess();
				if (p != null)  {
					if (p.isAlive()) {
						TFACLogger.logger.info("Stopping Orachk Process : " + pid);
						TFACLogger.logger.debug("Orachk Process Args : " + proc.getArgs());
						p.destroyForcibly();
					}
				}
				
			} catch (Exception e) {
				TFACLogger.logger.warn("Exception while stopping Process : " + e.getMessage());
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Stop Orachk Process
	 */
	public static void stopOrachkProcess(String pid) {

		try {
			// The parsed value is discarded; parsing only rejects non-numeric ids. Lookup still
			// uses the raw string, so "007" would not find a run stored as "7".
			Integer.parseInt(pid);
		} catch (Exception e) {
			TFACLogger.logger.warn("Failed to validate PID in stopOrachkProcess : " + pid);
			e.printStackTrace();
			return;
		}
		
		// Stop Process
		if (getInstance().processMap.containsKey(pid)) {

			try {
				OrachkProcess proc = getInstance().processMap.get(pid);
				Process p = proc.getProcess();
				TFACLogger.logger.info("Stopping Orachk Process : " + pid);
				TFACLogger.logger.debug("Orachk Process Args : " + proc.getArgs());
				p.destroyForcibly();

			} catch (Exception e) {
				TFACLogger.logger.warn("Exception while stopping Process : " + e.getMessage());
				e.printStackTrace();
			}
			
		} else {
			TFACLogger.logger.warn("Orachk PID not found in stopOrachkProcess : " + pid);
		}
	}
	
	/**
	 * Get Process for PID
	 */
	public static OrachkProcess getOrachkProcess(String pid) {
		return getInstance().processMap.get(pid);
	}
	
	/**
	 * Print Orachk Process Info
	 */
	public static void printOrachkProcess(String pid, PrintWriter out) {

		// An unknown PID prints a "not found" line instead of the fields.
		OrachkProcess proc = getInstance().processMap.get(pid);
		if (proc != null) {

			out.println("Process ID : " + proc.getId());
			out.println("Started At : " + proc.getStartDate().toString());
			out.println("Process Args : " + proc.getArgs());
			out.println("Live Status : " + proc.getCurrentStatus());
			out.println("Process Status : " + proc.getStatus());
			out.println("Ended At : " + proc.getEndDate());
			out.println("Exit Code : " + proc.getExitCode());

		} else {
			out.println("Process " + pid + " not found in TFA");
		}
	}

	/**
	 * Print Orachk Process Stats
	 */
	public static void printOrachkProcessStats(PrintWriter out) {
		// Because entries are never removed, this counts finished runs as well as live ones.
		out.println("Number of Orachk Request Processed : " + getInstance().processMap.size());
	}

	/**
	 * Get Process ID
	 */
	public static int getProcessID(Process p) {
		int pid = -1;

		try {
			
			// Use Reflection to extract pid
			TFACLogger.logger.debug("Process Name : " + p.getClass().getName());
			// The PID is read from a private field named "pid" on the runtime's Process class
			// through reflection; a missing field or denied access is caught and leaves -1.
			Field f = p.getClass().getDeclaredField("pid");

			if (!f.isAccessible()) {
				f.setAccessible(true);
			}

			// -1 is the same "no PID yet" value that complianceRun polls for.
			pid = (Integer) f.get(p);	
		} catch (Exception e) {
			e.printStackTrace();
		}

		TFACLogger.logger.debug("Process ID : " + pid);
		return pid;
	}

	/**
	 * Get IB Switches
	 */
	public static void runIBSwitches(PrintWriter out, String nonRootUser, boolean runAsRoot) {
		// The switch list is produced by a fixed path with no arguments, and its output goes
		// straight to out.
		String cmd = "/usr/sbin/ibswitches";
		runCommand(cmd, "", out, nonRootUser, runAsRoot);
	}
	
	/**
	 * Run command
	 */
	private static Process runCommand(String cmd, String args, PrintWriter out, String nonRootUser, boolean runAsRoot) {

		// Process
		Process p = null;
		
		try {
			TFACLogger.logger.info("Orachk Command : " + cmd + ", Args : + " + args);
			TFACLogger.logger.info("Non-Root User : " + nonRootUser + ", runAsRoot : + " + runAsRoot);
			
			// Adjust Command
			if (args != null && args.length() > 0) {
				// The joined string is handed to a shell, so the shell interprets anything in
				// args.
				cmd = cmd + " " + args;
			}

			// Run Command, as the non-root user unless running as root
			ProcessBuilder pb;
			// Unlike getOrachkDataDir, an empty user name counts as a user here, because only null
			// is checked.
			if ((nonRootUser != null) && (runAsRoot == false)) {
				pb = new ProcessBuilder("su", nonRootUser, "-c", cmd);
			} else {
				pb = new ProcessBuilder("sh", "-c", cmd);
			}
			
			// Redirect Error Stream
			pb.redirectErrorStream(true);

			// Start Process
			p = pb.start();

			try {
				try (BufferedReader br = new BufferedReader(new InputStreamReader((p.getInputStream())))) {

					// Read Output
					String line;
					// Reading until end of stream blocks until the child closes its output; no
					// waitFor is called, so the returned process may still be running.
					while ((line = br.readLine()) != null) {
						out.println(line);
						TFACLogger.logger.debug("Orachk runCommand Line : " + line);
					}

					TFACLogger.logger.debug("Orachk runCommand Completed Input Stream");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// p stays null if start threw.
		return p;
	}

	/**
	 * Create Status file
	 */
	public static void createStatusFile(String compName, String pid, String status, String nonRootUser) {

		try {
			// The PID is checked as numeric because it is built into the status file name.
			Integer.parseInt(pid);
		} catch (Exception e) {
			TFACLogger.logger.warn("Failed to validate PID : " + pid);
			e.printStackTrace();
			return;
		}
		
		// Create Status File
		String statusFile = getInstance().getOrachkDataDir(nonRootUser) + File.separator + ".tfa_" + compName + "_" + pid + ".status";
		TFACLogger.logger.debug("Orachk Status File : " + statusFile + ", Status : " + status);

		// Check if Status file already exists
		File sFile = new File(statusFile);
		// An existing file keeps its content when RUNNING arrives; every other status overwrites
		// the file.
		if (status.equals("RUNNING") && sFile.exists()) {
			TFACLogger.logger.warn("Orachk Status File already exists. Not updating status to : " + status);
			return;
		}
		
		// Update Status
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(statusFile))) {
			// The file holds just the status text followed by one newline.
			bw.write(status);
			bw.newLine();
		} catch (Exception e) {
			TFACLogger.logger.warn("Failed to create Orachk Status File : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Get Orachk Daemon Store
	 */
	public static String getDaemonStore() {

		// Build Daemon Store Path
		String storeFile = Properties.commonDataDir + File.separator + "config" + File.separator + "orachk.daemon.store";
		// The Exadata name replaces the default path.
		if (Properties.isExadata()) {
			storeFile = Properties.commonDataDir + File.separator + "config" + File.separator + "exachk.daemon.store";
		}

		return storeFile;
	}

	/**
	 * Get Orachk Env file
	 */
	public static String getEnvFile() {

		// Build Env File Path
		String envFile = Properties.commonDataDir + File.separator + "config" + File.separator + "user_root" + File.separator + ".orachk.env";
		// The Exadata name replaces the default path, still under config/user_root.
		if (Properties.isExadata()) {
			envFile = Properties.commonDataDir + File.separator + "config" + File.separator + "user_root" + File.separator + ".exachk.env";
		}

		return envFile;
	}

	/**
	 * Get CVU Zip file
	 */
	public static String getCvuZip() {
		return Properties.getAHFHome() + File.separator + "common" + File.separator + "cvu" + File.separator + "cvupack.zip";
	}

	/**
	 * Validate Orachk File
	 */
	public static boolean validateFile(File file, String nonRootUser, boolean runAsRoot, PrintWriter out) {
		boolean status = false;

		// Check if File access is allowed
		if ((nonRootUser != null) && (runAsRoot == false)) {
			TFACLogger.logger.warn("User Not Authorized to Copy File : " + file.getName());
			out.println("User Not Authorized to Copy File");
			return status;
		}

		// Check if file exists
		if (!file.exists()) {
			TFACLogger.logger.warn("File [" + file.getName() + "] not found");
			out.println("File [" + file.getName() + "] not found");
			return status;
		}
		
		// Check for Symbolic Link attack
		if (Files.isSymbolicLink(file.toPath())) {
			TFACLogger.logger.warn("File [" + file.getName() + "] is Symbolic Link File");
			out.println("File [" + file.getName() + "] is Symbolic Link File");
			return status;
		}

		// Get Owner of the file
		String owner = null;
		try {
			// If the owner lookup fails, owner stays null and the root check below rejects the
			// file.
			owner = Files.getOwner(file.toPath()).getName();
		} catch (Exception e) {
			TFACLogger.logger.warn("Exception while getting File Owner : " + e.getMessage(), e);
		}
		TFACLogger.logger.debug("File [" + file.getName() + "] Owner : " + owner);

		// Validate Owner of the file
		if (owner == null || owner.length() == 0 || !owner.equals("root")) {
			out.println("File [" + file.getName() + "] is not owned by root");
			return status;
		}

		status = true;
		return status;
	}

	/**
	 * Validate CVU Zip File
	 */
	public static boolean validateCvuZip(File file, String nonRootUser, PrintWriter out) {
		boolean status = false;

		// Check if File access is allowed
		if (nonRootUser != null) {
			TFACLogger.logger.warn("User Not Authorized to Copy File : " + file.getName());
			out.println("User Not Authorized to Copy CVU Zip");
			return status;
		}

		TFACLogger.logger.debug("CVU Zip : " + file.getAbsolutePath());

		// Check if file exists
		if (!file.exists()) {
			TFACLogger.logger.warn("CVU Zip [" + file.getName() + "] not found");
			out.println("CVU Zip [" + file.getName() + "] not found");
			return status;
		}
		
		// Check for Symbolic Link attack
		if (Files.isSymbolicLink(file.toPath())) {
			TFACLogger.logger.warn("CVU Zip [" + file.getName() + "] is Symbolic Link File");
			out.println("CVU Zip [" + file.getName() + "] is Symbolic Link File");
			return status;
		}

		// Get Owner of the file
		String owner = null;
		try {
			owner = Files.getOwner(file.toPath()).getName();
		} catch (Exception e) {
			TFACLogger.logger.warn("Exception while getting CVU Zip Owner : " + e.getMessage());
			e.printStackTrace();
		}
		TFACLogger.logger.debug("CVU Zip [" + file.getName() + "] Owner : " + owner);

		// Validate Owner of the file
		if (owner == null || owner.length() == 0 || !owner.equals("root")) {
			out.println("CVU Zip [" + file.getName() + "] is not owned by root");
			return status;
		}

		// Validate Contents of CVU zip
		try (ZipFile zFile = new ZipFile(file)) {

			List<ZipEntry> entryList = new ArrayList<>();
			// Entries are matched only by name suffix, so directory prefixes inside the zip do not
			// matter.
			zFile
				.stream()
				.filter(entry -> 
					(entry.getName().endsWith("exectask")) || (entry.getName().endsWith("taskplacement.xml")) || (entry.getName().endsWith("taskdefinition.xml"))
				)
				.forEach(entry -> {
					entryList.add(entry);
				});
			
			// Check if we found 3 entries in zip
			TFACLogger.logger.debug("CVU Zip Entry List Size : " + entryList.size());
			entryList.forEach((entry) -> {
				TFACLogger.logger.debug("CVU Zip Entry Name : " + entry.getName());
			});

			// Only the count is checked: all three names give 3 and pass, a missing one gives 2
			// and fails, and an extra duplicate gives 4 and fails.
			if (entryList.size() == 3) {
				status = true;
			} else {
				TFACLogger.logger.debug("Failed to validate CVU Zip [" + file.getName() + "] contents");
				out.println("Failed to validate CVU Zip [" + file.getName() + "] contents");
			}

		} catch (Exception e) {
			// A file that cannot be opened as a zip lands here and status stays false.
			TFACLogger.logger.debug("Exception while validating CVU Zip Contents : " + e.getMessage());
			e.printStackTrace();
		}
		
		return status;
	}

	/**
	 * Update Orachk File Action Status
	 */
	public static void updateStatusFile(String compName, String pids, String nonRootUser) {

		String pid = null;
		String exitCode = null;
		String status = "COMPLETED";

		TFACLogger.logger.debug("Orachk Status File Update : " + compName + ", Status : " + pids + ", Non Root User : " + nonRootUser);

		try {
			// Expected form is "pid:exitCode", e.g. "4321:0" writes COMPLETED, "4321:2" writes
			// "FAILED with Exit Code : 2", and "4321" alone only logs a warning.
			String[] tokens = pids.split(":");
			if (tokens.length == 2) {
				pid = tokens[0];
				exitCode = tokens[1];
				int code = -1;

				// Validate Exit Code
				try {
					code = Integer.parseInt(exitCode);
				} catch (Exception e) {
					TFACLogger.logger.warn("Failed to validate Exit Code : " + exitCode);
					e.printStackTrace();
					return;
				}

				// Check Exit Code 
				if (code != 0) {
					status = "FAILED with Exit Code : " + exitCode;
				}

				TFACLogger.logger.debug("UpdateStatus PID : " + pid + ", Code : " + code + ", Status : " + status);

				// The PID part is checked as numeric inside createStatusFile.
				createStatusFile(compName, pid, status, nonRootUser);

			} else {
				TFACLogger.logger.warn("Failed to update Orachk Status File due to pid status : " + pids);
			}
		} catch (Exception e) {
			TFACLogger.logger.warn("Exception in updateStatusFile : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * Compliance Run
	 */
	public static int complianceRun(OrachkMessageHandler message) {
		String zipFilePath = null;
		String envFile = null;
		String zipPattern = null;
		int pid;
		// The local host name, trimmed, later replaces the initiating host's name in the zip path.
		String hostName = (new Host()).getHostname().trim();
		
		// Compliance Run Arguments
		String args = message.getActionArgs();

		// Check if Zip Pattern is set
		if (args.indexOf("_PAT_") != -1) {
			
			// Split args and get Zip Pattern
			String items[] = args.split("_PAT_");
			// Markers are split in the order _PAT_, _PATH_, _ENV_, so "A_ENV_e_PATH_p_PAT_z"
			// yields args "A", env "e", path "p", pattern "z". A trailing or repeated marker gives
			// a length other than 2 and is just removed.
			if (items.length == 2) {
				args = items[0];
				zipPattern = items[1];
			} else {
				args = args.replace("_PAT_", "");
			}
		}

		// Check if Zip File path is set
		if (args.indexOf("_PATH_") != -1) {
			
			// Split args and get Zip File Path
			String items[] = args.split("_PATH_");
			if (items.length == 2) {
				args = items[0];
				zipFilePath = items[1];

				// Check if the replacement is required
				if (zipFilePath.indexOf(message.getActionHost()) != -1) {
					// replaceAll treats the action host as a regular expression, so a dot in it
					// matches any character.
					zipFilePath = zipFilePath.replaceAll(message.getActionHost(), hostName);
				}

			} else {
				args = args.replace("_PATH_", "");
			}
		}

		// Check if ENV file is set
		if (args.indexOf("_ENV_") != -1) {
			
			// Split args and get Env File
			String items[] = args.split("_ENV_");
			if (items.length == 2) {
				args = items[0];
				// The env file name is resolved inside the requesting user's data directory.
				envFile = getInstance().getOrachkDataDir(message.getNonRootUser()) + File.separator + items[1]; 
			} else {
				args = args.replace("_ENV_", "");
			}
		}

		// Check if ENV file is set
		if (message.getEnvFile() != null) {
			// An env file named on the message overrides one found through the _ENV_ marker.
			envFile = getInstance().getOrachkDataDir(message.getNonRootUser()) + File.separator + message.getEnvFile(); 
		}

		// Check if we need to adjust Orachk data dir for non-root user
		if ((message.getNonRootUser() != null) && (message.isRunAsRoot() == true)) {
			// A non-root user running as root still gets output in their user_ subdirectory,
			// because this one-argument call ignores runAsRoot.
			args = args + " -output " + getInstance().getOrachkDataDir(message.getNonRootUser());
		}
		
		TFACLogger.logger.debug("Compliance Run Args : " + args);
		TFACLogger.logger.debug("Compliance Run Zip Path : " + zipFilePath);
		TFACLogger.logger.debug("Compliance Run Zip Pattern : " + zipPattern);
		TFACLogger.logger.debug("Compliance Run Env File : " + envFile);
		TFACLogger.logger.debug("Compliance Run User : " + message.getNonRootUser());
		TFACLogger.logger.debug("Compliance Run As Root : " + message.isRunAsRoot());

		// validate Orachk Arguments
		if (!Pattern.matches("[A-Za-z0-9-_ /%:,@*=.\\\\\"+']*", args)) {
			TFACLogger.logger.warn("Failed to validate Orachk Arguments : " + args);
			return -2;
		}

		// validate Env File location
		if (envFile != null) {
			String dataDir = String.valueOf(getInstance().getOrachkDataDir(message.getNonRootUser()));
			// The check resolves "..", so a name like "../x" that escapes the data directory is
			// refused.
			if (!isWithinDir(dataDir, envFile)) {
				TFACLogger.logger.warn("Failed to validate Env File : " + envFile);
				return -2;
			}
		}

		// Execute Orachk
		OrachkThread orachkThread = new OrachkThread(getInstance().orachkExe, args);
		orachkThread.setInitNode(message.getActionHost());
		orachkThread.setZipPath(zipFilePath);
		orachkThread.setZipPattern(zipPattern);
		orachkThread.setEnvFileName(envFile);
		orachkThread.setNonRootUser(message.getNonRootUser());
		orachkThread.setTimeout(message.getTimeout());
		if (message.isRunAsRoot()) {
			orachkThread.setRunAsRoot(true);
		}
		orachkThread.setZipFiles();

		// Remove existing zip files
		if (orachkThread.getZipFiles() != null) {
			// Existing files with the expected output names are deleted before the run; a failed
			// delete is only logged.
			for (File deleteFile : orachkThread.getZipFiles()) {
				if (deleteFile.exists()) {
					TFACLogger.logger.debug("File found before Orachk run : " + deleteFile.getAbsolutePath());
					TFACLogger.logger.debug("File Last modified on : " + new Date(deleteFile.lastModified()));

					try {
						boolean status = deleteFile.delete();
						TFACLogger.logger.warn("Removing existing File : " + deleteFile.getName() + ", Status : " + status);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Start Orachk process
		orachkThread.start();

		// Sleep for Process ID to be set
		for (int count = 0; count < 10; count++) {
			// The thread's PID is polled up to ten times one second apart; if it never appears, -1
			// is returned and registered under the key "-1".
			if (orachkThread.getPid() != -1) {
				break;
			} else {
				TFACLogger.logger.debug("Sleep Count : " + count);
				try {
					// An interrupt is caught and the loop simply keeps polling.
					Thread.sleep(1000);	// Sleep for 1 Sec
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Get PID
		pid = orachkThread.getPid();

		// Add Orachk Process
		addOrachkProcess(pid, orachkThread.getProcess(), message.getActionArgs());

		// Returns the PID, -1 if none was set in time, or -2 earlier on a validation failure.
		return pid;
	}

	/**
	 * Check that a file path resolves inside the given directory
	 */
	private static boolean isWithinDir(String baseDir, String filePath) {
		try {
			// normalize removes ".." without following symbolic links, e.g. base /d and file
			// /d/../etc/x give /etc/x, which fails.
			Path base = Paths.get(baseDir).toAbsolutePath().normalize();
			Path target = Paths.get(filePath).toAbsolutePath().normalize();
			// Path.startsWith compares whole name elements, so /d2/x is not inside /d, and the
			// directory itself is refused.
			return target.startsWith(base) && !target.equals(base);
		} catch (Exception e) {
			TFACLogger.logger.warn("Exception while validating path : " + e.getMessage());
			return false;
		}
	}
}
