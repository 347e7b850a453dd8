/*
 * Receives the id of an utterance the speech engine finished speaking.
 */
package com.galrodor.android.tts;

public interface UtteranceCompletedListener {
	public void onUtteranceCompleted(String utteranceId);

}
