package com.IxmeRex.sdk_android.models.enums;

/**
 * The languages the SDK screens offer; toString is the language tag.
 */
public enum Language {
    ENGLISH("en"), VIETNAMESE("vi"), THAI("th"), INDONESIAN("id"), PORTUGUESE_BR("pt-BR"),
    CHINESE("zh"), SPANISH("es"), KOREAN("ko");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    /**
     * Matches a tag such as "vi" or "pt-BR" on its language part; anything else is ENGLISH.
     */
    public static Language fromCode(String code) {
        for (Language language : values()) {
            if (code != null && code.split("[-_]")[0].equalsIgnoreCase(language.code.split("-")[0])) {
                return language;
            }
        }
        return ENGLISH;
    }

    @Override
    public String toString() {
        return code;
    }
}
