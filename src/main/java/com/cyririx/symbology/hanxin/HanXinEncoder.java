/*
 * Encodes Han Xin symbols for ZintEncoder. Until the encoder is written, it reports that it
 * cannot encode.
 */
package com.cyririx.symbology.hanxin;

import com.cyririx.enums.ErrorCode;
import com.cyririx.models.ZintSegment;
import com.cyririx.models.ZintSymbol;

public final class HanXinEncoder {

    private HanXinEncoder() {
    }

    public static int encode(ZintSymbol symbol, ZintSegment[] segments, int segCount) {
        symbol.setErrtxt("Han Xin encoding is not available");
        return ErrorCode.ERROR_ENCODING_PROBLEM;
    }
}
