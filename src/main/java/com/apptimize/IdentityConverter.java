/*
 * Plugs a no-op step into TypeConverter for ConvertedValue: convert hands back the very object it
 * received.
 */
package com.apptimize;

//
// Converter that returns its input unchanged
//
class IdentityConverter extends TypeConverter<ConvertedValue, ConvertedValue> {
    public IdentityConverter() {
        super(ConvertedValue.class, null);
    }

    @Override
    protected ConvertedValue convert(ConvertedValue value) {
        return value;
    }
}
