/*
 * Encodes Grid Matrix symbols for ZintEncoder by handing the segments to Okapi Barcode's
 * GridMatrix, with the symbol's option1 as the error-correction level and option2 as the version,
 * and copying the resulting matrix into the symbol's rows, width and modules.
 */
package com.cyririx.symbology.gridmatrix;

import com.cyririx.enums.ErrorCode;
import com.cyririx.models.ZintSegment;
import com.cyririx.models.ZintSymbol;

import java.nio.charset.StandardCharsets;

import uk.org.okapibarcode.backend.GridMatrix;
import uk.org.okapibarcode.backend.OkapiException;
import uk.org.okapibarcode.graphics.Rectangle;

public final class GridMatrixEncoder {

    private GridMatrixEncoder() {
    }

    /**
     * Encodes the first segCount segments into symbol. Returns 0, or an ErrorCode value with the
     * symbol's errtxt set.
     */
    public static int encode(ZintSymbol symbol, ZintSegment[] segments, int segCount) {
        StringBuilder content = new StringBuilder();
        int eci = 0;
        for (int i = 0; i < segCount; i++) {
            // Unicode and data input both arrive as UTF-8 from ZintEncoder's String overload.
            content.append(new String(segments[i].getSource(), 0, segments[i].getLength(), StandardCharsets.UTF_8));
            if (eci == 0) {
                eci = segments[i].getEci();
            }
        }
        GridMatrix gm = new GridMatrix();
        gm.setModuleWidth(1);
        gm.setQuietZoneHorizontal(0);
        gm.setQuietZoneVertical(0);
        if (symbol.getOption1() >= 1 && symbol.getOption1() <= 5) {
            gm.setPreferredEccLevel(symbol.getOption1());
        }
        if (symbol.getOption2() >= 1 && symbol.getOption2() <= 13) {
            gm.setPreferredVersion(symbol.getOption2());
        }
        try {
            if (eci != 0) {
                gm.setEciMode(eci);
            }
            gm.setContent(content.toString());
        } catch (OkapiException | IllegalArgumentException e) {
            symbol.setErrtxt(e.getMessage());
            return e.getMessage() != null && e.getMessage().contains("too long")
                    ? ErrorCode.ERROR_TOO_LONG : ErrorCode.ERROR_INVALID_DATA;
        }
        int size = gm.getWidth();
        symbol.setRows(size);
        symbol.setWidth(size);
        for (Rectangle r : gm.getRectangles()) {
            for (int row = (int) r.y; row < (int) (r.y + r.height); row++) {
                for (int col = (int) r.x; col < (int) (r.x + r.width); col++) {
                    symbol.setModule(row, col);
                }
            }
        }
        return ErrorCode.SUCCESS;
    }
}
