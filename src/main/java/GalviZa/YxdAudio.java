/*
 * Plays one background track through a MediaPlayer and short effects through a SoundPool that is
 * built on first use. Callers register effects under their own integer index with addSound, which
 * creates the pool if needed and stores the pool's returned id in soundIdMap; playSound,
 * pauseSound and stopSound look that id up again. Every playBackMusic overload first releases the
 * previous player, then builds a new one and hands it to the private playBackMusic, which applies
 * the stored volume and looping. setCountext must run before any method that uses the context, and
 * both constructors call it.
 */
package GalviZa;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.SparseIntArray;

import java.io.IOException;

/**
 * 声音管理类,用于播放音乐和声音文件。
 */
public class YxdAudio {
	/**
	 * Load priority passed to every SoundPool.load call.
	 */
	private final static int DefaultPriority = 1;
	
	/**
	 * Kept apart from the player, so a volume set before playback applies to the next track.
	 */
	private float BackMusicVolume = 1.0f;
	/**
	 * AudioManager fetched by the first volume query or by pool creation.
	 */
	private AudioManager mgr;
	private Context context;
	/**
	 * Maximum number of simultaneous streams for the SoundPool. It is read only when the pool is
	 * created, so a later change takes effect after clearSounds.
	 */
	public int soundPoolSize;
	
	/**
	 * Null when no track is loaded, and again after stopBackMusic or disposeBackMusic.
	 */
	protected MediaPlayer bkMusic = null;
	protected SoundPool soundPool = null;
	/**
	 * Set by pauseBackMusic and cleared by the next start, stop or replay; replayBackMusic depends
	 * on it.
	 */
	protected boolean isPause = false;
	/**
	 * Maps the caller's soundIndex to the id that SoundPool.load returned; SparseIntArray.get
	 * returns 0 for an index that was never added.
	 */
	protected SparseIntArray soundIdMap = new SparseIntArray();
	
	/**
	 * 构造方法,用于创建 YxdAudio 对象。
	 * @param _context
	 */
	public YxdAudio(Context _context) {
		setCountext(_context);
		soundPoolSize = 10;
	}

	/**
	 * 构造方法,用于创建 YxdAudio 对象。
	 * @param _context
	 * @param _poolSize
	 */
	public YxdAudio(Context _context, int _poolSize) {
		setCountext(_context);
		soundPoolSize = _poolSize;
	}
	
	/**
	 * Shared tail of every public playBackMusic. It does nothing when bkMusic is null, for example
	 * after MediaPlayer.create failed.
	 */
	private void playBackMusic(boolean _looping) {
		if (bkMusic == null) {
			return;
		}
		bkMusic.setVolume(BackMusicVolume, BackMusicVolume);
		bkMusic.setLooping(_looping);
		bkMusic.start();
		isPause = false;
	}

	/**
	 * 根据索引添加资源管理一个 音频文件,在播放该资源前必须调用该方法 . 可以添加mp3,wav,aac 等格式的音频文件
	 * @param soundIndex
	 *            指定该音频文件的索引
	 * @param resId
	 *            原生资源id
	 */
	public void addSound(int soundIndex, int resId) {
		if (soundPool == null)
			initSoundPool();
		
		// Re-adding an existing soundIndex replaces the mapping but leaves the earlier sample
		// loaded in the pool.
		soundIdMap.put(soundIndex, soundPool.load(context, resId, DefaultPriority));
	}

	/**
	 * 根据索引添加资源管理一个 音频文件,在播放该资源前必须调用该方法. 可以添加扩展包中的 mp3,wav,aac 等格式的音频文件
	 * @param soundIndex
	 *            指定该音频文件的索引
	 * @param afd
	 *            扩展包中音频文件 AssetFileDescriptor 对象
	 */
	public void addSound(int soundIndex, AssetFileDescriptor afd) {
		if (soundPool == null)
			initSoundPool();
		
		soundIdMap.put(soundIndex, soundPool.load(afd, DefaultPriority));
	}

	/**
	 * 根据索引添加资源管理一个 音频文件,在播放该资源前必须调用该方法. 可以添加SD卡中的 mp3,wav,aac 等格式的音频文件
	 * @param soundIndex
	 *            指定该音频文件的索引
	 * @param path
	 *            SD卡中的音频文件路径
	 */
	public void addSound(int soundIndex, String path) {
		if (soundPool == null)
			initSoundPool();
		
		soundIdMap.put(soundIndex, soundPool.load(path, DefaultPriority));
	}

	/**
	 * 释放所有声音资源并重新初始化声音池
	 */
	public void clearSounds() {
		// Rebuilding right away leaves a pool ready, so later addSound calls skip lazy creation.
		disposeSounds();
		initSoundPool();
	}

	/**
	 * 释放声音,背景音乐资源
	 */
	public void dispose() {
		disposeSounds();
		disposeBackMusic();
	}

