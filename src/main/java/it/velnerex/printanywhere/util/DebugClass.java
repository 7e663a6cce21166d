package it.velnerex.printanywhere.util;

/** Turns the app's debug logging on. */
public class DebugClass {
    public static boolean Debug = false;
}
