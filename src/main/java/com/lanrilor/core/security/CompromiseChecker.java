/*
 * Runs device compromise checks on the task queue and merges the error codes they report into one
 * result. checkDevice sizes a CyclicBarrier to the number of requested checks. A background job
 * then queues one task per check and waits on a latch for up to a minute. Each task adds any codes
 * to a shared concurrent set and then waits at the barrier, so no task counts down the latch until
 * every task has arrived. The job returns a result flagged compromised when the set is non-empty,
 * and when a listener is set, the first task past the barrier also posts a result to the main
 * thread.
 */
package com.lanrilor.core.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.core.security.CompromiseDetector.RootCheckType;
import com.lanrilor.safetynet.online.SafetyNetAttestationClient;
import com.lanrilor.sdk.ConfigStore;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the requested compromise checks as background tasks and consolidates
 * the error codes they report into a single result.
 */
class CompromiseChecker {
    /**
     * Gets the result on the main thread; when it is null, results reach callers only through the
     * future returned by checkDevice.
     */
    private CompromiseDetector.DetectionListener listener;
    private  Handler mainHandler;
    /** The barrier is used to guarantee when all the tasks have been finished together*/
    private  CyclicBarrier barrier;
    /** The latch is used to notify that all the verifiers have finished their job*/
    private CountDownLatch latch;
    /** The finish lock is used to ensure only once callback method will be called*/
    private  AtomicBoolean running;