	/**
	 * 释放背景音乐资源
	 */
	public void disposeBackMusic() {
		if (bkMusic != null) {
			bkMusic.stop();
			bkMusic.release();
			bkMusic = null;
		}
	}

	/**
	 * 释放所有声音资源
	 */
	public void disposeSounds() {
		// The map is cleared first, so no index points into a released pool.
		soundIdMap.clear();
		
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	/**
	 * 返回背景音乐音量,范围为0(静音)到1(最大音量)
	 * @return
	 */
	public float getBackMusicVolume() {
		return BackMusicVolume;
	}

	/**
	 * 返回当前Context对象
	 * @return
	 */
	public Context getCountext() {
		return context;
	}

	/**
	 * 得到当前声音音量的大小,范围为0(静音)到1(最大音量)
	 * @return
	 */
	public float getSoundCurrentVolume() {
		if (mgr == null)
			mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamMaxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Example: stream volume 7 out of a maximum of 15 returns about 0.47.
		return streamVolumeCurrent / streamMaxVolume;
	}

	/**
	 * 首先应该调用 setCountext 方法，然后再执行该方法，初始化音乐与声音池资源
	 */
	protected void initSoundPool() {
		// Replaces any AudioManager already cached by the volume methods.
		mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Pool sized by soundPoolSize on the music stream; the last argument is the sample quality
		// value.
		soundPool = new SoundPool(soundPoolSize, AudioManager.STREAM_MUSIC, 100);
	}

	/**
	 * 返回背景是否循环播放
	 * @return
	 */
	public boolean isBackMusicLooping() {
		return (bkMusic == null ? false : bkMusic.isLooping());
	}

	/**
	 * 播放背景音乐是否正在播放中
	 * @return 播放中返回true,否则为false。
	 */
	public boolean isBackMusicPlaying() {
		return (bkMusic == null ? false : bkMusic.isPlaying());
	}

	/**
	 * 播放背景音乐是否停止
	 * @return 停止中返回true,否则为false。
	 */
	public boolean isBackMusicStopped() {
		// A paused track counts as stopped, since only isPlaying is checked.
		return !(bkMusic == null ? false : bkMusic.isPlaying());
	}

	/**
	 * 暂停当前背景音乐,必须调用 playBackMusic 方法且背景音乐在播放中时才有效
	 */
	public void pauseBackMusic() {
		if (bkMusic != null) {
			bkMusic.pause();
			// Marked paused even if nothing was playing, and replayBackMusic will then start the
			// track.
			isPause = true;
		}
	}

	/**
	 * 暂停指定的声音
	 * @param soundIndex
	 *            由 addSound 方法指定的声音索引
	 */
	public void pauseSound(int soundIndex) {
		// Needs soundPool, so addSound must have run first; an unknown index passes 0.
		soundPool.pause(soundIdMap.get(soundIndex));
	}

	/**
	 * 播放资源中的背景音乐,如果背景音乐已经被播放了但还没被停止,则先停止此次播放,再播放新背景音乐
	 * @param resId
	 *            原生资源文件索引
	 * @param looping
	 *            true 循环播放true为循环播放
	 */
	public void playBackMusic(int resId, boolean looping) {
		stopBackMusic();
		// MediaPlayer.create prepares the player itself or returns null, and the private
		// playBackMusic ignores null.
		bkMusic = MediaPlayer.create(context, resId);
		playBackMusic(looping);
	}

	/**
	 * 播放背景音乐.
	 * @param fileUri
	 *            音乐资源
	 * @param looping
	 *            true 循环播放true为循环播放
	 */
	public void playBackMusic(Uri fileUri, boolean looping) {
		stopBackMusic();
		// The old track is stopped even when no new one is given.
		if (fileUri == null) {
			return;
		}
		bkMusic = MediaPlayer.create(context, fileUri);
		playBackMusic(looping);
	}

	/**
	 * 播放指定的背景音乐.
	 * @param path
	 *            音乐的路径,如 /mnt/sdcard/music/a.mp3
	 * @param completionListener
	 *            播放完成后的 OnCompletionListener
	 * @param errorListener
	 *            播放错误后的 OnErrorListener
	 */
	public void playBackMusic(String path,
			MediaPlayer.OnCompletionListener completionListener,
			MediaPlayer.OnErrorListener errorListener) {
		stopBackMusic();

		try {
			// A player built with new must be prepared by hand before start. An IOException from
			// setDataSource or prepare is only printed and leaves bkMusic unstarted.
			bkMusic = new MediaPlayer();
			bkMusic.setDataSource(path);
			bkMusic.prepare();
			bkMusic.setOnCompletionListener(completionListener);
			bkMusic.setOnErrorListener(errorListener);
			// Never loops, so the completion listener fires when the track ends.
			playBackMusic(false);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 播放 assets 中指定的背景音乐
	 * @param zipName
	 *            assets 中的目录名称,可为空
	 * @param path
	 *            音乐文件路径,格式: a/b.mp3
	 * @param looping
	 *            true 循环播放true为循环播放
	 */
	public void playBackMusic(String zipName, String path, boolean looping) {
		stopBackMusic();

		try {
			AssetFileDescriptor afd;
			// With zipName "music" and path "a/b.mp3", the asset opened is "music/a/b.mp3".
			if (zipName == null || zipName.length() == 0)
				afd = context.getAssets().openFd(path);
			else
				afd = context.getAssets().openFd(zipName + "/" + path);

			bkMusic = new MediaPlayer();
			bkMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			bkMusic.prepare();
			playBackMusic(looping);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 播放指定的背景音乐
	 * @param path
	 *            音乐的路径或Uri,如 /mnt/sdcard/music/a/b.mp3
	 * @param looping
	 *            true 循环播放true为循环播放
	 */
	public void playBackMusic(String path, boolean looping) {
		// A null or empty path returns before stopBackMusic, so the current track keeps playing,
		// unlike the Uri overload.
		if (path == null || path.length() <= 0) {
			return;
		}

		Uri fileUri = Uri.parse(path);
		playBackMusic(fileUri, looping);
	}

	/**
	 * 播放声音,指定循环次数,使用当前声音音量
	 * @param soundIndex
	 *            由 addSound 方法指定的声音索引
	 * @param loop
	 *            循环次数
	 */
	public void playSound(int soundIndex, int loop) {
		// Uses the music stream's level as the effect volume, for example 0.47 with stream volume
		// 7 of 15.
		float volume = getSoundCurrentVolume();
		playSound(soundIndex, loop, volume);
	}

	/**
	 * 播放声音,指定循环次数和音量
	 * @param soundIndex
	 *            由 addSound 方法指定的声音索引
	 * @param loop
	 *            循环次数
	 * @param volume
	 *            流的音量为0(静音)到1(最大音量)。
	 */
	public void playSound(int soundIndex, int loop, float volume) {
		// Priority 1 and rate 1.0. A loop of 0 plays once, -1 loops forever, and n repeats the
		// sound n more times.
		soundPool.play(soundIdMap.get(soundIndex), volume, volume, 1, loop, 1.0f);
	}

	/**
	 * 播放声音,指定循环次数和左、右音量
	 * @param soundIndex
	 *            由 addSound 方法指定的声音索引
	 * @param loop
	 *            循环次数
	 * @param leftVolume
	 *            左侧音量为0(静音)到1(最大音量)。
	 * @param rightVolume
	 *            右侧音量为0(静音)到1(最大音量)。
	 */
	public void playSound(int soundIndex, int loop, float leftVolume,
			float rightVolume) {
		soundPool.play(soundIdMap.get(soundIndex), leftVolume, rightVolume, 1,
				loop, 1.0f);
	}

	/**
	 * 移除指定声音索引对应的资源
	 * @param soundIndex
	 *            由 addSound 方法指定的声音索引
	 */
	public void removeSound(int soundIndex) {
		// Only the mapping is removed; the sample stays loaded until disposeSounds or clearSounds.
		soundIdMap.delete(soundIndex);
	}

	/**
	 * 重新播放被暂停的背景音乐,仅在背景音乐被暂停时有效
	 */
	public void replayBackMusic() {
		// Resumes only after pauseBackMusic; a stopped or freshly created player is left alone.
		if (bkMusic != null && isPause) {
			bkMusic.start();
			isPause = false;
		}
	}

	/**
	 * 设置背景音乐的音量,范围为0(静音)到1(最大音量)
	 * @param volume
	 *            音量大小
	 */
	public void setBackMusicVolume(float volume) {
		if (bkMusic != null) {
			bkMusic.setVolume(volume, volume);
		}
		// Stored even when there is no player, and applied by every later playBackMusic.
		BackMusicVolume = volume;
	}

	/**
	 * 设置程序上下文对象
	 * @param _context
	 */
	public void setCountext(Context _context) {
		context = _context;
	}

	/**
	 * 设置音乐流的音量,范围为0(静音)到1(最大音量)
	 * @param volume
	 */
	public void setSoundCurrentVolume(float volume) {
		if (mgr == null)
			mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		float mVolume = (float) mgr
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Truncates down to a whole step, so 0.5 with a maximum of 15 sets 7; no flags are passed.
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (mVolume * volume),
				0);
	}

	/**
	 * 停止背景音乐,如果没有背景音乐在播放则不执行任何操作
	 */
	public void stopBackMusic() {
		if (bkMusic != null) {
			try {
				// stop can throw in some player states. The exception is swallowed so that release
				// always runs.
				bkMusic.stop();
			} catch (Exception ex) {

			}

			bkMusic.release();
			bkMusic = null;
			isPause = false;
		}
	}

	/**
	 * 停止指定的声音
	 * @param soundIndex
	 *            由 addSound 方法指定的声音索引
	 */
	public void stopSound(int soundIndex) {
		soundPool.stop(soundIdMap.get(soundIndex));
	}
}
