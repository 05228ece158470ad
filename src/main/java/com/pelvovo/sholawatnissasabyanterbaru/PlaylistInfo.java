package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Tags read from a track: artist, album and year.
 */
public class PlaylistInfo
{
	/**
	 * Each tag is null when the track does not carry it.
	 */
	public String artist;
	public String album;
	public String year;
}
