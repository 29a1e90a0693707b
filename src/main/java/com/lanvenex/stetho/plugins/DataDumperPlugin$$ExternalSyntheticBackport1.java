/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.lanvenex.stetho.plugins;

public final class DataDumperPlugin$$ExternalSyntheticBackport1 {
}
