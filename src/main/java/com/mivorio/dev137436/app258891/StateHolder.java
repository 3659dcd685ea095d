package com.mivorio.dev137436.app258891;

/**
 * The application's state singleton, created when the application starts.
 */
final class StateHolder {
    static final class SingletonHolder {
        static final StateHolder INSTANCE = new StateHolder();
    }
}
