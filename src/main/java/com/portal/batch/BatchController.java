package com.portal.batch;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldParent;
import com.portal.pcm.fields.FldPoid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

class BatchController {

    private static final String __file__ = "BatchController.java";

    /**
     * Shared configuration loaded by init. The static helpers read handler limits, file locations
     * and rename settings from it, so they rely on init having run first.
     */
    private static BatchConfig config;

    /**
     * Handler names collected from the handler lists of both timed and external events. A name is
     * added once per appearance, so duplicates stay in the vector.
     */
    private Vector allHandlers;
    /**
     * Names of the configured timed events. The field is null rather than empty when none are
     * configured, and every loop over it checks for null first.
     */
    private static Vector timedEvents;
    /**
     * Names of the configured external (file-drop) events. An empty list is stored as null, in the
     * same way as timedEvents.
     */
    private static Vector externalEvents;
    /**
     * Holds the bound lock port for the life of the process. While it stays open, a second
     * controller on the same host fails to bind and exits.
     */
    private ServerSocket lockSocket;
    private BatchTimeClicker timer;
    /**
     * Poid returned by createControllerObject. Every occurrence object created by this controller
     * is recorded under it.
     */
    private static Poid controllerPoid = null;
    /**
     * One BatchFiledropSensor per external event that has both a file location and a file pattern.
     * The sensors are polled on each pass by startFilebasedHandlers.
     */
    private static Vector dirMonitors;
    /**
     * REL mode's in-process count of running processes per handler name. It is read under a lock
     * on the map itself, and a handler seen for the first time gets an entry of 0.
     */
    public static Map<String, Integer> threadMap;
    public static ThreadGroup tGroup;
    /**
     * Handler name mapped to a queue of file names built by loadFilesMap, oldest first. A file is
     * taken from the head each time a REL handler is started.
     */
    public static Map<String, Vector> fileHandlerMap;
    /**
     * Working directory of the JVM. In REL mode, STANDARD files are moved here from staging before
     * their handler starts, and the path is passed to the handler as an argument.
     */
    public static String processDir;
    /**
     * Default archive directory for REL handlers. A handler's own ".archiveDir" key overrides it.
     * In REL mode it must exist at startup.
     */
    public static String archiveDir;
    /**
     * Default reject directory for REL handlers. A handler's own ".rejectDir" key overrides it. In
     * REL mode it must exist at startup.
     */
    public static String rejectDir;
    public static String handlerClass;
    /**
     * Stays 0 unless the constructor receives mode "REL", in which case it becomes REL_CLASS. The
     * value chooses between the timer path and processLoop, and between the REL and
     * database-driven ways of starting handlers.
     */
    public static int loadClass = 0;

    // Flag pre split handler
    public static boolean hasEcePreSplitHandler = false;

		    /**
		     * Starts true so that processLoop's first iteration tries to start waiting handlers.
		     * After that it is set by startHandlers() from the count of queued files left, and
		     * forced back to true after each directory rescan.
		     */
		    public static boolean pendingHandler = true;
	        /**
	         * Set by startFailedHandlers when files remain for failed handlers. While it is true,
	         * processLoop runs cleanupDeadHandlers ahead of starting new handlers.
	         */
	        public static boolean pendingFailedHandler = false;
	
    /**
     * Default values in seconds. init multiplies them by 1000, so after startup the wait fields
     * hold milliseconds.
     */
    static final int HANDLER_START_WAIT_TIME = 30;  // seconds
    static final int HANDLER_FINISH_WAIT_TIME = 30; // seconds
	
    static final int REL_CLASS = 1;
    private int lockSocketAddr;
    private int logLevel;
    private static int timeClickInterval   = 0;
    private static int startHighloadTime   = 0;
    private static int endHighLoadTime     = 0;
    private static long waitForHandlerToStart = HANDLER_START_WAIT_TIME;
    private static long waitForHandlerToFinish = HANDLER_FINISH_WAIT_TIME;
    private static String renameExtension;
    
    // Batch Handler Handler's private statuses
    static final int NOT_STARTED = -1;
    static final int STARTING    = 0;
    static final int STARTED     = 1;
    static final int INTERRUPTED = 2;
    static final int COMPLETED   = 19;
    static final int FAILED_TO_START   = 50;
    static final int FAILED_TO_COMPLETE = 51;

    /**
     * HANDLER_RUN_NO is the status written with setHandlerStatus just before each handler is
     * started.
     */
    static final int HANDLER_RUN_NO    = 0;
    static final int HANDLER_RUN_YES   = 1;
    static final int HANDLER_RUN_DONE  = 2;
    
    static final int TIMED = 10;
    static final int EXTERNAL = 11;

    static final String PropertyFile = "Infranet.properties";

    /**
     * Guards timerClicked against overlapping passes. A call made while a pass, including its
     * pause, is still under way returns at once.
     */
    private static boolean iAmBusy;


