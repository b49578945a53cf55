package jp.brabemex.android.estarap1.osamagame_comic1;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
