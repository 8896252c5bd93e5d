/*
 * Prepares text input files for a native ANC library and turns its coefficient output into a
 * fixed-size command buffer. init points every path field at the given folders, recreates six
 * empty per-role data files and copies nine parameter files into the output folder. genSzInputFile
 * and genPzFirInputFile then append device samples to those data files, and getPzStatus,
 * getWearingStatus and getAncFFCoef pass the paths to native calls that read them. All state is
 * static and shared: the path fields and gAncUserTriggerErrorMsg. Call init first, then the gen
 * methods, then the native-backed queries, because the native calls expect the files already
 * written.
 */
package com.lorvevel.libanc.model;

import android.util.Log;

import com.lorvevel.libNativeAnc1568.NativeAnc1568;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Holds only static members, so every caller shares one set of folders and file paths, and one
 * error message.
 */
public class AncUserTriggerUtils {
    private static final String TAG = AncUserTriggerUtils.class.getSimpleName();


    // default file name
    public static String INPUT_FOLDER = "/sdcard/Documents/Airoha/Log/AB1568/AncUserTrigger/";
    public static String OUTPUT_FOLDER = "/sdcard/Documents/Airoha/Log/AB1568/AncUserTrigger/";
    public static String AGENT_TAG = "agent_";
    public static String PARTNER_TAG = "partner_";

    /**
     * These output names are shared by both roles; AGENT_TAG or PARTNER_TAG is prefixed to build
     * the per-role paths below.
     */
    public static String SZ_FILENAME = "sz_fir_new.txt";
    public static String PZ_FILENAME = "pz_cmplx.txt";
    public static String PZ_FIR_FILENAME = "pz_fir.txt";
    public static String PERFORMANCE_NEW_FILENAME = "performance_new.csv";
    public static String PERFORMANCE_OLD_FILENAME = "performance_old.csv";
    public static String BQ_COEF_FILENAME = "bq_coef.txt";
    public static String OUTPUT_24K_FREQ_RESP_FILENAME = "output_24k_freq_resp.txt";

    public static String P_PARA_FILENAME = "ut_para.txt";
    public static String LOSS_WEIGHT_FILENAME = "loss_weight.txt";
    public static String LOSS_PENALTY_FILENAME = "loss_penalty.txt";
    public static String LOSS_LIMIT_FILENAME = "loss_limit.txt";
    public static String LOSS_FILTERGAINLIMIT_FILENAME = "loss_filtergainlimit.txt";
    public static String SZ_OLD_FILTER_FILENAME = "sz_fb.txt";
    public static String SET_BQRANGE_FILENAME = "wz_best_filter.txt";
    public static String SZ_DELTA_FILENAME = "Pzp2.txt";
    public static String PZ_DELTA_FILENAME = "Pzp.txt";



    /**
     * These first values are built from the default input folder. updateFilePath rebinds them to
     * the output folder, where init places copies of these files, so after init the native calls
     * read the copies.
     */
    public static String P_PARA_FILE = (INPUT_FOLDER + P_PARA_FILENAME);
    public static String LOSS_WEIGHT_FILE = (INPUT_FOLDER + LOSS_WEIGHT_FILENAME);
    public static String LOSS_PENALTY_FILE = (INPUT_FOLDER + LOSS_PENALTY_FILENAME);
    public static String LOSS_LIMIT_FILE = (INPUT_FOLDER + LOSS_LIMIT_FILENAME);
    public static String LOSS_FILTERGAINLIMIT_FILE = (INPUT_FOLDER + LOSS_FILTERGAINLIMIT_FILENAME);
    public static String SZ_OLD_FILTER_FILE = (INPUT_FOLDER + SZ_OLD_FILTER_FILENAME);
    public static String SET_BQRANGE_FILE = (INPUT_FOLDER + SET_BQRANGE_FILENAME);
    public static String SZ_DELTA_FILE = (INPUT_FOLDER + SZ_DELTA_FILENAME);
    public static String PZ_DELTA_FILE = (INPUT_FOLDER + PZ_DELTA_FILENAME);


