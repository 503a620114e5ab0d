/*
 * Plain JUnit checks, without Robolectric, of the byte rules under the module jobs: the PPP frame
 * check sequence and its rejection of a changed bit, EMP block parsing and size checks, FP data
 * cut by its declared length, and the EO36 text CRC. Each test builds bytes, parses them back with
 * the protocol classes and compares the result; corrupted inputs must throw the matching format
 * exception.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.access.protocoles.exception.EMPFormatException;
import fr.zenbefen.blueeo.access.protocoles.exception.FPFormatException;
import fr.zenbefen.blueeo.access.protocoles.exception.WrongFCSException;
import fr.zenbefen.blueeo.services.utils.StringUtils;

/** The wire rules the module jobs rest on: PPP FCS, EMP blocks, FP data, the EO36 CRC. */
public class ProtocolRulesTest {

    /**
     * The usual CRC check input, nine ASCII digits.
     */
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void pppFcsIsX25AndACorruptFrameIsRefused() throws Exception {
        // The sum is complemented and masked to 16 bits before the comparison; 0x906E is the
        // well-known X.25 check value for this input.
        assertEquals(0x906E, (PPP.pppfcs16(PPP.INIT_FCS, CHECK, CHECK.length) ^ 0xFFFF) & 0xFFFF);
        byte[] frame = new byte[64];
        new PPP((byte) -1, "14921492", new EMP(EMP.Type.Version, EMP.Code.REQ, (byte) 5)).getBytes(frame);
        assertEquals("14921492", PPP.parse(frame).getSecurite());
        // Flipping one bit inside the frame must make parse throw WrongFCSException; fail() is
        // reached only if the frame still parses.
        frame[20] ^= 1;
        try {
            PPP.parse(frame);
            fail();
        } catch (WrongFCSException expected) {
        }
    }

    @Test
    public void empBlocksShareCodeAndIdAndMustFitTheirSize() throws Exception {
        // REQ id 9, size 12: DeleteFile [00 00 00 0C], SessionEnd []
        byte[] twoBlocks = {3, 9, 0, 12, 8, 6, 0, 0, 0, 12, (byte) 0xFF, 2, 0x55, 0x55};
        List<EMP> blocks = EMP.parse(twoBlocks);
        // The blocks take 4 + 6 + 2 = 12 bytes, the declared size, so the two 0x55 bytes after
        // them are not read as a third block.
        assertEquals(2, blocks.size());
        assertEquals(EMP.Type.DeleteFile, blocks.get(0).getEmpType());
        assertArrayEquals(new byte[]{0, 0, 0, 12}, blocks.get(0).getEmpData());
        assertEquals(EMP.Type.SessionEnd, blocks.get(1).getEmpType());
        assertEquals(EMP.Code.REQ, blocks.get(1).getEmpCode());
        assertEquals(9, blocks.get(1).getEmpIdentifier());
        // One input declares a size of 40 over six bytes; the other holds a block that does not
        // fit within its declared size.
        for (byte[] bad : new byte[][]{{3, 9, 0, 40, 2, 2}, {3, 9, 0, 6, 2, 1}}) {
            try {
                EMP.parse(bad);
                fail(Arrays.toString(bad));
            } catch (EMPFormatException expected) {
            }
        }
    }

    @Test
    public void fpDataIsCutByItsLength() throws Exception {
        FP data = new FP(FP.Code.DATA, (byte) 7, new byte[16], (short) 3, (byte) 1, (byte) 0);
        data.setData(new byte[]{1, 2, 3});
        // Padding the frame to 60 bytes means the data can only be cut correctly by the length
        // field, not by where the array ends.
        byte[] padded = Arrays.copyOf(FP.get(data), 60);
        FP parsed = FP.parse(padded);
        assertArrayEquals(new byte[]{1, 2, 3}, parsed.getData());
        assertEquals(3, parsed.getOffset());
        assertEquals(1, parsed.getLast());
        padded[24] = 20; // declared length below the 26-byte header
        try {
            FP.parse(padded);
            fail();
        } catch (FPFormatException expected) {
        }
    }

    @Test
    public void eo36CrcIsCcittFalse() throws Exception {
        // The result is compared as a lowercase hex string, the form StringUtils.crc returns;
        // 0x29B1 is the well-known CCITT-FALSE check value.
        assertEquals("29b1", StringUtils.crc("123456789"));
    }
}
