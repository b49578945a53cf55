package jp.brabemex.android.estarap1.base.paid.util;

import java.util.LinkedHashMap;

/**
 * 文字列をキーと値に持つMap.
 */
public class StringMap extends LinkedHashMap<String, String>
{
}
