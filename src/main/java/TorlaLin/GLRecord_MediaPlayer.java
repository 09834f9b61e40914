/*
 * Records microphone audio into a fixed temp file on external storage and plays audio files
 * through a single MediaPlayer. When a sound-level listener is set before StartRecord, a runnable
 * posted on the Handler reports the scaled amplitude every 300 ms until StopRecord removes it. The
 * recorder is released on stop and created again on the next StartRecord. Playback reuses one
 * player, resetting it between files, until StopMusic releases it.
 */
package TorlaLin;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;

import java.io.IOException;

public class GLRecord_MediaPlayer {
	/**
	 * new Handler() binds to the Looper of the creating thread, so the object must be built on a
	 * thread that has one, and the level callbacks run there.
	 */
	private Handler handler = new Handler();
	private OnSoundLevelListener runnable = null;
	private Runnable runnabletem = null;
	private Runnable runnableOnfinish = null;
	/**
	 * Weight given to each new amplitude sample in the moving average; the old average keeps 0.4.
	 */
	private static final double EMA_FILTER = 0.6;
	private double mEMA = 0.0;
	private MediaRecorder mRecorder = new MediaRecorder();
	private MediaPlayer mPlayer;// 媒体播放对象;
	private String tempFile = Environment.getExternalStorageDirectory()
			.toString() + "/temp_record.amr";
	private boolean Recording = false;

	public void StartRecord(int outputFormat, int encoder) {
		// StopRecord and a failed prepare both set the recorder to null, so it is created again
		// here.
		if (mRecorder == null)
			mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 设置文件输出格式
		mRecorder.setOutputFormat(outputFormat);
		// 输出文件名称
		mRecorder.setOutputFile(tempFile);
		// 设置输出编码格式
		mRecorder.setAudioEncoder(encoder);
		try {
			// 准备开始
			mRecorder.prepare();
		} catch (IOException e) {
			// After a failed prepare the recorder is released and nulled, and Recording stays
			// false, so StopRecord then does nothing.
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
			return;
		}
		mRecorder.start();
		Recording = true;
		if (runnable != null) {
			// The polling runnable is created once and reused; each run reposts itself 300 ms
			// later, so it keeps going until removeCallbacks is called.
			if (runnabletem == null)
				runnabletem = new Runnable() {
					@Override
					public void run() {
						runnable.run((int) GetAmplitude());
						handler.postDelayed(runnabletem, 300);
					}
				};
			handler.postDelayed(runnabletem, 300);
		}
	}

	public void StartRecord() {
		StartRecord(MediaRecorder.OutputFormat.THREE_GPP,
				MediaRecorder.AudioEncoder.AMR_NB);
	}

	public String getTempFile() {
		return tempFile;
	}

	public void StopRecord() {
		// Acts only after a successful start, since MediaRecorder.stop on a recorder that never
		// started throws.
		if (Recording) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			Recording = false;
			if (runnabletem != null)
				handler.removeCallbacks(runnabletem);
		}
	}

	public void PlayMusic(String file) {
		if (mPlayer == null)
			mPlayer = new MediaPlayer();
		else
			mPlayer.reset();
		try {
			mPlayer.setDataSource(file);// 设置数据源
			mPlayer.prepare();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The player is stopped and the finish callback runs only when a callback has
					// been set.
					if (runnableOnfinish != null) {
						mp.stop();
						runnableOnfinish.run();
					}
				}
			});
			mPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setOnFinishPlay(Runnable Arunnable) {
		this.runnableOnfinish = Arunnable;
	}

	public void StopMusic() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	public double GetAmplitude() {
		if (mRecorder != null)
			return (mRecorder.getMaxAmplitude() / 2700.0);
		else
			return 0;

	}

	public double GetAmplitudeEMA() {
		double amp = GetAmplitude();
		// Example: with mEMA at 0 and an amplitude of 2.0, mEMA becomes 0.6 * 2.0 + 0.4 * 0 = 1.2;
		// a following 0.0 gives 0.48.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}

	public interface OnSoundLevelListener {
		public void run(int amplitude);
	}

	/**
	 * Must be set before StartRecord, which checks for a listener only when recording starts;
	 * returns this for chaining.
	 */
	public GLRecord_MediaPlayer SetSoundLevelListener(
			OnSoundLevelListener Arunnable) {
		this.runnable = Arunnable;
		return this;
	}

}
