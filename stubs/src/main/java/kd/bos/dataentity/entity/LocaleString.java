// Stand-in for the platform's multi-language text: one text for the current language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
