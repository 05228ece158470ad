package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Listener handed to the analytics session at startup.
 */
public class FlurryListener
{
}
