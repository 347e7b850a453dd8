/*
 * Adapts Android's TextToSpeech engine to the TTS interface, delegating every call to the single
 * engine created in the constructor. The constants re-export the engine's queue modes and language
 * status codes so callers can use them without touching the Android class. The init and utterance
 * listeners are wrapped in small adapters that forward each callback unchanged. shutdown releases
 * the engine, so no other call should follow it.
 */
package com.galrodor.android.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

/**
 * TTS implementation backed by the Android TextToSpeech engine.
 * speak(String) flushes the queue before speaking.
 */

public class TTSAndroid implements TTS {
	private TextToSpeech tts = null;
	
	/**
	 * Same value as TextToSpeech.QUEUE_FLUSH: pending utterances are dropped before the new text
	 * is spoken.
	 */
	public static final int QUEUE_FLASH = TextToSpeech.QUEUE_FLUSH;
	public static final int QUEUE_ADD = TextToSpeech.QUEUE_ADD;
	
	/**
	 * Values that setLanguage may return.
	 */
	public static final int LANG_MISSING_DATA = TextToSpeech.LANG_MISSING_DATA;
	public static final int LANG_NOT_SUPPORTED = TextToSpeech.LANG_NOT_SUPPORTED;
	public static final int LANG_AVAILABLE = TextToSpeech.LANG_AVAILABLE;
	
	public TTSAndroid(Context context) {
		tts = new TextToSpeech(context, null);
	}

	/**
	 * A null listener builds the engine with no init callback; calls made before initialization
	 * succeeds may fail.
	 */
	public TTSAndroid(Context context, final TextToSpeech.OnInitListener listener) {
		TextToSpeech.OnInitListener initListener = null;
		if(listener != null) {
			initListener = new TextToSpeech.OnInitListener() {				
				@Override
				public void onInit(int status) {
					listener.onInit(status);
				}
			};
		}
		tts = new TextToSpeech(context, initListener);
	}

	@Override
	public int setLanguage(Locale loc) {
		return tts.setLanguage(loc);
	}

	@Override
	public void speak(String text) {
		tts.speak(text, QUEUE_FLASH, null);
	}

	@Override
	public void speak(String text, int queueMode, HashMap<String, String> params) {
		tts.speak(text, queueMode, params);
	}

	@Override
	public int stop() {
		return tts.stop();
	}

	@Override
	public void shutdown() {
		tts.shutdown();
	}
	
	/**
	 * Passing null clears the engine's listener; callbacks arrive only for text spoken with an
	 * utterance id in its params.
	 */
	public void setUtteranceCompletedListener(final UtteranceCompletedListener listener) {
		if(listener != null) {
			TextToSpeech.OnUtteranceCompletedListener utterListener = new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {
					listener.onUtteranceCompleted(utteranceId);
				}
			};
			
			tts.setOnUtteranceCompletedListener(utterListener);
		} else {
			tts.setOnUtteranceCompletedListener(null);
		}	
	}

}
