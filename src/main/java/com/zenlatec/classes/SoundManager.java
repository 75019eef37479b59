/*
 * Plays sounds in two ways. playSound builds a one-shot MediaPlayer for a raw resource chosen by
 * index. playLoopedSound replays a clip that addSound has already loaded into a SoundPool.
 * initSounds must run first, because addSound and playLoopedSound use the pool, map and audio
 * manager it creates.
 */
package com.zenlatec.classes;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.Toast;

import com.zenlatec.R;

import java.util.HashMap;

public class SoundManager
{
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager mAudioManager;
	private Context mContext;

	public void initSounds(Context theContext) 
	{
		 mContext = theContext;
		 // Up to four streams at once on the music stream; the last argument 0 is the default
		 // sample-rate quality.
		 mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		 mSoundPoolMap = new HashMap<Integer, Integer>();
		 mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}
	    
	public void addSound(int Index, int SoundID)
	{
		// Maps the caller's index to the ID SoundPool returns, which play needs; loading is
		// asynchronous, so a sound played right after adding may be silent.
		mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
	}
	    
	public void playSound(int index) 
	{
	    try
	    { 
			// Any index other than 0, 1 or 2 leaves this 0; create then returns null and the catch
			// shows the toast.
			int SoundID = 0;
			switch(index)
			{
				case 0:
				{
					SoundID = R.raw.new_delivery;
					break;
				}
				case 1:
				{
					SoundID = R.raw.new_delivery;
					break;
				}
				case 2:
				{
					SoundID = R.raw.osmium;
					break;
				}
			}
			                
			MediaPlayer mp = MediaPlayer.create(mContext, SoundID);
		    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		    {
		    	public void onCompletion(MediaPlayer player)
		    	{
		    		// Frees the player once the clip ends, because each call creates a new one.
		    		player.release();
		    	}
		    });
		    mp.start();
	    }
	    catch (Exception e)
	    {  
	    	Common.ToastOnMainForm("Device Cannot Play Sound!", Toast.LENGTH_LONG);
	    }
	}
	
	public void playLoopedSound(int index) 
	{
		try
		{
			int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// A loop count of -1 repeats until the stream is stopped; an index never added makes
			// get return null, and unboxing it throws into the catch.
			mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);	
		}
		catch (Exception e)
		{
			Common.ToastOnMainForm("Device Cannot Play Sound!", Toast.LENGTH_LONG);
		}
	}
}
