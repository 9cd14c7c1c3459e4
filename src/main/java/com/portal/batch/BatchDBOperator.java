package com.portal.batch;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.PortalContext;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldAccountObj;
import com.portal.pcm.fields.FldArgs;
import com.portal.pcm.fields.FldBatchControllerObj;
import com.portal.pcm.fields.FldBatchHandlerCmdline;
import com.portal.pcm.fields.FldBatchHandlerInfo;
import com.portal.pcm.fields.FldBatchOccurrenceInfo;
import com.portal.pcm.fields.FldBatchOccurrenceObj;
import com.portal.pcm.fields.FldBatchReplacesObj;
import com.portal.pcm.fields.FldCreatedT;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldHostname;
import com.portal.pcm.fields.FldParent;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldProgramName;
import com.portal.pcm.fields.FldResults;
import com.portal.pcm.fields.FldStartT;
import com.portal.pcm.fields.FldStatus;
import com.portal.pcm.fields.FldTemplate;
import com.portal.pcm.fields.FldType;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * BatchDBOperator is used to execute all DB operations.
 * All methods in this class is static.
 */
class BatchDBOperator {
    /**
     * Passed to BatchUtils.createEBE when this class raises its own error.
     */
    private static final String __file__ = "BatchDBOperator.java";
    
    /**
     * The *_STR names are written as PROGRAM_NAME, and CONTROLLER_STR also as the controller
     * DESCR. The path strings below are the object types used in Poids and search templates.
     */
    private static final String OCCURRENCE_STR = "BatchOccurrence";
    private static final String CONTROLLER_STR = "BatchController";
    private static final String HANDLER_STR = "BatchHandler";

    private static final String OCCURRENCE = "/batch/occurrence";
    private static final String CONTROLLER = "/batch/controller";
    private static final String HANDLER = "/batch/handler";

    /**
     * Filled on first use by createControllerObject or endEarlierSessions, then reused by both.
     */
    private static String hostname = null;

    private static Object lockObj;

    private static PortalContext pCtx = null;
    /**
     * Cache for getAccountObj; it stays null until the first successful lookup.
     */
    private static Poid loginPoid = null;

    // Maps each handler name to a Vector of FLists describing the handler objects created for it
    public static Hashtable HandlerHash = new Hashtable();


    static {
        try {
            // The single shared connection is opened once, when the class loads. A connection
            // failure is only logged, so class loading still succeeds.
            pCtx = new PortalContext();
            pCtx.connect();
        } catch (EBufException ebe) {
            DefaultLog.log(2, "Unable to establish database connection.");
        }
    }

    /**
     * Creates Controller object in the database.
     */
    static Poid createControllerObject() {
        Poid controllerPoid = null;
        Date startTAsDateObject = null;
        try {
            DefaultLog.log(8, "Creating controller object...");

            // Prepare inFList from components
            FList inFList = new FList();

            // Get the current date
            startTAsDateObject = new Date();

            // Get Poid for BatchController object
            controllerPoid = new Poid(pCtx.getCurrentDB(), -1L, CONTROLLER);

            // Fill inFList with required fields
            inFList.setField(FldPoid.getInst(), controllerPoid);
            inFList.setField(FldStartT.getInst(), startTAsDateObject);
            inFList.setField(FldProgramName.getInst(), "BatchController");
            inFList.setField(FldDescr.getInst(), CONTROLLER_STR);
            // The host name is looked up once and kept in the static field. endEarlierSessions
            // searches controllers by this same field, so both places write and match the
            // identical string.
            if (hostname == null) {
                hostname = BatchUtils.getHostname();
            }
            inFList.set(FldHostname.getInst(), hostname);

            // Create the object record
            DefaultLog.log(8,
                    "createControllerObject: create_obj inflist:" + BatchUtils.NL + inFList.toString());
            FList outFList = pCtx.opcode(1, 0, inFList);
            DefaultLog.log(8,
                    "createControllerObject: create_obj outflist:" + BatchUtils.NL + outFList.toString());

            // The Poid sent in had id -1 and named only the object type. The id assigned by the
            // create_obj call comes back in the output, so the local value is replaced here.
            controllerPoid = outFList.get(FldPoid.getInst());
            DefaultLog.log(8, "Controller object " + controllerPoid + " created.");

        } catch (EBufException ebe) {
            DefaultLog.log(8, ebe.getErrorString());
            // Any failure is logged and turned into a null return instead of an exception, so
            // callers must check for null.
            controllerPoid = null;
        }

        // Return the solution
        return controllerPoid;
    }//end createControllerObject



