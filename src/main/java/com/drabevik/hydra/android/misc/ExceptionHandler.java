/*
 * Catches uncaught exceptions and builds a plain-text report. The report holds the time in
 * seconds, OS and device fields, and the message and stack frames of each throwable in the cause
 * chain. It sends the report, then passes the exception to the previously installed handler so
 * normal crash handling still happens.
 */
package com.drabevik.hydra.android.misc;

import android.os.Build;

import com.lanrano.helper.EnvInfo;

import java.io.OutputStream;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.Socket;

public class ExceptionHandler implements UncaughtExceptionHandler {

	private UncaughtExceptionHandler oldHandler;
	
	public ExceptionHandler(UncaughtExceptionHandler oldHandler) {
		this.oldHandler = oldHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		StringBuffer buf = new StringBuffer();
		buf.append("============= BEGIN ================");
		buf.append("\ntime: " + System.currentTimeMillis() / 1000);
		buf.append("\nos: " + EnvInfo.getOSVersion() + " device: " + Build.DEVICE+ " board: " + Build.BOARD+ " model: " + Build.MODEL + " product: " + Build.PRODUCT);
		
		Throwable cause = ex;
		while (cause != null) {
			buf.append("\n\n Cause: " + cause.getMessage());			
			
			StackTraceElement[] elements = cause.getStackTrace();
			for (int x = 0, c = elements.length; x < c; x++) {
				StackTraceElement el = elements[x];				
				buf.append(el.toString() + "\n");
			}
			
			cause = cause.getCause();
		}
		buf.append("\n\n============ END =================");
	
		
		sendData(buf.toString());
		
		
		if (oldHandler != null) {
			oldHandler.uncaughtException(thread, ex);
		}
	}
	
	/**
	 * Writes the report as UTF-8 over a new socket to a fixed host and port on its own thread, so
	 * the crashing thread does not wait; any connection or write error is ignored.
	 */
	private void sendData(final String data) {
		
		(new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
					Socket s = new Socket("reports.example", 9559);
					
					OutputStream stream = s.getOutputStream();
					stream.write(data.getBytes("UTF-8"));
					
					stream.close();
					s.close();
				} catch (Exception ex) {
				}
				
			}
		})).start();
		
	}
	
}
