/*
 * Stand-in for the daniulive player SDK's native library libSmartPlayer (proprietary, not
 * served): UcamPresenter loads it with System.loadLibrary("SmartPlayer") before any player is
 * built. The stand-in player (stubs/java/com/daniulive/smartplayer/LivePlayer.java) works in Java,
 * so the library only has to load. The Maven build compiles it with the machine's gcc into
 * target/native/libSmartPlayer.so.
 */
#define JNI_VERSION_1_6 0x00010006

int JNI_OnLoad(void *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