    /**
     * Creates Occurrence object in the database.  Also creates
     * handler objects for all handlers that have to be run when a
     * particular event occurrs.  Description of occurrence is the
     * event type that occurred.
     *
     * @param controllerPoid The Poid for this controller
     * @param eventType The type of event this occurrence is occurring for
     * @return Poid[] The Poids of the handler objects created for this occurrence
     */
    static synchronized Poid[] createOccurrenceObject(Poid controllerPoid, String eventType) throws EBufException {
        Poid occurrencePoid = null;
        Poid handlerPoids[] = null;
        FList occurrenceInfo = null;
        Vector eventHandlers = null;     // Holds the handler names from the configuration
            Date startTAsDateObject = null;  // Hold the start time converted to a Date instance

        BatchConfig config = BatchController.getConfig();
        eventHandlers = config.getHandlersForEvent(eventType);

        // The occurrence and all of its handler objects are created inside one transaction. On
        // commit the records are stored together; on any EBufException the abort below removes
        // them together.
        try {

            DefaultLog.log(8, "Creating occurrence object...");

            // Begin transaction
            pCtx.transactionOpen(65536);

            // Prepare inFList from components
            FList inFList = new FList();
            occurrenceInfo = new FList();

            // Get the current date
            startTAsDateObject = new Date();

            // Get occurrence poid
            occurrencePoid = new Poid(pCtx.getCurrentDB(), -1L, OCCURRENCE);

            // Fill inFList with required fields
            inFList.setField(FldPoid.getInst(), occurrencePoid);
            inFList.setField(FldStartT.getInst(), startTAsDateObject);
            inFList.setField(FldProgramName.getInst(), OCCURRENCE_STR);
            inFList.setField(FldDescr.getInst(), eventType);

            // Assign the controller Poid this occurrence is owned by
            occurrenceInfo.setField(FldBatchControllerObj.getInst(), controllerPoid);

            // External event types are stored with type 11 and all others with 10, inside the
            // occurrence info substruct.
            if (config.isExternalEventType(eventType)) {
                occurrenceInfo.set(FldType.getInst(), BatchController.EXTERNAL);
            } else {
                occurrenceInfo.set(FldType.getInst(), BatchController.TIMED);
            }

            // Fill inFList with details
            inFList.set(FldBatchOccurrenceInfo.getInst(), occurrenceInfo);

            // Create the object record
            DefaultLog.log(8,
                    "createOccurrenceObject: create_obj inflist:" + BatchUtils.NL + inFList.toString());
            FList outFList = pCtx.opcode(1, 0, inFList);
            DefaultLog.log(8,
                    "createOccurrenceObject: create_obj outflist:" + BatchUtils.NL + outFList.toString());

            // Read the system assigned Poid from outFList
            occurrencePoid = outFList.get(FldPoid.getInst());
            DefaultLog.log(8, "Occurrence object " + occurrencePoid + " created.");

            // One Poid per configured handler name, in configuration order. With no handlers
            // configured the array is empty, but the occurrence is still created and committed.
            handlerPoids = new Poid[eventHandlers.size()];
            for (int i = 0; i < eventHandlers.size(); i++) {
                // A fresh occurrence has no dead handler to replace, so the replaces link is null.
                handlerPoids[i] = createHandlerObject(controllerPoid, occurrencePoid, null,
                    (String)eventHandlers.elementAt(i));
            }

            // Commit transaction
            pCtx.transactionCommit();

        } catch (EBufException ebe) {
            // A failure of the abort itself is only logged, so the caller always receives the
            // original exception.
            try {
                pCtx.transactionAbort();
            } catch (Exception e) {
                DefaultLog.log(8, e.getMessage());
            }
            throw ebe;
        }

        return handlerPoids;
    }//end createOccurrenceObject


    /**
     * Creates Handler object in the database.  Description of handler
     * is the name of the handler to run.
     *
     * @param controllerPoid The Poid for this controller
     * @param occurrencePoid The Poid for the corresponding occurrence
     * @param replacesPoid If this handler is to restart a dead handler, set this to that handler Poid
     * @param handlerName The handler that handles this occurrence
     * @return Poid The Poid of the new handler object that is created
     */
    static Poid createHandlerObject(Poid controllerPoid, Poid occurrencePoid, Poid replacesPoid,
            String handlerName) throws EBufException {
        Poid handlerPoid = null;
        FList handlerInfo = null;
        Date startTAsDateObject = null;  // Hold the start time converted to a Date instance
        try {

            DefaultLog.log(8, "Creating handler object...");

            // Prepare inFList from components
            FList inFList = new FList();
            handlerInfo = new FList();

            // Get the current date
            startTAsDateObject = new Date();

            // Get handler poid
            handlerPoid = new Poid(pCtx.getCurrentDB(), -1L, HANDLER);

            // Fill inFList with required fields
            inFList.setField(FldPoid.getInst(), handlerPoid);
            inFList.setField(FldStartT.getInst(), startTAsDateObject);
            inFList.setField(FldProgramName.getInst(), HANDLER_STR);
            inFList.setField(FldDescr.getInst(), handlerName);

            // Assign the controller and occurrence poids to this handler so we know who this handler is belonging to
            handlerInfo.set(FldBatchControllerObj.getInst(), controllerPoid);
            handlerInfo.set(FldBatchOccurrenceObj.getInst(), occurrencePoid);

            // Add the commandline parameters string to the handlerInfo flist
            handlerInfo.setField(FldBatchHandlerCmdline.getInst(),
                    BatchController.getConfig().getCmdLine(handlerName));

            // If this handler must replace a dead handler then specify which one
            if (replacesPoid != null) {
                // The replaces link is written only for restarts. For a first run the handler info
                // carries just the controller and occurrence links.
                handlerInfo.set(FldBatchReplacesObj.getInst(), replacesPoid);
            }

            // Status not set yet
            inFList.set(FldStatus.getInst(), BatchController.NOT_STARTED);

            // Fill inFList with details
            inFList.set(FldBatchHandlerInfo.getInst(), handlerInfo);

            // Create the object record
            DefaultLog.log(8,
                    "createHandlerObject: create_obj inflist:" + BatchUtils.NL + inFList.toString());
            FList outFList = pCtx.opcode(1, 0, inFList);
            DefaultLog.log(8,
                    "createHandlerObject: create_obj outflist:" + BatchUtils.NL + outFList.toString());

            // Read the system assigned Poid from outFList
            handlerPoid = outFList.get(FldPoid.getInst());

            // The entry kept in HandlerHash is the create_obj output, extended with the handler
            // name and command line. Each entry then carries name, command line and Poid together.
            outFList.setField(FldDescr.getInst(), handlerName);
            outFList.setField(FldBatchHandlerCmdline.getInst(),
                    BatchController.getConfig().getCmdLine(handlerName));
            addHandler(outFList, handlerName);

            DefaultLog.log(8, "Handler object " + handlerPoid + " created.");
        } catch (EBufException ebe) {
            DefaultLog.log(2, "Error while creating handler object.");
            // Rethrown so that, when called from createOccurrenceObject, the whole transaction is
            // aborted.
            throw ebe;
        }

        return handlerPoid;
    }//end createHandlerObject


