// Stand-in for the host agent API: the language codes a profile can select.
package com.ibm.cic.common.core.definitions;

public enum LanguageCode {
    ENGLISH("en");

    private final String id;

    LanguageCode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
