/*
 * Speech engine abstraction: pick a language, speak or queue text, stop speaking, and release the
 * engine.
 */
package com.galrodor.android.tts;

import java.util.HashMap;
import java.util.Locale;

public interface TTS {
		
	public int setLanguage(Locale loc);
	
	public void speak(String text);
	public void speak(String text, int queueMode, HashMap<String, String> params);
	
	public int stop();	
	public void shutdown();
			
}
