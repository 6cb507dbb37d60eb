package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREExtension (the host program; see README): the class that the
 * runtime loads, initialises, asks for a context and finally disposes.
 */
public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
