/*
 * Queues deferred analytics calls and turns each one into a stored event on a background thread.
 * Callers append AnalyticsFunctions records to this singleton vector and call processFunctions,
 * which starts a QueueDrainer unless one is already marked running. The drainer takes records from
 * the front and hands each to dispatchFunction, which picks a builder by function name. Each
 * builder checks the session state kept in SessionInfo, fills an AnalyticsEvents record with the
 * session id and timestamps, and passes it to the database manager. The running flag is shared by
 * processFunctions and isEmpty, so a new drainer starts only after the queue has been seen empty.
 */
package com.inmobi.analytics.db;

import android.content.Context;
import android.util.Log;

import com.inmobi.analytics.events.AnalyticsEvents.IMItemType;
import com.inmobi.analytics.events.AnalyticsEvents.IMSectionStatus;
import com.inmobi.analytics.util.AnalyticsUtils;
import com.inmobi.analytics.util.SessionInfo;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnalyticsEventsQueue extends Vector<AnalyticsFunctions> {

    /**
     * The single shared queue, created on the first getInstance call.
     */
    private static AnalyticsEventsQueue instance = null;
    /**
     * True while a drainer thread has been started and has not yet seen the queue empty;
     * processFunctions sets it and isEmpty clears it.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Vector is Serializable, so the class fixes its serial version.
     */
    private static final long serialVersionUID = -1291938489149189478L;

    private AnalyticsEventsQueue() {
    }

    /**
     * Synchronized on the class so that concurrent first calls cannot both create an instance;
     * later calls return the same object.
     */
    public synchronized static AnalyticsEventsQueue getInstance() {
        if (instance == null) {
            instance = new AnalyticsEventsQueue();
        }
        return instance;
    }

    /**
     * Any exception from the insert is logged as a warning and swallowed, so that event is lost
     * but the drainer goes on with the next record.
     */
    private void storeEvent(AnalyticsEvents event) {
        try {
            AnalyticsDatabaseManager.getInstance().insertEvents(event);
        } catch (Exception e) {
            Log.w("InMobiAnalyticsSDK_3.8.1", e);
        }
    }

    /**
     * Starts at most one drainer at a time: if running is already true the call returns, and the
     * active thread picks up records appended meanwhile. It locks the queue, the same lock isEmpty
     * takes, so the check-and-set here and the reset there do not interleave.
     */
    public synchronized void processFunctions() {
        if (!running.get()) {
            running.set(true);
            new QueueDrainer(this).start();
        }
    }

    /* (non-Javadoc)
     * @see java.util.Vector#isEmpty()
     */
    @Override
    public synchronized boolean isEmpty() {
        // Overridden so that the drainer's loop test also clears the running flag; any caller that
        // sees an empty queue resets it, not only the drainer.
        boolean empty = super.isEmpty();
        // an empty queue lets the next processFunctions call start a new drainer
        if (empty)
            running.set(false);
        return empty;
    }

    /**
     * Runs on the drainer thread. It picks one builder by function name and reads from the record
     * only the fields that builder needs, each with the context from AnalyticsUtils; a name with
     * no branch is dropped without logging. For example, an AI record passes item name, type,
     * count, currency amount, currency type, level id and attributes to acquireItem.
     */
    void dispatchFunction(AnalyticsFunctions af) {

        AnalyticsFunctions.FunctionName fname = af.getFunctionName();
        if (fname == AnalyticsFunctions.FunctionName.SS) {
            startSession(AnalyticsUtils.getContext(),
                    af.getAppid(), af.getAttributeMap());
        } else if (fname == AnalyticsFunctions.FunctionName.ES) {
            endSession(AnalyticsUtils.getContext(), af.getAttributeMap());
        } else if (fname == AnalyticsFunctions.FunctionName.LB) {
            levelBegin(AnalyticsUtils.getContext(),
                    af.getLevelid(), af.getLevelName(), af.getAttributeMap());
        } else if (fname == AnalyticsFunctions.FunctionName.LE) {
            levelEnd(AnalyticsUtils.getContext(),
                    af.getLevelid(), af.getLevelName(),
                    null, af.getAttributeMap());
        } else if (fname == AnalyticsFunctions.FunctionName.AI) {
            acquireItem(AnalyticsUtils.getContext(),
                    af.getItemName(), af.getItemType(),
                    af.getItemCount(), af.getCurrencyAmount(),
                    af.getCurrencyType(), af.getLevelid(), af.getAttributeMap());
        } else if (fname == AnalyticsFunctions.FunctionName.CI) {
            consumeItem(AnalyticsUtils.getContext(),
                    af.getItemName(), af.getItemType(),
                    af.getItemCount(), af.getLevelid(), af.getAttributeMap());
        } else if (fname == AnalyticsFunctions.FunctionName.EI) {
            exchangeItem(AnalyticsUtils.getContext(),
                    af.getConsumeName(), af.getConsumeType(),
                    af.getConsumeCount(), af.getAcquireName(),
                    af.getAcquireType(), af.getAcquireCount(),
                    af.getLevelid(), af.getAttributeMap());
        } else if (fname == AnalyticsFunctions.FunctionName.CE) {
            trackCustomEvent(AnalyticsUtils.getContext(),
                    af.getEventName(), af.getAttributeMap());
        }
    }

    /**
     * Log ss event
     */
    private void startSession(Context context,
                              String appId, Map<String, String> attributeMap) {

        // A session is started only when none is stored; a second start while one is open does
        // nothing and logs nothing. App id, session id and first-time data are stored before the
        // event is built, because the event reads the new session id and time back from
        // SessionInfo.
        if (SessionInfo.getSessionId(context) == null) {
            SessionInfo.storeAppId(context, appId);
            SessionInfo.storeSessionId(context);
            SessionInfo.storeFirstTime(context);
            AnalyticsEvents event = new AnalyticsEvents("ss");

            if (attributeMap != null) {
                event.setEventAttributeMap(AnalyticsUtils.convertToJSON(attributeMap));
            }
            event.setEventSessionId(SessionInfo.getSessionId(context));
            // Both timestamps come from the stored session time, so the ss event's own time equals
            // its session start.
            event.setEventSessionTimeStamp(SessionInfo.getSessionTime(context));
            event.setEventTimeStamp(SessionInfo.getSessionTime(context));
            storeEvent(event);
        }
    }

    /**
     * Log es event
     */
    private void endSession(Context context, Map<String, String> attributeMap) {
        // Without an open session the end call is ignored silently, unlike the other builders,
        // which report it through logError.
        if (SessionInfo.getSessionId(context) != null) {
            AnalyticsEvents event = new AnalyticsEvents("es");
            // Session id and session time are copied into the event before removeSessionId runs,
            // so the event still carries the session that is closing.
            event.setEventSessionId(SessionInfo.getSessionId(context));
            event.setEventSessionTimeStamp(SessionInfo.getSessionTime(context));
            // Event time is in whole seconds: a System.currentTimeMillis() value of 1234567 gives
            // "1234".
            event.setEventTimeStamp(Long.toString(System.currentTimeMillis() / 1000));
            SessionInfo.removeSessionId(context);
            if (attributeMap != null) {
                event.setEventAttributeMap(AnalyticsUtils.convertToJSON(attributeMap));
            }
            storeEvent(event);
        }
    }

    /**
     * Log lb event
     */
    private void levelBegin(Context context, int levelId,
                            String levelName, Map<String, String> attributeMap) {

        // Every event other than ss needs an open session; without one the call is reported
        // through logError and nothing is stored.
        if (SessionInfo.getSessionId(context) != null) {

            AnalyticsEvents event = new AnalyticsEvents("lb");

            // Level id is stored as a decimal string, so 7 becomes "7".
            event.setEventLevelId(Integer.toString(levelId));
            event.setEventLevelName(levelName);

            if (attributeMap != null) {
                event.setEventAttributeMap(AnalyticsUtils.convertToJSON(attributeMap));
            }

            event.setEventSessionId(SessionInfo.getSessionId(context));
            event.setEventSessionTimeStamp(SessionInfo.getSessionTime(context));
            event.setEventTimeStamp(Long.toString(System.currentTimeMillis() / 1000));
            storeEvent(event);
        } else {
            logError("Please call startSession before calling levelBegin");
        }
    }

    /**
     * Log le event
     */
    private void levelEnd(Context context, int levelId, String levelName,
                          IMSectionStatus levelStatus, Map<String, String> attributeMap) {

        if (SessionInfo.getSessionId(context) != null) {

            AnalyticsEvents event = new AnalyticsEvents("le");

            event.setEventLevelId(Integer.toString(levelId));
            event.setEventLevelName(levelName);
            if (attributeMap != null) {
                event.setEventAttributeMap(AnalyticsUtils.convertToJSON(attributeMap));
            }
            event.setEventLevelStatus("1");

            event.setEventSessionId(SessionInfo.getSessionId(context));
            event.setEventSessionTimeStamp(SessionInfo.getSessionTime(context));
            event.setEventTimeStamp(Long.toString(System.currentTimeMillis() / 1000));

            storeEvent(event);
        } else {
            logError("Please call startSession before calling levelEnd");
        }
    }

    /**
     * Log ai event
     */
    private void acquireItem(Context context, String itemName,
                             IMItemType itemType, int itemAmount, double dollarAmount,
                             String currencyType, int levelid, Map<String, String> attributeMap) {

        if (SessionInfo.getSessionId(context) != null) {

            AnalyticsEvents event = new AnalyticsEvents("ai");

            event.setEventItemName(itemName);
            event.setEventItemType(AnalyticsUtils.convertItemType(itemType));
            event.setEventItemAmount(Integer.toString(itemAmount));
            // Double.toString gives "0.99" for 0.99 and "5.0" for 5.
            event.setEventDollarAmount(Double.toString(dollarAmount));
            event.setEventCurrencyType(currencyType);
            event.setEventLevelId(Integer.toString(levelid));
            if (attributeMap != null) {
                event.setEventAttributeMap(AnalyticsUtils.convertToJSON(attributeMap));
            }

            event.setEventSessionId(SessionInfo.getSessionId(context));
            event.setEventSessionTimeStamp(SessionInfo.getSessionTime(context));
            event.setEventTimeStamp(Long.toString(System.currentTimeMillis() / 1000));

            storeEvent(event);
        } else {
            logError("Please call startSession before calling acquireItem");
        }
    }

    /**
     * Log ci event
     */
    private void consumeItem(Context context, String itemName,
                             IMItemType itemType, int itemAmount, int levelId,
                             Map<String, String> attributeMap) {
        if (SessionInfo.getSessionId(context) != null) {


            AnalyticsEvents event = new AnalyticsEvents("ci");


            event.setEventLevelId(Integer.toString(levelId));
            event.setEventItemName(itemName);
            event.setEventItemType(AnalyticsUtils.convertItemType(itemType));
            event.setEventItemAmount(Integer.toString(itemAmount));
            if (attributeMap != null) {
                event.setEventAttributeMap(AnalyticsUtils.convertToJSON(attributeMap));
            }

            event.setEventSessionId(SessionInfo.getSessionId(context));
            event.setEventSessionTimeStamp(SessionInfo.getSessionTime(context));
            event.setEventTimeStamp(Long.toString(System.currentTimeMillis() / 1000));

            storeEvent(event);
        } else {
            logError("Please call startSession before calling consumeItem");
        }
    }

    /**
     * Log ei event
     */
    private void exchangeItem(Context context, String consumeName,
                              IMItemType consumeType, int consumeAmount, String acquireName,
                              IMItemType acquireType, int acquireAmount, int levelId,
                              Map<String, String> attributeMap) {

        // Both sides of the trade, what was given up and what was received, go into one ei event.
        if (SessionInfo.getSessionId(context) != null) {

            AnalyticsEvents event = new AnalyticsEvents("ei");

            event.setEventConsumeName(consumeName);
            event.setEventConsumeType(AnalyticsUtils.convertItemType(consumeType));
            event.setEventConsumeAmount(Integer.toString(consumeAmount));
            event.setEventAcquireName(acquireName);
            event.setEventAcquireType(AnalyticsUtils.convertItemType(acquireType));
            event.setEventAcquireAmount(Integer.toString(acquireAmount));
            event.setEventLevelId(Integer.toString(levelId));
            if (attributeMap != null) {
                event.setEventAttributeMap(AnalyticsUtils.convertToJSON(attributeMap));
            }
            event.setEventSessionId(SessionInfo.getSessionId(context));
            event.setEventSessionTimeStamp(SessionInfo.getSessionTime(context));
            event.setEventTimeStamp(Long.toString(System.currentTimeMillis() / 1000));

            storeEvent(event);
        } else {
            logError("Please call startSession before calling exchangeItem");
        }
    }

    /**
     * Log ce event
     */
    private void trackCustomEvent(Context context, String name,
                                  Map<String, String> attributeMap) {

        if (SessionInfo.getSessionId(context) != null) {

            AnalyticsEvents event = new AnalyticsEvents("ce");

            event.setEventCustomName(name);

            if (attributeMap != null) {
                event.setEventAttributeMap(AnalyticsUtils.convertToJSON(attributeMap));
            }

            event.setEventSessionId(SessionInfo.getSessionId(context));
            event.setEventSessionTimeStamp(SessionInfo.getSessionTime(context));
            event.setEventTimeStamp(Long.toString(System.currentTimeMillis() / 1000));
            storeEvent(event);
        } else {
            logError("Please call startSession before calling trackCustomEvent");
        }
    }

    /**
     * Reports misuse without disturbing the caller. The exception is created and caught here only
     * so that the debug log line carries a stack trace; nothing propagates to the drainer.
     */
    private void logError(String error) {
        try {
            throw new IllegalStateException(error);
        } catch (Exception exception) {
            Log.d("InMobiAnalyticsSDK_3.8.1",
                    "IllegalStateException", exception);
        }
    }
}