    /**
     * Startup sequence. Any failing step exits the JVM with status 1. The order matters: init
     * supplies the lock port, and the lock is taken before endEarlierSessions, so a second
     * instance exits before it can end the sessions of a running one.
     */
    BatchController(String mode) {
        // The mode is compared without regard to case. Any value other than "REL" leaves loadClass
        // at its default of 0.
        if(mode.equalsIgnoreCase("REL") ){
          loadClass = REL_CLASS;
        }

        if (!init()) {
			System.exit(1);
		}

        // isRunning returns true when the lock port is already bound, which means another
        // controller holds it.
        if (isRunning()) {
            System.exit(1);
        }

        if (!BatchDBOperator.endEarlierSessions()) {
            System.exit(1);
        }

        /**
         * Register yourself on the bus and receive a unique poid by which
         * all your events are stored on the storable class.
         */
        controllerPoid = BatchDBOperator.createControllerObject();
        if (controllerPoid == null) {
            System.exit(1);
        }
        
        // Setup directory monitors for all external events
        if (!setupExternalEventHandlers()) {
            System.exit(1);
        }
        // REL handlers are passed archive and reject directories, so both default directories must
        // exist before any pass runs.
        if(loadClass == REL_CLASS ){
		   if(! validateRelOutDir()) {
				System.out.println("Please configure default archive/reject directory in the property file ");
				System.exit(1);
		   }
        }

        /**
         * Setup alarms for all timed events.
         */
        timer = new BatchTimeClicker(timeClickInterval);
        // Alarms are added to the timer just created, so the timer has to exist before this call.
        setupTimedEventHandlers();

        // With no timed and no external events, the message is logged and the constructor returns
        // without starting any loop.
        if (timedEvents == null && externalEvents == null) {
            DefaultLog.log(2, new StringBuffer("No events listed in ")
                        .append(PropertyFile)
                        .append(" for 'batch.timed.events' or ")
                        .append("'batch.random.events'!\n\n\t") 
                        .append("Exiting now.")
                        .toString());
        } else {
            // Cleared before the first pass so that timerClicked does not return early.
            iAmBusy = false;

            // This is where the fun stuff starts happening, based on how often
            // the alarm clocks listed in the Infranet.properties configuration 
            // file go off.
            if(loadClass == REL_CLASS ){
		      // processLoop never returns, so in REL mode the constructor does not return either.
		      processLoop();
            } else { 
            // The clicker is started and one pass runs at once, rather than waiting for the first
            // tick.
            timer.startClicking();
            timerClicked(); }
        }
    }

    // Quick, overall initialization
    private boolean init() {
        // Gathers the first problems into one error message, which is logged and printed before
        // init returns false. A rename-extension error set here also skips the high-load checks,
        // because those only run while error is still null.
        String       error = null;
        String       highloadStart = null;
        String       highloadEnd = null;

        // Shared containers are created here, before any setup method adds monitors, handler names
        // or queues to them.
        allHandlers = new Vector();
        dirMonitors = new Vector();
        threadMap = new HashMap();
        // threadMap starts with one entry, "DummyHandler", whose count is 0.
        threadMap.put("DummyHandler", 0);
        fileHandlerMap = new HashMap();

        // The JVM working directory becomes the process directory for REL file moves.
        processDir  = System.getProperty("user.dir");

        try {
            config              = new BatchConfig(PropertyFile);
            archiveDir = config.getValue("batch.rel.archiveDir");     
            rejectDir = config.getValue("batch.rel.rejectDir");   
        System.out.println(" REL running as Daemon = "+ loadClass);
            lockSocketAddr      = config.getIntValue("batch.lock.socket.addr", true);
            logLevel            = config.getIntValue("infranet.log.level", true);
            timeClickInterval   = config.getIntValue("batch.check.interval", true);
            
            // These wait values come from configuration as seconds. If either is undefined it
            // falls back to 30 before the conversion to milliseconds.
            waitForHandlerToStart  = 
                config.getIntValue("batch.handler.start.wait");
            waitForHandlerToFinish = 
                config.getLongValue("batch.handler.end.wait");
            // An absent or malformed wait keeps its default.
            if (waitForHandlerToStart == BatchConfig.UNDEFINED)
                waitForHandlerToStart = HANDLER_START_WAIT_TIME;
            if (waitForHandlerToFinish == BatchConfig.UNDEFINED)
                waitForHandlerToFinish = HANDLER_FINISH_WAIT_TIME;
 
            renameExtension = 
                config.getValue("batch.file.rename.extension", true);
    
            // The rename extension is appended to file patterns, as in loadFilesMap, so a path
            // separator in it is rejected as a configuration error.
            if (renameExtension.indexOf('/') != -1 ||
                renameExtension.indexOf('\\') != -1) {
    
                error = new StringBuffer()
                    .append("batch.file.rename.extension cannot include ")
                    .append("the special characters: '\\', '/'.")
                    .toString();
            }
            
            // The end time is only read when a start time is given. Otherwise both high-load times
            // stay at 0.
            highloadStart = config.getValue("batch.start.highload.time");
            if (highloadStart != null) {
                highloadEnd = config.getValue("batch.end.highload.time");
            }


        } catch (EBufException e) {
            error = 
                new StringBuffer("Error: ")
                .append("Unable to read configuration file ")
                .append(PropertyFile)
                .append(" properly.")
                .append(BatchUtils.NL)
                .append("Startup failed.")
                .toString();
        }

        // convert the multipliers to milliseconds
        timeClickInterval  = timeClickInterval * 1000;
        // The conversion runs even when an error was found, but in that case the values are never
        // used. For example, an interval of 60 becomes 60000 ms and the default start wait of 30
        // becomes 30000 ms.
        waitForHandlerToStart *= 1000;
        waitForHandlerToFinish *= 1000;
        
        if (error == null) {
            try {
            
                // extractTime yields seconds since midnight, which is the same unit used for the
                // timed alarms.
                if (highloadStart != null) {
                    startHighloadTime = BatchUtils.extractTime(highloadStart);
                }
                if (highloadEnd != null) {
                    endHighLoadTime = BatchUtils.extractTime(highloadEnd);
                }
                
                // If starting and ending times are the same, assume something's
                // just not set up right.
                if (startHighloadTime == endHighLoadTime) {
                    error = new StringBuffer("Error: ")
                        .append("High load time cannot be the same as ")
                        .append("low load time.  Correct config file ")
                        .append(PropertyFile)
                        .append(".")
                        .toString();
                        
                //reverse the hours in the incorrect case
                } else if (startHighloadTime > endHighLoadTime) {
                    // A start later than the end is swapped, so startHighloadTime is always the
                    // smaller value. For example, 79200 and 21600 become start 21600 and end
                    // 79200.
                    int tmp = startHighloadTime;
                    startHighloadTime = endHighLoadTime;
                    endHighLoadTime = tmp;
                }
            } catch (EBufException e) {
                error = new StringBuffer("Error: ")
                            .append(e.toString())
                            .append(BatchUtils.NL)
                            .append("Startup failed.")
                            .toString();
            }
        }

        // Errors go to both the log at level 2 and stderr. The false return makes the constructor
        // exit.
        if (error != null) {
            DefaultLog.log(2, error);
            System.err.println(error);
            return false;
        }
        return true;
    }

