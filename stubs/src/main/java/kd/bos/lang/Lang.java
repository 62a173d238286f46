package kd.bos.lang;

import java.util.Locale;

/** Stand-in for the host platform's languages: the one the stand-in speaks. */
public enum Lang {

    zh_CN(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