    /**
     * Add to Handler Hashmap
     */
    public static void addHandler(FList handlerFList, String handlerName) {
        // Each handler name gets its own Vector on first use and later entries are appended.
        // Nothing in this class removes them.
        if (!HandlerHash.containsKey(handlerName)) {
            HandlerHash.put(handlerName, new Vector());
        }
        Vector handlerVec = (Vector)HandlerHash.get(handlerName);
        handlerVec.addElement(handlerFList);
    }//end addHandler


    /**
     * Add to Handler Hashmap
     */
    public static synchronized void updateHandlerHash(String anEventType) {
        Vector eventHandlers = null;             // Holds the handler names from the configuration
        eventHandlers = BatchController.getConfig().getHandlersForEvent(anEventType);
        for (int i=0; i<eventHandlers.size(); i++) {

            // An empty FList is appended for every handler configured for the event. Each name
            // then has a key and one more element, with no database object behind it.
            addHandler(new FList(), (String)eventHandlers.elementAt(i));
        }
    }//end updateHandlerHash


    /**
     * Search for all running controllers and update them to 'finished'.
     * This should be done by controller on start-up to get rid of any
     * earlier ended controllers that were not updated properly.
     */
    static boolean endEarlierSessions() {
        SparseArray allResults = null;
        FList controllerFList = null;
        FList fldsToWrite = null;
        Poid controllerPoid = null;

        Date endTAsDateObject = null;
        String queryTemplate = null;
        Poid searchPoid = null;

        DefaultLog.log(8, "Ending earlier sessions...");

        try {

            // Find all BatchControllers with their end_t not set
            searchPoid = new Poid(pCtx.getCurrentDB(), -1L, "/search");
            controllerFList = new FList();
            controllerFList.set(FldPoid.getInst(), searchPoid);
            FList resultsElement = new FList();
            resultsElement.set(FldPoid.getInst(), searchPoid);
            // F1/V1 is END_T from ARGS element 1 and F2/V2 the host name from element 2.
            queryTemplate = new StringBuffer().append("select X ").append("from ").append(CONTROLLER).append(" where ").append(
                            "( F1 = V1 ) ").append("and ( F2 = V2 ) ").toString();
            controllerFList.set(FldTemplate.getInst(), queryTemplate);
            controllerFList.set(FldFlags.getInst(), 256);
            controllerFList.setElement(FldResults.getInst(), 0, resultsElement);
            FList args1Element = new FList();
            FList args2Element = new FList();

            // Only controllers with NOT_SET endT field will be returned
            args1Element.set(FldEndT.getInst(), new Date(0));

            // Once a real END_T is written below, a controller no longer matches this argument, so
            // later runs do not touch it again.
            controllerFList.setElement(FldArgs.getInst(), 1, args1Element);

            // Only for this host
            if (hostname == null) {
                // This is the cached host name that createControllerObject stores on each
                // controller. Only controllers started from this host are closed here.
                hostname = BatchUtils.getHostname();
            }
            args2Element.set(FldHostname.getInst(), hostname);
            controllerFList.setElement(FldArgs.getInst(), 2, args2Element);

            // Prepare inFList for PCM call
            DefaultLog.log(8,
                    "endEarlierSessions: search inflist:" + BatchUtils.NL + controllerFList.toString());
            FList outFList = pCtx.opcode(7, 0, controllerFList);
            DefaultLog.log(8,
                    "endEarlierSessions: search outflist:" + BatchUtils.NL + outFList.toString());

            // Make sure there are earlier sessions to iterate through
            if (outFList.hasField(FldResults.getInst())) {
                allResults = outFList.get(FldResults.getInst());
                Enumeration allResultsElements = allResults.getValueEnumerator();
                // One timestamp is taken before the loop, so every controller closed in this pass
                // gets the same END_T.
                endTAsDateObject = new Date();
                while (allResultsElements.hasMoreElements()) {

                    fldsToWrite = new FList();

                    controllerFList = (FList) allResultsElements.nextElement();
                    controllerPoid = controllerFList.get(FldPoid.getInst());

                    // Prepare controllerFList previous to call
                    fldsToWrite.set(FldPoid.getInst(), controllerPoid);
                    fldsToWrite.set(FldEndT.getInst(), endTAsDateObject);

                    // Prepare inFList for PCM call
                    DefaultLog.log(8, "endEarlierSessions: write_flds inflist:" + BatchUtils.NL +
                            fldsToWrite.toString());
                    // Each controller is updated by its own write_flds call, with no transaction.
                    // An error midway returns false with the earlier controllers already closed.
                    FList writeOutFList = pCtx.opcode(5, 0, fldsToWrite);
                    DefaultLog.log(8, "endEarlierSessions: write_flds outflist:" + BatchUtils.NL +
                            writeOutFList.toString());

                    // END_T is logged in seconds; for example, 12345678 ms prints as 12345.
                    DefaultLog.log(8, "Found earlier sessions " + controllerPoid +
                            " and set END_T = " + (endTAsDateObject.getTime()/1000));
                }
            }

        } catch (EBufException ebe) {
            DefaultLog.log(2, "Error while updating controllers which ended earlier.");
            // Any error ends the pass and is reported only as false. The exception is not passed
            // on.
            return false;
        }

        return true;
    }//end endEarlierSessions



