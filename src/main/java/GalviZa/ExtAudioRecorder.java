package GalviZa;

import android.media.MediaRecorder;

import gxt.common.MsgCommon;

/**
 * Records voice messages from the microphone through the platform's MediaRecorder (AMR narrow
 * band, ".amr" files, which MediaPlayer plays). One instance serves one recording after another:
 * setOutputFile, prepare, start, then stop, release and reset, or clear to throw it away.
 */
public class ExtAudioRecorder {
	private MediaRecorder recorder = null;
	private String fileName = null;

	/** compressed: AMR through MediaRecorder, the only kind the chat records. */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		return new ExtAudioRecorder();
	}

	/** Sets up a recording into base + ".amr"; returns that file, or null when the microphone cannot be had. */
	public String setOutputFile(String base) {
		release();
		fileName = base + ".amr";
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			release();
			fileName = null;
		}
		return fileName;
	}

	/** false, with the recording thrown away, when it cannot be prepared (folder missing, microphone refused). */
	public boolean prepare() {
		try {
			if (recorder != null)
				recorder.prepare();
			return recorder != null;
		} catch (Exception e) {
			e.printStackTrace();
			clear();
			return false;
		}
	}

	/** false, with the recording thrown away, when it cannot start (microphone busy, not prepared). */
	public boolean start() {
		try {
			if (recorder != null)
				recorder.start();
			return recorder != null;
		} catch (Exception e) {
			e.printStackTrace();
			clear();
			return false;
		}
	}

	public void stop() {
		try {
			if (recorder != null)
				recorder.stop();
		} catch (Exception e) {
			// Stopped before anything was recorded.
			e.printStackTrace();
		}
	}

	public void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	/** Ready for the next recording (the next setOutputFile sets it up). */
	public void reset() {
		fileName = null;
	}

	/** Ends the recording and deletes its file. */
	public void clear() {
		stop();
		release();
		if (fileName != null)
			MsgCommon.DeleteFile(fileName);
		fileName = null;
	}

	/** The loudest level since the last call, about 0 (silence) to 12. */
	public double getAmplitude() {
		try {
			return (recorder == null) ? 0 : recorder.getMaxAmplitude() / 2700.0;
		} catch (Exception e) {
			return 0;
		}
	}
}