    /**
     * Opens a socket so only one Batch Controller can run at a time.
     * @return false if no other Batch Controller is running.
     */
    private boolean isRunning() {

        try {
            // A successful bind means no other controller holds the port. The socket is kept open
            // in lockSocket so the lock lasts as long as the process.
            lockSocket = new ServerSocket(lockSocketAddr);
            return false;
        } catch (IOException e) {
            String message;

            // The host name lookup can itself fail, so the fallback message leaves the host name
            // out.
            try {
                message = new StringBuffer("Error: ")
                .append("Unable to bind to ")
                .append(lockSocketAddr)
                .append(" on ")
                .append(InetAddress.getLocalHost().getHostName())
                .append(BatchUtils.NL)
                .append("Startup failed.")
                .append("Is another instance of the Batch ")
                .append("Controller running on this host?")
                .append(BatchUtils.NL)
                .toString();
            } catch (Exception ex) {
                message = new StringBuffer("Error: ")
                .append("Unable to bind to ")
                .append(lockSocketAddr)
                .append(" on this host.")
                .append("Startup failed.")
                .append("Is another instance of the Batch ")
                .append("Controller running on this host?")
                .append(BatchUtils.NL)
                .toString();
            }
            
            // Only write it once to the log
            DefaultLog.log(2, message);

            return true;
        }
    }

    /**
     * Builds one directory monitor per external event. It returns false when any event's pattern
     * ends with the rename extension, but it keeps going through the remaining events so that
     * every conflict is logged. A monitor is still added for an event that fails this check.
     */
    private boolean setupExternalEventHandlers() {
        boolean ok = true;
        
        // An empty event list is turned into null so that later null checks cover both cases.
        externalEvents = config.getExternalEvents();
        if (externalEvents != null && externalEvents.size() == 0) 
            externalEvents = null;
        if (externalEvents != null) {
            for (int i = 0; i < externalEvents.size(); i++) {
                String eventName = (String) externalEvents.elementAt(i);
                // In REL mode each event's handler list is set to the event's own name. The event
                // name then doubles as the handler name used for HandlerHash keys and for keys
                // such as name + ".file.location".
                if(loadClass == REL_CLASS){
		           // If we are here, it means we are in the REL mode
		           // so we create a dummy handler
		           config.setKeyValue(eventName + ".handlers", eventName);
		        }

                Vector handlersForEvent = config.getHandlersForEvent(eventName);
                for (int j = 0; j < handlersForEvent.size(); j++) {
                    String handlerName = (String) handlersForEvent.elementAt(j);
                    // Duplicates are kept so several processes of the same
                    // handler can run
                    allHandlers.addElement(handlerName);
                }
                
                String location = config.getValue(eventName + ".file.location");
                String pattern  = config.getValue(eventName + ".file.pattern");
                
                // An event that lacks either a location or a pattern gets no directory monitor, so
                // it is never raised by a file drop.
                if (location != null && pattern != null) {
                    // Edge condition in wildcard/rename ext tie:
                    //   config pattern ends with rename extension value
                    //   VERY unlikely to happen but, what if?
                    if (pattern.endsWith(renameExtension)) {
                        StringBuffer buffer = new StringBuffer(
                            (new StringBuilder())
                            .append("Configuration error for event ")
                            .append(eventName)
                            .append(": ")
                            .append(BatchUtils.NL)
                            .append(eventName)
                            .append(".file.pattern value cannot end ")
                            .append("with the ")
                            .append("batch.file.rename.extension value of: ")
                            .append(renameExtension)
                            .append(BatchUtils.NL)
                            .append("Startup failed.")
                            .toString());
                        
                        DefaultLog.log(2, buffer.toString());
                        System.err.println(buffer);
                        ok = false;
                    }

                    String fileType = config.getValue(eventName + ".file.type");

                    // Check if the event has ECE split file handler
                    if (!hasEcePreSplitHandler && fileType != null
                              && HandlerFileType.ECE_PRE_SPLIT.name().equals(fileType.toUpperCase())) {
                          hasEcePreSplitHandler = true;
                    }

                    addDirMonitor(eventName, location, pattern, 
                                  renameExtension, fileType);
                }
            }
        }
        return ok;
    }