    /**
     * Search for handlers of the given event that still have the status
     * STARTING after the wait-for-handler-to-start time.  Their status is
     * set to FAILED_TO_START and a new handler object is created to
     * replace each of them.
     *
     * @param eventType An event type
     * @return FList[] Descr, parent and Poid of the replacement handlers, or null if none were found
     */
    static FList[] updateFailedToStartHandlers(String eventType) throws EBufException {
        SparseArray results = null;
        FList inFlist = null;
        FList workingFlist = null;
        Enumeration resultsElements = null;
        String descr = "";
        Poid handlerPoid = null;
        Poid handlerToReplace = null;
        FList[] newHandlers = null;
        int count = 0;

        DefaultLog.log(8, "Searching overdue handlers with status of STARTING...");

        BatchConfig config = BatchController.getConfig();
        Vector eventHandlers = null;             // Holds the handler names from the configuration
        eventHandlers = config.getHandlersForEvent(eventType);

        // findFailedHandlerObjects returns null when the event has no handlers. In that case, and
        // when the search finds nothing, this method returns null rather than an empty array.
        try {

            // Get result array Flist (status STARTING)
            inFlist = findFailedHandlerObjects(BatchController.STARTING, eventHandlers);

            // Make sure there are failed handlers to iterate through
            if (inFlist != null && inFlist.hasField(FldResults.getInst())) {

                results = inFlist.get(FldResults.getInst());
                newHandlers = new FList[results.size()];
                resultsElements = results.getValueEnumerator();

                // Loop through results and update the handlers' status
                // and create new handlers to replace the dead handlers
                while (resultsElements.hasMoreElements()) {

                    FList handlerInfo = new FList();
                    FList dummyFlist = new FList();
                    workingFlist = new FList();

                    // Get handlerPoid of next failed handler
                    inFlist = (FList) resultsElements.nextElement();
                    handlerPoid = inFlist.get(FldPoid.getInst());

                    // Fix status field in handler object (FAILED_TO_START)
                    workingFlist.set(FldPoid.getInst(), handlerPoid);
                    // The status is written as FAILED_TO_START before the replacement is created.
                    // Each write, read and create is a separate call with no transaction, so an
                    // error later in the loop leaves the earlier updates and replacements in place
                    // before it is rethrown.
                    workingFlist.set(FldStatus.getInst(), BatchController.FAILED_TO_START);

                    DefaultLog.log(8, "updateFailedToStartHandlers: write_flds inflist:"
                            + BatchUtils.NL + workingFlist.toString());
                    dummyFlist = pCtx.opcode(5, 0, workingFlist);
                    DefaultLog.log(8, "updateFailedToStartHandlers: write_flds outflist:"
                            + BatchUtils.NL + dummyFlist.toString());

                    DefaultLog.log(8, "Updated handler " + handlerPoid
                            + " to FAILED_TO_START status");

                    //get descr of dead handler
                    workingFlist = new FList();
                    workingFlist.set(FldPoid.getInst(), handlerPoid);
                    // Fields set to null name what read_flds should return: the controller and
                    // occurrence links in the handler info, and the description.
                    handlerInfo.setField(FldBatchControllerObj.getInst(), null);
                    workingFlist.set(FldBatchHandlerInfo.getInst(), handlerInfo);
                    handlerInfo.setField(FldBatchOccurrenceObj.getInst(), null);
                    workingFlist.set(FldBatchHandlerInfo.getInst(), handlerInfo);
                    workingFlist.setField(FldDescr.getInst(), null);

                    DefaultLog.log(8,
                            "updateFailedToStartHandlers: read_flds inflist:" + BatchUtils.NL +
                            workingFlist.toString());
                    dummyFlist = pCtx.opcode(4, 0, workingFlist);
                    DefaultLog.log(8, "updateFailedToStartHandlers: read_flds outflist:" +
                            BatchUtils.NL + dummyFlist.toString());

                    descr = dummyFlist.get(FldDescr.getInst());
                    handlerInfo = dummyFlist.get(FldBatchHandlerInfo.getInst());
                    // The replacement takes the dead handler's controller and occurrence, so it
                    // belongs to the same occurrence.
                    Poid controllerPoid = handlerInfo.get(FldBatchControllerObj.getInst());
                    Poid occurrencePoid = handlerInfo.get(FldBatchOccurrenceObj.getInst());
                    handlerToReplace = handlerPoid;

                    DefaultLog.log(8, "Got dead handler " + handlerPoid);

                    FList modifiedHandlerFlist = new FList();
                    modifiedHandlerFlist.set(FldDescr.getInst(), descr);
                    // PARENT records the dead handler's Poid so the caller can pair each
                    // replacement with the handler it replaces. POID is filled in after creation.
                    modifiedHandlerFlist.set(FldParent.getInst(), handlerToReplace);
                    handlerPoid = createHandlerObject(controllerPoid, occurrencePoid, handlerToReplace, descr);

                    modifiedHandlerFlist.set(FldPoid.getInst(), handlerPoid);
                    // The array is sized by the number of search results and gets one entry per
                    // result.
                    newHandlers[count++] = modifiedHandlerFlist;
                }
            }

        } catch (EBufException ebe) {
            DefaultLog.log(2, "Error while updating failed-to-start handler.");
            throw ebe;
        }

        return newHandlers;
    }//end updateFailedToStartHandlers


