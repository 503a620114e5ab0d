/*
 * Holds the request code used when asking to enable Bluetooth.
 */
package fr.zenbefen.blueeo.fragments;

public abstract interface Intents
{
  public static final int REQUEST_CODE_ENABLE_BLUETOOTH = 99;
}
