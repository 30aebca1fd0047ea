/*
 * Copies a file's bytes from an input stream read for a source node into a local destination
 * directory, as a Runnable that can run on its own thread. run only traces around doFileTransfer,
 * which splits the source path, rejects names that could step outside the destination, builds the
 * target path and creates its directory, then copies exactly fileSize bytes. The written file is
 * restricted and handed to user only when user is not root.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Output;

public class TransferFile implements Runnable {

	private String	sourceNode;
	private String	sourceFilePath;
	private String	fileSize;
	private String	destBaseDir;
	private String	dirTag;
	private InputStream	is;
	private String		cluster_name;
	/**
	 * Any value other than "root" makes doFileTransfer set owner-only permissions and change
	 * ownership of the written file.
	 */
	private String		user	= "root";

	private static final int	BUFFER_SIZE	= 8192;
	public boolean				logActivity	= false;
	
	// When true, the file is placed in a subdirectory named after
	// its parent directory on the source node
	public boolean isTFACol = true;
	
	public TransferFile() { }
	
	public TransferFile(String sourceNode, String sourceFilePath, String fileSize,
				String destBaseDir, InputStream is, String user) {
		this(sourceNode,sourceFilePath,fileSize,destBaseDir,is);
		this.user = user;
	}

	public TransferFile(String sourceNode, String sourceFilePath, String fileSize,
						String destBaseDir, InputStream is) {
		this.sourceNode = sourceNode;
		this.sourceFilePath = sourceFilePath;
		this.fileSize = fileSize;
		this.destBaseDir = destBaseDir;
		this.is = is;
	}

	@Override
	public void run() {
		Output.printTrace("Transferring from node - " + sourceNode, 3);
		Output.printTrace("Transferring from file,size - " + sourceFilePath + "," + fileSize, 3);
		Output.printTrace("Transferring to  - " + destBaseDir, 3);
		Output.printTrace("File transfer started", 3);
		doFileTransfer();
		Output.printTrace("File transfer completed", 3);
	}
	

	public void doFileTransfer() {
		Host host = new Host();
		@SuppressWarnings("unused")
		String	localHost = host.getHostname();
		// The separator is quoted because on Windows the backslash would otherwise be read as a
		// regex escape.
		String[] parts = sourceFilePath.split(Pattern.quote(File.separator));
		// Both names become part of the destination path, so either being "." or ".." stops the
		// transfer; e.g. "/a/../x.log" splits to ["", "a", "..", "x.log"] and the parent ".."
		// fails.
		if (!isPlainName(parts[parts.length-1])
				|| (parts.length > 1 && isTFACol && !isPlainName(parts[parts.length-2]))) {
			Output.printTrace("Can not create dest file for: " + sourceFilePath, 3);
			return;
		}
		@SuppressWarnings("unused")
		String root = null;
		String dirTag = "NA";
		String dirPath=null;
		if(parts.length > 1 && isTFACol)
		{
			
			// E.g. destBaseDir "/out", source "/u01/diag/alert.log": dirPath becomes
			// "/out/diag/alert.log" and destBaseDir "/out/diag".
			dirPath = this.destBaseDir+File.separator+parts[parts.length-2];
			dirPath +=File.separator+parts[parts.length-1];
			
			/*
			 * Place the file under a subdirectory named after its source parent directory
			 */
			this.destBaseDir += File.separator + parts[parts.length-2];
			dirTag = parts[parts.length-2];
		}
		else
		{
			dirPath = this.destBaseDir+File.separator+parts[parts.length-1];
		}
		Output.printTrace("Transferring file to directory - " + destBaseDir, 3);
		
		File ofile = new File(this.destBaseDir);
		FileOutputStream fos = null;
		try {
			// The mkdirs result is not checked; if it fails, opening the stream below throws
			// FileNotFoundException, which is caught.
			if(ofile.exists() == false){
				Output.printTrace("Creating directory - " + destBaseDir, 3);
				ofile.mkdirs();
			}
			byte[]			buf = new byte[BUFFER_SIZE];
			fos = new FileOutputStream(dirPath);
			BufferedOutputStream	bos = new BufferedOutputStream(fos);
			long totalBytes = 0;
			
			Output.printTrace("Reading from socket input stream of " + sourceNode + " to " + dirPath, 3);
			Output.printTrace("Transferring file of size : " + Long.valueOf(fileSize), 3);
			
			int numBytesRead;
			
			// Write the buffer out
			while ((numBytesRead = is.read(buf, 0, (int) Math.min(buf.length, Math.max(0, Long.valueOf(fileSize) - totalBytes)))) != -1) {
				if (Long.valueOf(fileSize) <= totalBytes) {
					break;
				}
				
				bos.write(buf, 0, numBytesRead);
				bos.flush();
				totalBytes += numBytesRead;

				// Stopping at exactly fileSize leaves any later data on the stream unread.
				if (totalBytes == Long.valueOf(fileSize)) {
					break;
				}
			}
			Output.printTrace("Total number of bytes written : " + totalBytes, 3);
			
			// Close the output stream
			bos.close();

			if(!user.equals("root")) {
				FileHelper.setPermission(dirPath, "rwx------");
				FileHelper.setOwner(dirPath,user);
			}

		} catch (FileNotFoundException fnf) {
			Output.printTrace("Can not create dest file: " + dirPath, 3);
			fnf.printStackTrace();
		}catch(Exception e)
		{
			Output.printTrace("Failed to transfer file: " + sourceFilePath, 3);
			e.printStackTrace();
		} finally {
			// Closes the file on the failure paths where bos.close was never reached.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Splits on both slash kinds whatever the platform, so ".." is caught in either path style.
	 */
	private static boolean isPlainName(String name) {
		if (name.equals(".")) {
			return false;
		}
		for (String segment : name.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
}
