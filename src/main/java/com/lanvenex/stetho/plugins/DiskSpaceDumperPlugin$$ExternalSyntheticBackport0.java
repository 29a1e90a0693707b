/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.lanvenex.stetho.plugins;

public final class DiskSpaceDumperPlugin$$ExternalSyntheticBackport0 {
}
