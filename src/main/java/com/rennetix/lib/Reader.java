/*
 * Contract for a component with lifecycle calls that handles received Android Intents in process,
 * which may fail with ReaderException.
 */
package com.rennetix.lib;

import android.content.Context;
import android.content.Intent;

public interface Reader {
	public static final String INTENT_ACTION_CALL_STATE = "com.gdseed.mobilereader.CALL_STATE";
	public void intialize();
	public void start();
	public void process(final Context context, final Intent intent)   throws ReaderException;
	public void stop();
	public void destroy();
}
