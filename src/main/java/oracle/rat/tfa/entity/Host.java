/*
 * Captures the identity of the local machine once, at construction: its short host name, its fully
 * qualified name and its IP address. On Windows these come from the JVM's local-host lookup.
 * Elsewhere the `hostname` command is run, its output is validated, and then it is resolved
 * through DNS. Any failure is logged and not thrown, so the getters can return null.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.ValidateType;

/**
 * Marked persistent so it can be embedded in Berkeley DB Java Edition entities; the version number
 * tags the stored class layout.
 */
@Persistent(version=1)
public class Host implements Serializable 
{
    private static final long serialVersionUID = 58L;
    private String hostname;
    private String hostnameFull;
    private String publicIp;
    private String privateIp;
    private String vIp;

    /**
     * Resolves the host when the object is built, so each new Host repeats the lookup. Every
     * exception is caught here, and a failure leaves the affected fields null.
     */
    public Host()
    {
        BufferedReader input = null;
        try
        {
            // The OS name is matched case-insensitively as a substring, so any name that contains
            // "windows" takes this branch.
            if(System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0)
            {        
                InetAddress localhost = InetAddress.getLocalHost();
                publicIp = localhost.getHostAddress();
                TFACLogger.logger.debug("Public IP : " + publicIp);
                // Keeps only the first DNS label, in lower case; for example, "ABC.def.ghi"
                // becomes "abc".
                hostname = localhost.getHostName().split("\\.")[0].toLowerCase();
                TFACLogger.logger.debug("Host Name : " + hostname);
            }
            else
            {
                try
                {
                    String command = HandlersUtil.getCommandLocation("hostname");
                    String currentLine = "";
                    String hostname = "";
                    InetAddress addr = null;
                    Process p = ExecUtil.execute(command);
                    input =  new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = null;
                    // Only the last line of command output is kept; if there is no output, an
                    // empty string goes to validation.
                    while ((line = input.readLine()) != null)
                    {
                        TFACLogger.logger.debug("Returned Hostname : " + line);
                        currentLine = line;
                    }
                    // A name that fails validation raises TFAValidationException, which skips the
                    // lookup below and leaves every field null.
                    hostname = Security.validate(currentLine, ValidateType.HOSTNAME);
                    addr = InetAddress.getByName(hostname); 
                    publicIp = addr.getHostAddress();
                    // The local variable `hostname` shadows the field, so `this.` is needed to
                    // store the result.
                    this.hostname = addr.getHostName().split("\\.")[0].toLowerCase();
                    // hostnameFull is assigned only on this non-Windows path, so it stays null on
                    // Windows.
                    this.hostnameFull = addr.getCanonicalHostName().toLowerCase();
                    input.close();
                }
                catch(TFAValidationException validateException)
                {
                    TFACLogger.alertlogger.error("TFAValidationException while getting hostname " + validateException.getMessage());
                }   
                catch(IOException e)
                {
                    TFACLogger.logger.error("IOException in get hostname" + e.getMessage(), e);
                }
                catch(Exception e)
                {
                    TFACLogger.logger.error("Exception in get hostname" + e.getMessage(), e);
                }        
            }
        }
        catch (UnknownHostException uhe)
        {
            TFACLogger.logger.error("Error in retrieving hostname: " + uhe.getMessage());
        }
        finally
        {   
            // The reader is closed again here so that exception paths also release it; closing an
            // already closed BufferedReader has no effect.
            try
            {
                if(null != input)
                {
                	input.close();
                }
            }
            catch (IOException ioe)
            {
                TFACLogger.logger.error("IOException closing input in get hostname" + ioe.getMessage(), ioe);
            }
        }
    }
    
    /**
     * Returns null when construction failed to resolve the host; the null check gives the same
     * result as returning the field directly.
     */
    public  String getHostname()
    {
        if(hostname != null)
        {
            return hostname;            
        }
        return null;
    }
    
    public  String getHostnameFull()
    {
        if(hostnameFull != null)
        {
            return hostnameFull;            
        }
        return null;
    }

    public String getPublicIp()
    {
        return publicIp;
    }

    public String getPrivateIp()
    {
        return privateIp;
    }

    public String getVIp()
    {
        return vIp;
    }

}
