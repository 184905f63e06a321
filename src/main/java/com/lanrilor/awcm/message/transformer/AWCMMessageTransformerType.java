/*
 * Enumerates the two message transformer formats, each carrying a fixed integer code.
 */
package com.lanrilor.awcm.message.transformer;

public enum AWCMMessageTransformerType {
    JSON(1),
    PROTOBUF(2);

    public final int code;

    private AWCMMessageTransformerType(int code) {
        this.code = code;
    }
}
