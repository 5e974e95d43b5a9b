/*
 * Converts between String and CharSequence: toTarget passes the string through unchanged, and
 * fromTarget calls toString() and keeps null as null, so styled text comes back as plain
 * characters.
 */
package com.apptimize;

/** Text properties: a view's CharSequence as the plain string that changes carry. */
class CharSequenceParser implements Converter<String, CharSequence> {
    @Override
    public CharSequence toTarget(String source) {
        return source;
    }

    @Override
    public String fromTarget(CharSequence target) {
        return target == null ? null : target.toString();
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }
}
