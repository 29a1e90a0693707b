/*
 * Empty final class with no fields or methods, so it carries no behavior.
 */
package com.lanvenex.stetho.plugins;

public final class MmkvDumperPlugin$$ExternalSyntheticBackport2 {}
