/*
 * Writes the PEQ subset list from the shared PEQ data to the audio path key, making sure the
 * coefficient target key appears in that list. If the key already fills an entry's key field, the
 * content is written unchanged. Otherwise the leading two-byte entry count is incremented and a
 * new entry is appended. In both cases the content being written is stored back in the shared data
 * before the packet is returned.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class PeqStageUpdatePeqSubset extends PeqStage {
    public PeqStageUpdatePeqSubset(LorvevelPeqMgr audioMgr) {
        super(audioMgr);
        mRaceId = 0x0A01;
        mRaceRespType = 0x5B;
    }

    @Override
    protected RacePacket genCmd() {
        byte[] readNvPayloadValue = gMgrPeqData.getWriteBackPeqSubsetContent(); //current subset content
        String contentHexWithoutSeperator = Converter.bytes2HexStrWithoutSeparator(readNvPayloadValue);  //convert to hex string
        String targetPeqSubset = Converter.bytes2HexStrWithoutSeparator(gMgrPeqData.getPeqCoefTargetNvKey());//convert target pattern to hex string
        byte[] payload;

        // The key counts as present only when it fills the key field of a listed entry.
        if (containsTargetKey(readNvPayloadValue, gMgrPeqData.getPeqCoefTargetNvKey())) {
            gLogger.d(TAG, "target subset existing: " + targetPeqSubset);
            gMgrPeqData.setWriteBackPeqSubsetContent(readNvPayloadValue);
            payload = readNvPayloadValue;
        } else {
            gLogger.d(TAG, "append target subset to write back");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The count comes from the first two bytes. For example, a count of 2 becomes 3 and is
            // written back over those two bytes of the array the getter returned. The new entry is
            // a fixed four-byte prefix followed by the key bytes.
            int numberOfSets = Converter.bytesToU16(readNvPayloadValue[1], readNvPayloadValue[0]);
            numberOfSets = numberOfSets + 0x01;
            gLogger.d(TAG, "number of sets: " + numberOfSets);
            byte[] bytesNumOfSets = Converter.shortToBytes((short) numberOfSets);
            //update number of sets content in old msg
            readNvPayloadValue[0] = bytesNumOfSets[0];
            readNvPayloadValue[1] = bytesNumOfSets[1];
            try {
                bos.write(readNvPayloadValue);
                bos.write(new byte[]{0x01, 0x00, 0x00, 0x00});
                bos.write(gMgrPeqData.getPeqCoefTargetNvKey());
            } catch (Exception e) {
                gLogger.e(e);
            }

            payload = bos.toByteArray();
            gMgrPeqData.setWriteBackPeqSubsetContent(bos.toByteArray());
        }
        return genWriteNvKeyPacket(gMgrPeqData.getAudioPathTargetNvKey(), payload);
    }

    /**
     * Each entry is a four-byte header plus the key bytes, and only the key field is compared. For
     * a 2-byte key, the checks start at offset 6 (after the count and the first header) and step
     * by 6 to offsets 12, 18 and so on, stopping once the key would run past the end.
     */
    private static boolean containsTargetKey(byte[] content, byte[] key) {
        int entryLen = 4 + key.length;
        for (int pos = 2 + 4; pos + key.length <= content.length; pos += entryLen) {
            boolean match = true;
            for (int i = 0; i < key.length; i++) {
                if (content[pos + i] != key[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }
}
