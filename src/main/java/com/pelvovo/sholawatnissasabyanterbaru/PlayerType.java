package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * How the player gets its audio. Its ordinal is the PLAYER_TYPE extra of the audio intents, so
 * STREAM is 0.
 */
public enum PlayerType
{
	/**
	 * Inserting a constant before STREAM would change the value sent in the broadcasts.
	 */
	STREAM
}
