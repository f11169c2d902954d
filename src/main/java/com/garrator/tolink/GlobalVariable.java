/*
 * Application subclass holding two public fields shared across the app.
 */
package com.garrator.tolink;

import android.app.Application;

public class GlobalVariable extends Application{
	
	public String InputPassOver = "";
	public Boolean uploadReTry = true;
}