    /**
     * Registers timer alarms as "event|milliseconds since midnight". An event either uses an
     * explicit ".at" list or repeats from ".start" every ".interval" seconds, up to ".count"
     * times, within one day.
     */
    private void setupTimedEventHandlers() {
    	final int secondsPerDay = 86400;
        
        timedEvents = config.getTimedEvents();
        if (timedEvents != null && timedEvents.size() == 0) 
            timedEvents = null;
        if (timedEvents != null) {
            for (int i = 0; i < timedEvents.size(); i++) {
                String eventName = (String) timedEvents.elementAt(i);
                Vector handlersForEvent = config.getHandlersForEvent(eventName);
                for (int j = 0; j < handlersForEvent.size(); j++) {
                    String handlerName = (String) handlersForEvent.elementAt(j);
                    // Duplicates are kept so several processes of the same
                    // handler can run
                    allHandlers.addElement(handlerName);
                }

                try {
                    String at = config.getValue(eventName + ".at");
                    if (at != null) {
                        // See if we can hack out the "AT" values.  If so,
                        // it's just a days worth of alarms at the set time.
                        String separators = ", " + BatchUtils.NL;
                        // Times in ".at" may be separated by commas, spaces or line breaks. Each
                        // token becomes one alarm; for example, a token that extractTime reads as
                        // 3600 gives the alarm "evt|3600000".
                        StringTokenizer tokenizer = new StringTokenizer(at, separators);
                        while (tokenizer.hasMoreTokens()) {
                            int extractTime = BatchUtils.extractTime(((String)tokenizer.nextElement()).trim());
                            timer.addAlarm(eventName + "|" + Integer.toString(extractTime * 1000));
                        }
                    } else {
                        // Well, see if we can hack out syntax for 
                        // "START" "INTERVAL" "COUNT" values to repeat 
                        // a set number of times at intervals within in day.
                        String start = config.getValue(eventName + ".start");
                        // A missing start means midnight (0). A negative start from extractTime is
                        // replaced by the current number of seconds since midnight.
                        int startSecs = 0;
                        if (start != null)
                            startSecs = BatchUtils.extractTime(start);

                        int interval = config.getIntValue(eventName + ".interval");
                        int count = config.getIntValue(eventName + ".count");
                        // BatchConfig.UNDEFINED is treated as an unset key throughout this class.
                        // Without an interval no repeating alarms are set for the event.
                        if (interval != BatchConfig.UNDEFINED) {
                            if (startSecs < 0) {
                                startSecs = BatchUtils.getSecsSinceMidnight();
                            }
                            // A missing count arrives as BatchConfig.UNDEFINED, which is negative,
                            // so it also means repeat until the end of the day.
                            if (count < 0) {
                            	count = Integer.MAX_VALUE;
                            }
                            
                            // Alarms stop at the end of the day or after count alarms, whichever
                            // comes first. For example, start 0, interval 3600 and count 3 give 0,
                            // 3600000 and 7200000 ms. With no count, the same settings give 24
                            // alarms, the last at 82800 seconds.
                            for (int i2 = startSecs, cnt = 0; i2 < secondsPerDay; i2 += interval) {
                                timer.addAlarm(eventName + "|" + Integer.toString(i2 * 1000));
                                if (++cnt == count)
                                    break;
                            }
                        }
                    }
                } catch (EBufException e) {
                    // An unreadable time stops alarm setup for this event only. Alarms already
                    // added for it are kept, and the loop moves on to the next event.
                    DefaultLog.log(2, "Unable to set alarm for " + eventName);
                }
            }
        }
    }

    // Callback with time-based events that were raised in the interval
 
    static void timedEventOccurred(Vector events) {
        // For each raised event, the matching files in the event's location are counted, that many
        // occurrence objects are recorded, and then whatever handlers are runnable for the event
        // are started. A failure for one event is logged and the loop continues with the next.
        for (int i = 0; i < events.size(); i++) {
            try {

                // Figure out if process was run and record the results
                String eventName = (String) events.elementAt(i);

                String location = config.getValue(eventName + ".file.location");
                String pattern  = config.getValue(eventName + ".file.pattern");
                String rename = config.getValue("batch.file.rename.extension", true);

                int occs = BatchUtils.extEventsOccurred(location, new BatchFilenameFilter(pattern), pattern, rename);
                
                for (int j = 0; j < occs; j++) {
                    BatchDBOperator.createOccurrenceObject(controllerPoid, eventName);
                }

                FList[] handlers = BatchDBOperator.getRunnableHandlerObjects(eventName);

                if(handlers.length != 0){
                   startHandlers(handlers);
                }
                   
            } catch (EBufException e) {
                DefaultLog.log(2, "Failed to record occurrence " + events.elementAt(i));
            }
      }       
    }

    // Callback method called when time clicker ticks off

    static void timerClicked() {

        // A pass already under way, including its pause after work, makes this call return without
        // doing anything.
        if (iAmBusy) {
            return;
        }
        iAmBusy = true;
        boolean didWork = false;

        // Restart handlers that failed to start or to complete.
        didWork |= cleanupDeadHandlers();
        
        // Look through directories to see if we need to create
        // handler-based audit objects.
        startFilebasedHandlers();
        
        // Start waiting handlers; pause for the interval if any work
        // was done.
        if (startWaitingHandlers()) {
            didWork = true;
        }
        
        // The pause happens while iAmBusy is still set, so ticks that arrive during it are
        // skipped. A pass that did no work ends at once.
        if (didWork) {
            try {
                Thread.sleep(timeClickInterval);
            } catch (InterruptedException ie) {}
        }
        iAmBusy = false;
    }

    // Catches handlers that failed for some reason
 
    private static boolean cleanupDeadHandlers() {
        // Returns true when any failed-to-start handler was started again. An EBufException ends
        // the whole sweep, because it is caught outside both loops.
        boolean isBusy = false;

        try {
            // Restart dead timed events (those specifically listed as "timed.events")
            if (timedEvents != null) {
                for (int i = 0; i < timedEvents.size(); i++) {
                    String eventName = (String) timedEvents.elementAt(i);
                    // See if the event any any handlers that should be running right now
                    FList[] handlers = BatchDBOperator.updateFailedToStartHandlers(eventName);
    
                    if(handlers != null && handlers.length != 0){
                       isBusy |= startHandlers(handlers);
                    }
                    
                    BatchDBOperator.updateFailedToCompleteHandlers(eventName);
                }
            }

            if (externalEvents != null) {
                for (int i = 0; i < externalEvents.size(); i++) {
                    String eventName = (String) externalEvents.elementAt(i);
                    FList[] handlers = BatchDBOperator.updateFailedToStartHandlers(eventName);

                    if(handlers != null && handlers.length != 0){
                       // In REL mode, failed external handlers are restarted through
                       // startFailedHandlers, which draws on the file queues and on threadMap
                       // rather than on the database count.
                       if(loadClass == REL_CLASS ){
                       isBusy |= startFailedHandlers(handlers);
                       } else {
                       isBusy |= startHandlers(handlers);
                       }
                    }

                    BatchDBOperator.updateFailedToCompleteHandlers(eventName);
                }
            }

        } catch (EBufException e) {
            DefaultLog.log(2, "Failed while cleaning up dead handlers");
        }
        
        return isBusy;
    }
    