    /**
     * One set of files per role. genSzInputFile and genPzFirInputFile write the first and third.
     * The native calls write or read the rest.
     */
    public static String AGENT_SZ_NEW_FILTER_FILE = (OUTPUT_FOLDER + AGENT_TAG + SZ_FILENAME);
    public static String AGENT_PZ_WAV_FILE = (OUTPUT_FOLDER + AGENT_TAG + PZ_FILENAME);
    public static String AGENT_PZ_FIR_FILE = (OUTPUT_FOLDER + AGENT_TAG + PZ_FIR_FILENAME);
    public static String AGENT_BQ_COEF_FILE = (OUTPUT_FOLDER + AGENT_TAG + BQ_COEF_FILENAME);
    public static String AGENT_OUTPUT_24K_FREQ_RESP_FILE = (OUTPUT_FOLDER + AGENT_TAG + OUTPUT_24K_FREQ_RESP_FILENAME);
    public static String AGENT_PERFORMANCE_NEW_FILE = (OUTPUT_FOLDER + AGENT_TAG + PERFORMANCE_NEW_FILENAME);
    public static String AGENT_PERFORMANCE_OLD_FILE = (OUTPUT_FOLDER + AGENT_TAG + PERFORMANCE_OLD_FILENAME);

    public static String PARTNER_SZ_NEW_FILTER_FILE = (OUTPUT_FOLDER + PARTNER_TAG + SZ_FILENAME);
    public static String PARTNER_PZ_WAV_FILE = (OUTPUT_FOLDER + PARTNER_TAG + PZ_FILENAME);
    public static String PARTNER_PZ_FIR_FILE = (OUTPUT_FOLDER + PARTNER_TAG + PZ_FIR_FILENAME);
    public static String PARTNER_BQ_COEF_FILE = (OUTPUT_FOLDER + PARTNER_TAG + BQ_COEF_FILENAME);
    public static String PARTNER_OUTPUT_24K_FREQ_RESP_FILE = (OUTPUT_FOLDER + PARTNER_TAG + OUTPUT_24K_FREQ_RESP_FILENAME);
    public static String PARTNER_PERFORMANCE_NEW_FILE = (OUTPUT_FOLDER + PARTNER_TAG + PERFORMANCE_NEW_FILENAME);
    public static String PARTNER_PERFORMANCE_OLD_FILE = (OUTPUT_FOLDER + PARTNER_TAG + PERFORMANCE_OLD_FILENAME);


    /**
     * These codes are passed straight to the native calls. This class sends IC_TYPE_156x in every
     * native call it makes, and uses ANC_TYPE_UT with WAV_MODE in getAncFFCoef.
     */
    public static int IC_TYPE_155x = 0;
    public static int IC_TYPE_156x = 1;

    public static int ANC_TYPE_FF = 0;
    public static int ANC_TYPE_FB = 1;
    public static int ANC_TYPE_FBC = 2;
    public static int ANC_TYPE_UT = 3;

    public static int AP_NODE = 0;
    public static int WAV_MODE = 1;
    public static int FILTER_MODE = 2;


    public static LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Failure text meant for the user. Only init clears it. init and checkFileFolder set it, and
     * the other methods return their failure values without touching it.
     */
    public static String gAncUserTriggerErrorMsg = "";

    public static int gAncUserTriggerFilterIndex = 3;

