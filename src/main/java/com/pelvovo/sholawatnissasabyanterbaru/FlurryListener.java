package com.pelvovo.sholawatnissasabyanterbaru;

import com.flurry.android.FlurryAgentListener;

/**
 * Listener handed to the analytics session at startup.
 */
public class FlurryListener implements FlurryAgentListener
{
}