    // Look through directories to see if we need to create handler-based 
    // audit objects.

    private static void startFilebasedHandlers() {
        // Each sensor reports how many events occurred since its last poll, and each one produces
        // one record. A failure to record one event is logged, and the loop continues.
        for (int j = 0; j < dirMonitors.size(); j++) {
            BatchFiledropSensor dirmon = (BatchFiledropSensor) dirMonitors.elementAt(j);
            int events = dirmon.eventsOccurred();
            
            for (int i = 0; i < events; i++) {
                try {
                   // A deposit counts the same as a time event
                   String eventName = dirmon.getEventName();
                   String fileType = dirmon.getEventFileType();
	 
                   // A missing or unrecognized file type is treated as STANDARD.
                   HandlerFileType eventType = HandlerFileType.STANDARD;
                   if (fileType != null) {

                       try {
                           eventType =
                               HandlerFileType.valueOf(fileType.toUpperCase());
                       } catch (IllegalArgumentException iae) {
                           eventType = HandlerFileType.STANDARD;
                       }
                   }

                   // In REL mode an ECE_PRE_SPLIT event only refreshes the handler hash and
                   // records no occurrence object. Every other case records an occurrence under
                   // the controller poid.
                   if ((loadClass == REL_CLASS) && (eventType == HandlerFileType.ECE_PRE_SPLIT)) {
                        BatchDBOperator.updateHandlerHash(eventName);
                    } else {
                         BatchDBOperator.createOccurrenceObject(controllerPoid, eventName);
                    }

                  } catch (EBufException e) {
                      DefaultLog.log(2, "Failed to record occurrence " + dirmon.getEventName());
                  }
            }
        }
    }
    
    private static boolean startWaitingHandlers() {
        // Only timed-event starts set the result. External handlers started from HandlerHash do
        // not change it, so timerClicked does not pause for those starts alone.
        boolean started = false;

        try {
            // Look for timed events that weren't run but need to run.
            if (!hasEcePreSplitHandler && timedEvents != null) {
                for (int i = 0; i < timedEvents.size(); i++) {
                    FList[] handlers = BatchDBOperator.getRunnableHandlerObjects((String) timedEvents.elementAt(i));
                    if(handlers.length != 0){ 
                       started |= startHandlers(handlers);
                    }
                }
            }

            // Look for external events (file-based events) there need to be run.
            if ((externalEvents != null) && (! BatchDBOperator.HandlerHash.isEmpty()) ) {
                startHandlers();
            }
        } catch (EBufException e) {
            DefaultLog.log(8, "Failed to start batch handler.");
        }

        return started;
    }

    // Starts handlers for the entries queued in BatchDBOperator.HandlerHash,
    // keeping each handler within its configured maximum of running processes.
    