    /**
     * Search for handlers of the given event that still have the status
     * STARTED after the wait-for-handler-to-finish time and set their
     * status to FAILED_TO_COMPLETE.
     *
     * @param eventType An event type
     */
    static void updateFailedToCompleteHandlers(String eventType) throws EBufException {
        SparseArray results = null;
        FList inFlist = null;
        FList outFlist = null;
        Enumeration resultsElements = null;

        DefaultLog.log(8, "Searching overdue handlers with status of STARTED...");

        BatchConfig config = BatchController.getConfig();
        Vector eventHandlers = null;             // Holds the handler names from the configuration
        eventHandlers = config.getHandlersForEvent(eventType);

        try {

            // Get result array Flist (status STARTED)
            inFlist = findFailedHandlerObjects(BatchController.STARTED, eventHandlers);

            // Make sure there are failed handlers to iterate through
            if (inFlist != null && inFlist.hasField(FldResults.getInst())) {

                results = inFlist.get(FldResults.getInst());
                resultsElements = results.getValueEnumerator();

                // Set the status of all failed handlers to FAILED_TO_COMPLETE
                while (resultsElements.hasMoreElements()) {

                    // Prepare inFlist for write_flds call
                    inFlist = new FList();
                    outFlist = new FList();

                    // Get handlerPoid of next failed handler
                    outFlist = (FList) resultsElements.nextElement();
                    Poid handlerPoid = outFlist.get(FldPoid.getInst());

                    // Fix status field in handler object (FAILED_TO_COMPLETE)
                    inFlist.set(FldPoid.getInst(), handlerPoid);
                    // Overdue STARTED handlers are only marked FAILED_TO_COMPLETE; no replacement
                    // handler is created. Each write is its own call, so an error midway leaves
                    // the earlier handlers already updated.
                    inFlist.set(FldStatus.getInst(), BatchController.FAILED_TO_COMPLETE);
                    DefaultLog.log(8, "updateFailedToCompleteHandlers: write_flds inflist:"
                            + BatchUtils.NL + inFlist.toString());
                    outFlist = pCtx.opcode(5, 0, inFlist);
                    DefaultLog.log(8, "updateFailedToCompleteHandlers: write_flds outflist:"
                            + BatchUtils.NL + outFlist.toString());

                    DefaultLog.log(8, "Updated handler " + handlerPoid
                            + " to FAILED_TO_COMPLETE status");
                }
            }

        } catch (EBufException ebe) {
            DefaultLog.log(2, "Error while updating failed-to-complete handler.");
            throw ebe;
        }

    }//end updateFailedToCompleteHandlers




