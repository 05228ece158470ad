package com.flurry.android;

/**
 * Stand-in for the analytics SDK's session listener type; the stand-in session never calls it.
 */
public interface FlurryAgentListener
{
}
