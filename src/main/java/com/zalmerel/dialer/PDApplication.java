/*
 * Installs a process-wide crash handler that stores the stack trace in preferences and kills the
 * process, then starts Crashlytics. The handler is installed before Fabric.with runs.
 */
package com.zalmerel.dialer;

import com.crashlytics.android.Crashlytics;

import android.app.Application;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PDApplication extends Application 
{	
	private final class CrashHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public final void uncaughtException(Thread thread, Throwable ex) {
        	
        	StringWriter stackTrace = new StringWriter();
        	PrintWriter printWriter = new PrintWriter(stackTrace);
        	ex.printStackTrace(printWriter);
        	printWriter.close();
        	String stackTraceString = stackTrace.toString();
        	// Newlines become "@@" so the trace is stored as one line under "bug_details".
        	stackTraceString = stackTraceString.replaceAll("\n", "@@");
        	PrefsHelper.putString(getApplicationContext(), "bug_details", stackTraceString);
        	// Ends the process right after the trace is saved.
        	android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
	
	 @Override
     public void onCreate(){
             Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
             super.onCreate();
             
             Fabric.with(this, new Crashlytics());
     }

	
}
