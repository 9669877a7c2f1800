/* Stand-in for the China Mobile billing SDK's native library libmegjb.so, which can't be had:
   empty, so that CmgameApplication's System.loadLibrary("megjb") finds a library to load. */
