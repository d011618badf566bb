/*
 * A stand-in for AdMob's Ad: the type the ad listener callbacks name.
 */
package com.google.ads;

public interface Ad {
}
