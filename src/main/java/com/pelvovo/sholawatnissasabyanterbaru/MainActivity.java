package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The first screen and every audio screen's parent: lists the audio screens and opens the one
 * tapped.
 */
public class MainActivity extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.audio_screen_titles)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The class array must match the title array entry for entry; the tapped row's index picks
		// the class.
		String className = getResources().getStringArray(R.array.audio_screen_classes)[position];
		// The class is looked up in this app's package.
		startActivity(new Intent().setClassName(this, className));
	}
}
