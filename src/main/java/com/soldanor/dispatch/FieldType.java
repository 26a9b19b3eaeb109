package com.soldanor.dispatch;

import com.soldanor.platform.data.FieldValue;

/** Something whose fields can be read by name. */
public interface FieldType {

    /** The value of the field; a field that is not there reads as an empty value. */
    FieldValue getField(String name);
}