    /**
     * Returns true only when the folders are usable, the six data files have been recreated empty
     * and every parameter file has been copied. Any failure sets gAncUserTriggerErrorMsg and
     * returns false.
     */
    public static boolean init(String input_path, String output_path) {
        try {
            gLogger.d(TAG, "info init()");
            gAncUserTriggerErrorMsg = "";
            // This must run first, because checkFileFolder and every path used below read the
            // fields it sets.
            updateFilePath(input_path, output_path);

            if (!checkFileFolder()) {
                return false;
            }

            // These files are emptied because the gen methods open them in append mode. Without
            // this step, a second run would add a second header and sample block after the first.
            String[] fileList = new String[]{AGENT_SZ_NEW_FILTER_FILE, AGENT_PZ_WAV_FILE, AGENT_PZ_FIR_FILE,
                    PARTNER_SZ_NEW_FILTER_FILE, PARTNER_PZ_WAV_FILE, PARTNER_PZ_FIR_FILE};

            for (int i = 0; i < fileList.length; i++) {
                gLogger.d(TAG, "info delete and create new file: " + fileList[i]);
                File mFile = new File(fileList[i]);
                if(mFile.exists())
                    mFile.delete();
                mFile.createNewFile();
            }

            // Stops at the first missing parameter file and names it in the message. Files earlier
            // in the list stay copied, and the output folder is left partly filled.
            String[] paraFilenameList = {P_PARA_FILENAME, LOSS_WEIGHT_FILENAME, LOSS_PENALTY_FILENAME,
                    LOSS_LIMIT_FILENAME, LOSS_FILTERGAINLIMIT_FILENAME, SZ_OLD_FILTER_FILENAME, SET_BQRANGE_FILENAME,
                    SZ_DELTA_FILENAME, PZ_DELTA_FILENAME};
            for (int i = 0; i < paraFilenameList.length; i++) {
                if (!checkFileExist(INPUT_FOLDER + paraFilenameList[i])) {
                    gAncUserTriggerErrorMsg = String.format("please check input file (%s).", paraFilenameList[i]);
                    return false;
                }
                gLogger.d(TAG, "copy file: " + paraFilenameList[i]);
                copyFileImproved(INPUT_FOLDER + paraFilenameList[i], OUTPUT_FOLDER + paraFilenameList[i]);
            }

            gLogger.d(TAG, "init done");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            gAncUserTriggerErrorMsg = String.format("exception happened.");
            return false;

        }

        return true;
    }

    /**
     * Reports true for a directory as well as a regular file, because File.exists does not check
     * the kind of entry.
     */
    public static boolean checkFileExist( String path ) {
        File file = new File( path );
        return file.exists();
    }

    /**
     * Asks the native library to check the parameter file at P_PARA_FILE. After init this is the
     * copy in the output folder. Any exception is mapped to -1.
     */
    public static int checkInputParaFile() {
        try{
            return NativeAnc1568.checkInputFile( P_PARA_FILE );

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return -1;
        }
    }

    /**
     * The value is used by genPzFirInputFile as the power-of-two divisor exponent, and that method
     * treats -1 as failure.
     */
    public static int getPzHeadbit() {
        try{
            return NativeAnc1568.getPzHeadbit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return -1;
        }
    }

    /**
     * Same wrapper pattern: the native value is passed through, and an exception becomes -1.
     */
    public static int getMobileStereoRestoreOn() {
        try{
            return NativeAnc1568.getMobileStereoRestoreOn();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return -1;
        }
    }

