/*
 * Accepts local connections on a loopback-only server socket and hands each one to a
 * NonRootMessageHandler on its own thread. The port is picked by the system and written out
 * through Properties so that clients can find it. The accept loop runs until stopThread clears the
 * listening flag or the thread is interrupted. If setup or the loop fails with an unchecked error,
 * the code asks for a TFA restart, and exits the process if that restart itself fails.
 */
package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class NonRootConnectionAcceptor extends Thread {

    public NonRootConnectionAcceptor(){
    	HsJvmHeapDumper.installDumper(this);
    }
    /**
     * This flag is static, so it is shared by every acceptor, and no shown code sets it back to
     * true once it is cleared.
     */
    public static volatile boolean listening = true;

    public synchronized void stopThread(){
        listening = false;
    }

    @Override
    public void run() {
	try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
	    // The 5 second accept timeout lets the loop recheck listening, so a stop request takes
	    // effect within about 5 seconds.
	    server.setSoTimeout(5000);
	    Socket socket = null;
	    TFACLogger.logger.info("InetAddress "+ server.getInetAddress() );
	    TFACLogger.logger.info("Local Port "+ server.getLocalPort() );
	    Properties.getInstance().writeNonRootPortToFile(server.getLocalPort());
	    while (listening) {
		try {
		    socket = server.accept();   //blocks(waits)
		    if(socket!= null){
			socket.setKeepAlive(true);
			new Thread(new NonRootMessageHandler(socket)).start();
		    }
		} catch(SocketTimeoutException ste) {
		    TFACLogger.logger.debug("SocketTimeoutException while listening");
		}  catch(ThreadInterruptedException tie) {
		    TFACLogger.logger.debug("ThreadInterruptedException while listening");
		    listening = false;
		}  catch (Exception e) {
		    TFACLogger.logger.error("Exception while listening");
		    e.printStackTrace();
		} catch (OutOfMemoryError e) {
		    // Both sockets are closed before the error is rethrown, and the outer Throwable
		    // handler then attempts the restart.
		    closeSocket(server, socket);
		    throw e;
		}

		// Thread.interrupted() also clears the interrupt status.
		if (Thread.interrupted()) {
		    TFACLogger.logger.info("NonRootConnectionAcceptor is Interrupted");
		    listening = false;
		}
	    }
	    TFACLogger.logger.warn("Received Message to shutdown");
	    // closeSocket checks isClosed, so try-with-resources closing the server again afterwards
	    // does no harm.
	    closeSocket(server, socket);
	} catch (SocketException e1) {
	    e1.printStackTrace();
	} catch (IOException e3) {
	    e3.printStackTrace();
        } catch (Throwable e4) {
            e4.printStackTrace();
	    try {
		Properties.restartTFA();//call restart if exception is thrown so that tfa restarts non-root acceptor
		Thread.sleep(30 * 1000L);
	    } catch (InterruptedException ie3) {
		//fine
	    } catch (Throwable e) {
		System.exit(-1); //can't restart, so exit
	    }

        }
	TFACLogger.alertlogger.info("Thread Completed");
    }

    private void closeSocket(ServerSocket server, Socket socket) {
	// Only the most recently accepted socket is tracked here.
	if (socket != null && !socket.isClosed()) {
	    try {
		socket.close();
		TFACLogger.alertlogger.info("Closing SSL Socket");
	    } catch (IOException logOrIgnore) {
		TFACLogger.logger.error("IOException while closing Socket : " + logOrIgnore.getMessage(), logOrIgnore);
	    }
	}
	if (server != null && !server.isClosed()) {
	    try {
		server.close();
		TFACLogger.alertlogger.info("Closing Server Socket");
	    } catch (IOException logOrIgnore) {
		TFACLogger.logger.error("IOException while closing Server Socket : " + logOrIgnore.getMessage(), logOrIgnore);
	    }
	}
    }

}