    public static boolean startHandlers(){
        Poid eventPoid = null;
        String methodName= null;
        String handlerName = "";
        int remainingFileCount = 0;
        int totalRemainingFileCount = 0;

        int max;
        int count = 0;
        FList handler = null;
        boolean started = false;
        int level = 1;
        try{

        Enumeration handlerNames = BatchDBOperator.HandlerHash.keys();
        while (handlerNames.hasMoreElements()) {
          methodName= (String)handlerNames.nextElement();
          Vector handlerObjects = (Vector)BatchDBOperator.HandlerHash.get(methodName);
          DefaultLog.log(8," Handler " + methodName + " currently has " +
                                handlerObjects.size() + "unprocessed files");


          // The cap is the handler's high-load or low-load maximum, depending on the current time.
          // An undefined maximum means no cap.
          if(BatchUtils.inHighLoadTime(startHighloadTime, endHighLoadTime)){
              max = config.getIntValue(methodName + ".max.at.highload.time");
          }else {
             max = config.getIntValue(methodName + ".max.at.lowload.time");
          }
          if (max == BatchConfig.UNDEFINED) {
              max = Integer.MAX_VALUE;
          }
          if(loadClass == REL_CLASS ){
             // In REL mode the running count comes from threadMap, and a handler seen for the
             // first time is added with 0. The local count is then increased for each start, so
             // the cap also holds within this call.
             synchronized (threadMap) {
               if (!threadMap.containsKey(methodName))
                  threadMap.put(methodName, count = 0);
                  else {
                    count = threadMap.get(methodName).intValue();
               }  
             } 
          }	else   {
			// Outside REL mode the running count comes from the database.
			count = BatchDBOperator.countRunningHandlers(methodName);
          }

          DefaultLog.log(8, "Handler" + methodName + " currently has " +
                                count + " running  processes ");
          for (Enumeration objects = handlerObjects.elements(); objects.hasMoreElements();) {
          
	  DefaultLog.log(8, " Running :: limit " + count + max);
	  // Recomputed before each start as the number of entries left after the one about to start. A
	  // failed file move resets it to 0, and the value from a handler's last iteration is added to
	  // the total.
	  remainingFileCount = handlerObjects.size() - 1;
          if (count >= max) {
             DefaultLog.log(8, "Number of running processes for Handler" + methodName +
             "reaches limit (= " + max);
             break; 		//go to next Handler
          } else {
          // The head entry is always taken. Removing it after the start lets the next iteration
          // see the following entry.
          handler = (FList)handlerObjects.firstElement();

         //proceeds to start the handler
	  if (loadClass == REL_CLASS ) {
          String ttNode,archiveDir,rejectDir;
          boolean fileStatus = true;
          // A configured ".tt_node" makes the handler arguments begin with "-timesten" and the
          // node value.
          ttNode = config.getValue(methodName + ".tt_node");
          Vector fList = fileHandlerMap.get(methodName);
          // The handler's file queue is refilled from its staging directory only when the queue is
          // empty. If no files are found, loadFilesMap returns false, the loop breaks, and the
          // entry stays in HandlerHash.
          if((fList == null) || (fList.size() == 0)) {
             fileStatus = loadFilesMap(methodName);
          }
          if(fileStatus == true){
            Vector fileHandlerVec = fileHandlerMap.get(methodName);
            // The head of the queue is the oldest file, because loadFilesMap sorts the files by
            // date.
            String file = fileHandlerVec.firstElement().toString();
            fileHandlerVec.removeElementAt(0);
            String stagingDir =  config.getValue(methodName + ".file.location");
            String handlerFile = null;
            HandlerFileType eventType = HandlerFileType.STANDARD;
            String fileType = config.getValue(methodName + ".file.type");
            if (fileType != null) {
                 try {
                       eventType = HandlerFileType.valueOf(fileType.toUpperCase());
                  } catch (IllegalArgumentException iae) {
                        eventType = HandlerFileType.STANDARD;
                  }
            }
	        // A STANDARD file is moved into processDir and passed by bare name, with the entry's
	        // poid for status tracking; if the move fails, the entry waits for the next directory
	        // scan and the file, left in staging, is queued again. An ECE_PRE_SPLIT file stays in
	        // staging and is passed with its full path. It has no poid, so no status is written for
	        // it.
	        if (eventType == HandlerFileType.STANDARD) {
			  // First move the file to processDir dir
              DefaultLog.log(8,"Handler type is STANDARD");
		 	  handlerFile = file;
		 	  eventPoid = handler.get(FldPoid.getInst());
	 	 	  if (!moveFileToProcessing(file,stagingDir,processDir)) {
	 	 	      remainingFileCount = 0;
	 	 	      break;
	 	 	  }
	 		} else if (eventType == HandlerFileType.ECE_PRE_SPLIT){
			   DefaultLog.log(8,"Handler type is ECE_PRE_SPLIT");
			   handlerFile = stagingDir + "/" + file;
			   // No audit, just start the handler
			   eventPoid = null;
			   DefaultLog.log(8,"ECE_PRE_SPLIT File=" + handlerFile);
        }

          // A handler without its own ".archiveDir" or ".rejectDir" uses the controller-wide
          // defaults read at startup.
          archiveDir = config.getValue(methodName + ".archiveDir");
          if (archiveDir == null ) {
             archiveDir = BatchController.archiveDir;
          }
          rejectDir = config.getValue(methodName + ".rejectDir");
          if (rejectDir == null ) {
             rejectDir = BatchController.rejectDir;
          }
          count = count + 1;
          String[] argv;
          if( ttNode != null){
              // For file "a.dat" with no tt_node, the arguments are {"a.dat", "-class", archive,
              // processDir, reject}.
              argv = new String[] {"-timesten", ttNode,handlerFile, "-class",archiveDir,processDir,rejectDir};
          } else {
			  argv = new String[] {handlerFile, "-class",archiveDir,processDir,rejectDir};
          }
          // Only entries with a poid get the run status. ECE_PRE_SPLIT starts are not tracked in
          // the database.
          if(eventPoid != null){
          BatchDBOperator.setHandlerStatus(eventPoid, HANDLER_RUN_NO);
		}
          new BatchHandlerHandler(argv, eventPoid, methodName);
			DefaultLog.log(8,"Starting new handlerThread*  for Handler " + methodName+
          "::" + eventPoid + "::File:" + handlerFile);
		 }else {
			break;
		}
          }else {
			// Outside REL mode, the handler name is taken from the entry's description, and the
			// command line is read from the database for the entry's poid.
			eventPoid = handler.get(FldPoid.getInst());
            methodName= handler.get(FldDescr.getInst()).trim();
            DefaultLog.log(8," after launching the handler " + eventPoid + " :" + methodName);

            BatchDBOperator.setHandlerStatus(eventPoid, HANDLER_RUN_NO);
            new BatchHandlerHandler(methodName, eventPoid, BatchDBOperator.getHandlerCmdline(eventPoid));
            DefaultLog.log(8,"Starting new handler process for Handler " + methodName+
                "::" + eventPoid);
            count = count + 1;
		}
          started = true; 
	      // The entry that was just started is removed from the handler's queue, so it is not
	      // started again on the next pass.
	      handlerObjects.removeElement(handler);
   }
   }
     DefaultLog.log(8," the outer element in the HashTable is  " + level );
     totalRemainingFileCount = remainingFileCount + totalRemainingFileCount;
     level = level + 1;
    }


    
     } catch (EBufException e){
	  DefaultLog.log(2, "Failed to start handler " + handlerName);
    }

   // if there are more files left to be processed
      if (totalRemainingFileCount > 0){
                 pendingHandler = true;
      }else {
		  pendingHandler = false;
	  }
    return started;
    }