    /**
     * Copies the file through NIO channels in one transferFrom call from position 0. Opening the
     * stream without append truncates any existing destination first. The parent folders of the
     * destination are created when they are absent.
     */
    public static void copyFile(String sourcePath, String destPath) throws IOException {
        File src = new File(sourcePath);
        File dst = new File(destPath);

        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();
        if (!dst.exists())
            dst.createNewFile();

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(src).getChannel();
            destination = new FileOutputStream(dst).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Used by init. Streams the file in 1024-byte chunks and flushes after each write. The
     * destination is truncated on open, and its parent folders are created when needed.
     */
    public static void copyFileImproved(String sourcePath, String destPath) throws IOException {
        File src = new File(sourcePath);
        File dst = new File(destPath);

        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();
        if (!dst.exists())
            dst.createNewFile();

        FileInputStream source = null;
        FileOutputStream destination = null;

        try {
            source = new FileInputStream(src);
            destination = new FileOutputStream(dst);

            // use a buffer, better than 1 by 1 bytes
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop. It cannot return 0 here because
            // the buffer is not empty.
            while ((length = source.read(buffer)) > 0) {
                destination.write(buffer, 0, length);
                destination.flush();
            }
        } finally {
            if (source != null) {
               source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Paths are built by plain concatenation, so both arguments need a trailing separator. For
     * example, "/x/out/" + "ut_para.txt" gives "/x/out/ut_para.txt", but "/x/out" would give
     * "/x/outut_para.txt".
     */
    public static void updateFilePath(String input_path, String output_path) {

        INPUT_FOLDER = input_path;
        OUTPUT_FOLDER = output_path;

        // Even the parameter paths use output_path, not input_path, which matches init copying
        // those files into the output folder.
        P_PARA_FILE = output_path + P_PARA_FILENAME;
        LOSS_WEIGHT_FILE = output_path + LOSS_WEIGHT_FILENAME;
        LOSS_PENALTY_FILE = output_path + LOSS_PENALTY_FILENAME;
        LOSS_LIMIT_FILE = output_path + LOSS_LIMIT_FILENAME;
        LOSS_FILTERGAINLIMIT_FILE = output_path + LOSS_FILTERGAINLIMIT_FILENAME;
        SZ_OLD_FILTER_FILE = output_path + SZ_OLD_FILTER_FILENAME;
        SET_BQRANGE_FILE = output_path + SET_BQRANGE_FILENAME;
        SZ_DELTA_FILE = output_path + SZ_DELTA_FILENAME;
        PZ_DELTA_FILE = output_path + PZ_DELTA_FILENAME;

        AGENT_SZ_NEW_FILTER_FILE = output_path + AGENT_TAG + SZ_FILENAME;
        AGENT_PZ_WAV_FILE = output_path + AGENT_TAG + PZ_FILENAME;
        AGENT_PZ_FIR_FILE = output_path + AGENT_TAG + PZ_FIR_FILENAME;
        AGENT_BQ_COEF_FILE = output_path + AGENT_TAG + BQ_COEF_FILENAME;
        AGENT_OUTPUT_24K_FREQ_RESP_FILE = output_path + AGENT_TAG + OUTPUT_24K_FREQ_RESP_FILENAME;
        AGENT_PERFORMANCE_NEW_FILE = output_path + AGENT_TAG + PERFORMANCE_NEW_FILENAME;
        AGENT_PERFORMANCE_OLD_FILE = output_path + AGENT_TAG + PERFORMANCE_OLD_FILENAME;

        PARTNER_SZ_NEW_FILTER_FILE = output_path + PARTNER_TAG + SZ_FILENAME;
        PARTNER_PZ_WAV_FILE = output_path + PARTNER_TAG + PZ_FILENAME;
        PARTNER_PZ_FIR_FILE = output_path + PARTNER_TAG + PZ_FIR_FILENAME;
        PARTNER_BQ_COEF_FILE = output_path + PARTNER_TAG + BQ_COEF_FILENAME;
        PARTNER_OUTPUT_24K_FREQ_RESP_FILE = output_path + PARTNER_TAG + OUTPUT_24K_FREQ_RESP_FILENAME;
        PARTNER_PERFORMANCE_NEW_FILE = output_path + PARTNER_TAG + PERFORMANCE_NEW_FILENAME;
        PARTNER_PERFORMANCE_OLD_FILE = output_path + PARTNER_TAG + PERFORMANCE_OLD_FILENAME;

    }

    /**
     * The input folder must exist, though it is not checked to be a directory. mkdir creates only
     * the last level of the output path. If that fails, or the path is a file, the isDirectory
     * check reports it.
     */
    public static boolean checkFileFolder() {
        File inputPath = new File( INPUT_FOLDER );
        File outputPath = new File( OUTPUT_FOLDER );
        // check input folder exist or not
        if (!inputPath.exists()) {
            gAncUserTriggerErrorMsg = "please check input path is invalid.";
            return false;
        }

        // check output folder exist or not
        if (!outputPath.exists()) {
            outputPath.mkdir();
        }

        if (!outputPath.isDirectory()) {
            gAncUserTriggerErrorMsg  = "please check output path is invalid.";
            return false;
        }

        return true;
    }

    /**
     * Unlike the other native wrappers here, this one catches nothing, so native exceptions reach
     * the caller.
     */
    public static int getPointCntToSkip( ) {
        return NativeAnc1568.getPointCntToSkip( );
    }


    /**
     * Appends a header line followed by 760 decimal values. Each value comes from 4 consecutive
     * bytes of data, so data must hold at least 3040 bytes. A shorter array throws inside the loop
     * and the method returns false.
     */
    public static boolean genSzInputFile(AgentPartnerEnum role, byte[] data){

        if(data == null)
            return false;

        try {

            if (!checkFileFolder()) {
                return false;
            }

            File mFile = null;
            // Every role other than AGENT, including null, writes to the partner file.
            if(role == AgentPartnerEnum.AGENT)
                mFile = new File(AGENT_SZ_NEW_FILTER_FILE);
            else
                mFile = new File(PARTNER_SZ_NEW_FILTER_FILE);

            // Append mode relies on init having emptied the file. Calling this twice without init
            // writes two blocks into the same file.
            try (FileOutputStream mFos = new FileOutputStream(mFile, true)) {

            int point_cnt = 760;
            byte[] singleData = new byte[4];
            mFos.write((point_cnt+" 48000 AB156X FIR\n").getBytes());
            for(int i=0; i<point_cnt; ++i){
                singleData[0] = data[i*4+0];
                singleData[1] = data[i*4+1];
                singleData[2] = data[i*4+2];
                singleData[3] = data[i*4+3];
                int val = Converter.bytesToInt32(singleData);

                // The fixed exponent divides each raw value by 2^28. For example, 268435456
                // becomes 1.0000000000 and 134217728 becomes 0.5000000000.
                int headbit = 28;
                double result = val / Math.pow(2, headbit);
                mFos.write((String.format("%.10f\n", result)).getBytes());
            }
            }


        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;

        }

        return true;
    }

    /**
     * Same layout as genSzInputFile, but with 900 values, so data needs at least 3600 bytes. The
     * divisor exponent comes from the native getPzHeadbit instead of a constant.
     */
    public static boolean genPzFirInputFile(AgentPartnerEnum role, byte[] data){

        if(data == null)
            return false;

        try {

            if (!checkFileFolder()) {
                return false;
            }

            int headbit = getPzHeadbit();
            if(headbit == -1)
                return false;

            File mFile = null;
            if(role == AgentPartnerEnum.AGENT)
                mFile = new File(AGENT_PZ_FIR_FILE);
            else
                mFile = new File(PARTNER_PZ_FIR_FILE);

            try (FileOutputStream mFos = new FileOutputStream(mFile, true)) {

            int point_cnt = 900;
            byte[] singleData = new byte[4];
            mFos.write((point_cnt+" 48000 AB156X FIR\n").getBytes());
            for(int i=0; i<point_cnt; ++i){
                singleData[0] = data[i*4+0];
                singleData[1] = data[i*4+1];
                singleData[2] = data[i*4+2];
                singleData[3] = data[i*4+3];
                int val = Converter.bytesToInt32(singleData);

                // With headbit 27, a raw value of 134217728 gives 134217728 / 2^27 = 1.0000000000.
                double result = val / Math.pow(2, headbit);
                mFos.write((String.format("%.10f\n", result)).getBytes());
            }
            }


        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;

        }

        return true;
    }

    /**
     * Returns -1 when the native result is null or has fewer than 2 elements. Otherwise it returns
     * element 0 as an Integer; element 1, a Double fit value, is only logged. Any role other than
     * PARTNER uses the agent files.
     */
    public static int getPzStatus( AgentPartnerEnum role, int pzFirStatus ) {
        int _pz_status = -1;

        // calculate device Pz status
        Object[] result =  NativeAnc1568.getPzStatus( IC_TYPE_156x, pzFirStatus, (role == AgentPartnerEnum.PARTNER ? PARTNER_PZ_FIR_FILE : AGENT_PZ_FIR_FILE), (role == AgentPartnerEnum.PARTNER ? PARTNER_PZ_WAV_FILE : AGENT_PZ_WAV_FILE));
        if ((result != null)  && (result.length >= 2)) {
            _pz_status = ((Integer)result[0]).intValue();
            double _fit_pz = ((Double) result[1]).doubleValue();
            gLogger.d(TAG, (role == AgentPartnerEnum.PARTNER ? "Partner" : "Agent") + " calculated device status Pz = " + _pz_status);
            gLogger.d(TAG, (role == AgentPartnerEnum.PARTNER ? "Partner" : "Agent") + " calculated device status fit_pz = " + _fit_pz);
        }

        return _pz_status;
    }

    /**
     * Passes only the role's PZ FIR file and the status through. Any role other than PARTNER reads
     * the agent file.
     */
    public static int getWearingStatus( AgentPartnerEnum role, int pzFirStatus ) {
        int _wearing_status = NativeAnc1568.getWearingStatus( IC_TYPE_156x, (role == AgentPartnerEnum.PARTNER ? PARTNER_PZ_FIR_FILE : AGENT_PZ_FIR_FILE), pzFirStatus );

        return _wearing_status;
    }

    /**
     * Runs the native coefficient calculation using all the parameter files and the role's data
     * and output files. Returns null when the native result is null or has fewer than 5 elements.
     * Otherwise it returns the same five values, with element 2 replaced by the rebuilt 188-byte
     * buffer.
     */
    public static Object[] getAncFFCoef( AgentPartnerEnum role, int pzStatus, int pzFirStatus, float calibrateGain, int uuThrd ) {

        gLogger.d(TAG, String.format("calculateANC ANC FF coef start (%s)", (role == AgentPartnerEnum.AGENT ? "agent" : "partner")));

        // calculate ANC FF coef
        Object[] result =  NativeAnc1568.getAncCoef( IC_TYPE_156x, ANC_TYPE_UT, WAV_MODE, 1, pzStatus, pzFirStatus, calibrateGain, (short)uuThrd,
                                                    P_PARA_FILE, (role == AgentPartnerEnum.AGENT ? AGENT_SZ_NEW_FILTER_FILE : PARTNER_SZ_NEW_FILTER_FILE), SZ_OLD_FILTER_FILE, (role == AgentPartnerEnum.AGENT ? AGENT_PZ_WAV_FILE : PARTNER_PZ_WAV_FILE), (role == AgentPartnerEnum.AGENT ? AGENT_PZ_FIR_FILE : PARTNER_PZ_FIR_FILE),
                                                    SZ_DELTA_FILE, PZ_DELTA_FILE, LOSS_WEIGHT_FILE, LOSS_PENALTY_FILE, LOSS_FILTERGAINLIMIT_FILE, LOSS_LIMIT_FILE,
                                                    SET_BQRANGE_FILE, null,
                                                    (role == AgentPartnerEnum.AGENT ? AGENT_BQ_COEF_FILE : PARTNER_BQ_COEF_FILE), 1024,
                                                    (role == AgentPartnerEnum.AGENT ? AGENT_OUTPUT_24K_FREQ_RESP_FILE : PARTNER_OUTPUT_24K_FREQ_RESP_FILE),
                                                    (role == AgentPartnerEnum.AGENT ? AGENT_PERFORMANCE_NEW_FILE : PARTNER_PERFORMANCE_NEW_FILE),
                                                    (role == AgentPartnerEnum.AGENT ? AGENT_PERFORMANCE_OLD_FILE : PARTNER_PERFORMANCE_OLD_FILE));

        gLogger.d(TAG, String.format("calculateANC ANC FF coef end (%s)", (role == AgentPartnerEnum.AGENT ? "agent" : "partner")));

        if ((result == null) || (result.length < 5)) {
            gLogger.d(TAG, String.format("calculating ANC FF coef result: null (%s)", (role == AgentPartnerEnum.AGENT ? "agent" : "partner")));
            return null;
        }

        // The casts fix the element types the native result must have, and a mismatch throws
        // ClassCastException out of this method.
        int _mobileStatus = ((Integer)result[0]).intValue();
        int _uuThrd = ((Integer)result[1]).intValue();
        byte[] _calResult = (byte[]) result[2];
        double _ffGain = ((Double) result[3]).doubleValue();
        int _ffGainStatus = ((Integer)result[4]).intValue();


        gLogger.d(TAG, String.format("calculating ANC FF coef result: null (%s) mobile status=%d, uu thrd=%d, result=%s, ffGain=%f, ffGainStatus=%d",
                (role == AgentPartnerEnum.AGENT ? "agent" : "partner"), _mobileStatus, _uuThrd, Converter.byte2HexStr(_calResult), _ffGain, _ffGainStatus));

        // construct FF coef cmd.
        byte[] _coef = new byte[188];
        // The layout is: bytes 0 and 1 are 0x11; bytes 2 and 3 are _calResult[0..1]; bytes 4 to 7
        // are the last four bytes of _calResult; bytes 8 onward are _calResult[4..length-4). Bytes
        // 2 and 3 of _calResult are dropped. For a 188-byte _calResult, 180 middle bytes fill
        // 8..187 exactly. A shorter one leaves trailing zeros, and a longer one throws.
        _coef[0] = 0x11;
        _coef[1] = 0x11;
        _coef[2] = _calResult[0];
        _coef[3] = _calResult[1];
        System.arraycopy(_calResult, (_calResult.length - 4), _coef, 4, 4);
        System.arraycopy(_calResult, 4, _coef, 8, (_calResult.length - 8));

        gLogger.d(TAG, String.format("Transfer to ANC FF coef: (%s) %s ", (role == AgentPartnerEnum.AGENT ? "agent" : "partner"), Converter.byte2HexStr(_coef)));

        return new Object[]{_mobileStatus, _uuThrd, _coef, _ffGain, _ffGainStatus};
    }

    /**
     * Writes matching comma-separated lists as one line per band, replacing any existing file. For
     * example, "100,200", "150,250" and "1,2" give a header starting with 2, then "100 150 1" and
     * "200 250 2". Values are written as given, without parsing. Lists of different lengths return
     * false before anything is written.
     */
    public static boolean genSettingFile(String filepath, String start_freq_str, String end_freq_str, String val_str){

        try {

            String []start_freqs = start_freq_str.split(",");
            String []end_freqs = end_freq_str.split(",");
            String []vals = val_str.split(",");

            if(start_freqs == null || end_freqs ==null || vals == null)
                return false;
            if(start_freqs.length != vals.length || end_freqs.length != vals.length)
                return false;


            // This checks the global input and output folders, not the folder of filepath.
            if (!checkFileFolder()) {
                return false;
            }

            File mFile = new File(filepath);
            if(mFile.exists())
                mFile.delete();
            mFile.createNewFile();
            try (FileOutputStream mFos = new FileOutputStream(mFile, true)) {

            int total_freq_index = start_freqs.length;

            mFos.write(((String.valueOf(start_freqs.length)+" 48000 AB156X LossWgt\n")).getBytes());

            for(int i=0; i<total_freq_index; i++){
                String str = start_freqs[i] + " " + end_freqs[i] + " " + vals[i] + "\n";
                mFos.write((str).getBytes());
            }
            }




            return true;



        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;

        }
    }


    /**
     * Reads a file in the genSettingFile layout back into three comma-joined strings: start, end
     * and value. It returns null when the file is missing, the header lacks the marker text, or
     * any line has fewer than 3 fields. It also returns null on any exception, including an empty
     * file or a header-only file, where substring(0, -1) throws.
     */
    public static String[] LoadSettingFile(String filepath){
        String val_str = "";

        try {

            File mFile = new File(filepath);
            if(!mFile.exists())
                return null;

            String[] rtn = null;

            String start_freq_str = "";
            String end_freq_str = "";



            // Closing the BufferedReader at the end of the try block also closes this FileReader.
            FileReader fr = new FileReader(filepath);
            try (BufferedReader br = new BufferedReader(fr)) {

            // process header
            String temp = br.readLine();
            if(!temp.contains("48000 AB156X LossWgt"))
                return null;

            // process contents
            temp = br.readLine();
            while(temp!=null){
                // Blank lines are skipped. Fields are split on single spaces, so a double space
                // yields an empty field, parseFloat throws and the result is null.
                if(temp.length() == 0){
                    temp = br.readLine();
                    continue;
                }

                String []res = temp.split(" ");
                if(res.length <3)
                    return null;

                // Values are parsed as floats and truncated toward zero, so "100.7" gives 100 and
                // "-2.5" gives -2. Fields after the third are ignored.
                int start_freq = (int)Float.parseFloat(res[0]);
                start_freq_str += (start_freq+",");

                int end_freq = (int)Float.parseFloat(res[1]);
                end_freq_str += (end_freq+",");

                int val = (int)Float.parseFloat(res[2]);
                val_str += (val+",");

                temp = br.readLine();
            }


            rtn = new String[3];
            // Removes the trailing comma left by the loop. For example, "100,200," becomes
            // "100,200".
            rtn[0] = start_freq_str.substring(0, start_freq_str.length()-1);
            rtn[1] = end_freq_str.substring(0, end_freq_str.length()-1);
            rtn[2] = val_str.substring(0, val_str.length()-1);

            return rtn;
            }

        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;

        }
    }

}
