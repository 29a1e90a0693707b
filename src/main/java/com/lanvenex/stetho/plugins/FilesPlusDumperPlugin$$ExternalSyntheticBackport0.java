/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.lanvenex.stetho.plugins;

public final class FilesPlusDumperPlugin$$ExternalSyntheticBackport0 {
}
