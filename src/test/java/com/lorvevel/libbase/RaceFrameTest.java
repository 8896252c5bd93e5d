/*
 * Checks RACE frames byte by byte, as the SDK builds, wraps and reads them. Per the asserted
 * bytes, a frame is a channel byte, a type byte, a little-endian 16-bit length, a little-endian
 * 16-bit id and a payload. The tests build command and relay frames, unwrap a relayed answer and
 * feed NV-read answers to the chip-name stage. They also split one frame across two reads of the
 * H4 transport. tearDown resets the static FOTA flag and the shared listener manager, because both
 * outlive a single test.
 */
package com.lorvevel.libbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdWriteNv;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.libcommon.LorvevelCommonListener;
import com.lorvevel.libcommon.LorvevelCommonListenerMgr;
import com.lorvevel.libcommon.stage.CommonStageReadChipName;
import com.lorvevel.liblinker.transport.H4Transport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** RACE frames as the SDK builds, wraps and reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RaceFrameTest {

    /**
     * Narrows ints to bytes so frames can be written with values above 0x7F without a cast on each
     * one.
     */
    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @After
    public void tearDown() {
        RacePacket.setIsFotaStarted(false);
        LorvevelCommonListenerMgr.getInstance().clearListener();
    }

    @Test
    public void commandFrameIsLittleEndianWithLengthCountingTheId() {
        RacePacket write = new RaceCmdWriteNv(0x1234, b(0xAA));
        // The length 0x0005 counts the id bytes 01 0A (id 0x0A01), the NV key 0x1234 as 34 12, and
        // the one data byte.
        assertArrayEquals(b(0x05, 0x5A, 0x05, 0x00, 0x01, 0x0A, 0x34, 0x12, 0xAA), write.getRaw());
        assertTrue(write.isNeedResp());
        // A 0x5C frame expects no answer; with no payload its length is 2, the id alone.
        assertFalse(new RacePacket((byte) 0x5C, 0x1C07, null).isNeedResp());
        assertArrayEquals(b(0x05, 0x5C, 0x02, 0x00, 0x07, 0x1C), new RacePacket((byte) 0x5C, 0x1C07, null).getRaw());

        // while a firmware update runs, frames go out on the FOTA channel 0x15
        RacePacket.setIsFotaStarted(true);
        // getRaw on the frame built earlier follows the flag as it is now, so its channel byte
        // changes.
        assertEquals(0x15, write.getRaw()[0]);
        RacePacket.setIsFotaStarted(false);
        // getRawFotaMode uses the FOTA channel whatever the flag is.
        assertEquals(0x15, write.getRawFotaMode()[0]);
    }

    @Test
    public void relayWrapsTheWholeFrameAndTheAnswerIsExtracted() {
        Dst partner = new Dst();
        partner.Type = 0x05;
        partner.Id = 0x00;
        RacePacket inner = new RacePacket((byte) 0x5A, 0x0CD4);
        // The outer frame has id 0x0D01 and length 10: its id, the destination bytes 05 00 and the
        // six bytes of the inner frame, kept whole.
        assertArrayEquals(b(0x05, 0x5A, 0x0A, 0x00, 0x01, 0x0D, 0x05, 0x00, 0x05, 0x5A, 0x02, 0x00, 0xD4, 0x0C),
                new RaceCmdRelayPass(partner, inner).getRaw());

        byte[] answer = b(0x05, 0x5D, 0x0B, 0x00, 0x01, 0x0D, 0x05, 0x00, 0x05, 0x5B, 0x04, 0x00, 0xD4, 0x0C, 0x03, 0x01);
        // The inner frame is taken from after the destination bytes; its type 0x5B, its id 0x0CD4
        // and the status byte 03 right after the id are read from it.
        byte[] in = RelayRespExtracter.extractRelayRespPacket(answer);
        assertEquals(0x5B, RelayRespExtracter.extractRaceType(in));
        assertEquals(0x0CD4, RelayRespExtracter.extractRaceId(in));
        assertEquals(3, RelayRespExtracter.extractStatus(0x0CD4, in));
        // module status answers carry the module id first, the status after it
        byte[] module = b(0x05, 0x5B, 0x05, 0x00, 0x01, 0x09, 0x05, 0x00, 0x02);
        // For id 0x0901 the bytes 05 00 after the id are passed over, and status 2 is read from
        // the byte after them.
        assertEquals(2, RelayRespExtracter.extractStatus(0x0901, module));
    }

    @Test
    public void nvReadAnswerGivesTheChipNameAndAnEmptyNameIsReadAgain() {
        List<String> names = new ArrayList<>();
        LorvevelCommonListenerMgr.getInstance().addListener("test", new LorvevelCommonListener() {
            public void OnRespSuccess(String stageName) { }
            public void onStopped(String stageName) { }
            public void onResponseTimeout() { }
            public void onNotifyReadChipName(boolean isOk, String chipName) { names.add(chipName); }
            public void onNotifyReadDeviceType(byte deviceType) { }
            public void onNotifyAvailableDstId(byte status, byte dstId) { }
        });
        CommonStageReadChipName stage = new CommonStageReadChipName(null);
        stage.genRacePackets();

        // Length 4 holds the id plus 00 00, a name length of zero, so the stage marks the answer
        // as failed and reports no name.
        stage.handleResp(0x0A00, b(0x05, 0x5B, 0x04, 0x00, 0x00, 0x0A, 0x00, 0x00), 0x5B);
        assertFalse(stage.isRespStatusSuccess());
        assertTrue(names.isEmpty());

        // Length 0x0A holds the id, the name length 06 00, then the six ASCII bytes of the name.
        stage.handleResp(0x0A00, b(0x05, 0x5B, 0x0A, 0x00, 0x00, 0x0A, 0x06, 0x00, 'A', 'B', '1', '5', '6', '8'), 0x5B);
        assertTrue(stage.isRespStatusSuccess());
        assertTrue(stage.isCompleted());
        // Exactly one callback: the empty answer reported nothing.
        assertEquals(List.of("AB1568"), names);
    }

    @Test
    public void transportReassemblesFramesSplitAcrossReads() {
        H4Transport t = new H4Transport();
        byte[] frame = b(0x05, 0x5B, 0x05, 0x00, 0x00, 0x0A, 0x01, 0x00, 0x01);
        // Three bytes do not yet hold the whole length field, so no packet is queued.
        t.parseRxDataToPacket(new byte[]{frame[0], frame[1], frame[2]});
        assertEquals(0, t.getRxPacketQueueSize());
        byte[] rest = new byte[frame.length - 3 + 2];
        System.arraycopy(frame, 3, rest, 0, frame.length - 3);
        rest[rest.length - 2] = 0x05; // start of the next frame
        rest[rest.length - 1] = 0x5D;
        // A length of 5 makes the frame 4 header bytes + 5 = 9 bytes long; the two trailing bytes
        // begin another frame and give no second packet.
        t.parseRxDataToPacket(rest);
        assertEquals(1, t.getRxPacketQueueSize());
        assertArrayEquals(frame, t.getRxPacketFront());
    }
}
