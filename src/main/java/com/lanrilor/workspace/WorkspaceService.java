package com.lanrilor.workspace;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lanrilor.bizlib.beacon.BeaconSender;
import com.lanrilor.bizlib.interrogator.SampleAggregator;
import com.lanrilor.bizlib.session.SecureChannelFactory;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.log.CrashLogSender;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.util.Logger;
import com.lanrilor.util.PackageAuthorizer;
import com.lanrilor.workspace.beacon.WorkspaceBeacon;
import com.lanrilor.workspace.analytics.AnalyticsSampler;
import com.lanrilor.workspace.apps.ApplicationSampler;
import com.lanrilor.workspace.certificates.CertificateSampler;
import com.lanrilor.workspace.profile2.ProfileInterrogator;
import com.lanrilor.workspace.system.SystemInterrogator;
import com.lanrilor.workspace.ui.wizard.StageChecks;

import java.io.File;

/**Schedules and runs the sampling and interrogation events of the device
 * 
 */
public class WorkspaceService {
	
    /**
     * Assigned by the constructor, so the first object built becomes the shared instance that
     * getInstance returns.
     */
    private static WorkspaceService instance;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object and throws
     * if that thread has none. Every posted event then runs on that thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Intervals are in milliseconds: 15 * 60 * 1000 = 900000 and 30 * 60 * 1000 = 1800000, both
     * well within int range.
     */
    private int commandIntervalMs = 15 * 60 * 1000;
    private int beaconIntervalMs = 30 * 60 * 1000;
    private int aggregateIntervalMs = 30 * 60 * 1000;
    private int appSampleIntervalMs = 15 * 60 * 1000;
    private int profileSampleIntervalMs = 15 * 60 * 1000;
    private int certificateSampleIntervalMs = 15 * 60 * 1000;
    
    // Samples the installed apps
    private final ApplicationSampler commandRunner = new ApplicationSampler();

    // Samples the profiles
    private final ProfileInterrogator appSampler = new ProfileInterrogator();

    // Samples the certificates
    private final CertificateSampler profileSampler = new CertificateSampler();
    
    /**
     * Field initialisers run in declaration order. Every sampler must be declared above
     * sampleFiles, and sampleFiles above interrogator, or getFile() and the aggregator would see
     * null.
     */
    private final AnalyticsSampler certificateSampler = new AnalyticsSampler();
    
    // Samples the system events
    private final SystemInterrogator systemEventRunner = new SystemInterrogator();
    
    // Output files of all the samplers, handed to the aggregator
    private File[] sampleFiles = {appSampler.getFile(), commandRunner.getFile(), profileSampler.getFile(), certificateSampler.getFile(), systemEventRunner.getFile()};
    
    // Aggregates all the samples
    private final SampleAggregator interrogator = new SampleAggregator(WorkspaceApp.getAppContext(), WorkspacePreferences.getInstance(),sampleFiles);

    /**
     * Sends the beacon and schedules the next beacon event.
     */
    private final Runnable beaconEvent = new Runnable()
    {
        @Override
        public void run() {
            // Returning here skips the repost below. The beacon chain then stops until
            // scheduleEvents, startEvents or scheduleBeaconDelayed posts it again.
            if (! WorkspacePreferences.getInstance().isDeviceEnrolled()) {
                return;
            }

            Logger.enter("AWService.beaconEvent.run");
            Context context = WorkspaceApp.getAppContext();
            WorkspacePreferences workspacePrefs = WorkspacePreferences.getInstance();

            SecureChannel secureChannel = SecureChannelFactory.createSession(context, workspacePrefs);
             
            BeaconSender.submit(context, WorkspaceApp.getUserAgent(), workspacePrefs, new WorkspaceBeacon(), secureChannel);
            
            // Refresh sampling frequency
            refreshSampleFrequencies();

            // Start the device status log utility
            Intent intent = new Intent(context, WorkspaceIntentService.class);
    		intent.setAction("device_status_log_utility");
    		context.startService(intent);
            
            if(StageChecks.isCompleted()) {
            	WorkspaceNotifier.breakMdmIfRequired();
            }

            // Schedule the next beacon event
            handler.removeCallbacks(this);
            // Together with the removeCallbacks above, this leaves one pending beacon even when
            // the run came from runBeaconNow on another thread. Posting from that thread still
            // queues the next run on the handler's thread.
            handler.postDelayed(this, beaconIntervalMs);
            
            // Send crash logs in a background thread
            sendCrashLogs();
            
            Logger.exit("AWService.beaconEvent.run");
        }
    };
    