    /**
     * Search for handlers of the given event that have a status of
     * NOT_SET or FAILED_TO_START, ordered by creation time.
     *
     * @param eventType An event type
     * @return FList[] A array of FList objects containing details of the handler poids
     */
    static FList[] getRunnableHandlerObjects(String eventType) throws EBufException {
        FList inFlist = null;
        FList workingFlist = null;
        Poid searchPoid = null;

        DefaultLog.log(8, "Getting runnable handlers...");

        FList[] results = null;

        try {

            BatchConfig config = BatchController.getConfig();
            Vector eventHandlers = null;             // Holds the handler names from the configuration
            eventHandlers = config.getHandlersForEvent(eventType);

            // With no handlers configured there is nothing to search for.
            if (eventHandlers.size() == 0) {
                return new FList[0];
            }

            // Extract all handler names into a quoted, comma separated list
            StringBuffer eventHandlerNames = new StringBuffer();
            // Builds the names for the IN clause; for handlers A and B the result is 'A', 'B'.
            for (int i = 0; i < eventHandlers.size(); i++) {
                eventHandlerNames.append("'").append((String) eventHandlers.elementAt(i)).append("'");
                if (i + 1 != eventHandlers.size()) {
                    eventHandlerNames.append(", ");
                }
            }
            String strEventHandlerNames = eventHandlerNames.toString();

            // Get search objects
            searchPoid = new Poid(pCtx.getCurrentDB(), -1L, "/search");
            inFlist = new FList();
            inFlist.set(FldPoid.getInst(), searchPoid);
            FList resultsElement = new FList();
            resultsElement.set(FldPoid.getInst(), searchPoid);
            // DESCR in the results element marks it as a field to return for each match; the
            // string is not compared.
            resultsElement.set(FldDescr.getInst(), "dummy");
            // Fn/Vn refer to ARGS element n. F1 is CREATED_T and is used only for ordering. F2 is
            // the handler object type, F3 and F5 the two accepted status values, and F4 the
            // description. The handler names are written directly into the IN clause.
            String template = new StringBuffer().append("select X").append(" from ").append(HANDLER).append(
                            " where ( F2 = V2 ) ").append("and (( F3 = V3 ) or ( F5 = V5 )) ").append("and ( F4 in ( ")
                            .append(strEventHandlerNames).append(" ) ) ").append("order by F1 ").toString();
            inFlist.set(FldTemplate.getInst(), template);
            inFlist.set(FldFlags.getInst(), 0);
            inFlist.setElement(FldResults.getInst(), 0, resultsElement);

            FList args1Element = new FList();
            FList args2Element = new FList();
            FList args3Element = new FList();
            FList args4Element = new FList();
            FList args5Element = new FList();

            workingFlist = new FList();

            // Be sure to request only handlers with description in the list of event handlers
            // and a status of NOT_SET (-1) or FAILED_TO_START (50)
            args1Element.setField(FldCreatedT.getInst(), null);
            // Restricts matches to objects of the handler type.
            args2Element.setField(FldPoid.getInst(), new Poid(0L, -1L, HANDLER));
            args3Element.set(FldStatus.getInst(), BatchController.NOT_STARTED);
            args4Element.set(FldDescr.getInst(), strEventHandlerNames);
            args5Element.set(FldStatus.getInst(), BatchController.FAILED_TO_START);
            inFlist.setElement(FldArgs.getInst(), 1, args1Element);
            inFlist.setElement(FldArgs.getInst(), 2, args2Element);
            inFlist.setElement(FldArgs.getInst(), 3, args3Element);
            inFlist.setElement(FldArgs.getInst(), 4, args4Element);
            inFlist.setElement(FldArgs.getInst(), 5, args5Element);

            // Prepare inFlist for PCM call
            DefaultLog.log(8,
                    "getRunnableHandlerObjects: search inflist:" + BatchUtils.NL + inFlist.toString());
            workingFlist = pCtx.opcode(7, 0, inFlist);
            DefaultLog.log(8,
                    "getRunnableHandlerObjects: search outflist:" + BatchUtils.NL + workingFlist.toString());

            // Move out results as FList[] to store and return
            Vector searchResults = new Vector();
            if (workingFlist.hasField(FldResults.getInst())) {

                SparseArray tmpResults = workingFlist.get(FldResults.getInst());
                Enumeration outFListElements = tmpResults.getValueEnumerator();

                while(outFListElements.hasMoreElements()) {

                    searchResults.addElement(outFListElements.nextElement());
                }
            }

            // The result is never null; when nothing matches, an empty array is returned.
            results = new FList[searchResults.size()];
            for (int i=0; i<searchResults.size(); i++) {
                results[i] = (FList)searchResults.elementAt(i);
            }
            DefaultLog.log(8, "Got " + results.length + " runnable handlers");

        } catch (EBufException ebe) {
            DefaultLog.log(2, "Error while getting runnable handlers.");
            throw ebe;
        }

        return results;
    }//end getRunnableHandlerObjects