    /**
     * Starts each given handler entry whose running count, read from the database, is below the
     * current load-window maximum. Entries over the cap are skipped, not stopped at, so later
     * entries for other handlers can still start. An EBufException abandons the remaining entries.
     */
    private static boolean startHandlers(FList[] handlers) {
        int runningHandlerCount = 0;
        Poid eventPoid = null;
        Poid handlerPoid = null;
        String handlerName = "";
        int max;
        boolean started = false;

        try {
            if(handlers != null){
              for (int i = 0; i < handlers.length; i++) {

                  handlerPoid = null;

                  FList handler = handlers[i];
                  eventPoid = handler.get(FldPoid.getInst());
                  // An entry that carries a parent poid is started with the dependency form of
                  // BatchHandlerHandler.
                  if(handler.hasField(FldParent.getInst())) {
                    handlerPoid = handler.get(FldParent.getInst());
                  }
                  handlerName = handler.get(FldDescr.getInst()).trim();
    
                  // Verify we aren't running too many
                  runningHandlerCount = BatchDBOperator.countRunningHandlers(handlerName);
    
                  // Get recommended maximum num of handlers to run at once.
                  // Immediately mark status as "about to RUN" if the thread settings 
                  // indicate we are free to start the next process.

                if(BatchUtils.inHighLoadTime(startHighloadTime, endHighLoadTime)){
                  max = config.getIntValue(handlerName + ".max.at.highload.time");
                } else {
                 max = config.getIntValue(handlerName + ".max.at.lowload.time");
                }
                if (max == BatchConfig.UNDEFINED) {
                  max = Integer.MAX_VALUE;
                }
                // The count is re-read from the database for every entry and is not increased
                // locally here.
                if (runningHandlerCount < max) {
                  BatchDBOperator.setHandlerStatus(eventPoid, HANDLER_RUN_NO);
                    // if handlerPoid is not null, then this is handler with dependency
                    if (handlerPoid != null) {
                        new BatchHandlerHandler(handlerName, eventPoid, handlerPoid, BatchDBOperator.getHandlerCmdline(eventPoid));
                    } else {
                        new BatchHandlerHandler(handlerName, eventPoid, BatchDBOperator.getHandlerCmdline(eventPoid));
                    }
                    started = true;
                  }
             }
          }

        } catch (EBufException e) {
            DefaultLog.log(2, "Failed to start handler " + handlerName);
        }

        return started;
    }
    
    private static void addDirMonitor(String eventName, String location, 
                                      String pattern, String renameExt, 
                                      String fileType) {
        
        // The sensor receives the rename extension read at startup, the same value that
        // loadFilesMap appends to patterns.
        dirMonitors.addElement(new BatchFiledropSensor(eventName, location,
                               pattern, renameExt, fileType));
    }
    
    static BatchConfig getConfig() {
        try {
            // Before init has run, a freshly loaded configuration is returned instead of the
            // shared one. Any failure while loading gives null.
            if (config == null) {
                return new BatchConfig(PropertyFile);
            } else {
                return config;
            }
        } catch (Exception e) {
            return null;
        }
    }
 
    static long getWaitForHandlerToStart() {
      // Holds milliseconds once init has run. Before that it is still the default of 30 seconds.
      return waitForHandlerToStart;
    }
    
    static long getWaitForHandlerToFinish() {
      return waitForHandlerToFinish;
    }
 
    static int getTimeClickInterval() {
        return timeClickInterval;
    }

