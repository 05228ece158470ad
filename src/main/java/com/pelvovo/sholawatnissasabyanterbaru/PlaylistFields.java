package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * What a playlist and the expander that builds it both carry: identity, metadata and modes.
 */
abstract class PlaylistFields
{
	/** Identity of the list; also the asset folder of its bundled tracks. */
	public String id;
	public String title;
	public String description;
	public String author;
	public String category;
	public String image;
	/** Class name of the screen that owns the list. */
	public String ownerClassName;
	public Playlist.LoadMode loadMode = Playlist.LoadMode.AUTOMATIC;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	/**
	 * Copies all ten fields one by one. A field added to this class is not carried over until a
	 * matching line is added here too.
	 */
	void copyFields(PlaylistFields from)
	{
		id = from.id;
		title = from.title;
		description = from.description;
		author = from.author;
		category = from.category;
		image = from.image;
		ownerClassName = from.ownerClassName;
		loadMode = from.loadMode;
		shuffleMode = from.shuffleMode;
		repeatMode = from.repeatMode;
	}
}
