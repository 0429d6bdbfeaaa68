package com.google.ads;

/**
 * Stand-in for the AdMob ad request: the AdView stand-in needs nothing from it.
 */
public class AdRequest {
}