    private final Runnable checkForCommandsEvent = new Runnable()
    {
        @Override
        public void run() {
            Logger.enter("WorkspaceService checkForCommandsEvent.run");

            // As with the beacon, an unenrolled device ends this chain because nothing reposts it.
            if (! WorkspacePreferences.getInstance().isDeviceEnrolled()) {
                return;
            }
            
            sendLogsNow(null);

            // Schedule the next command check
            handler.postDelayed(this, commandIntervalMs);
            
            // Send crash logs in a background thread
            sendCrashLogs();
            
            Logger.exit("WorkspaceService checkForCommandsEvent.run");
        }
    };
    
    
    private final Runnable aggregateEvent = new Runnable()
    {
        @Override
        public void run() {
        	
            if (! WorkspacePreferences.getInstance().isDeviceEnrolled()) {
                return;
            }
            
            Logger.enter("AWService aggregateEvent.run");
            
            // A failed package check also returns before the repost, which ends the aggregate
            // chain.
            if (!isPackageValid()) {
                return;
            }
          
            Thread thread = new Thread(interrogator);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            // This flag is set once the aggregator thread has started, not when it finishes.
            // startEvents reads it to decide whether to post systemEvent.
            WorkspacePreferences.getInstance().setInterrogatorSentFirstTime(true);
            // Refresh sampling frequency
            refreshSampleFrequencies();
            
            // Schedule the next aggregate event
            handler.postDelayed(this, aggregateIntervalMs);
            
            WorkspacePreferences.getInstance().markAwServiceTimeStamp();

            Logger.exit("AWService aggregateEvent.run");
        }
    };
    
    private final Runnable appSampleEvent = new Runnable()
    {
        @Override
        public void run() {
            Logger.enter("AWService mAppSampleEvent.run");
            
            // Runs commandRunner, the ApplicationSampler. The profile and certificate events
            // likewise run appSampler and profileSampler.
            Thread thread = new Thread(commandRunner);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            
            // Refresh sampling frequency
            refreshSampleFrequencies();
            
            // Schedule the next app sample event
            handler.postDelayed(this, appSampleIntervalMs);
            
            WorkspacePreferences.getInstance().markAppSampleTimeStamp();

            Logger.exit("AWService mAppSampleEvent.run");
        }
    };
    
    private final Runnable profileSampleEvent = new Runnable()
    {
        @Override
        public void run() {

            Logger.enter("AWService mProfileSampleEvent.run");

            Thread thread = new Thread(appSampler);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            
            // Refresh sampling frequency
            refreshSampleFrequencies();
            
            // Schedule the next profile sample event
            handler.postDelayed(this, profileSampleIntervalMs);
            
            Logger.exit("AWService mProfileSampleEvent.run");
        }
    };
    
    private final Runnable certificateSampleEvent = new Runnable()
    {
        @Override
        public void run() {
            Logger.enter("AWService mCertificateSampleEvent.run"); 

            Thread thread = new Thread(profileSampler);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            
            // Refresh sampling frequency
            refreshSampleFrequencies();
            
            // Schedule the next certificate sample event
            handler.postDelayed(this, certificateSampleIntervalMs);
            
            Logger.exit("AWService mCertificateSampleEvent.run");
        }
    };
    
    
    /**
     * Runs the system event sampler.
     */
    private final Runnable systemEvent = new Runnable()
    {
        @Override
        public void run() {
        	runSystemEventNow();
        }
    };

    
    /**
     * Singleton constructor for WorkspaceService instance
     */
    private WorkspaceService() {
    	super();
    	instance = this;
    }
    
    /**
     * Returns a singleton instance of {@link WorkspaceService}. Creates it if it doesn't already exist
     */
    public static WorkspaceService getInstance() 
    {
    	// Returns the stored instance. When none exists, the new object stores itself in the
    	// constructor and is returned.
    	return ((instance != null) ? instance : new WorkspaceService());
    }
    
    /**
     * Refreshes the sample frequencies; currently it only logs the call
     */
    public void refreshSampleFrequencies() {
        Logger.enter("WorkspaceService.refreshSampleFrequencies");
    }
    
    /**
     * Request the handler to post the events at scheduled time interval.
     * @param elapsedMs time already elapsed of the beacon and aggregate intervals
     */

