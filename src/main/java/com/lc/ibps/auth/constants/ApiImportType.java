package com.lc.ibps.auth.constants;

public enum ApiImportType {
    /**
     * Adds the operations not stored yet and updates the stored ones.
     */
    NORMAL("normal");

    private final String value;

    ApiImportType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