    /**
     * Find handler objects that are overdue and have status of param
     * status.  If status is STARTING (0) then handlers created longer
     * than the wait-for-handler-to-start time ago are considered dead.
     * If status is STARTED (1) then handlers started longer than the
     * wait-for-handler-to-finish time ago are considered dead.
     *
     * @param status The status to search for
     * @param eventHandlers A vector of all handlers associated with an event
     * @return FList The handlers that failed, or null if no handlers were given.
     */
    private static FList findFailedHandlerObjects(int status, Vector eventHandlers) throws EBufException {
        Poid searchPoid = null;
        FList output = null;
        FList input = null;
        Date d = null;
        String handlerList[] = null;

        // Check status is one of the acceptable statuses
        if (status != BatchController.STARTING &&
                status != BatchController.STARTED) {
            // Only STARTING (0) and STARTED (1) are accepted. Any other value throws before a
            // query is sent.
            DefaultLog.log(2, status + ": Invalid parameter value.  Expected "
                    + BatchController.STARTING + " or " + BatchController.STARTED + ".");
            throw BatchUtils.createEBE(4, __file__);
        }

        // With no handlers configured there is nothing to search for. null is returned, and both
        // callers test for it.
        if (eventHandlers.size() == 0) {
            return null;
        }

        // move handlers to a string array
        handlerList = new String[eventHandlers.size()];
        for (int i=0; i<eventHandlers.size(); i++) {
            handlerList[i] = (String)eventHandlers.elementAt(i);
        }

        try {

            // Extract all handler names into a quoted, comma separated list
            StringBuffer eventHandlerNames = new StringBuffer();
            for (int i = 0; i < handlerList.length; i++) {
                eventHandlerNames.append("'").append(handlerList[i]).append("'");
                if (i + 1 != handlerList.length) {
                    eventHandlerNames.append(", ");
                }
            }
            String strEventHandlerNames = eventHandlerNames.toString();

            // Get result array Flist
            searchPoid = new Poid(pCtx.getCurrentDB(), -1L, "/search");
            input = new FList();
            input.set(FldPoid.getInst(), searchPoid);
            FList resultsElement = new FList();
            resultsElement.set(FldPoid.getInst(), searchPoid);
            resultsElement.set(FldDescr.getInst(), "dummy");
            // F1 is the time cutoff, F2 the status, F3 the handler names written into the IN
            // clause, and F4 the handler object type in the current database.
            String template = new StringBuffer().append("select X ").append("from ").append(HANDLER).append(
                            " where ( F1 <= V1 ) ").append("and ( F2 = V2 ) ").append("and ( F3 in ( ")
                            .append(strEventHandlerNames).append(" ) ) ").append("and ( F4 = V4 ) ").toString();
            input.set(FldTemplate.getInst(), template);
            input.set(FldFlags.getInst(), 256);
            input.setElement(FldResults.getInst(), 0, resultsElement);
            FList args1Element = new FList();
            FList args2Element = new FList();
            FList args3Element = new FList();
            FList args4Element = new FList();
            d = new Date();

            // Specify search args
            if (status == BatchController.STARTING) {
                // The cutoff is now minus the wait time, in milliseconds, since it is subtracted
                // from Date.getTime(). With a 300000 ms wait and now = 1000000000 ms, the cutoff
                // is 999700000. A STARTING handler counts as overdue if its CREATED_T is at or
                // before that; STARTED handlers are measured by START_T instead.
                args1Element.setField(FldCreatedT.getInst(), new Date( d.getTime() - BatchController.getWaitForHandlerToStart() ));
            } else {
                args1Element.setField(FldStartT.getInst(), new Date( d.getTime() - BatchController.getWaitForHandlerToFinish() ));
            }
            args2Element.set(FldStatus.getInst(), new Integer(status));
            args3Element.set(FldDescr.getInst(), strEventHandlerNames);
            input.setElement(FldArgs.getInst(), 1, args1Element);
            input.setElement(FldArgs.getInst(), 2, args2Element);
            input.setElement(FldArgs.getInst(), 3, args3Element);
            args4Element.set(FldPoid.getInst(), new Poid(pCtx.getCurrentDB(), -1L, HANDLER));
            input.setElement(FldArgs.getInst(), 4, args4Element);

            // Prepare inFlist for PCM call
            DefaultLog.log(8, "findFailedHandlerObjects: search inflist:" + BatchUtils.NL +
                    input.toString());
            output = pCtx.opcode(7, 0, input);
            DefaultLog.log(8, "findFailedHandlerObjects: search outflist:" + BatchUtils.NL +
                    output.toString());

        } catch (EBufException ebe) {
            DefaultLog.log(2, "Error while finding failed handlers.");
            throw ebe;
        }

        return output;
    }//end findFailedHandlerObjects


    /**
     * Sets the status of handler object.  In addition also sets the
     * end time.
     *
     * @param handlerPoid The Poid to set to a status
     * @param status The status to set this handler to
     */
    static void setHandlerStatus(Poid handlerPoid, int status) throws EBufException {
        FList inFlist = null;
        FList outFlist = null;

        try {

            // Prepare inFlist for write_flds call
            inFlist = new FList();
            outFlist = new FList();

            inFlist.set(FldPoid.getInst(), handlerPoid);
            // END_T is always set to now along with the status, whatever status is passed.
            inFlist.set(FldEndT.getInst(), new Date());
            inFlist.set(FldStatus.getInst(), status);

            // Fix status field in handler object
            DefaultLog.log(8,
                    "setHandlerStatus: write_flds inflist:" + BatchUtils.NL + inFlist.toString());
            outFlist = pCtx.opcode(5, 0, inFlist);
            DefaultLog.log(8,
                    "setHandlerStatus: write_flds outflist:" + BatchUtils.NL + outFlist.toString());

        } catch (EBufException ebe) {
            DefaultLog.log(2, "Error while finding failed handlers.");
            throw ebe;
        }
    }//end setHandlerStatus


