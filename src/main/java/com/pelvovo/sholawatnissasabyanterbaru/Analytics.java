package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Analytics singleton, taken once at startup.
 */
public class Analytics
{
	static final class Holder
	{
		static final Analytics INSTANCE = new Analytics();
	}
}
