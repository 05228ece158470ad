package com.squareup.a;

/**
 * Stand-in for the leak watcher, which no registry serves here: the one watcher it offers is the
 * disabled one, which watches nothing.
 */
public final class a
{
	public static final a a = new a();
}