    /**
     * Supplies the codes for the local root check, which are merged into errorCodes.
     */
    private  RootCheckErrorCodesProvider errorCodeSource = new DefaultRootCheckErrorCodes();
    //a set of ints which can be used to identify different types of compromised errors
    private  Set<Integer> errorCodes = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    CompromiseChecker() {

        // Starts false so the first task past the barrier can claim the listener report.
        this.running = new AtomicBoolean(false);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The queued task adds a compromised code to errorCodes before reaching the barrier, and
     * reaches it without a code after a plain status callback.
     */
    private void queueSafetyNetOnline(final Context context, final String serverURL, final String hmacKey) {
        Logger.debug("AWCompromiseChecker", "Queue online safetynet detection check");

        TaskQueueManager taskQueueManager = TaskQueueManager.getInstance();
        Runnable checker = new Runnable() {
            @Override
            public void run() {
                String safetyNetApiKey = ConfigStore.getInstance(context).getString("safetyNetApiKey");
                // The API key read from ConfigStore, the URL and the HMAC key must all be
                // non-empty; otherwise the task still awaits the barrier so the other checks are
                // not left waiting for it.
                if (!TextUtils.isEmpty(safetyNetApiKey) && !TextUtils.isEmpty(serverURL) && !TextUtils.isEmpty(hmacKey)) {
                    new SafetyNetAttestationClient(context, serverURL, hmacKey, new SafetyNetAttestationClient.AttestationListener() {
                        @Override
                        public void onAttestationStatus(int resultCode) {
                            Logger.info("AWCompromiseChecker", "SafetyNet Attestation resultCode " + resultCode);
                            awaitBarrier();
                        }

                        @Override
                        public void onDeviceCompromised(int errorCode) {
                            Logger.error("AWCompromiseChecker", "Compromised error code received from console " + errorCode);
                            errorCodes.add(errorCode);
                            awaitBarrier();
                        }
                    }).attest2(safetyNetApiKey);


                } else {
                    Logger.error("AWCompromiseChecker", "SafetyNet online attestation required parameters missing");
                    awaitBarrier();
                }
            }
        };

        taskQueueManager.submit("SafetyNetOnlineAttestation", checker);

    }

    /**
     * Queues a task that adds every code from errorCodeSource to the shared set and then joins the
     * barrier.
     */
    private void queueLanriLorDetection() {

        TaskQueueManager taskQueueManager = TaskQueueManager.getInstance();

        Runnable checker = new Runnable() {
            @Override
            public void run() {
                errorCodes.addAll(errorCodeSource.getRootCheckErrorCodes());
                awaitBarrier();
            }
        };


        taskQueueManager.submit("LanriLorDetector", checker);

    }

    /**
     * Blocks until every queued check has arrived or one minute passes. Interruption, a broken
     * barrier or the timeout is logged and rethrown as a RuntimeException, so that task never
     * counts down the latch.
     */
    private void awaitBarrier() {
        try {
            barrier.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException | BrokenBarrierException | TimeoutException ce) {
            Logger.warn("AWCompromiseChecker", "acquireBarrier exception", ce);
            throw new RuntimeException("Compromised Detection cannot be completed");
        }

        // Every party counts down, but the latch count is one, so the first release already wakes
        // the waiting job.
        latch.countDown();

        // compareAndSet lets only one party post to the listener until reportResult sets running
        // back to false.
        if (running.compareAndSet(false, true) && listener != null) {
            postToMainThread();
        }
    }

    /**
     * A Handler bound to the main looper makes the listener run on the UI thread instead of a
     * queue thread.
     */
    private void postToMainThread() {
        Runnable listenerTask = new Runnable() {
            @Override
            public void run() {
                reportResult();
            }
        };

        mainHandler.post(listenerTask);
    }
    
    /**
     * This method will clear used resources correctly and finishes the compromise detection procedure.
     */
    private void reportResult() {
        CompromiseDetector.DetectionListener current = listener;
        CompromiseDetector.DetectionResult currentResult = new CompromiseDetector.DetectionResult(!errorCodes.isEmpty(), errorCodes);
        current.onDetectionResult(currentResult);
        // Clearing after the callback empties the set for the next run; running is reset last so a
        // later run can report again.
        errorCodes.clear();
        running.set(false);
    }
    
    /**
     * This method is used to perform the device compromised detection operation.
     * @param context context to be used
     * @param serverURL server URL
     * @param hmacKey hmac key to be used
     * @param rootCheckType array of root detection checks that need to run on the device
     */
    synchronized TaskFuture<CompromiseDetector.DetectionResult> checkDevice(final Context context, final String serverURL, final String hmacKey, final RootCheckType... rootCheckType) {

        ArgumentChecks.checkNotNull(context);

        RootCheckType[] rootChecks = rootCheckType;

        // An omitted or empty varargs list runs every RootCheckType, so with two enum values the
        // barrier gets two parties.
        if(rootChecks == null || rootChecks.length == 0)
            rootChecks = RootCheckType.values();

        // One party per requested check, and the barrier trips only when that many tasks call
        // awaitBarrier; synchronized keeps two calls from interleaving these assignments.
        barrier = new CyclicBarrier(rootChecks.length);
        latch = new CountDownLatch(1);
        final RootCheckType[] checks = rootChecks;
        Callable<CompromiseDetector.DetectionResult> job = new Callable<CompromiseDetector.DetectionResult>() {
            @Override
            public CompromiseDetector.DetectionResult call() throws Exception {


                for(RootCheckType rootCheckType : checks){


                    switch(rootCheckType){

                        case SAFETYNET_ONLINE_ATTESTATION:
                            queueSafetyNetOnline(context, serverURL, hmacKey);
                            break;
                        case LANRILOR_ROOT_DETECTION:
                            queueLanriLorDetection();
                            break;


                    }

                }
                // The boolean from await is ignored, so after a one-minute timeout the job still
                // returns whatever codes were collected by then.
                latch.await(1, TimeUnit.MINUTES);

                if(!errorCodes.isEmpty()) {

                    StringBuilder errorLog = new StringBuilder();
                    errorLog.append("Device Compromised, error code: ");

                    for (Integer errorCode : errorCodes) {
                        errorLog.append(errorCode).append(" ");
                    }
                    Logger.debug("AWCompromiseChecker", errorLog.toString());
                }
                // Compromised is true exactly when at least one code was collected by any check.
                return new CompromiseDetector.DetectionResult(!errorCodes.isEmpty(), errorCodes);
                
            }
        };

        return TaskQueueManager.getInstance().submit("AWCompromiseChecker", job);
    }
}