    public void scheduleEvents(long elapsedMs) {
        cancelEvents();
        WorkspacePreferences prefs = WorkspacePreferences.getInstance();
        long appSampleElapsedTime = prefs.getAppSampleElapsed();

        // Integer division truncates, so 15 min 59 s gives 15, which is not > 15. The delayed
        // branch then runs with 900000 - 959000 = -59000 ms, and since Handler treats a negative
        // delay as zero the events fire at once.
        int appSampleElapsedTimeMinute = (int)(appSampleElapsedTime/ 60000L);
        Logger.info("Time after last app sample event "+appSampleElapsedTimeMinute+"min");
        if(appSampleElapsedTimeMinute > 15){
            handler.post(appSampleEvent);
            handler.post(profileSampleEvent);
            handler.post(certificateSampleEvent);
            handler.post(checkForCommandsEvent);
        }else {
            // All four 15-minute events are offset by the same app-sample elapsed time. With
            // 600000 ms elapsed, each fires after 300000 ms.
            handler.postDelayed(appSampleEvent, appSampleIntervalMs - appSampleElapsedTime);
            handler.postDelayed(profileSampleEvent, profileSampleIntervalMs - appSampleElapsedTime);
            handler.postDelayed(certificateSampleEvent, certificateSampleIntervalMs - appSampleElapsedTime);
            handler.postDelayed(checkForCommandsEvent, commandIntervalMs - appSampleElapsedTime);
        }
        // elapsedMs offsets only the beacon and aggregate events. With 1800000 ms or more elapsed,
        // the delay is zero or negative and both run immediately.
        handler.postDelayed(beaconEvent, beaconIntervalMs - elapsedMs);
        handler.postDelayed(aggregateEvent, aggregateIntervalMs - elapsedMs);
    }
        
    /**
     * Starts all the events after scheduled time interval.
     */
    public void startEvents() {
        // Clears pending events first, so calling this again does not start a second copy of each
        // chain.
        cancelEvents();
        // Only enrollment type 0 starts the repeating events. For any other value, only the
        // one-time systemEvent below can be posted.
        if (WorkspacePreferences.getInstance().getAnchorEnrollmentType() == 0) {
        	handler.post(beaconEvent);
        	handler.post(checkForCommandsEvent);
           
        	// The start is staggered: beacon and command check at once, samplers after 60 s,
        	// aggregate after 120 s and system sampler after 180 s.
        	handler.postDelayed(appSampleEvent, 60000L);
           
        	handler.postDelayed(profileSampleEvent, 60000L);
           
        	handler.postDelayed(certificateSampleEvent, 60000L);
        	handler.postDelayed(aggregateEvent, 120000L);
        }
        
        if (!WorkspacePreferences.getInstance().isInterrogatorSentFirstTime())
        {
        	 handler.postDelayed(systemEvent, 180000L);
        }
    }

    /**
     * Removes all the pending scheduled events from the handler.
     */

    public void cancelEvents() {
        // systemEvent is left out, so a pending system sample survives cancel, and a repeat
        // startEvents can queue it again.
        handler.removeCallbacks(beaconEvent);
        handler.removeCallbacks(checkForCommandsEvent);
        handler.removeCallbacks(aggregateEvent);
        handler.removeCallbacks(appSampleEvent);
        handler.removeCallbacks(profileSampleEvent);
        handler.removeCallbacks(certificateSampleEvent);
    }
    
    /**
     * Sends the crash logs, then refreshes the app services with the given tags
     */
    public void sendLogsNow(String tags) {
    	
    	// Send crash logs first
    	sendCrashLogs();
    	//Send logs with optional tags
    	WorkspaceNotifier.refreshAppServices(WorkspaceApp.getAppContext(),tags);
    }

    
    /**
     * Runs the beacon event immediately on a background thread
     */
    public void runBeaconNow() {
    	sendCrashLogs();
        // Runs the beacon body on a new thread instead of on the handler's thread. Its repost
        // still goes to the handler and replaces any pending beacon.
        Thread thread = new Thread(beaconEvent);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    
    public void runAggregateNow() {
        // Runs the aggregate body once on a new low-priority thread. The enrollment and package
        // checks still apply, and on success it posts a further aggregate to the handler.
        Thread thread = new Thread(aggregateEvent);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    
    public void runSystemEventNow() {
        Logger.enter("AWService.systemEvent.run");
        Thread thread = new Thread(systemEventRunner);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        Logger.exit("AWService.systemEvent.run");
    }
    /**
     * Reschedules the beacon event on the handler after a delay of 10 seconds
     */
    public void scheduleBeaconDelayed() {
    	handler.removeCallbacks(beaconEvent);
    	// Removing first keeps at most one pending beacon. 10000 ms is 10 s.
    	handler.postDelayed(beaconEvent, 10000L);
    }

    /**
     * Sends the crash logs on a background thread
     */
    private void sendCrashLogs() {
        // Each call starts its own low-priority thread.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                Logger.enter("AWService sendCrashLogs");

                CrashLogSender.sendCrashLogs(WorkspaceApp.getAppContext(), WorkspacePreferences.getInstance());

                Logger.exit("AWService sendCrashLogs");
            }
        });
       
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private boolean isPackageValid() {
        // Checks this app's own package name and package manager with PackageAuthorizer.
        // aggregateEvent stops when this is false.
        PackageAuthorizer authorizer = new PackageAuthorizer();
        return authorizer.isAuthorized(WorkspaceApp.getAppContext().getPackageName(), WorkspaceApp.getAppContext().getPackageManager());
    }
}
