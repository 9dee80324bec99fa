/*
 * Entry point that runs the OperaProxy service, either from main or through windowsService. The
 * start method sets up three date-named log files, then brings up the Opera link, the UI server
 * and the proxy server through AppContext. It then blocks in a polling loop until the running flag
 * is cleared by stop or the thread is interrupted, and finally shuts the three parts down. The
 * single static proxy instance and the volatile running flag are what connect a start call on one
 * thread to a stop call made on another.
 */
package hr.taltalix.operaproxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *	Glavna klasa koja pokrece servis
 */
public class Proxy {
    /**
     * Declared volatile because stop writes it from one thread while the loop in start reads it on
     * another.
     */
    private  volatile boolean running = true;
    private static  Proxy proxy = new Proxy();

    /**
     * With no argument the command defaults to "start", and any other first argument stops the
     * service. A start call blocks until the service stops, and its exceptions are only printed.
     */
    public static void windowsService(String args[]) {
        String cmd = "start";
        if(args.length > 0) {
            cmd = args[0];
        }

        if("start".equals(cmd)) {
        	try {
        		System.out.println("Pokretanje OperaProxy servisa");
        		proxy.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

        }
        else {
        	proxy.stop();
        }
    }

    private void setRunning(boolean running){
    	this.running = running;
    }

    private boolean getRunning(){
    	return this.running;
    }

    /**
     * Clearing the flag is enough to end the service, because the loop in start sees the change
     * within one 10 ms poll.
     */
    private void stop() {
    	System.out.println("Zaustavljanje OperaProxy servisa");
    	setRunning(false);
    	synchronized(this) {
    		  this.notify();
    	}
    }

    private void start() throws Exception {

    	// prije pokretanja servera, da se zaustavljanje zatrazeno tijekom pokretanja ne izgubi
    	setRunning(true);
    	System.setProperty("hr.taltalix.operaproxy.DateFileHandler.encoding", "UTF-8");

    	// log za http segment
    	Logger httpLogger = Logger.getLogger("com.sun.net.httpserver");
		DateFileHandler fileHandler = null;
		try {
			// If a handler cannot be created, the error is printed and startup continues without
			// that log file; the same applies to the two handlers below.
			fileHandler = new DateFileHandler("operaproxy-http-%d.log",AppContext.getContext().getMaxLogDays());
			fileHandler.setFormatter(new LogFormatter());
			fileHandler.setEncoding("UTF-8");
			httpLogger.addHandler(fileHandler);
		} catch (IOException e) { e.printStackTrace(); }
		httpLogger.setLevel(Level.ALL);

		// log za postavljene zahtjeve
    	Logger reqLogger = Logger.getLogger("hr.taltalix.operaproxy.request");
    	DateFileHandler reqFileHandler = null;
    	try {
    		reqFileHandler = new DateFileHandler("request-%d.log",AppContext.getContext().getMaxLogDays());
        	reqFileHandler.setFormatter(new LogFormatter());
        	reqLogger.addHandler(reqFileHandler);
        	reqFileHandler.setEncoding("UTF-8");
    	} catch (IOException e) { e.printStackTrace(); }
		reqLogger.setLevel(Level.ALL);

		// log za statuse aplikacije
		Logger appLogger = Logger.getLogger("hr.taltalix.operaproxy.proxy");
		DateFileHandler appFileHandler = null;
		try {
			appFileHandler = new DateFileHandler("proxy-%d.log",AppContext.getContext().getMaxLogDays());
			appFileHandler.setFormatter(new LogFormatter());
			appLogger.addHandler(appFileHandler);
			appFileHandler.setEncoding("UTF-8");
		} catch (IOException e) { e.printStackTrace(); }

		appLogger.info("Pokretanje OperaProxy servisa");
		appLogger.setLevel(Level.ALL);

		// start servisa
		AppContext.getContext().startOperaComm();
		AppContext.getContext().startUIServer();
		AppContext.getContext().startProxyServer();

		PreloadClasses(false);
		System.out.println("OperaProxy servis je pokrenut");
		long startTimer = System.currentTimeMillis();
		// cekanje dok se ne zatrazi zaustavljanje; svake minute poziva PreloadClasses(true)
		while(getRunning()){
    		// The timer resets on every call, so these calls come about once a minute.
    		if (System.currentTimeMillis()- startTimer > 60000) {
    			startTimer = System.currentTimeMillis();
    			PreloadClasses(true);
    		}
    		try {
    			Thread.sleep(10);
    		}
    		catch ( InterruptedException ie) {
    			// An interrupt ends the wait and falls through to the shutdown sequence below.
    			break;
    		}
		}

		// zaustavljanje servisa i svih njegovih servera
		appLogger.info("Zaustavljanje OperaProxy servisa");
		// The proxy server is stopped before the Opera link, and the UI server is stopped last.
		AppContext.getContext().stopProxyServer();
		AppContext.getContext().stopOperaComm();
		AppContext.getContext().stopUIServer();
		appLogger.info("OperaProxy servis je zaustavljen");
		System.out.println("OperaProxy je zaustavljen");

    }

    // preload java klasa
    private void PreloadClasses(boolean onlyEcho) {

    		Logger logger = Logger.getLogger("hr.taltalix.operaproxy.proxy");

    		// With false, each listed class is loaded by name, which runs its static
    		// initialization, and is then passed to Compiler.compileClass. A failure is printed
    		// and logged for that class only, and the remaining classes are still processed.
    		if (!onlyEcho) {

    			System.out.print("Loading classess...");
    			logger.info("Inicijalno u\u00c4\u0164itavanje java klasa");
    			List<String> listOfClassNamesToLoad = new ArrayList<String>(Arrays.asList(
    	    			"hr.taltalix.operaproxy.AppContext",
    	    			"hr.taltalix.operaproxy.RequestHandler",
    	    			"javax.net.ssl.HttpsURLConnection",
    	    			"javax.net.ssl.SSLContext",
    	    			"javax.net.ssl.SSLSocketFactory",
    	    			"javax.net.ssl.TrustManagerFactory"

    	    			));

    	    		for (Iterator<String> classIt = listOfClassNamesToLoad.iterator(); classIt.hasNext();) {
    	    			String className = classIt.next();
    	    			try {
    	    				Class clazz = Class.forName(className);

    	                clazz.getName();
    	                Compiler.compileClass(clazz);
    	            } catch (Exception e) {
    	                System.err.println("Could not load class: " + className);
    	                System.err.println(e);
    	                logger.warning("Nije uspjelo u\u010f\u017c\u02dditavanje klase: "+className+": "+e.getMessage() );
    	            }
    	        }
    		}
    }

    public static void main(String[] args) throws Exception {
    	proxy.start();
    	// Executors' default threads are non-daemon, so exit is what ends the process once start
    	// returns.
    	System.exit(0);

    }

}
