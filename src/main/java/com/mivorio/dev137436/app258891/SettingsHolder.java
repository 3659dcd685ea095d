package com.mivorio.dev137436.app258891;

/**
 * The application's settings singleton, created when the application starts.
 */
final class SettingsHolder {
    static final class SingletonHolder {
        static final SettingsHolder INSTANCE = new SettingsHolder();
    }
}
