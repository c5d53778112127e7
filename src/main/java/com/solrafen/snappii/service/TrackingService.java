/*
 * Runs the StartTrackingTask carried in each start intent on a thread pool and keeps one command
 * per control id in a map. An execute intent builds a TrackingCommand, which reads its task from
 * the COMMAND extra, and submits it only if the map holds nothing for that id. A cancel intent
 * looks up the id and calls cancel(), which stops the task and removes the entry. A check intent
 * answers through the RECEIVER extra with whether any command is held and whether this id's
 * command is held. onDestroy stops the pool and then cancels every command still held.
 */
package com.solrafen.snappii.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that runs StartTrackingTask commands in an executor and stores them by control id in runningCommands (hashMap)
 */
public class TrackingService extends Service {
    /**
     * A cached pool adds threads on demand, so commands with different ids can run at the same
     * time.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private Map<String, TrackingCommand> runningCommands = new HashMap<String, TrackingCommand>();
    public static final String EXECUTE_ACTION = "execute";
    public static final String CANCEL_ACTION = "cancel";
    public static final String CHECK_ACTION = "check";
    public static final String COMMAND = "command";
    public static final String CONTROL_ID = "controlId";
    public static final String RECEIVER = "receiver";

    public static final String SERVICE_RUNNING = "SERVICE_RUNNING";
    public static final String TASK_RUNNING = "TASK_RUNNING";

    /**
     * Built on the main thread in onStartCommand and run on a pool thread; it holds the start
     * intent so run() and cancel() can both reach the extras.
     */
    protected class TrackingCommand implements Runnable {
        private Intent intent;
        private StartTrackingTask task;

        public TrackingCommand(Intent intent) {
            this.intent = intent;
            // The task is read when the command is built, so cancel() has a task to stop even if
            // run() has not begun.
            task = getTask(intent);
        }
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // The caller's ResultReceiver from the RECEIVER extra is handed to the task.
            task.execute(intent, getApplicationContext(), (ResultReceiver) intent.getParcelableExtra(RECEIVER));
        }

        public void cancel() {
            task.cancel();
            // Removing the entry lets a later execute with the same id start again and makes check
            // report TASK_RUNNING false.
            runningCommands.remove(getControlId(intent));
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Used only for binding activities to service, not used
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent.getAction().equals(EXECUTE_ACTION)) {
            TrackingCommand runningCommand = new TrackingCommand(intent);
            // A second execute with an id already in the map is dropped, and the command built
            // above is never submitted.
            if( runningCommands.get(getControlId(intent)) == null) {
                synchronized (runningCommands){
                    runningCommands.put(getControlId(intent), runningCommand);
                }
                // The command is put in the map before it is submitted, so a cancel that comes
                // right after can find it.
                executor.submit(runningCommand);
            }
        } else if (intent.getAction().equals(CANCEL_ACTION)) {
            TrackingCommand runningCommand = runningCommands.get(getControlId(intent));
            if(runningCommand != null){
                runningCommand.cancel();
            }
        }else if (intent.getAction().equals(CHECK_ACTION)) {
            Bundle result = new Bundle();
            ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
            //do check running task;
            if(runningCommands.size() == 0) {
                result.putBoolean(SERVICE_RUNNING, false);
            } else {
                result.putBoolean(SERVICE_RUNNING, true);
                if( runningCommands.get(getControlId(intent)) != null){
                    result.putBoolean(TASK_RUNNING, true);
                } else {
                    result.putBoolean(TASK_RUNNING, false);
                }
            }
            // Every check reply uses result code 1.
            receiver.send(1, result);
        }
        // the service is not recreated if the system kills it
        return START_NOT_STICKY;
    }

    private String getControlId(Intent intent){
        return intent.getStringExtra(CONTROL_ID);
    }

    private StartTrackingTask getTask(Intent intent){
        return intent.getParcelableExtra(COMMAND);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the pool threads, and each held task is then cancelled as well.
        executor.shutdownNow();
        // cancel() removes the command from the map, so iterate over a copy
        for(TrackingCommand runningCommand: new ArrayList<TrackingCommand>(runningCommands.values())){
            runningCommand.cancel();
        }
    }
}
