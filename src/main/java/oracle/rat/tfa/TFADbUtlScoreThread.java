package oracle.rat.tfa;

/**
 * DBA-utility score thread, held in Global.tfaDbUtlScoreThread.
 */
public class TFADbUtlScoreThread extends Thread {
}
