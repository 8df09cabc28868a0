/*
 * The single way the player handles a remote track: streaming.
 */
package com.miritix.backstreetboys;

/**
 * How the player takes a remote track; the app streams it.
 */
public enum PlayerType {
  STREAM
}
