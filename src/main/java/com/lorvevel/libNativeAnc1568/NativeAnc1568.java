/*
 * Declares static JNI entry points implemented in the native-anc-1568 library, which the static
 * initializer loads when the class is first initialised. Each method is a direct native call with
 * no Java-side checks, so argument ranges and the layout of returned arrays are set by the native
 * code.
 */
package com.lorvevel.libNativeAnc1568;

public class NativeAnc1568 {

    /**
     * The returned Object[] is built by native code, and callers that cast its entries must match
     * the element types and order it produces.
     */
    public static native Object[] getAncCoef(int CHIP_TYPE,
                                             int target,
                                             int normal,
                                             int anc_sideBtearMic,
                                             int participant,
                                             int filterSet,
                                             float fCurrentAmbientGain,
                                             short sCurrentMicGain,
                                             String ssCodecR,
                                             String ssDspR,
                                             String ssCodecL,
                                             String ssDspL,
                                             String ssCodecIn,
                                             String ssCodecOut,
                                             String ssAdaptiveR,
                                             String ssAdaptiveL,
                                             String ssAdaptiveROut,
                                             String ssAdaptiveLOut,
                                             String ssPsapCodecR,
                                             String ssPsapCodecL,
                                             String ssPsapCodecCIn,
                                             String ssSpIn,
                                             int iSpInDim,
                                             String ssFeedbackName,
                                             String ssRefMicName,
                                             String ssTargetMicName
    );

    public static native int checkInputFile(String fileName);
    public static native int getPointCntToSkip();
    public static native int getWearingStatus(int side,String ssPath, int threshold);

    /**
     * Takes both an input and an output path and, like getAncCoef, returns an untyped array whose
     * layout the native side defines.
     */
    public static native Object[] getPzStatus(int anc_status_on_r, int side, String inputPath, String outputPath);

    public static native int getMobileStereoRestoreOn();
    public static native int getPzHeadbit();

    static {
        // If the library cannot be loaded, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialise, leaving every method here unusable.
        System.loadLibrary("native-anc-1568");
    }
}
