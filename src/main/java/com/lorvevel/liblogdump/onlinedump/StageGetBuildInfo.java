/*
 * Asks the device for its build details with command 7688, reads fixed-width fields from the
 * reply, and writes them as text lines to version.txt under Documents/Lorvevel/Dump/<folder>. The
 * reply handler looks up the command that genRacePackets stored under TAG, so that method must run
 * first. Status Success is set whenever the reply reports success, even if writing the file fails.
 */
package com.lorvevel.liblogdump.onlinedump;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class StageGetBuildInfo extends DumpStage {

    /**
     * Subfolder under Documents/Lorvevel/Dump where version.txt is written.
     */
    private String mFolder;
    /**
     * Writes the device build details to version.txt in Documents/Lorvevel/Dump/<folder>.
     */
    public StageGetBuildInfo(LorvevelDumpMgr dumpMgr, String folder) {
        super(dumpMgr);
        this.mRaceId = 7688;
        this.mRaceRespType = 91;
        mFolder = folder;
    }

    @Override
    public void genRacePackets() {
        // The request has no payload.
        RacePacket cmd = new RacePacket((byte) 90, this.mRaceId);
        this.mCmdPacketQueue.offer(cmd);
        this.mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int racdId, byte[] packet, byte isSuccess, int inType) {
        gLogger.d(TAG, "RACE_GET_BUILD_VERSION_INFO resp status: " + isSuccess);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if (isSuccess == 0) {
            // Reply layout: CPU id at offset 6, a 16-byte CPU name at 7, a 48-byte SDK version at
            // 23, and a 48-byte build time at 71. The packet therefore needs at least 119 bytes; a
            // shorter one makes arraycopy throw, which the IOException handler does not catch.
            byte cpu_id= packet[6];

            byte[] tmp = new byte[16];
            System.arraycopy(packet, 7, tmp, 0, 16);
            // Decoded with the platform default charset. The trim calls below remove trailing NUL
            // padding, because trim drops every character at or below a space.
            String CPU_name = new String(tmp); // CPU name

            tmp = new byte[48];
            System.arraycopy(packet, 23, tmp, 0, 48);
            String SDK_version = new String(tmp); // SDK version

            Arrays.fill(tmp, (byte) 0x00);
            System.arraycopy(packet, 71, tmp, 0, 48);
            String Build_time = new String(tmp); // Build time

            try {
                OutputStream outputStream = null;
                // Uses a strict greater-than test, so Android Q itself takes the direct-file
                // branch below.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    String path = Environment.DIRECTORY_DOCUMENTS + File.separator+ "Lorvevel" + File.separator + "Dump" + File.separator + mFolder;

                    ContentResolver resolver = mDumpMgr.mCtx.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "version.txt");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);

                    // Each successful reply inserts a new MediaStore entry instead of adding to an
                    // existing one.
                    Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
                    outputStream = resolver.openOutputStream(uri);
                    try {

                    String log = "CPU ID: " + cpu_id + "\n";
                    outputStream.write(log.getBytes());

                    log = "CPU name: " + CPU_name.trim() + "\n";
                    outputStream.write(log.getBytes());

                    log = "SDK version: " + SDK_version.trim() + "\n";
                    outputStream.write(log.getBytes());

                    log = "Build time: " + Build_time.trim() + "\n";
                    outputStream.write(log.getBytes());

                    if (outputStream != null) {
                        outputStream.flush();
                    }
                    } finally {
                        // The finally block closes the stream even if a write fails.
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                } else {
                    String path = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOCUMENTS) + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + mFolder + File.separator;

                    File folderPathDir = new File(path);
                    if (!folderPathDir.exists()) {
                        folderPathDir.mkdirs();
                    }

                    File versionFile = new File(path, "version.txt");
                    if (!versionFile.exists()) {
                        versionFile.createNewFile();
                    }

                    // Append mode: repeated replies add more sets of lines to the same
                    // version.txt.
                    FileOutputStream fos = new FileOutputStream(versionFile, true);
                    try {

                    String log = "CPU ID: " + cpu_id + "\n";
                    fos.write(log.getBytes());

                    log = "CPU name: " + CPU_name.trim() + "\n";
                    fos.write(log.getBytes());

                    log = "SDK version: " + SDK_version.trim() + "\n";
                    fos.write(log.getBytes());

                    log = "Build time: " + Build_time.trim() + "\n";
                    fos.write(log.getBytes());

                    fos.flush();
                    } finally {
                        fos.close();
                    }
                }

            } catch (IOException e) {
                gLogger.d("StageGetBuildInfo", "create FileOutputStream fail");
                e.printStackTrace();
            }

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
