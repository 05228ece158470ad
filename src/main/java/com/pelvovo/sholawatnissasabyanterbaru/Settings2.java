package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * App-wide settings singleton, taken once at startup.
 */
public class Settings2
{
	/**
	 * Holder idiom: INSTANCE is created when Holder is first used, and class initialization makes
	 * that thread-safe.
	 */
	static final class Holder
	{
		static final Settings2 INSTANCE = new Settings2();
	}
}
