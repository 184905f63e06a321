/*
 * Runs device compromise checks. detect hands the context and requested check types to a new
 * CompromiseChecker and returns the asynchronous TaskFuture it gives back. DetectionResult carries
 * the verdict and error codes that a DetectionListener receives, and RootCheckType names the two
 * kinds of check a caller can request.
 */
package com.lanrilor.core.security;

import android.content.Context;

import com.lanrilor.task.TaskFuture;

import java.util.Collections;
import java.util.Set;

public class CompromiseDetector {

    /**
     * These are public mutable statics shared by every instance and every detect call. detect
     * reads them and may rewrite seedConstant and stateValue.
     */
    public static int seedConstant = 0x14;
    public static int stepConstant = 0x1;
    public static int modulusConstant = 0x2;
    public static int stateValue = 0;

    public static int seedValue() {
        return 0x36;
    }

    public static int moduloValue() {
        return 0x2;
    }

    public static int stepValue() {
        return 0x1;
    }

    public static class DetectionResult {
        boolean compromised;
        /**
         * Starts as an empty set, but the constructor replaces it with whatever is passed,
         * including null.
         */
        Set<Integer> errorCodes = Collections.emptySet();

        public DetectionResult(boolean compromised, Set<Integer> errorCodes) {
            this.compromised = compromised;
            this.errorCodes = errorCodes;
        }

        public boolean isCompromised() {
            return compromised;
        }
    }

    public interface DetectionListener {
        void onDetectionResult(DetectionResult detectionResult);
    }

    public enum RootCheckType {
        LANRILOR_ROOT_DETECTION,
        SAFETYNET_ONLINE_ATTESTATION
    }

    /**
     * Keeps only the future from the latest detect call, and each call overwrites it.
     */
    private TaskFuture<DetectionResult> pendingResult;

    //Call this method for compromise detection
    public TaskFuture<DetectionResult> detect(Context context, RootCheckType... checkTypes) {
        CompromiseChecker checker = new CompromiseChecker();
        // Opaque arithmetic checks on the static counters
        int seed = seedConstant;
        int product = seed * (stepConstant + seed);
        int modulus = moduloValue();
        int current = seedConstant;
        if ((current * (stepConstant + current) % modulusConstant) != 0) {
            seedConstant = 0x3b;
            stateValue = 0x1c;
        }
        if ((product % modulus) != 0) {
            int value = seedValue();
            if ((value * (stepValue() + value) % moduloValue()) != 0) {
                seedConstant = 0x3a;
                stateValue = seedValue();
            }
            seedConstant = 8;
            stateValue = 3;
        }
        // The two nulls pass straight to checkDevice, and checkTypes is an empty array when detect
        // gets no varargs.
        TaskFuture<DetectionResult> future = checker.checkDevice(context, null, null, checkTypes);
        int latest = seedConstant;
        if ((latest * (stepConstant + latest) % modulusConstant) != 0) {
            seedConstant = 0x48;
            stateValue = 0x47;
        }
        pendingResult = future;
        return future;
    }

}