	/**
	 * Copies the file from the drop directory into the process directory and then deletes the
	 * source. The result reflects only the copy: if the delete fails, the exception is printed and
	 * the result stays true.
	 */
	public static boolean moveFileToProcessing(String file, String fileDropDir, String processDir) {

		File sourceFile = new File(fileDropDir + "/" + file);
		boolean status = false;

		try {
			status = copyFile(sourceFile, new File(processDir + "/" + file));

			if (!status) {
				System.err.println("error in moving file to processingDir!!!");
			} else {
				boolean fileDeleted = sourceFile.delete();
				if (!fileDeleted)
					throw new Exception(
							"Error deleting files in staging dir");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	private boolean validateRelOutDir() {
		// Returns true only when both the default archive directory and the default reject
		// directory exist.
		File f = new File(archiveDir);
		if (f.exists()) {
			   f = new File(rejectDir);
	           if (f.exists()) {
				    return true;
		       } else {
				  return false;
			  } 
		}else {
				return false;
		}
      }

    public static void processLoop() {
        // Runs one cleanup, scan and start pass, then loops forever. Every timeClickInterval it
        // rescans the directories and sets pendingHandler. Between rescans it prefers restarting
        // failed handlers, then starting queued ones, and sleeps only when neither is pending.
        if (!hasEcePreSplitHandler) {
             cleanupDeadHandlers();
        }
        startFilebasedHandlers();
        long stamp = System.currentTimeMillis();
        // Creating the threadGroup
        tGroup = new ThreadGroup("Test Group");
        startWaitingHandlers();
         while (true) {
            long newTime = System.currentTimeMillis();
            // A rescan is triggered when more than one interval has passed since the last one. It
            // sets pendingHandler so that the new files are started.
            if(newTime > stamp + timeClickInterval){
                  startFilebasedHandlers();
                  stamp = newTime;
                  pendingHandler = true;
            }
           // process it in there are still handlers to be processed.
            if(pendingFailedHandler){
               if (!hasEcePreSplitHandler) {
                   cleanupDeadHandlers();
               }
            } else if (pendingHandler) {
                      startWaitingHandlers();
            } else {
                 try { Thread.sleep(timeClickInterval); } catch(InterruptedException ie) {} 
                    }
            }
    }
    
    /**
     * REL restart of handlers that failed to start. Each entry takes the next queued file for its
     * handler and is started while the threadMap count is below the maximum. The first entry that
     * reaches its cap stops the loop for all remaining entries.
     */
    public static boolean startFailedHandlers(FList[] handlers){
        Poid eventPoid = null;
        String handlerName = "";
        int remainingFileCount = 0;
        int totalRemainingFileCount = 0;
        int max;
        int count = 0;
        boolean started = false;

        try {
              for (int i = 0; i < handlers.length; i++) {
                   FList handler = handlers[i];
                   eventPoid = handler.get(FldPoid.getInst());
                   handlerName = handler.get(FldDescr.getInst()).trim();
    
                  if(BatchUtils.inHighLoadTime(startHighloadTime, endHighLoadTime)){
                  max = config.getIntValue(handlerName + ".max.at.highload.time");
                } else {
                  max = config.getIntValue(handlerName + ".max.at.lowload.time");
                }
                if (max == BatchConfig.UNDEFINED) {
                 max = Integer.MAX_VALUE;
                }
             synchronized (threadMap) {
               if (!threadMap.containsKey(handlerName)) {
                  threadMap.put(handlerName, count = 0);
                  } else {
                  count = threadMap.get(handlerName).intValue();
                  }  
              }
              DefaultLog.log(8, "Handler" + handlerName + " currently has " +
                                count + " running  processes ");
              // A cap that is reached stops the loop itself, not just the current handler, so
              // later entries wait for a later sweep.
              if (count >= max) {
                   DefaultLog.log(8, "Number of running processes for Handler" + handlerName +
                   "reaches limit = " + max);
                   break;
              } else {
                   //proceed to start the handler
                   DefaultLog.log(8," after launching the failed to start handler " + eventPoid + " :" + handlerName);

                  BatchDBOperator.setHandlerStatus(eventPoid, HANDLER_RUN_NO);
                  String[] argv = null;
                  String archiveDir,rejectDir;

                  String ttNode = config.getValue(handlerName + ".tt_node");
                  String file = null;
                  Vector fList = fileHandlerMap.get(handlerName);
                  boolean fileStatus = true;
                   if((fList == null) || (fList.size() == 0)) {
                      fileStatus = loadFilesMap(handlerName);
                   }
                  if(fileStatus == true){
                      Vector fileHandlerVec = fileHandlerMap.get(handlerName);
                      file = fileHandlerVec.firstElement().toString();
                      // Measured before the head is removed, so it counts the files left after
                      // this one. The total is taken after the loop, so only the value from the
                      // last entry started is added.
                      remainingFileCount = fileHandlerVec.size() - 1;
                      fileHandlerVec.removeElementAt(0);
                      BatchDBOperator.setHandlerStatus(eventPoid, HANDLER_RUN_NO);
                      archiveDir = config.getValue(handlerName + ".archiveDir");
                      if (archiveDir == null ) {
                           archiveDir = BatchController.archiveDir;
                       }
                       rejectDir = config.getValue(handlerName + ".rejectDir");
                       if (rejectDir == null ) {
                           rejectDir = BatchController.rejectDir;
                        }
                       count = count + 1;
                       if( ttNode != null){
                           argv = new String[] {"-timesten", ttNode,file, "-class",archiveDir,processDir,rejectDir};
                           new BatchHandlerHandler(argv, eventPoid, handlerName);
                      } else {
        			          argv = new String[] {file, "-class",archiveDir,processDir,rejectDir};
				              new BatchHandlerHandler(argv, eventPoid, handlerName);
                      }
                       DefaultLog.log(8,"Starting new handlerThread*  for Handler " + handlerName+
                                    "::" + eventPoid);
                       started = true;
                  }else {
                          break;
                  }
              }
          }
          // pendingFailedHandler becomes true when the queue of the last handler started still
          // holds files.
          totalRemainingFileCount = remainingFileCount + totalRemainingFileCount;
    } catch (EBufException e) {
        DefaultLog.log(2, "Failed to start handler " + handlerName);
    }

      if (totalRemainingFileCount > 0){
                       pendingFailedHandler = true;
      }else {
            pendingFailedHandler = false;
      }
    return started;
    }

	    public static boolean loadFilesMap(String handlerName) {
		  // Only names that match the configured pattern followed by the rename extension are
		  // listed. For example, pattern "cdr*" with extension ".bc" gives the filter "cdr*.bc".
		  String source = config.getValue(handlerName + ".file.location");
		  String pattern = config.getValue(handlerName + ".file.pattern");
		  String renamedFilePattern = pattern + renameExtension;
		  File dir = new File(source);
		  File[] fileArray = dir.listFiles(new BatchFilenameFilter(renamedFilePattern));
	 
		  if (fileArray != null && fileArray.length != 0) { 
		       // sort the list in the ascending order so that the files are loaded
		      // as per the arrival time
	  		  Arrays.sort(fileArray, new sortOnAscendingDate());
			  Vector fileList = new Vector();
	 
	 		  for (int i = 0; i < fileArray.length; i++) {
 			      fileList.addElement(fileArray[i].getName()); 
 			   }
 			  // The sorted list replaces any earlier queue for this handler. With no matching
 			  // files, or no readable directory, the map is left as it was and false is returned.
 			  fileHandlerMap.put(handlerName, fileList);
			    return true;
			}
			return false;
		}

	/**
	 * Returns false only when the source is missing. Otherwise the target is created if needed,
	 * the whole source is transferred from position 0 in one call, and the method returns true.
	 * Both channels are closed in the finally block, and an I/O failure propagates to the caller.
	 */
	private static boolean copyFile(File src, File target) throws IOException {
		if (!src.exists())
			return false;

		if (!target.exists())
			target.createNewFile();

		FileChannel inFileChannel = null;
		FileChannel outFileChannel = null;
		FileInputStream fileInputStream = new FileInputStream(src);
		inFileChannel = fileInputStream.getChannel();

		try {
			FileOutputStream fileOutputStream = new FileOutputStream(target);
			outFileChannel = fileOutputStream.getChannel();
			if (outFileChannel != null && inFileChannel != null)
				outFileChannel.transferFrom(inFileChannel, 0, inFileChannel.size());
		} finally {
			if (inFileChannel != null)
				inFileChannel.close();
			if (outFileChannel != null)
				outFileChannel.close();
		}

		return true;

	}
	/**
	 * Values of an event's ".file.type". Callers upper-case the configured text before matching,
	 * and treat unknown or missing values as STANDARD.
	 */
	public enum HandlerFileType { 
							 STANDARD, 
							 ECE_PRE_SPLIT
      }             
}
