/*
 * Command-line front end that reads option/value pairs and then builds a Chmdatautils logging to
 * -logDir and runs createZip with the collected settings. It returns RET_SUCC or RET_FAIL as a
 * status instead of exiting. Options not given stay null and are passed on as null.
 */
package oracle.chmdatautils.common;

import java.util.logging.Level;

public class ChmdatautilsMain {
    
    public static final int RET_SUCC = 0;
    public static final int RET_FAIL = -1;
    
    /**
     * Prints the option summary to standard output.
     */
    private void  getUsage() {
        System.out.println("\t\tusage: ChmdatautilsMain[[-inputDir ] [-outputDir] [-startTime] [-endTime] [-logDir] [-version]|[-help]]");
        System.out.println("\t\t-inputDir  : Input directory i.e. $ORACLE_BASE path or completepath where JSON dumps present");
        System.out.println("\t\t-outputDir : Output directory where to create/copy zip files");
        System.out.println("\t\t-startTime : Start Time");
        System.out.println("\t\t-endTime   : End time");
        System.out.println("\t\t-logDir    : Location to write Chmdatautil log ");
        System.out.println("\t\t-version   : Oracle cluster release version ");
        System.out.println("\t\t-help      : To get the usage message");
    }
    /**
     * @param args the command line arguments
     */
    public static int main(String[] args) throws ChmdataException{
        int idx = 0, ret_sts = RET_SUCC;
        String startTime = null;
        String endTime   = null;
        String inputDir  = null;
        String outputDir = null;
        String logDir = null;
        String version = null;
        ChmdatautilsMain cdummain = new ChmdatautilsMain();
        //Validate commandline args
        while (idx < args.length) {
            // -help is exempt so it can be the last token; any other option in last position lacks
            // its value.
            if (idx + 1 >= args.length && !"-help".equals(args[idx])) {
                cdummain.getUsage();
                return RET_FAIL;
            }
            switch (args[idx]) {
                case "-startTime" : 
                    // Each option consumes the next token. An option given last, without its
                    // value, prints usage and returns RET_FAIL.
                    startTime = args[++idx];
                    break; 
                case "-endTime" :
                    endTime = args[++idx];
                    break; 
                case "-inputDir" :
                    inputDir = args[++idx];
                    break;
                case "-outputDir" :
                    outputDir =  args[++idx];
                    break;
                case "-logDir" :
                    logDir =  args[++idx];
                    break;
                case "-version" :
                    version = args[++idx];
                    break;
                case "-help":
                      // {"-help"} or {"-help","x"} returns RET_SUCC after usage, while
                      // {"-inputDir","/x","-help"} has three tokens and returns RET_FAIL.
                      if (args.length > 2) {
                          ChmdataHelper.log(Level.FINEST,"-help should not pass with any other argument");
                          ret_sts = RET_FAIL;
                       } 
                       cdummain.getUsage(); 
                       return ret_sts; 
                // Unknown options, and value tokens that appear where an option is expected, end
                // parsing with RET_FAIL.
                default:
                    cdummain.getUsage();
                    return RET_FAIL;
            }//end of switch  
            // Combined with the ++idx in each case, this moves past both the option and its value.
            idx++;
        } //end of while loop
        try {            
            //Intialize the Chmdatautils with logDir
            Chmdatautils chmUtils = new Chmdatautils(logDir);
            //Call the interface  createZip
            chmUtils.createZip(inputDir, outputDir, startTime, endTime,version);
        } catch (Exception ex) {
            // Any exception from construction or createZip, including runtime ones, is logged at
            // FINEST and turned into RET_FAIL.
            ChmdataHelper.log(Level.FINEST,"command Failed with :"+ex.getMessage());
            ret_sts = RET_FAIL ;
        }
        return ret_sts;
    }//end of main
}//end of class
