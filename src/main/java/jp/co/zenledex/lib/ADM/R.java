package jp.co.zenledex.lib.ADM;

public final class R {
}
