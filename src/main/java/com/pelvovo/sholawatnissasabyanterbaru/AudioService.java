package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist that a screen hands it.
 */
public class AudioService extends Service
{
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
}