    /**
     * Count the number of running or starting handlers with the given
     * description in the database.
     */
    static int countRunningHandlers(String eventType) throws EBufException {
        Poid searchPoid = null;
        FList inFlist = null;
        FList outFlist = null;
        int count = 0;

        try {

            // Get result array Flist
            searchPoid = new Poid(pCtx.getCurrentDB(), -1L, "/search");
            inFlist = new FList();
            inFlist.set(FldPoid.getInst(), searchPoid);
            // Matches one description and either STARTING (0) or STARTED (1). A handler's DESCR
            // holds its handler name, so the argument is compared against handler names.
            String template = new StringBuffer().append("select X ").append("from ").append(HANDLER).append(
                            " where F1 = V1 ").append("and ( ( F2 = V2 ) ").append("or ( F3 = V3 ) ) ").toString();
            inFlist.set(FldTemplate.getInst(), template);
            inFlist.set(FldFlags.getInst(), 256);
            // No per-result fields are requested; only the key of the results element is used
            // below.
            inFlist.setElement(FldResults.getInst(), 0, null);
            outFlist = new FList();
            FList args1Element = new FList();
            FList args2Element = new FList();
            FList args3Element = new FList();

            // Specify search args; find handlers with the given description
            // and a status of STARTING (0) or STARTED (1)
            args1Element.set(FldDescr.getInst(), eventType);
            inFlist.setElement(FldArgs.getInst(), 1, args1Element);
            args2Element.set(FldStatus.getInst(), BatchController.STARTING);
            inFlist.setElement(FldArgs.getInst(), 2, args2Element);
            args3Element.set(FldStatus.getInst(), BatchController.STARTED);
            inFlist.setElement(FldArgs.getInst(), 3, args3Element);

            // Prepare inFlist for PCM call
            DefaultLog.log(8,
                    "countRunningHandlers: search inflist:" + BatchUtils.NL + inFlist.toString());
            outFlist = pCtx.opcode(7, 16, inFlist);
            DefaultLog.log(8,
                    "countRunningHandlers: search outflist:" + BatchUtils.NL + outFlist.toString());

            // The count is returned as the key of the results element
            if (!outFlist.hasField(FldResults.getInst())) {

                count = 0;
            } else {

                SparseArray array = outFlist.get(FldResults.getInst());
                Enumeration keys = array.getKeyEnumerator();
                if(keys.hasMoreElements()) {

                    // A results element keyed 3 gives a count of 3. If RESULTS is absent or has no
                    // element, the count stays 0.
                    count = Integer.parseInt(keys.nextElement().toString());
                }
            }

        } catch (EBufException ebe) {
            DefaultLog.log(2, "Error while counting running handlers.");
            throw ebe;
        }

        return count;
    }//end countRunningHandlers



    /**
     * Get the handler command line from the database.
     */
    static String getHandlerCmdline(Poid handlerPoid) throws EBufException {

        FList handlerInfo = new FList();

        FList input = new FList();
        try {

            // Request the command line from the handler info substruct
            handlerInfo.setField(FldBatchHandlerCmdline.getInst(), null);
            // The command line is read back from the handler object as stored at creation, not
            // from the current configuration.
            input.set(FldBatchHandlerInfo.getInst(), handlerInfo);
            input.set(FldPoid.getInst(), handlerPoid);

            // Prepare inFlist for PCM call
            DefaultLog.log(8,
                    "getHandlerCmdline: search inflist:" + BatchUtils.NL + input.toString());
            FList output = pCtx.opcode(4, 0, input);
            DefaultLog.log(8,
                    "getHandlerCmdline: search outflist:" + BatchUtils.NL + output.toString());

            // Extract the commandline parameters string from the outFlist
            handlerInfo = output.get(FldBatchHandlerInfo.getInst());
            return handlerInfo.get(FldBatchHandlerCmdline.getInst());

        } catch (EBufException ebe) {
            // An EBufException with error code 3 is answered with null. Every other error is
            // logged and rethrown.
            if (ebe.getError() == 3) {
                return null;
            } else {
                DefaultLog.log(2, "Error while counting running handlers.");
                //
                // Something went wrong so throw this back up the chain.
                //
                throw ebe;
            }
        }

    }//end getHandlerCmdline


    /**
     * Get the Poid of the account that is logged in
     */
    private static Poid getAccountObj() throws EBufException {

        Poid pLoginId;
        FList loginInfo;
        FList searchInfo;

        // The account Poid is read once, from ACCOUNT_OBJ of the context's user object, and cached
        // in loginPoid. A failed lookup leaves the cache null, so the next call tries again.
        if (loginPoid == null) {
            try {
                // Find the poid of the account that is logged into the database
                // as the current user.
                loginInfo = new FList();
                searchInfo = new FList();

                pLoginId = pCtx.getUserID();
                loginInfo.setField(FldPoid.getInst(), pLoginId);
                loginInfo.setField(FldAccountObj.getInst(), null);
                searchInfo = pCtx.opcode(4, 0, loginInfo);
                loginPoid = searchInfo.getField(FldAccountObj.getInst());
            } catch (EBufException ebe) {
                DefaultLog.log(2, "Error getting account poid.");
                throw ebe;
            }
        }
        return loginPoid;
    }//end getAccountObj

}
