package com.miritix.backstreetboys;

/**
 * A dialog that a screen keeps while its cache service is bound; the screens drop it when the
 * service goes.
 */
public class AudioDialog {
}
