package com.galviza.location;

/**
 * Declares no members, so it holds no state or behavior.
 */
public final class GalviZaLocationPlugin$$ExternalSyntheticBackport1 {}
