package com.lanvenex.stetho.plugins;

public final class DatabaseDumperPlugin$$ExternalSyntheticBackport0 {
}
