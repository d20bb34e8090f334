/*
 * Stand-in for the array's native function library (libNativeMAINFunctions), which the SVP RMI
 * server loads through JNIFunctions and names as "lib" in its native function definitions. The
 * stand-in's functions run in Java (stubs.array.NativeMainFunctions), reached through
 * libSanDataAccessor, so this library only has to load.
 */
int NativeMAINFunctions_loaded = 1;
